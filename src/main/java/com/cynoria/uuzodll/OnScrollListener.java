package com.cynoria.uuzodll;

/**
 * Receives the scroll position changes of a UuzoScrollView.
 */
public interface OnScrollListener
{
	void onScrollChanged(UuzoScrollView scrollView, int x, int y, int oldx, int oldy);
}
