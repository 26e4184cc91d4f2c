/*
 * Wraps one advertised app for the ad pages, which read its image and call showAtMarket when it is
 * tapped. Sorting a list of them puts apps not yet installed first, and each comparison asks
 * CApplicationController again whether the package is installed.
 */
package com.obdavik.tech.adsutils;

import android.app.Activity;

import com.obdavik.tech.kids_brain_trainer.lib.CApplicationController;

/**
 * One of the maker's apps offered as an ad: its image and its store package. Apps the device does
 * not have yet rank before installed ones; all others tie, so a stable sort keeps their order.
 */
public class AppAd implements Comparable<AppAd> {
	private int m_imageResId;
	private String m_packageName;
	private Activity m_context;

	public AppAd(String adName, int imageResId, String packageName, Activity context) {
		m_imageResId = imageResId;
		m_packageName = packageName;
		m_context = context;
	}

	int getImageResId() {
		return m_imageResId;
	}

	/**
	 * Opens the app's store page: the market link, or the web page when no market app handles it.
	 */
	void showAtMarket() {
		CApplicationController.GetInstance(m_context).showAppAtMarket(m_context, m_packageName);
	}

	/**
	 * The install state is looked up on every call and never cached, so sort results follow the
	 * device's current state.
	 */
	private boolean isInstalled() {
		return CApplicationController.GetInstance(m_context).isAppInstalled(m_packageName);
	}

	@Override
	public int compareTo(AppAd other) {
		// Boolean.compare orders false before true, so an uninstalled app sorts first: uninstalled
		// against installed gives -1.
		return Boolean.compare(isInstalled(), other.isInstalled());
	}
}
