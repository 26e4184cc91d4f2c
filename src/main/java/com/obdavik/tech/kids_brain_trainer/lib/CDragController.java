/*
 * Tracks one drag at a time across the touch events that the drag layer forwards. The intercept
 * and touch handlers record where the finger went down, and startDrag uses that point to keep the
 * touch offset before putting a CDragView on the window's decor view. Moves go to moveTo, which
 * moves the copy and sends enter, over and exit to the topmost visible drop target under the
 * finger. The up event calls drop, and endDrag removes the copy and notifies the listener.
 * Separately, the lesson fills tables mapping each drag image to its drop image, result image and
 * completion sounds.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs a drag from a source card to the drop targets under the finger, and keeps per drag image
 * its drop image, its result image and the sounds of a completed drop. The drag layer hands it
 * the touch events; a drag begins with startDrag and always ends with the listener's onDragEnd.
 */
public class CDragController {

	/**
	 * Told when a drag begins and when it ends.
	 */
	public interface DragListener {
		void onDragStart(IDragSource source, Object info, int dragAction);

		void onDragEnd(boolean droppedWithinDropArea, boolean showNextImageImmediately);
	}

	public static final int DRAG_ACTION_MOVE = 0;

	private Context m_context;
	private CExamAudioPlayer m_audioPlayer;
	private DragListener m_listener;
	private FrameLayout m_dragLayout;
	/**
	 * Kept in the order added; findDropTarget scans from the end, so a later target wins where two
	 * overlap.
	 */
	private ArrayList<IDropTarget> m_dropTargets = new ArrayList<IDropTarget>();
	/**
	 * Maps a drag image id to its drop image id; setDropMap replaces the whole map.
	 */
	private HashMap<Integer, Integer> m_dropMap = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> m_dropResults = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer[]> m_dropSounds = new HashMap<Integer, Integer[]>();
	private int m_dropBackgroundImageId;

	/**
	 * True from startDrag until endDrag. The dispatch and touch methods return it, so the layer
	 * claims events only while a drag runs.
	 */
	private boolean m_dragging;
	private IDragSource m_dragSource;
	private Object m_dragInfo;
	private CDragView m_dragView;
	private IDropTarget m_lastTarget;
	/**
	 * Raw screen coordinates of the last down event, kept because startDrag is called after the
	 * touch has begun.
	 */
	private float m_motionDownX;
	private float m_motionDownY;
	/**
	 * The point where the finger holds the dragged view, so the copy does not jump to put its
	 * corner under the finger.
	 */
	private int m_touchOffsetX;
	private int m_touchOffsetY;

	public CDragController(Context context) {
		m_context = context;
		m_audioPlayer = new CExamAudioPlayer(context);
	}

	public void setDragListener(DragListener listener) {
		m_listener = listener;
	}

	/**
	 * The frame that holds the cards still to be placed; a card dropped on its target leaves it.
	 */
	public void setDragLayout(FrameLayout dragLayout) {
		m_dragLayout = dragLayout;
	}

	public void addDropTarget(IDropTarget target) {
		m_dropTargets.add(target);
	}

	public void removeAllDropTargets() {
		m_dropTargets.clear();
	}

	public void removeDragView(View view) {
		m_dragLayout.removeView(view);
	}

	/**
	 * Begins dragging v, if its source allows it, and tells the listener at once. A copy of v
	 * follows the finger until the drag ends.
	 */
	public void startDrag(View v, IDragSource source, Object dragInfo, int dragAction) {
		// A second drag while one is running is ignored, and so is a source that refuses to be
		// dragged.
		if (m_dragging || !source.allowDrag())
			return;
		m_dragging = true;
		m_dragSource = source;
		m_dragInfo = dragInfo;
		m_lastTarget = null;
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// A down at (250, 400) on a view at (200, 300) gives an offset of (50, 100), so the copy's
		// corner stays 50 px left of and 100 px above the finger.
		m_touchOffsetX = (int) m_motionDownX - location[0];
		m_touchOffsetY = (int) m_motionDownY - location[1];
		// The copy is added to the decor view, at the source's size, so it floats above every
		// layout.
		m_dragView = new CDragView(m_context, v);
		((ViewGroup) ((Activity) m_context).getWindow().getDecorView()).addView(m_dragView,
				new FrameLayout.LayoutParams(v.getWidth(), v.getHeight()));
		m_dragView.move(location[0], location[1]);
		if (m_listener != null)
			m_listener.onDragStart(source, dragInfo, dragAction);
	}

	/**
	 * Ends a running drag with no drop.
	 */
	public void cancelDrag() {
		// The guard keeps endDrag from reaching a drag view that does not exist when no drag is
		// running.
		if (m_dragging)
			endDrag(false);
	}

