/*
 * A Button that replaces its background with a rounded, flat-coloured state list and sets white
 * text, a shared typeface and a 16dp text size. Each constructor stores the context before running
 * the setup, because the typeface lookup needs it.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.dravirex.engine.common.DravirexEngineCommon;

public class DravirexEngineColoredButton extends Button {

	private Context c;
	
	public DravirexEngineColoredButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.c = context;
		setButtonShapeAndColor();
	}
	
	public DravirexEngineColoredButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.c = context;
		setButtonShapeAndColor();
	}
	
	public DravirexEngineColoredButton(Context context) {
		super(context);
		this.c = context;
		setButtonShapeAndColor();
	}
	
	private void setButtonShapeAndColor(){
		
		// Both gradient stops use the same colour, so this is a flat fill with 10-pixel corners.
		// The pressed variant below differs only by its 2-pixel white border.
		GradientDrawable dravirexBlueCellBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { DravirexEngineCommon.DRAVIREX_COLORED_BUTTON_COLOR, DravirexEngineCommon.DRAVIREX_COLORED_BUTTON_COLOR });
		dravirexBlueCellBackground.setCornerRadius(10);
		
		GradientDrawable dravirexBlueSelectedCellBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { DravirexEngineCommon.DRAVIREX_COLORED_BUTTON_COLOR, DravirexEngineCommon.DRAVIREX_COLORED_BUTTON_COLOR });
		dravirexBlueSelectedCellBackground.setCornerRadius(10);
		dravirexBlueSelectedCellBackground.setStroke(2, Color.WHITE);
		
		setTextColor(Color.WHITE);
		setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.WHERE_WHAT_START_SEARCH_BUTTON_FONT));
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		
		// StateListDrawable uses the first entry whose states all match. A view that is both
		// selected and pressed therefore shows the unbordered background. The last entry is the
		// resting look, used when the view is not selected, focused or pressed.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_selected}, dravirexBlueCellBackground);
		states.addState(new int[] {android.R.attr.state_pressed}, dravirexBlueSelectedCellBackground);
		states.addState(new int[] {-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed }, dravirexBlueCellBackground);
		setBackgroundDrawable(states);
	}
}
