package com.kidoz.sdk.api.interfaces;

/**
 * Stand-in for the Kidoz SDK's initialisation callbacks.
 */
public interface SDKEventListener {
	void onInitSuccess();

	void onInitError(String errorMessage);
}
