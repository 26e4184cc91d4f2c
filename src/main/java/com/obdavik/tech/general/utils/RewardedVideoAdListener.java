/*
 * Adds the reward callback to the open and close calls of a full-page ad.
 */
package com.obdavik.tech.general.utils;

/**
 * A full-page ad listener that is also told when a video was watched to the end.
 */
public interface RewardedVideoAdListener extends FullPageAdListener {
	void onRewarded();
}
