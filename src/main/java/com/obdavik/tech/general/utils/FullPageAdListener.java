/*
 * Callback contract between an ad engine and the screen that asked for a full-page ad.
 */
package com.obdavik.tech.general.utils;

/**
 * Told when a full-page ad opens and closes. With no ad to show, an engine calls onOpen and then
 * onClose at once, so the caller's flow goes on either way.
 */
public interface FullPageAdListener {
	void onOpen();

	void onClose();
}
