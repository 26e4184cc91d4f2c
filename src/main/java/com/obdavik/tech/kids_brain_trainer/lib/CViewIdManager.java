/*
 * Hands out increasing int ids starting at 1 and logs each one; reset restarts the count, so ids
 * can repeat after it.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.util.Log;

public class CViewIdManager {
	
	private int m_currentId;
	
	public CViewIdManager(){
		reset();
	}
	
	public void reset(){
		m_currentId = 1;
	}
	
	public int getNewId(){
		int newId = m_currentId;
		m_currentId++;
		Log.i("CViewIdManager", "ids-check newId="+newId);
		return newId;
	}

}
