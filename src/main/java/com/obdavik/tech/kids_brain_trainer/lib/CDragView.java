/*
 * A bare View that CDragController adds to the window as the drag image and moves with the finger.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The floating copy of a dragged view that follows the finger. It shows the source's background,
 * which is where the lessons put a card's picture.
 */
public class CDragView extends View {

	public CDragView(Context context, View source) {
		super(context);
		Drawable picture = source.getBackground();
		// The copy gets its own drawable from the constant state, so its bounds and state are
		// separate from the source's drawable instance.
		if (picture != null)
			setBackground(picture.getConstantState().newDrawable());
	}

	/**
	 * Places the view's top left corner at the given position in its parent.
	 */
	public void move(float left, float top) {
		// setX and setY place the view relative to its parent's left and top, through its
		// translation.
		setX(left);
		setY(top);
	}
}
