/*
 * Supplies a single draggable image for a grid: one CDragableImageView using the given image as
 * its background, given a drop id from the controller and linked to it. The hosting context
 * receives the view's touch, click and long-click events, so it must implement all three listener
 * interfaces or the casts fail. m_parentView keeps the last parent passed to getView.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class CDragableImageViewAdapter extends BaseAdapter
{
    private Context m_context;

    public static final int DEFAULT_NUM_IMAGES = 8;
    public ViewGroup m_parentView = null;
    private CDragController m_dragController;
    private Integer m_imageId; 
    private int m_imageWidth;
    private int m_imageHeight;

    public CDragableImageViewAdapter(Context context, CDragController dragController, Integer imageId, int imageWidth, int imageHeight)
    {
        m_imageId = imageId;
        m_context = context;
        m_imageWidth = imageWidth;
        m_imageHeight = imageHeight;
        m_dragController = dragController;
    }

    public int getCount()
    {
        // Always one item, whatever DEFAULT_NUM_IMAGES holds.
        return 1;
    }

    public Object getItem(int position)
    {
        return null;
    }

    public long getItemId(int position)
    {
        // The id is simply the position.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        CDragableImageView v = null;
        m_parentView = parent;
        if (convertView == null)
        {
            v = new CDragableImageView(m_context);
            v.setDropId(m_dragController.getDropId(m_imageId));
            // Padding is 5% of the width and is also taken twice off each side of the layout size,
            // e.g. width 200 gives 10 px padding inside a 180 px wide view.
            int padding = m_imageWidth * 5 / 100;
            v.setBackgroundResource(m_imageId);
            v.setLayoutParams(new AbsListView.LayoutParams(m_imageWidth - padding * 2, m_imageHeight - padding * 2));
            v.setPadding(padding, padding, padding, padding);
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setDragController(m_dragController);                      
        }
        else
        {
            v = (CDragableImageView)convertView;
        }
        
        // Set on every bind, so a recycled view becomes draggable again.
        v.m_enableDrag = true;
        // the hosting context handles touch, click and long-click events
        v.setOnTouchListener((View.OnTouchListener)m_context);
        v.setOnClickListener((View.OnClickListener)m_context);
        v.setOnLongClickListener((View.OnLongClickListener)m_context);
        return v;
    }
}
