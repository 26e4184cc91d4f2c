/*
 * Builds the answer grid for a spot-the-difference question: nine cells, one picked at random,
 * which shows the irregular shape while the rest show the regular one. The picked index is stored,
 * so a caller can compare a tapped position with getCorrectAnswerPosition. getView creates
 * white-backed ImageViews at the given width and height with padding of 5% of the width. A
 * recycled view only has its image replaced.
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

import java.util.Random;

public class
CDifferenceQuestion
extends BaseAdapter
{
	/**
	 * Static, so every question instance draws from the same generator.
	 */
	private static Random s_RandGenerator = new Random();
	private Context m_context;
	private Integer[] m_gridThumbIds;
	private Integer m_regularShapeThumbId;
	private Integer m_irregularShapeThumbId;
	private int m_imageWidth;
    /**
     * Grid size; both the array length and the modulus for the random pick come from it.
     */
    private static int s_numberOfShapes = 9;
    private int m_imageHeight;
    /**
     * Index in 0..8 of the cell holding the irregular shape; fixed once the constructor has run.
     */
    private int m_irregularShapePosition;
    private DisplayService m_displayService;

    public CDifferenceQuestion(Context context, Integer regularShapeThumbId, Integer irregularShapeThumbId, int imageWidth, int imageHeight)
  {
    m_context = context;
    m_regularShapeThumbId = regularShapeThumbId;
    m_irregularShapeThumbId = irregularShapeThumbId;
    m_displayService = new DisplayService(m_context);
    m_imageWidth = imageWidth;
    m_imageHeight = imageHeight;

    // one random cell holds the odd shape, all others the regular one
    m_irregularShapePosition = Math.floorMod(s_RandGenerator.nextInt(), s_numberOfShapes);
    // floorMod keeps the pick within 0..8 even for a negative random int (floorMod(-5, 9) is 4),
    // so the loop below fills exactly one cell with the irregular id.
    m_gridThumbIds = new Integer[s_numberOfShapes];
    for(int pos= 0; pos < s_numberOfShapes; pos++)
    {
      if( pos == m_irregularShapePosition)
        m_gridThumbIds[pos] = m_irregularShapeThumbId;
      else
        m_gridThumbIds[pos] = m_regularShapeThumbId;
    }
  }


  /**
   * Same index the constructor placed the irregular shape at, so it matches the grid position the
   * user sees.
   */
  public int getCorrectAnswerPosition() { return m_irregularShapePosition; }

  /**
   * Always 9, the array length set in the constructor.
   */
  public int getCount()
  {
    return m_gridThumbIds.length;
  }

  /**
   * Items are not exposed as objects; getView reads m_gridThumbIds directly by position.
   */
  public Object getItem(int position)
  {
    return null;
  }

  public long getItemId(int position)
  {
    return 0;
  }
  
  public View
  getView(int position, View convertView, ViewGroup parent) 
  {
    ImageView imageView;
    // With bound at 0 the layout params below equal the full image width and height.
    int bound = 0;
    if (convertView == null)
    {
      Log.i("DiffereceQuestion", "view at position" + position);
      imageView = new ImageView(m_context);
      imageView.setBackgroundColor(Color.WHITE);
      // Padding is 5% of the width on every side, e.g. a width of 200 gives 10 px.
      int padding = m_imageWidth * 5 / 100;
      imageView.setLayoutParams(new AbsListView.LayoutParams(m_imageWidth - bound, m_imageHeight - bound));
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      imageView.setPadding(padding, padding, padding, padding);
      imageView.setBackgroundResource(R.drawable.btn_white_no_border_2);
      
    }
    else 
    {
      // A recycled view keeps its size and background and gets this position's image below.
      imageView = (ImageView) convertView;
    }
    // Runs for both new and recycled views, so each cell shows the image for its own position.
    imageView.setImageResource(m_gridThumbIds[position]);
    
    return imageView;
  }
  
  public int getImageWidth() { return m_imageWidth; }
  public int getImageHeight() { return m_imageHeight ; }
}
