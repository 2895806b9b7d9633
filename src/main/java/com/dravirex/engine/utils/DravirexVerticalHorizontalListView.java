/*
 * A ListView that passes mostly horizontal drags on to its children and takes mostly vertical ones
 * itself. onInterceptTouchEvent claims an event only when ListView's own logic would intercept it
 * and YScrollDetector also reports a drag that is more vertical than horizontal. Focus requests
 * for a WebView are not passed up.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

public class DravirexVerticalHorizontalListView extends ListView
{

	private GestureDetector gestureDetector = new GestureDetector(getContext(),
					new YScrollDetector());

	public DravirexVerticalHorizontalListView(Context context, AttributeSet attrs,
					int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public DravirexVerticalHorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DravirexVerticalHorizontalListView(Context context)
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
				// Example: distanceX 12 and distanceY -30 gives 30 > 12, so the drag counts as
				// vertical; a tie counts as horizontal.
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
		// super runs first so the ListView's own scroll tracking always sees the event; the
		// detector is then fed the same event before the two results are combined.
		return gestureDetector.onTouchEvent(ev) && intercept;
	}

	@Override
	public void requestChildFocus(View child, View focused)
	{
		// When the focused view is a WebView, the request is dropped, so the list does not scroll
		// to bring it into view.
		if (!(focused instanceof WebView)) super.requestChildFocus(child, focused);
	}
}
