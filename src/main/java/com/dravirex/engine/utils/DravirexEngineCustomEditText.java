/*
 * An EditText with a bold typeface and a rounded white background whose border depends on state.
 * It shows a thin black outline at rest and a thicker yellow one when selected, pressed or
 * focused. Each constructor keeps the context for the typeface lookup, then calls initialize.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dravirex.engine.common.DravirexEngineCommon;

public class DravirexEngineCustomEditText  extends EditText {
	
	private Context c;
	
	public DravirexEngineCustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.c = context;
		initialize();
	}

	public DravirexEngineCustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.c = context;
		initialize();
	}

	public DravirexEngineCustomEditText(Context context) {
		super(context);
		this.c = context;
		initialize();
	}
	
	@SuppressWarnings("deprecation")
	private void initialize(){
		setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT_BOLD));
		
		// Identical stops give a flat white fill, drawn with 10-pixel corners and a 2-pixel black
		// stroke.
		GradientDrawable defaultEditTextBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.WHITE, Color.WHITE });
		defaultEditTextBackground.setCornerRadius(10);
		defaultEditTextBackground.setStroke(2, Color.BLACK);
		
		GradientDrawable defaultSelectedEditTextBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.WHITE, Color.WHITE });
		defaultSelectedEditTextBackground.setCornerRadius(10);
		// The highlighted variant keeps the same fill and corners but uses a 5-pixel stroke in
		// rgb(255, 250, 0).
		defaultSelectedEditTextBackground.setStroke(5, Color.rgb(255, 250, 0));
		
		// Entries are tested in order and the first match wins. The three highlight states come
		// first, and the final entry, which requires none of them, is the resting look.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_selected}, defaultSelectedEditTextBackground);
		states.addState(new int[] {android.R.attr.state_pressed}, defaultSelectedEditTextBackground);
		states.addState(new int[] {android.R.attr.state_focused}, defaultSelectedEditTextBackground);
		states.addState(new int[] {-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed }, defaultEditTextBackground);
		setBackgroundDrawable(states);
	}
}
