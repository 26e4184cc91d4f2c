/*
 * Adapter for a four-card shadow quiz: the constructor shuffles the given shadow ids, whose first
 * entry is the right answer, and records where that answer landed. getView then draws each card as
 * a droppable image and remembers the view at the correct position.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdavik.tech.general.utils.DisplayService;
import com.zensarix.lib.R;

public class CShadowQuestion extends BaseAdapter
{
	private static int s_numberOfShadowShapes = 4;
	
	public CRandomService m_randomService;
	
	private Context m_context;

	private Integer[] m_shadowImageThumbIds;
	private DisplayService m_displayService;
	private View m_correctView;
	
	private int m_imageWidth;
	private int m_imageHeight;
	
	private int m_correctAnswerPosition;

	public CShadowQuestion(Context context, Integer imageThumbId, Integer[] shadowImageThumbsId, int imageWdith, int imageHeight)
	{
		m_context = context;
		m_randomService = new CRandomService();

		if (shadowImageThumbsId.length == s_numberOfShadowShapes)
		{
			// Entry 0 is the answer; the array passed in is shuffled in place, not copied, and the
			// answer is found again by identity of that same Integer object.
			Integer correctAnswerThumbId = shadowImageThumbsId[0];

			m_shadowImageThumbIds = shadowImageThumbsId;

			m_randomService.shuffle(m_shadowImageThumbIds);
			
			for (int i = 0; i < m_shadowImageThumbIds.length; i++)
				if (m_shadowImageThumbIds[i] == correctAnswerThumbId)
					m_correctAnswerPosition = i;

			m_displayService = new DisplayService(m_context);
			m_imageWidth = imageWdith;
			m_imageHeight = imageHeight;
		}
		else
		{
			// Any other length only logs, leaving the ids, display service and sizes unset.
			Log.i("ShadowQuestion", "Incorrect data passed to constructor: please pass 4 shadow images!");
		}
	}

	@Override
	public int getCount()
	{
		// Always four cards, whatever was passed in.
		return s_numberOfShadowShapes;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	
	public int getImageWidth()
	{
		return m_imageWidth;
	}

	public int getImageHeight()
	{
		return m_imageHeight;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Log.i("ShadowQuestion", "view at position" + position);
		
		CDragableImageView imageView = (CDragableImageView) convertView;
		if (convertView == null)
		{
			imageView = new CDragableImageView(m_context);
			
			// Padding is 5% of the image width passed through DisplayService.dbToPixel, e.g. a
			// width of 200 gives dbToPixel(10).
			int imagePadding = m_displayService.dbToPixel(m_imageWidth * 5 / 100);
			int borderWidth = 0;
			
			imageView.setBackgroundColor(Color.WHITE);
			imageView.setLayoutParams(new AbsListView.LayoutParams(m_imageWidth - borderWidth, m_imageHeight - borderWidth));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
			imageView.setBackgroundResource(R.drawable.card_white_4);
		}
		// A recycled view is given this position's shadow too.
 		imageView.setImageResource(m_shadowImageThumbIds[position]);
		// Each card's view id is its shadow image resource id.
		imageView.setId(m_shadowImageThumbIds[position]);
		imageView.setAlpha(1.0f);
		
		imageView.m_acceptDrop = true;
		
		if (position == m_correctAnswerPosition)
		{
			Log.i("", "set correctView");
			// Holds the view last drawn for the answer position and returned by getCorrectAnswer;
			// it stays null until that position is drawn.
			m_correctView = imageView;
		}

		return imageView;
	}
	
	public int getCorrectAnswerPosition()
	{
		return m_correctAnswerPosition;
	}
	
	public View getCorrectAnswer()
	{
		return m_correctView;
	}
}
