/*
 * Reports every scroll position change of a ScrollView to one optional listener.
 */
package com.cynoria.uuzodll;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class UuzoScrollView extends ScrollView{
//监听ScrollView滚动
	public UuzoScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UuzoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UuzoScrollView(Context context) {
		super(context);
	}

	/**
	 * Null until set; setting again replaces the listener, and null stops reporting.
	 */
	private OnScrollListener onScrollListener = null;

	public void setOnScrollListener(OnScrollListener listener) {
		this.onScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The base class updates first, then the listener gets this view with the new and old
		// offsets.
		super.onScrollChanged(x, y, oldx, oldy);
		if (onScrollListener != null) {
			onScrollListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
