/*
 * Builds a borderless dialog 80% of the screen wide, with its height taken from the pop-up image's
 * aspect, and lays the share buttons over it. Each button fires a send intent carrying the store
 * link and then closes the dialog. Show also tells CApplicationController that the pop-up was
 * shown. s_buttons and s_targets are parallel arrays read with the same index.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.DisplayService;
import com.zensarix.lib.R;

/**
 * The share pop-up: a button per sharing app, and one for any app, each sending the app's store
 * link as text. Every showing is recorded, which spaces out the next offer to share.
 */
public class ShareAppDialog {
	/**
	 * Must keep the same length and order as s_targets, since button i opens target i.
	 */
	private static final int[] s_buttons = new int[] {
		R.drawable.share_facebook, R.drawable.share_twitter, R.drawable.share_vk, R.drawable.share_whatsapp,
		R.drawable.share_more };
	// The sharing app each button opens; null lets the user choose.
	private static final String[] s_targets = new String[] {
		"com.facebook.katana", "com.twitter.android", "com.vkontakte.android", "com.whatsapp", null };

	private Activity m_context;

	public ShareAppDialog(Activity context) {
		m_context = context;
	}

	public void Show() {
		int width = new DisplayService(m_context).getWidth() * 80 / 100;
		int height = CImageService.getScalledHeight(m_context, R.drawable.share_pop_up, width);
		final Dialog dialog = new Dialog(m_context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		// The transparent window shows the pop-up image's own shape instead of the dialog's frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		RelativeLayout layout = new RelativeLayout(m_context);
		layout.setBackgroundResource(R.drawable.share_pop_up);
		// The buttons stand in a column below the top quarter of the pop-up.
		int buttonSize = height * 3 / 4 / (s_buttons.length + 1);
		for (int i = 0; i < s_buttons.length; i++) {
			// Copied into a final local so the click listener can capture it.
			final String target = s_targets[i];
			// Each button is centered horizontally, and rows are 6/5 of a button apart. With size
			// 75 and height 600, the tops fall at 150, 240, 330, 420 and 510.
			ImageView button = CImageService.addImageWithWidthToLayout(s_buttons[i], buttonSize, layout,
					(width - buttonSize) / 2, height / 4 + i * buttonSize * 6 / 5, 0, 0, -1, null);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					shareAppLink(target);
					dialog.dismiss();
				}
			});
		}
		dialog.addContentView(layout, new ViewGroup.LayoutParams(width, height));
		dialog.show();
		CApplicationController.GetInstance(m_context).registerSharePopUp();
	}

	/**
	 * Sends the store link with the app's icon to the given app, or through the chooser when none
	 * is given or that app is not installed.
	 */
	private void shareAppLink(String targetPackage) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				"https://play.google.com/store/apps/details?id=" + m_context.getPackageName() + "&feature=search_result");
		BitmapDrawable icon = (BitmapDrawable) m_context.getResources().getDrawable(R.drawable.app_icon);
		shareIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon.getBitmap());
		if (targetPackage != null) {
			try {
				// The package is set on a copy, so shareIntent stays unrestricted for the chooser
				// fallback below.
				m_context.startActivity(new Intent(shareIntent).setPackage(targetPackage));
				return;
			} catch (ActivityNotFoundException e) {
				// that app is not installed: the user chooses one
			}
		}
		m_context.startActivity(Intent.createChooser(shareIntent, m_context.getString(R.string.app_name)));
	}
}
