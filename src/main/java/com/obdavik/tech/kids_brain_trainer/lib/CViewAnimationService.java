/*
 * Helpers that animate views. They can hold a fixed alpha, fade with a property animator that
 * reverses on each repeat, rerun a view animation set a set number of times, swap an ImageView
 * between two images on a timer, and slide a view with easing while keeping it at its end
 * position.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class CViewAnimationService {
	
	public void setAlpha( View view, float alpha ){
		// A zero-length animation from alpha to the same alpha, kept after it ends, holds the view
		// at that alpha without changing its alpha property.
		AlphaAnimation anim = new AlphaAnimation(alpha,alpha);
		anim.setDuration(0L);
		anim.setFillAfter(true);
		view.startAnimation(anim);
	}
	
	public static void fade( View view, float from, float to, int duration, int repetition, int offset ){
		ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(view, "alpha", from, to);
	    fadeAnim.setStartDelay(offset);
	    fadeAnim.setRepeatCount(repetition);
	    // Each repeat runs backwards: with from 1, to 0 and repetition 3, the four runs go 1→0,
	    // 0→1, 1→0, 0→1, ending at from.
	    fadeAnim.setRepeatMode(ObjectAnimator.REVERSE);
	    fadeAnim.setDuration(duration);
	    fadeAnim.start();
	}

	/**
	 * Reruns the set from its end callback instead of relying on the set's own repeat. The counter
	 * starts at 1 and rises with each restart, so repetition 3 gives three runs in total, and -1
	 * restarts it forever.
	 */
	void runAnimationSet( final View view, final AnimationSet animationSet, int repetition ){
		animationSet.setRepeatCount(repetition);
		view.startAnimation(animationSet);
		animationSet.setAnimationListener(new Animation.AnimationListener(){
	    int m_repeatCount = 1;
			@Override public void onAnimationEnd(Animation animation){
	      if( animation.getRepeatCount() == -1 || m_repeatCount != animation.getRepeatCount() ){
	    	m_repeatCount++;
	        view.startAnimation(animation);
	      }
	    }

	    @Override public void onAnimationRepeat(Animation animation){}

	    @Override public void onAnimationStart(Animation animation){}
	  });
	}
	
	/**
	 * Shows thumbId1 for duration ms, then thumbId2 for duration ms, and recurses with one fewer
	 * repetition, so it ends showing thumbId2. A repetition of 0 changes nothing.
	 */
	void replaceImageSource( final ImageView imageView, final Integer thumbId1,
			final Integer thumbId2, final int duration, final int repitition ){
		if( repitition == 0 )
			return;
		imageView.setImageResource( thumbId1 );
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				imageView.setImageResource( thumbId2 );
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						replaceImageSource( imageView, thumbId1, thumbId2, duration, repitition-1 );
					}
				}, duration);
			}
		}, duration);
	}
	
	public static void move( View view, int fromX, int toX, int fromY, int toY, long duration, Animation.AnimationListener listener  ){
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, fromY, toY);
		animation.setDuration(duration);
		animation.setFillAfter( true );
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		if (listener != null)
			animation.setAnimationListener(listener);
		view.startAnimation(animation);
		// Made visible after the animation starts; with fillAfter the view stays at the offset
		// position once the movement ends.
		view.setVisibility(View.VISIBLE);	
	}
	
}
