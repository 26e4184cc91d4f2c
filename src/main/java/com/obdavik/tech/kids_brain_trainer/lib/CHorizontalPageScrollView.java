/*
 * Snaps a horizontal scroll to whole pages. scrollToPage jumps with no notice, and waits for
 * onLayout when the view has not been laid out yet. When the finger lifts or the touch is
 * cancelled, onTouchEvent rounds the scroll position to the nearest page, animates there and
 * reports that page to the listener. The empty fling keeps the resting place set by that rounding
 * alone.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view over pageCount pages of pageWidth pixels. When the finger lifts it
 * settles on the nearest whole page and tells the listener that page; pages count from 1.
 */
public class CHorizontalPageScrollView extends HorizontalScrollView {
	private IPageScrollListener m_listener;
	private int m_pageCount;
	private int m_pageWidth;
	/**
	 * Page waiting for the first layout; 0 means none, which works because pages count from 1.
	 */
	private int m_pendingPage;

	public CHorizontalPageScrollView(Context context, IPageScrollListener listener, int pageCount, int pageWidth) {
		super(context);
		m_listener = listener;
		m_pageCount = pageCount;
		m_pageWidth = pageWidth;
	}

	/**
	 * Shows the page at once, without telling the listener. Before the first layout the content
	 * has no width yet, so the scroll waits for it.
	 */
	public void scrollToPage(int page) {
		if (isLaidOut())
			scrollTo((page - 1) * m_pageWidth, 0);
		else
			m_pendingPage = page;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (m_pendingPage > 0) {
			scrollTo((m_pendingPage - 1) * m_pageWidth, 0);
			m_pendingPage = 0;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Adding half a page rounds to the nearest page: with width 500 and scrollX 760, (760
			// + 250) / 500 + 1 = 3. The result is then clamped to 1..m_pageCount.
			int page = Math.max(1, Math.min(m_pageCount, (getScrollX() + m_pageWidth / 2) / m_pageWidth + 1));
			smoothScrollTo((page - 1) * m_pageWidth, 0);
			m_listener.startScrollToPage(page);
		}
		return handled;
	}

	/**
	 * A fling does not carry the view past the page it settles on.
	 */
	@Override
	public void fling(int velocityX) {
	}
}
