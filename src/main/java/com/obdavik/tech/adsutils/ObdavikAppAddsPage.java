/*
 * Builds dialog pop-ups that advertise a fixed set of apps. Load lays out the more-apps page sized
 * to the screen, and ShowPopUpAd shows a single AppAd's image. Both build a RelativeLayout page
 * and pass it to createPopUp, which adds the exit icon and places the page in a Dialog; they then
 * wire taps through openAtMarketOnClick and call show. The two static arrays are parallel, with
 * image i belonging to package i. The orientation-dependent background chosen in the constructor
 * is used only by Load.
 */
package com.obdavik.tech.adsutils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obdavik.tech.general.utils.DisplayService;
import com.obdavik.tech.general.utils.ImageService;
import com.zensarix.lib.R;

/**
 * Pop-ups that advertise the maker's other apps: the more-apps page listing them all, and a
 * single app's pop-up. Tapping an app's image opens its store page.
 */
public class ObdavikAppAddsPage {
	private static final String KIDS_GARDEN_ADS = "obdavik.tech.shadow.ads";
	/**
	 * Parallel to s_appPackages: both arrays must keep the same length and order, since Load reads
	 * index i from each.
	 */
	private static final int[] s_appImages = new int[] {
		R.drawable.kdg_ad, R.drawable.kdu_ad, R.drawable.math_school_ad, R.drawable.mbt_ad, R.drawable.jobs_ad,
		R.drawable.memory_dino_ad, R.drawable.memory_princess_ad, R.drawable.cars_memory_ad,
		R.drawable.fruits_memory_ad, R.drawable.memory_football_ad, R.drawable.dino_puzzles_ad,
		R.drawable.cars_puzzles_ad, R.drawable.kids_puzzles_ad, R.drawable.owiss_ad,
		R.drawable.princess_puzzles_adham_ad };
	private static final String[] s_appPackages = new String[] {
		KIDS_GARDEN_ADS, "obdavik.tech.iq_brain_trainer", "com.obdavik.tech.mathschool", "com.obdavik.tech.memory",
		"com.obdavik.tech.Jobs", "com.obdavik.tech.DinoMemory", "com.obdavik.tech.PrincessMemory",
		"com.obdavik.tech.CarsMemory", "com.obdavik.tech.FruitsMemory", "com.obdavik.tech.FootballMemory",
		"com.obdavik.tech.DinoPuzzles", "com.obdavik.tech.CarsPuzzles", "com.obdavik.tech.KidsPuzzles",
		"com.obdavik.tech.OwisPuzzles", "com.obdavik.tech.PrincessPuzzles" };
	/**
	 * Columns on the more-apps page; this value also sets the icon width and the points where new
	 * rows begin.
	 */
	private static final int s_appsPerRow = 3;

	private Activity m_context;
	private int m_backgroundResId;

	/**
	 * The Activity stored here is used by ShowPopUpAd; Load uses the one passed to it.
	 */
	public ObdavikAppAddsPage(Activity context, boolean isPortrait) {
		m_context = context;
		m_backgroundResId = isPortrait ? R.drawable.all_apps_pop_up_bg : R.drawable.all_apps_pop_up_bg_landscape;
	}

	/**
	 * The store package of the kids garden app.
	 */
	public String GetKdgAd() {
		return KIDS_GARDEN_ADS;
	}

