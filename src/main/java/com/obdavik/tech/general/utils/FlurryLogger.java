/*
 * Sends analytics to FlurryAgent under the API key that matches the edition ApplicationUtils
 * detects. startSession and endSession both use the activity given to the constructor, and the log
 * calls pass straight through.
 */
package com.obdavik.tech.general.utils;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.zensarix.lib.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics sessions and events, sent to Flurry with the key of the running edition.
 */
public class FlurryLogger {
	private Activity m_context;
	private String m_key;

	public FlurryLogger(Activity context) {
		m_context = context;
		// The app code only names the preferences file, which the edition checks never read.
		ApplicationUtils edition = ApplicationUtils.instance(context, "KBT");
		// The checks run in this order, so a package containing both ".full" and ".ads" gets the
		// full key. A package with none of the suffixes gets the lite key.
		int keyId = edition.isProVersion() ? R.string.full_furry_id
				: edition.isAdsApk() ? R.string.ads_furry_id
				: edition.isAllInOneVersion() ? R.string.allin1_furry_id
				: R.string.lite_furry_id;
		m_key = context.getString(keyId);
	}

	public void startSession() {
		FlurryAgent.onStartSession(m_context, m_key);
	}

	public void endSession() {
		FlurryAgent.onEndSession(m_context);
	}

	public void logEvent(String event) {
		FlurryAgent.logEvent(event);
	}

	public void logEvent(String event, boolean timed) {
		// With timed true, the event's duration is measured until the event is ended.
		FlurryAgent.logEvent(event, timed);
	}

	public void logEvent(String event, String paramName, String paramValue) {
		// A one-entry map carries the single parameter.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(paramName, paramValue);
		FlurryAgent.logEvent(event, parameters);
	}
}
