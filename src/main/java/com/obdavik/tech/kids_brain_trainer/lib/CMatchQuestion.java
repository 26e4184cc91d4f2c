/*
 * Supplies the cells of a grid. getView builds each cell once, at the fixed size given to the
 * constructor. On every call it sets the cell's image and view id from the drop image array, so a
 * cell's id always equals the image it shows. getItem and getItemId carry no data, and callers
 * read the cell size through the getters.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zensarix.lib.R;

/**
 * Adapter for the Match lesson's drop grid: one cell per drop image, each a CDragableImageView
 * that accepts drops and whose id is its drop image, so a card matches the cell of its drop id.
 */
public class CMatchQuestion extends BaseAdapter {
	private Context m_context;
	private Integer[] m_dropImageIds;
	private int m_imageWidth;
	private int m_imageHeight;

	public CMatchQuestion(Context context, Integer[] dropImageIds, int imageWidth, int imageHeight) {
		m_context = context;
		m_dropImageIds = dropImageIds;
		m_imageWidth = imageWidth;
		m_imageHeight = imageHeight;
	}

	@Override
	public int getCount() {
		return m_dropImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public int getImageWidth() {
		return m_imageWidth;
	}

	public int getImageHeight() {
		return m_imageHeight;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			CDragableImageView cell = new CDragableImageView(m_context);
			// 5% padding on every side, as the drag cards have
			int padding = m_imageWidth * 5 / 100;
			cell.setLayoutParams(new AbsListView.LayoutParams(m_imageWidth, m_imageHeight));
			cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Padding comes from the width alone, so width 200 gives 10 pixels on all four sides,
			// top and bottom included.
			cell.setPadding(padding, padding, padding, padding);
			cell.setBackgroundResource(R.drawable.card_white_4);
			// Set only when the cell is built; a recycled cell keeps it.
			cell.m_acceptDrop = true;
			convertView = cell;
		}
		// a recycled cell shows and answers for its new position
		((ImageView) convertView).setImageResource(m_dropImageIds[position]);
		// A dragged card's drop id is compared against this id. It must therefore be reset on
		// every call, not only when the cell is built.
		convertView.setId(m_dropImageIds[position]);
		return convertView;
	}
}