	/**
	 * The more-apps page: a title over rows of the apps' images, scrolling when they do not fit.
	 */
	public void Load(int layoutResId, Activity context) {
		DisplayService display = new DisplayService(context);
		// The page is 90% of the screen width. Its height follows the background's aspect at that
		// width but is capped at 90% of the screen height, so on a short screen the list scrolls
		// instead.
		int width = display.getWidth() * 90 / 100;
		int height = Math.min(ImageService.getScalledHeight(context, m_backgroundResId, width), display.getHeight() * 90 / 100);
		// One twentieth of the width, used as the gap around the title, the icons and the list; a
		// width of 900 gives 45.
		int margin = width / 20;
		RelativeLayout page = new RelativeLayout(context);
		page.setBackgroundResource(m_backgroundResId);
		ImageView title = ImageService.addImageWithWidthToLayout(R.drawable.all_apps_pop_up_title, width * 70 / 100,
				page, 0, margin, 0, 0, RelativeLayout.CENTER_HORIZONTAL, null);
		// The title needs an id so the scroll view can be placed BELOW it.
		title.setId(1);

		// The dialog is made before the icons so their tap handlers can dismiss it. Views added to
		// the page afterwards still appear, because the page is already inside the dialog.
		Dialog dialog = createPopUp(context, layoutResId, page, width, height);
		LinearLayout rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		// Three icons share the width left after four margins: with width 900 and margin 45, (900
		// - 180) / 3 = 240 px each.
		int iconWidth = (width - (s_appsPerRow + 1) * margin) / s_appsPerRow;
		LinearLayout row = null;
		for (int i = 0; i < s_appImages.length; i++) {
			// A new row starts at indices 0, 3, 6 and so on, so the 15 apps fill five rows.
			if (i % s_appsPerRow == 0) {
				row = new LinearLayout(context);
				rows.addView(row);
			}
			// The package string is also passed as the ad name.
			AppAd app = new AppAd(s_appPackages[i], s_appImages[i], s_appPackages[i], context);
			ImageView icon = ImageService.addImageToLinearLayout(s_appImages[i], iconWidth,
					ImageService.getScalledHeight(context, s_appImages[i], iconWidth), margin, margin / 2, 0, margin / 2, row);
			openAtMarketOnClick(icon, app, dialog);
		}
		ScrollView scroll = new ScrollView(context);
		scroll.addView(rows);
		RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// MATCH_PARENT height below the title fills the rest of the page, and the ScrollView
		// scrolls when the rows are taller than that space.
		scrollParams.addRule(RelativeLayout.BELOW, title.getId());
		// Half a margin below the title and a full margin above the page's bottom edge.
		scrollParams.setMargins(0, margin / 2, 0, margin);
		page.addView(scroll, scrollParams);
		dialog.show();
	}

	/**
	 * One app's pop-up: its image, which opens its store page.
	 */
	public void ShowPopUpAd(int layoutResId, AppAd ad) {
		// The pop-up is as tall as the ad image at 90% of the screen width; unlike the more-apps
		// page, its height is not capped.
		int width = new DisplayService(m_context).getWidth() * 90 / 100;
		int height = ImageService.getScalledHeight(m_context, ad.getImageResId(), width);
		RelativeLayout page = new RelativeLayout(m_context);
		ImageView image = ImageService.addImageWithWidthToLayout(ad.getImageResId(), width, page, 0, 0, 0, 0, -1, null);
		Dialog dialog = createPopUp(m_context, layoutResId, page, width, height);
		openAtMarketOnClick(image, ad, dialog);
		dialog.show();
	}

	/**
	 * A dialog over the given layout holding the page, which gets an exit icon in its top right
	 * corner; touching outside also closes it.
	 */
	private Dialog createPopUp(Activity context, int layoutResId, RelativeLayout page, int width, int height) {
		final Dialog dialog = new Dialog(context);
		// Android requires requestWindowFeature to come before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutResId);
		dialog.setCanceledOnTouchOutside(true);
		// A transparent window background lets the page's own image set its shape, instead of the
		// dialog's default frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The exit icon is a tenth of the page width, at the top of the page aligned to its right
		// edge.
		ImageView exit = ImageService.addImageWithWidthToLayout(R.drawable.exit, width / 10, page, 0, 0, 0, 0,
				RelativeLayout.ALIGN_PARENT_RIGHT, null);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		// The page goes over the inflated layout at the computed size. The exit icon was added to
		// the page first, so it lies inside it.
		dialog.addContentView(page, new ViewGroup.LayoutParams(width, height));
		return dialog;
	}

	private void openAtMarketOnClick(View view, final AppAd app, final Dialog dialog) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				app.showAtMarket();
				// The pop-up closes once the store page has been opened.
				dialog.dismiss();
			}
		});
	}
}
