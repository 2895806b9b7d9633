/*
 * A LinearLayout used as a list section header, holding one bold, single-line, black text line on
 * a bordered background. Both constructors store the context and then call makeLayout. The setText
 * overloads can therefore be called right after construction.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;

import de.torderen.tourguide.R;

public class DravirexEngineListViewHeader extends LinearLayout {
	
	Context c;
	TextView headerText;

	public DravirexEngineListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		c = context;
		
		makeLayout();
	}
	
	public DravirexEngineListViewHeader(Context context) {
		super(context);
		
		c = context;
		
		makeLayout();
	}
	
	private void makeLayout() {
		/// SETUP ROOT VIEW
		int side = (int)DravirexEngineCoreUtils.dpToPixelConverter(c, 5);
		int topbtm = (int)DravirexEngineCoreUtils.dpToPixelConverter(c, 8);
		setPadding(side, topbtm, side, topbtm);
		setMinimumHeight((int)DravirexEngineCoreUtils.dpToPixelConverter(c, 30));
		setBackgroundDrawable(c.getResources().getDrawable(R.drawable.top_bottom_border));
		
		/// CREATE HEADER TEXT
		headerText = new TextView(c);
		// A fixed id lets the text view be found with findViewById.
		headerText.setId(565678);
		headerText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		headerText.setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT_BOLD)); 
		headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		headerText.setTextColor(Color.BLACK);
		headerText.setGravity(Gravity.CENTER_VERTICAL);
		headerText.setLines(1);
		// Text padding is 7dp on the left and 1dp on the other sides. Long titles are cut with an
		// ellipsis at the end, because the view is limited to one line.
		headerText.setPadding((int)DravirexEngineCoreUtils.dpToPixelConverter(c, 7), (int)DravirexEngineCoreUtils.dpToPixelConverter(c, 1), (int)DravirexEngineCoreUtils.dpToPixelConverter(c, 1), (int)DravirexEngineCoreUtils.dpToPixelConverter(c, 1));;
		headerText.setEllipsize(TextUtils.TruncateAt.END);
		headerText.setShadowLayer(1, 0, 1, Color.LTGRAY);
		addView(headerText);
	}

	public void setText(String text) {
		headerText.setText(text);
	}
	
	public void setText(int resId) {
		// Resolves the resource id through the stored context before setting the text.
		headerText.setText(c.getString(resId));
	}
}
