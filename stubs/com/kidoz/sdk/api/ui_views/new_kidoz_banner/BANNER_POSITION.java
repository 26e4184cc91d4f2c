package com.kidoz.sdk.api.ui_views.new_kidoz_banner;

/**
 * Stand-in for the Kidoz banner positions.
 */
public enum BANNER_POSITION {
	BOTTOM_CENTER
}
