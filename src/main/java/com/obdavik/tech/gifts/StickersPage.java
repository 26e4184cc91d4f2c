/*
 * Shows stickers in a grid on a full-screen dialog and keeps count of them in shared preferences.
 * Show first reads the earned count for the sticker prefix and, on a gift page, raises it by one
 * up to the total. It then builds the back button, lays out five stickers per row, dims those not
 * yet earned, pulses the newest, and links dismissal to the finish listener. Each Show call on a
 * gift page awards another sticker.
 */
package com.obdavik.tech.gifts;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.AnimationService;
import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.general.utils.OnActivityFinishListener;
import com.zensarix.lib.R;

/**
 * The full-screen stickers page. Stickers earned so far are shown, the others faintly; opened as
 * a gift it first hands out the next sticker. Closing it tells the finish listener, when there is
 * one, so the lesson goes on.
 */
public class StickersPage {
	/**
	 * Stickers per row; this value also divides the screen width into sticker sizes.
	 */
	private static final int s_columns = 5;

	private Activity m_context;
	private StickersPageData m_data;
	private OnActivityFinishListener m_finishListener;

	/**
	 * The fourth argument is null at the only caller; nothing here reads it.
	 */
	public StickersPage(Activity context, StickersPageData data, OnActivityFinishListener finishListener, Object unused) {
		m_context = context;
		m_data = data;
		m_finishListener = finishListener;
	}

	public void Show() {
		SharedPreferences settings = m_context.getSharedPreferences("stickers", 0);
		// The count is kept per prefix, so sets with different prefixes are earned separately:
		// prefix "dino_" uses the key "dino_earned".
		String earnedKey = m_data.m_stickerNamePrefix + "earned";
		int earned = settings.getInt(earnedKey, 0);
		// A view-only page never changes the count, and a gift page stops raising it once every
		// sticker is earned.
		if (!m_data.m_isViewOnly && earned < m_data.m_stickersCount) {
			earned++;
			// Committed before the page is built, so the award stands even if the page is closed
			// at once.
			settings.edit().putInt(earnedKey, earned).commit();
		}

		// A full-screen theme without a title bar, so the page covers the whole activity.
		final Dialog dialog = new Dialog(m_context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.stickers_page);
		RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.stickers_layout);
		layout.setBackgroundResource(m_data.m_backgroundResId);

		DisplayService display = new DisplayService(m_context);
		int margin = display.getRegularSideMargin();
		// The back button is a twelfth of the screen height wide.
		ImageView back = ImageService.addImageWithWidthToLayout(m_data.m_backButtonResId, display.getHeight() / 12,
				layout, margin, margin, 0, 0, -1, null);
		// The back button needs an id so the sticker rows can be placed below it.
		back.setId(1);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// Five stickers and six margins span the width: on a 768 px screen the margin is 16, so
		// each sticker is (768 - 96) / 5 = 134 px square.
		int stickerSize = (display.getWidth() - (s_columns + 1) * margin) / s_columns;
		LinearLayout rows = new LinearLayout(m_context);
		rows.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		// Numbering starts at 1 to match the drawable names, and new rows begin at stickers 1, 6
		// and 11.
		for (int i = 1; i <= m_data.m_stickersCount; i++) {
			if ((i - 1) % s_columns == 0) {
				row = new LinearLayout(m_context);
				rows.addView(row);
			}
			// The drawable is found by name at run time; getIdentifier gives 0 when no drawable
			// has that name.
			int sticker = m_context.getResources().getIdentifier(m_data.m_stickerNamePrefix + i, "drawable",
					m_context.getPackageName());
			ImageView image = ImageService.addImageToLinearLayout(sticker, stickerSize, stickerSize, margin, 0, 0, margin, row);
			// With earned at 3, stickers 1 to 3 show fully, 4 and up at a quarter opacity, and
			// sticker 3 pulses on a gift page.
			if (i > earned)
				image.setAlpha(0.25f);
			else if (i == earned && !m_data.m_isViewOnly)
				AnimationService.pump(image, 800);
		}
		RelativeLayout.LayoutParams rowsParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rowsParams.addRule(RelativeLayout.BELOW, back.getId());
		rowsParams.setMargins(0, margin, 0, 0);
		layout.addView(rows, rowsParams);

		// Any dismissal, whether by the back button or the system back key, reaches the listener.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface closed) {
				if (m_finishListener != null)
					m_finishListener.finishActivity();
			}
		});
		dialog.show();
	}
}
