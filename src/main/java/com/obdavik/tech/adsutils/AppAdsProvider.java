/*
 * Builds a tappable ad card for one app, chosen at random in proportion to its weight. getAppAd
 * calls pickByWeight, sets the app's image as the card background, places the badge centred near
 * the bottom, and hooks the tap to AppAd.showAtMarket. The list, sizes and badge are fixed at
 * construction and shared by every call.
 */
package com.obdavik.tech.adsutils;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obdavik.tech.general.utils.ImageService;
import com.obdavik.tech.kids_brain_trainer.lib.CRandomService;

import java.util.List;

/**
 * Fills the main menu's ad card with one of the maker's apps, picked by the given weights.
 */
public class AppAdsProvider {
	private List<Pair<AppAd, Integer>> m_ads;
	private int m_width;
	private int m_height;
	private int m_badgeResId;
	private Activity m_context;

	public AppAdsProvider(List<Pair<AppAd, Integer>> ads, int width, int height, int badgeResId,
			Activity context, boolean isProVersion) {
		m_ads = ads;
		m_width = width;
		m_height = height;
		m_badgeResId = badgeResId;
		m_context = context;
	}

	/**
	 * A new card-sized view showing the app's image with the store badge at its foot; tapping it
	 * opens the app's store page.
	 */
	public View getAppAd() {
		// A fresh pick on every call, so two cards built in a row may show different apps.
		final AppAd ad = pickByWeight();
		RelativeLayout card = new RelativeLayout(m_context);
		card.setLayoutParams(new ViewGroup.LayoutParams(m_width, m_height));
		card.setBackgroundResource(ad.getImageResId());
		// The badge is 40% of the card width. With a 300 px card it is 120 px wide and sits at x =
		// (300 - 120) / 2 = 90, centred.
		int badgeWidth = m_width * 40 / 100;
		int badgeHeight = ImageService.getScalledHeight(m_context, m_badgeResId, badgeWidth);
		// A twentieth of the card height is left below the badge: for height 400 and badge height
		// 50, y = 400 - 50 - 20 = 330.
		ImageService.addImageWithWidthToLayout(m_badgeResId, badgeWidth, card, (m_width - badgeWidth) / 2,
				m_height - badgeHeight - m_height / 20, 0, 0, -1, null);
		card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ad.showAtMarket();
			}
		});
		return card;
	}

	/**
	 * Weights are relative: with weights 13 and 62, the second app is picked 62 times in 75.
	 */
	private AppAd pickByWeight() {
		int total = 0;
		for (Pair<AppAd, Integer> ad : m_ads)
			total += ad.second;
		// The draw is subtracted weight by weight in list order until it reaches zero. With
		// weights 13 and 62, draws 1 to 13 stop at the first app and draws 14 to 75 at the second.
		int draw = CRandomService.rand(1, total);
		for (Pair<AppAd, Integer> ad : m_ads) {
			draw -= ad.second;
			if (draw <= 0)
				return ad.first;
		}
		return m_ads.get(m_ads.size() - 1).first;
	}
}
