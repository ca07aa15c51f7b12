/*
 * Draws and drives a SeekBar vertically, with progress rising from bottom to top. Measuring and
 * size changes swap width and height, so the base bar lays out along the view's height, and onDraw
 * rotates the canvas to match.
 */
package com.cynoria.uuzodll;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VerticalSeekBar(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}
	 
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
	
	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		// After the -90 degree rotation, shifting by -height brings the horizontal bar back into
		// view.
		c.translate(-getHeight(), 0);
	 
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	 
		super.onDraw(c);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 不可用时不处理触摸
		if (!isEnabled()) {
			return false;
		} else {
			// 根据当前触点位置设置滑块显示
			try {
				switch (event.getAction()) { 
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					// Maps touch y inversely to progress: with max 100 and height 400, y = 100
					// gives 100 - 25 = 75, and the top gives max. ACTION_DOWN alone does not move
					// the thumb.
					setProgress(getMax() - (int) (getMax()
							* event.getY() / getHeight()));
					break;
	 
				case MotionEvent.ACTION_MOVE:
					setProgress(getMax() - (int) (getMax()
							* event.getY() / getHeight()));
					break;
	 
				case MotionEvent.ACTION_CANCEL:
					break;
				}
			} catch (Exception ex) {
			}
			// Every event is consumed while the bar is enabled.
			return true;
		}
	}
}
