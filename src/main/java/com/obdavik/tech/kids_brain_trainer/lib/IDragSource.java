/*
 * Declares what a draggable view supplies: whether it may be dragged now, the id of the target it
 * belongs on, and a callback with the drop's outcome.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.view.View;

/**
 * A view that can be dragged onto an IDropTarget.
 */
public interface IDragSource {
	/**
	 * The id of the drop target this source belongs on.
	 */
	int getDropId();

	boolean allowDrag();

	/**
	 * Called once the drag ends on a target, with whether the target took the drop.
	 */
	void onDropCompleted(View target, boolean success);
}
