/*
 * Image view used both as the piece a child drags and as the grid cell it is dropped on.
 * m_enableDrag gates dragging as well as click and long-click handling, and m_acceptDrop gates
 * whether the cell takes a drop. A cell matches a source only when the source's drop id equals the
 * cell's view id. After a successful drop the source leaves the controller and paints the target
 * with the controller's drop background and the result image. Transparency is applied through
 * alpha animations.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class CDragableImageView
extends ImageView
implements IDragSource, IDropTarget
{
    /**
     * Public so the layer and the adapter can toggle dragging directly.
     */
    public boolean m_enableDrag = false;
    public boolean m_acceptDrop = false;
    public CDragController m_dragController;
    
    /**
     * Last background resource set through setBackgroundResource(Integer); it doubles as the drag
     * thumb id and the key for the result image.
     */
    private Integer m_backGroundResource;
    
    public
    CDragableImageView(Context context)
    {
        super(context);
    }
    
    public
    CDragableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public
    CDragableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean
    allowDrag()
    {
        return m_enableDrag;
    }
        
    @Override    
    public void 
    onDropCompleted(View target, boolean success)    
    {
        if(success)
        {
            // On success the source stops being draggable and leaves the controller; the target,
            // which must be a CDragableImageView, gets the drop background and this source's
            // result image.
            m_enableDrag = false;
            m_dragController.removeDragView(this);
            ((CDragableImageView)target).setImageDrawable(null);
            ((CDragableImageView)target).setBackgroundResource(m_dragController.getDropBackgroundImageId());
            ((CDragableImageView)target).setImageResource(getResultThumbIdResource());
            
        }
        
    }
    
    @Override    
    public void 
    onDrop
    (
            IDragSource source, 
            int x, 
            int y, 
            int xOffset, 
            int yOffset, 
            CDragView dragView, 
            Object dragInfo
    )    
    {
        // After a drop this cell stops accepting further drops.
        m_acceptDrop = false;
        dragView.setBackgroundResource(android.R.color.holo_blue_bright);        
    }
    
    @Override    
    public void 
    onDragEnter
    (
            IDragSource source, 
            int x, 
            int y, 
            int xOffset, 
            int yOffset, 
            CDragView dragView, 
            Object dragInfo
    )    
    {
        // An accepting cell dims slightly while the drag is over it; onDragExit restores full
        // opacity.
        if(m_acceptDrop)
        {
            this.setAlpha(0.9f);
        }
    }    

    @Override
    public void 
    onDragOver
    (
            IDragSource source, 
            int x, 
            int y, 
            int xOffset, 
            int yOffset, 
            CDragView dragView, 
            Object dragInfo
    )
    {
    }
    
    @Override
    
    public void 
    onDragExit
    (
            IDragSource source, 
            int x, int y, 
            int xOffset, 
            int yOffset, 
            CDragView dragView, 
            Object dragInfo
    )
    {
        if(m_acceptDrop)
        {
            this.setAlpha(1.0f);
        }
    }
    
    // alpha is applied through a zero-length animation that persists after finishing
    public void
    setAlpha(float alpha)
    {
        // Equal start and end values with zero duration and fill-after leave the view at this
        // alpha. Starting a new animation replaces any running one, which also stops a fade in
        // progress.
        Animation anim = new AlphaAnimation(alpha, alpha); 
        anim.setDuration(0);
        anim.setFillAfter(true);
        this.startAnimation(anim);
    }
    
    
    public void
    fade(float fromAlpha, float toAlpha, int duration, int repetition)
    {
        // The repeat count adds extra passes and each pass reverses, e.g. fade(1, 0.3f, 500, 3)
        // runs 1→0.3→1→0.3→1 over four 500 ms passes; without fill-after the view returns to its
        // normal look afterwards.
        Animation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setDuration(duration);
        anim.setInterpolator( new LinearInterpolator());
        anim.setRepeatCount(repetition);
        anim.setRepeatMode(Animation.REVERSE);
        this.startAnimation(anim);
    }
    
    @Override
    public boolean 
    acceptDrop
    (
            IDragSource source, 
            int x, int y, int xOffset, 
            int yOffset, 
            CDragView dragView, 
            Object dragInfo
    )    
    {            
        // The source's getDropId passes the source's view id through the controller; the result
        // must equal this cell's own id.
        return m_acceptDrop && source.getDropId() == this.getId();
    }
    
    public Rect 
    estimateDropLocation
    (
            IDragSource source, 
            int x, 
            int y, 
            int xOffset, 
            int yOffset, 
            CDragView dragView, 
            Object dragInfo, 
            Rect recycle
    )    
    {
        // No estimate is provided; always returns null.
        return null;
    }
    
    @Override
    public boolean
    performClick()    
    {
        // While dragging is disabled the click is reported as unhandled and the listener does not
        // run.
        if(!m_enableDrag)
            return false;
        return super.performClick();
    }
       
    
    @Override
    public boolean
    performLongClick()    
    {
        if(!m_enableDrag)
            return false;
        return super.performLongClick();
    }
    
    public void
    setDragController(CDragController dragger)
    {
        m_dragController = dragger;    
    }
    
    public void
    setDropId(int id)
    {
        // The drop id is stored as the ordinary view id, which getDropId and acceptDrop then read.
        super.setId(id);
    }

    @Override
    public int
    getDropId()
    {
        return m_dragController.getDropId(this.getId());
    }
    
    public void
    setBackgroundResource(Integer thumbId)
    {
        // The id is kept because a view cannot return the resource id of its background later.
        super.setBackgroundResource(thumbId);
        m_backGroundResource = thumbId;
    }
    
    public int
    getResultThumbIdResource()
    {
        // A result of -1 from the controller means there is no separate result image, so the
        // background image is reused.
        int result = m_dragController.getDropResultTumbId(m_backGroundResource);
        if(result == -1)
            result = m_backGroundResource;
        return result;
    }
    
    public int
    getDragThumbId()
    {
        return m_backGroundResource;
    }
    
}
