/*
 * Single-method callback that StickersPage calls whenever its dialog is dismissed.
 */
package com.obdavik.tech.general.utils;

/**
 * Told when a page shown over an activity, such as the stickers page, is closed.
 */
public interface OnActivityFinishListener {
	void finishActivity();
}
