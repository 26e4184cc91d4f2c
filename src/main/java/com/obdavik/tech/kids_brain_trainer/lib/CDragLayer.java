/*
 * Host layout for a drag-to-place lesson that forwards key, touch and unhandled-move events to a
 * CDragController once one is set, and listens to that controller's drag start and end. At drag
 * start it snapshots how many images the frame holds, registers the drop grid's visible cells as
 * drop targets and hides the dragged image. At drag end it counts the drop as correct only if the
 * frame lost a child, reports wrong tries to the lesson, shows the next image and plays feedback
 * audio. Once the frame is empty it finishes the question after the completion audio.
 * setDragController must come before setDragLayout, and setLesson before any drag ends.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Date;

public class CDragLayer
extends RelativeLayout
implements CDragController.DragListener
{
    GridView m_dropGridView;
    FrameLayout m_imagesFrame; 
    ILesson m_lesson;
    int m_currentLevel;
    int m_currentQuestionNumber;
    CExamAudioPlayer m_examAudioPlayer;
    private int m_frameImagesAtDragStart;
    CDragController m_dragController;
    private int m_dragedImage;
    private Date m_dropTime;
    
    public CDragLayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    
    public void setDragController(CDragController controller)
    {
        m_dragController = controller;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The controller gets the key first; if it doesn't consume it, normal dispatch still runs.
        return m_dragController == null ?
                super.dispatchKeyEvent(event) : m_dragController.dispatchKeyEvent(event) ||
                super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without a controller the layer never intercepts touches, so children receive them as
        // usual.
        return m_dragController == null ? false : m_dragController.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return m_dragController == null ? false : m_dragController.onTouchEvent(ev);
    }
    
    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return m_dragController == null ?
                false : m_dragController.dispatchUnhandledMove(focused, direction);
    }
    
    public GridView getDropGridView()
    {
        return m_dropGridView;
    }
    
    public void setDragLayout(FrameLayout imagesFrame)
    {
        m_imagesFrame = imagesFrame;
        m_dragController.setDragLayout(m_imagesFrame);
    }

    public void setDropGridView(GridView newValue)
    {
        m_dropGridView = newValue;
    }


    public void setLesson(ILesson lesson)
    {
        m_lesson = lesson;
        m_examAudioPlayer = new CExamAudioPlayer(m_lesson.getContext());
    }
    
    public void onDragStart (IDragSource source, Object info, int dragAction) 
    {
        // Compared with the count at drag end: a successful drop removes the dragged image from
        // the frame.
        m_frameImagesAtDragStart = m_imagesFrame.getChildCount();
        // The drag source must be a CDragableImageView; its background id identifies which image
        // is being dragged.
        m_dragedImage = ((CDragableImageView)source).getDragThumbId();
        if(m_dropGridView != null)
        {
            // Only cells currently laid out are registered, and each must implement IDropTarget;
            // onDragEnd removes them all again.
            final int numVisibleChildren = m_dropGridView.getChildCount();
            for (int i = 0; i < numVisibleChildren; i++) 
            {
                View view =  m_dropGridView.getChildAt(i);
                m_dragController.addDropTarget((IDropTarget) view);
            }
        }        
        
        ((CDragableImageView)source).setAlpha(0.0f);
    }
    
    public void onDragEnd(boolean dropedWithinDropArea, boolean showNextImageImmediatily)
    {
        m_dragController.removeAllDropTargets();
        
        // Drop timestamp. The delayed callbacks act only if the lesson's last question started
        // before it, so a callback left over from an earlier question does nothing. Each callback
        // keeps the time of its own drop, which a later drop does not move.
        m_dropTime = new Date();
        final Date dropTime = m_dropTime;
        // a successful drop removes the dragged image from the frame
        boolean correctAnswer = false;  
        // E.g. 3 images at drag start and 2 now means the image was placed, so the drop counts as
        // correct.
        if(m_frameImagesAtDragStart > m_imagesFrame.getChildCount())
        {
            correctAnswer = true;    
        }
        if(correctAnswer == false)
        {
            m_lesson.addIncorrectTry();
        }

        // Length of the completion clip for the dragged image; it serves as the delay before the
        // next image and before finishing.
        long playAudioTime = m_examAudioPlayer.getRawFileLength(m_dragController.getDropCompleteRawAudioFile(m_dragedImage));
            
        long waitTimeToShowNext = 0;
  
        // Only a correct drop without the immediate flag waits for the clip; otherwise the next
        // image appears with zero delay.
        if(correctAnswer && showNextImageImmediatily == false)
        {
            waitTimeToShowNext = playAudioTime;            
        }
        
        if(m_imagesFrame.getChildCount() > 0)
        {
            final Handler clickHandler = new Handler(); 
            clickHandler.postDelayed(new Runnable() 
            { 
                public void run() 
                { 
                    Date lastQuestionStartTime = m_lesson.getLastQuestionStartTime();
                    if(lastQuestionStartTime != null &&
                            lastQuestionStartTime.before(dropTime) && m_imagesFrame.getChildCount() > 0 )
                    {
                        // The last child is the one drawn on top, so it becomes the next
                        // draggable, visible image.
                        CDragableImageView topChild = ((CDragableImageView)m_imagesFrame.getChildAt( m_imagesFrame.getChildCount() - 1));
                        topChild.m_enableDrag = true;
                        topChild.setAlpha(1.0f);
                    }
                } 
            }, waitTimeToShowNext);
        }
        // The image under the top one stays hidden, so only a single image shows at a time.
        if(m_imagesFrame.getChildCount() > 1)
        {
        	((CDragableImageView)m_imagesFrame.getChildAt( m_imagesFrame.getChildCount() - 2)).setAlpha(0.0f);
        }
        if(m_examAudioPlayer == null)
            m_examAudioPlayer = new CExamAudioPlayer(m_lesson.getContext());
        // Empty frame means every image was placed: the completion clip plays, and after its
        // length the question finishes with the lesson's current star count.
        if(m_imagesFrame.getChildCount() == 0)
        {
            final long playCorrectAnswerDelay = playAudioTime;
            final Handler clickHandler = new Handler(); 
            if(correctAnswer == true && playAudioTime > 0)            
                m_dragController.playDropCompletedAudio(m_dragedImage);
            clickHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                     Date lastQuestionStartTime = m_lesson.getLastQuestionStartTime();
                     if(lastQuestionStartTime != null && lastQuestionStartTime.before(dropTime))
                     {
                         int stars = m_lesson.getCurrentQuestionStars();
                         m_lesson.finishQuestion(m_currentLevel, m_currentQuestionNumber, stars);
                     }
                }
            }, playCorrectAnswerDelay);
        }
        else if(correctAnswer == false && dropedWithinDropArea)
        {            
            // A wrong drop inside the drop area gets the incorrect sound; a drop outside it is
            // still counted as a wrong try but plays nothing.
            m_examAudioPlayer.playIncorrectPeeb();            
        }
        else if(m_frameImagesAtDragStart > m_imagesFrame.getChildCount() && m_imagesFrame.getChildCount() != 0 && playAudioTime == 0)
        {
            // Correct drop with images still left and no completion clip: a generic correct sound
            // plays instead.
            m_examAudioPlayer.playCorrectDrop();
        }
        else if(correctAnswer && playAudioTime > 0)
        {
            m_dragController.playDropCompletedAudio(m_dragedImage);
        }
    }
    
    public void setCurrentQuestion(int level, int questionNumber)
    {
         m_currentLevel = level;
         m_currentQuestionNumber = questionNumber;       
    }
    
    public void toast(String msg)    
    {
        // Short on-screen message using this layout's context.
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();    
    }
}
