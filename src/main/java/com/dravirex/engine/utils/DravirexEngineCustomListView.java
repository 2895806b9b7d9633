/*
 * A ListView that intercepts a touch stream only when its gesture detector sees a mostly vertical
 * scroll. Taps and horizontal drags stay with the child views. dispatchTouchEvent simply passes
 * through.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class DravirexEngineCustomListView extends ListView{
	
	private GestureDetector gestureDetector = new GestureDetector(new YScrollDetector());
	
	public DravirexEngineCustomListView(Context context) {
		super(context);
	}

	public DravirexEngineCustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DravirexEngineCustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = super.onInterceptTouchEvent(ev);
		// only intercept vertical scrolls
		if (!gestureDetector.onTouchEvent(ev)) {
			// The detector returns false for events that are not a scroll and for horizontal
			// scrolls. In those cases result is forced to false even if ListView itself wanted to
			// intercept.
			result = false;
		}
		return result;
	}
	
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			try {
				// With distanceX=3 and distanceY=8 this returns true. Equal magnitudes count as
				// horizontal and return false.
				return (Math.abs(distanceY) > Math.abs(distanceX));
			} catch (Exception e) {
				return false;
			}
		}
	}
}