	/**
	 * Key events are taken while a drag runs.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		return m_dragging;
	}

	public boolean dispatchUnhandledMove(View focused, int direction) {
		return m_dragging;
	}

	/**
	 * Notes where a touch starts, and takes over the touch stream once a drag has begun.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only the down position is noted here. Returning true once a drag runs routes the rest of
		// the gesture to onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			m_motionDownX = ev.getRawX();
			m_motionDownY = ev.getRawY();
		}
		return m_dragging;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		// Raw coordinates are screen-based, matching the getLocationOnScreen values used for the
		// views and targets.
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_motionDownX = x;
			m_motionDownY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (m_dragging)
				moveTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			if (m_dragging) {
				// The final move sends enter or exit for the release point before the drop is
				// judged.
				moveTo(x, y);
				drop(x, y);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture ends any running drag with droppedWithinDropArea false.
			cancelDrag();
			break;
		}
		// Returns false after the up event, because drop has already ended the drag.
		return m_dragging;
	}

	private void moveTo(int x, int y) {
		m_dragView.move(x - m_touchOffsetX, y - m_touchOffsetY);
		IDropTarget target = findDropTarget(x, y);
		// When the finger leaves a target, exit goes to the old one before enter goes to the new
		// one. Moving from A to B sends A exit and then B enter, while staying on B sends over.
		if (target != m_lastTarget && m_lastTarget != null)
			m_lastTarget.onDragExit(m_dragSource, x, y, m_touchOffsetX, m_touchOffsetY, m_dragView, m_dragInfo);
		if (target != null) {
			if (target != m_lastTarget)
				target.onDragEnter(m_dragSource, x, y, m_touchOffsetX, m_touchOffsetY, m_dragView, m_dragInfo);
			else
				target.onDragOver(m_dragSource, x, y, m_touchOffsetX, m_touchOffsetY, m_dragView, m_dragInfo);
		}
		m_lastTarget = target;
	}

	/**
	 * The target under the finger gets the drop if it accepts it; the source then learns whether
	 * it was placed.
	 */
	private void drop(int x, int y) {
		IDropTarget target = findDropTarget(x, y);
		if (target != null) {
			// The target is told the drag has left it before the drop is judged.
			target.onDragExit(m_dragSource, x, y, m_touchOffsetX, m_touchOffsetY, m_dragView, m_dragInfo);
			boolean accepted = target.acceptDrop(m_dragSource, x, y, m_touchOffsetX, m_touchOffsetY, m_dragView, m_dragInfo);
			if (accepted)
				target.onDrop(m_dragSource, x, y, m_touchOffsetX, m_touchOffsetY, m_dragView, m_dragInfo);
			// The source hears the outcome only when a target was under the finger. A release over
			// empty space skips onDropCompleted.
			m_dragSource.onDropCompleted((View) target, accepted);
		}
		// True whenever a target was hit, even if it refused the drop.
		endDrag(target != null);
	}

	private void endDrag(boolean droppedWithinDropArea) {
		// Clears the drag state so the next startDrag begins fresh; m_dragInfo keeps its old value
		// until then.
		m_dragging = false;
		((ViewGroup) m_dragView.getParent()).removeView(m_dragView);
		m_dragView = null;
		m_dragSource = null;
		m_lastTarget = null;
		// showNextImageImmediately is always false from here.
		if (m_listener != null)
			m_listener.onDragEnd(droppedWithinDropArea, false);
	}

	private IDropTarget findDropTarget(int x, int y) {
		Rect frame = new Rect();
		int[] location = new int[2];
		// Scans the newest target first and skips hidden ones. A target at (100, 200) sized 50 by
		// 50 holds points from (100, 200) up to, but not including, (150, 250).
		for (int i = m_dropTargets.size() - 1; i >= 0; i--) {
			// Every drop target must be a View, since it is cast here.
			View view = (View) m_dropTargets.get(i);
			if (view.getVisibility() != View.VISIBLE)
				continue;
			view.getLocationOnScreen(location);
			frame.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
			if (frame.contains(x, y))
				return m_dropTargets.get(i);
		}
		return null;
	}

	public void setDropMap(HashMap<Integer, Integer> dropMap) {
		m_dropMap = dropMap;
	}

	/**
	 * The drop image of a drag image; an image with no entry is its own drop image.
	 */
	public int getDropId(int dragId) {
		Integer dropId = m_dropMap.get(dragId);
		// With the map {5 -> 9}, getDropId(5) is 9 and getDropId(7) is 7.
		return dropId == null ? dragId : dropId;
	}

	public void setDropResultTumbId(int dragId, int resultResId) {
		m_dropResults.put(dragId, resultResId);
	}

	/**
	 * The image a cell shows once the drag image is placed on it, or -1 when none is registered.
	 */
	public int getDropResultTumbId(int dragId) {
		Integer result = m_dropResults.get(dragId);
		return result == null ? -1 : result;
	}

	public void setDropBackgroundImageId(int backgroundResId) {
		m_dropBackgroundImageId = backgroundResId;
	}

	/**
	 * The background of a cell that has been filled.
	 */
	public int getDropBackgroundImageId() {
		return m_dropBackgroundImageId;
	}

	/**
	 * The sounds played, in order, when the drag image is placed.
	 */
	public void setRawResource(int dragId, Integer[] soundResIds) {
		// Replaces any earlier list for the same drag image.
		m_dropSounds.put(dragId, soundResIds);
	}

	/**
	 * The first sound of a completed drop, or 0 when the drag image has none.
	 */
	public int getDropCompleteRawAudioFile(int dragId) {
		Integer[] sounds = m_dropSounds.get(dragId);
		// Only the first id is returned, even when several are registered.
		return sounds == null || sounds.length == 0 ? 0 : sounds[0];
	}

	public void playDropCompletedAudio(int dragId) {
		Integer[] sounds = m_dropSounds.get(dragId);
		if (sounds != null)
			playInOrder(sounds, 0);
	}

	private void playInOrder(final Integer[] sounds, final int index) {
		// The recursion ends after the last sound.
		if (index >= sounds.length)
			return;
		// Each next sound starts from the previous player's completion listener, which replaces
		// CExamAudioPlayer's own, so this listener releases the player itself. When sounds are off
		// or a player cannot be made, the chain stops there and the later sounds are skipped.
		MediaPlayer player = m_audioPlayer.playRawAudioFile(sounds[index]);
		if (player != null)
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer finished) {
					finished.release();
					playInOrder(sounds, index + 1);
				}
			});
	}
}
