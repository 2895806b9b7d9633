/*
 * A ScrollView that passes mostly horizontal drags on to its children and takes mostly vertical
 * ones itself. onInterceptTouchEvent claims an event only when ScrollView's own logic would
 * intercept it and YScrollDetector also reports a drag that is more vertical than horizontal.
 * Focus requests for a WebView are not passed up.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

public class DravirexVerticalHorizontalScrollView extends ScrollView
{
	private GestureDetector	gestureDetector	= new GestureDetector(getContext(),
													new YScrollDetector());

	public DravirexVerticalHorizontalScrollView(Context context,
					AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public DravirexVerticalHorizontalScrollView(Context context,
					AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DravirexVerticalHorizontalScrollView(Context context)
	{
		super(context);
	}

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener
	{

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY)
		{
			try
			{
				// Example: distanceX 40 and distanceY 10 gives 10 < 40, so the drag is horizontal
				// and returns false.
				if (Math.abs(distanceY) > Math.abs(distanceX)) return true;
			}
			catch (Exception e)
			{

			}
			return false;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		boolean intercept = super.onInterceptTouchEvent(ev);
		// super is called first so ScrollView keeps tracking the gesture; the detector then sees
		// the same event, and both must agree before the event is intercepted.
		return gestureDetector.onTouchEvent(ev) && intercept;
	}

	@Override
	public void requestChildFocus(View child, View focused)
	{
		// When the focused view is a WebView, the request is dropped, so ScrollView does not
		// scroll to bring it into view.
		if (!(focused instanceof WebView)) super
						.requestChildFocus(child, focused);
	}
}
