/*
 * A plain holder whose package-private fields StickersPage reads directly; only the constructor
 * here sets them.
 */
package com.obdavik.tech.gifts;

/**
 * What a stickers page shows: its background and back button, and stickersCount stickers, the
 * drawables named stickerNamePrefix + 1 up to stickerNamePrefix + stickersCount. A page opened as
 * a gift, not view-only, hands out the next sticker.
 */
public class StickersPageData {
	int m_backgroundResId;
	int m_backButtonResId;
	String m_stickerNamePrefix;
	/**
	 * Must match the number of drawables named prefix plus 1 up to count, since StickersPage loads
	 * each one by name.
	 */
	int m_stickersCount;
	/**
	 * When true, the page only shows the stickers and the earned count stays as it is.
	 */
	boolean m_isViewOnly;

	/**
	 * The fifth argument is true at the only caller; nothing here reads it.
	 */
	public StickersPageData(int backgroundResId, int backButtonResId, String stickerNamePrefix, int stickersCount,
			boolean unused, boolean isViewOnly) {
		m_backgroundResId = backgroundResId;
		m_backButtonResId = backButtonResId;
		m_stickerNamePrefix = stickerNamePrefix;
		m_stickersCount = stickersCount;
		m_isViewOnly = isViewOnly;
	}
}
