/*
 * Implemented by whatever owns a CHorizontalPageScrollView and must follow its page changes.
 */
package com.obdavik.tech.kids_brain_trainer.lib;

/**
 * Told which page a CHorizontalPageScrollView settles on; pages count from 1.
 */
public interface IPageScrollListener {
	void startScrollToPage(int pageNumber);
}
