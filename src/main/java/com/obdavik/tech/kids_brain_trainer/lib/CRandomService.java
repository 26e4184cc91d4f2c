/*
 * Supplies random numbers from one shared Random: an in-place Fisher-Yates shuffle and an
 * inclusive range pick.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import java.util.Random;

public class CRandomService
{
	private static Random s_RandGenerator = new Random();

	public void shuffle(Integer[] container)
	{
		for (int i = container.length - 1; i > 0; i--)
		{
			int swapIndex = Math.abs(s_RandGenerator.nextInt(i + 1)) % container.length;

			Integer temp = container[i];

			container[i] = container[swapIndex];
			container[swapIndex] = temp;
		}
	}

	public static int rand(int from, int to)
	{
		int min = Math.min(from, to);
		int max = Math.max(from, to);

		int d = max - min + 1; // plus one to include both ends
		// floorMod keeps the offset in 0..d-1, so rand(5, 2) returns 2 to 5.
		int r = Math.floorMod(s_RandGenerator.nextInt(), d) + min;

		return r;
	}
}
