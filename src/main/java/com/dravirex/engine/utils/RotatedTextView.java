/*
 * TextView drawn rotated by a fixed angle in degrees about its top-left corner, background
 * included. Only the (Context, int) constructor sets the angle, so views inflated from XML stay at
 * 0.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotatedTextView extends TextView{

	int rotation = 0;
	
	public RotatedTextView(Context context, int i){
		super(context);
	    rotation = i;
	}
	    
	public RotatedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	    
	@Override
	public void draw(Canvas canvas) {
		canvas.rotate(this.rotation);
		super.draw(canvas);
	}
}
