/*
 * A ViewPager that reports a confirmed single tap as an item-selected callback for the page
 * currently shown. Every touch is fed to a GestureDetector in dispatchTouchEvent before normal
 * dispatch, so swiping still works. When a tap is not part of a double tap, the registered
 * listener gets null parent and view, the current item index and id -1.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.actionbarsherlock.internal.widget.IcsAdapterView;

public class DravirexGalleryViewPager extends ViewPager implements IcsAdapterView.OnItemSelectedListener
{
	private GestureDetector mGesture;
	private IcsAdapterView.OnItemSelectedListener mOnItemSelected;

	public void setOnItemSelectedListener(IcsAdapterView.OnItemSelectedListener listener)
	{
		mOnItemSelected = listener;
	}

	public DravirexGalleryViewPager(Context context, AttributeSet attrs)
	{super(context, attrs);}

	public DravirexGalleryViewPager(Context context)
	{super(context);}

	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			if (mOnItemSelected != null)
			{
				try
				{
					// Any exception thrown by the listener is printed and swallowed, so a failing
					// callback does not break touch handling.
					mOnItemSelected.onItemSelected(null, null, getCurrentItem(), -1);
				}
				catch (Exception ex)
				{ex.printStackTrace();}
			}
			return true;
		}
	};

	{
		// This initializer comes after mOnGesture in the class, so that field is already set when
		// the detector is built.
		mGesture = new GestureDetector(getContext(), mOnGesture);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		mGesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The pager's own listener methods do nothing; taps go only to the listener registered through
	 * setOnItemSelectedListener.
	 */
	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id)
	{}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent)
	{}
}
