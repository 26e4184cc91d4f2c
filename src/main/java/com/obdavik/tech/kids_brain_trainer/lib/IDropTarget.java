/*
 * Declares the callbacks a drop target gets during a drag: entering, moving over and leaving its
 * area, whether it accepts the drop, and the drop itself. Each one receives the source, both
 * positions, the floating drag view and an untyped drag info object.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

/**
 * A view that takes drops. x and y are the finger's position on screen, xOffset and yOffset the
 * finger's offset inside the dragged view.
 */
public interface IDropTarget {
	void onDrop(IDragSource source, int x, int y, int xOffset, int yOffset, CDragView dragView, Object dragInfo);

	void onDragEnter(IDragSource source, int x, int y, int xOffset, int yOffset, CDragView dragView, Object dragInfo);

	void onDragOver(IDragSource source, int x, int y, int xOffset, int yOffset, CDragView dragView, Object dragInfo);

	void onDragExit(IDragSource source, int x, int y, int xOffset, int yOffset, CDragView dragView, Object dragInfo);

	boolean acceptDrop(IDragSource source, int x, int y, int xOffset, int yOffset, CDragView dragView, Object dragInfo);
}
