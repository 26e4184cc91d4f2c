/*
 * Turns a view in 3D about a vertical axis. applyTransformation interpolates the angle linearly
 * and lets a Camera build the rotation matrix. It then shifts the matrix so the pivot is the given
 * center instead of the view's origin.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY), from fromDegrees to toDegrees:
 * at 90 degrees the card is edge-on, at 0 it lies flat.
 */
public class Flip3dAnimation extends Animation {
	private final float m_fromDegrees;
	private final float m_toDegrees;
	private final float m_centerX;
	private final float m_centerY;
	private Camera m_camera;

	public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
		m_fromDegrees = fromDegrees;
		m_toDegrees = toDegrees;
		m_centerX = centerX;
		m_centerY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The camera is made here rather than in the constructor, so it exists before
		// applyTransformation first runs.
		m_camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = m_fromDegrees + (m_toDegrees - m_fromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		m_camera.save();
		m_camera.rotateY(degrees);
		m_camera.getMatrix(matrix);
		m_camera.restore();
		// Moving the center to the origin before the rotation, and back after it, makes the turn
		// happen about (centerX, centerY).
		matrix.preTranslate(-m_centerX, -m_centerY);
		matrix.postTranslate(m_centerX, m_centerY);
	}
}
