package com.vungle.publisher;

/**
 * Stand-in for the Vungle SDK's initialisation callbacks.
 */
public interface VungleInitListener {
	void onSuccess();

	void onFailure(Throwable error);
}
