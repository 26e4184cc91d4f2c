/*
 * initialize reports success at once, before returning; the real SDK reports it later.
 */
package com.kidoz.sdk.api;

import android.app.Activity;

import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView;

/**
 * Stand-in for the Kidoz ad SDK, which no registry here serves. It initialises at once and
 * reports success; its ads never have an offer.
 */
public final class KidozSDK {
	private static SDKEventListener s_listener;

	public static void setSDKListener(SDKEventListener listener) {
		s_listener = listener;
	}

	public static void initialize(Activity context, String publisherId, String securityToken, String bundleId) {
		if (s_listener != null)
			s_listener.onInitSuccess();
	}

	public static KidozBannerView getKidozBanner(Activity context) {
		return new KidozBannerView(context);
	}
}
