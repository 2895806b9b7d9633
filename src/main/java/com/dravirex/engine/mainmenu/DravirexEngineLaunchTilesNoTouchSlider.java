/*
 * A SliderLayout that accepts touch events without handing them on, so neither the layout nor its
 * children react to the user. It keeps the three standard View constructors so it can be created
 * in code or inflated from XML.
 */
package com.dravirex.engine.mainmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.daimajia.slider.library.SliderLayout;

public class DravirexEngineLaunchTilesNoTouchSlider extends SliderLayout{

	public DravirexEngineLaunchTilesNoTouchSlider(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	
	}

	public DravirexEngineLaunchTilesNoTouchSlider(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		
	}

	public DravirexEngineLaunchTilesNoTouchSlider(Context context) {
		super(context);
		
	}

	
	// Swallows all touch events so the slider cannot be moved by the user
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	
		// Returning true without calling super marks the event as consumed while nothing under it
		// ever receives it.
		return true;
	}
	
	
	

}
