/*
 * Builds a two-part button entirely in code. A caption in the standard color sits on the left and
 * ends in a pointed arrow; a white area to its right holds up to two lines of text and a small
 * black chevron at the right edge. Both constructors store the context and call generateLayout
 * once, and that method creates every child view, font and background. The setters afterwards only
 * change the two caption TextViews it keeps in fields. The outer background is a state list that
 * shows a yellow-bordered gradient while the button is pressed.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;

public class DravirexEngineWhereWhatButton extends LinearLayout
{
	/**
	 * Kept for converting dp sizes and resolving string resources in the setters and in the inner
	 * views' onSizeChanged.
	 */
	Context c;

	public DravirexEngineWhereWhatButton(Context c, AttributeSet attrs)
	{
		super(c, attrs);
		this.c = c;
		generateLayout();
	}

	public DravirexEngineWhereWhatButton(Context c)
	{
		super(c);
		this.c = c;
		generateLayout();
	}

	private void generateLayout()
	{
		// Passed to setCornerRadius as raw pixels, unlike the other sizes here, which go through
		// getPixelsFromDP.
		int cellRadius = 10;
		int cellMargin = 3;

		int cellStrokeWidth = 5;
		int cellStrokeColor = Color.rgb(255, 250, 0); // yellow

		int cellNormalBackgroundColorTop = Color.rgb(255, 255, 255); // white

		int visibleCellAreaRightMargin = 22; // for the rounded corner and the border stroke area
		// also important to position the accessory view (arrow at the right
		// side) perfectly

		// Background-Shape and color of the entire cell
		this.setMinimumHeight(DravirexEngineCoreUtils.getPixelsFromDP(c, 50));
		// 3 dp of padding on every side leaves a strip in which the outer pressed background shows
		// around the inner layout.
		this.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(c, cellMargin), DravirexEngineCoreUtils.getPixelsFromDP(c, cellMargin),
				DravirexEngineCoreUtils.getPixelsFromDP(c, cellMargin), DravirexEngineCoreUtils.getPixelsFromDP(c, cellMargin));

		// Simple gradient
		GradientDrawable normalCellBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { cellNormalBackgroundColorTop,
				cellNormalBackgroundColorTop });
		normalCellBackground.setCornerRadius(cellRadius);

		GradientDrawable selectedCellBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { cellNormalBackgroundColorTop,
				cellNormalBackgroundColorTop });
		selectedCellBackground.setCornerRadius(cellRadius);
		selectedCellBackground.setStroke(DravirexEngineCoreUtils.getPixelsFromDP(c, cellStrokeWidth), cellStrokeColor); // yellow

		// Rounded block in the standard color behind the left caption; its right corners are
		// covered by the white arrow view.
		GradientDrawable dravirexBlueCellBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { DravirexEngineCommon.DRAVIREX_STANDARD_COLOR,
				DravirexEngineCommon.DRAVIREX_STANDARD_COLOR });
		dravirexBlueCellBackground.setCornerRadius(cellRadius);

		// TableView-Cell: DravirexBlueCell for 'tap here' marker
		LinearLayout blueArrowLayout = new LinearLayout(c);
		blueArrowLayout.setBackgroundDrawable(dravirexBlueCellBackground);
		blueArrowLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Leading blue part so that the corners of the big layout are not visible
		LinearLayout blueArrowFirtsPartOfLayout = new LinearLayout(c);
		// A 10 dp strip with no background of its own, so the standard color shows to the left of
		// the caption text.
		blueArrowFirtsPartOfLayout.setMinimumWidth(DravirexEngineCoreUtils.getPixelsFromDP(c, 10));
		blueArrowFirtsPartOfLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		blueArrowLayout.addView(blueArrowFirtsPartOfLayout);

		blueArrowCaptionView = new TextView(c);
		Typeface font = DravirexEngineTypefaces.get(c, DravirexEngineCommon.WHERE_WHAT_BUTTON_FONT);
		blueArrowCaptionView.setId(711);
		blueArrowCaptionView.setTypeface(font);
		blueArrowCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		blueArrowCaptionView.setTextColor(Color.WHITE);
		blueArrowCaptionView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		// Keeps the left block at least 100 dp wide even for a short caption.
		blueArrowCaptionView.setMinimumWidth(DravirexEngineCoreUtils.getPixelsFromDP(c, 100));
		blueArrowCaptionView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		blueArrowLayout.addView(blueArrowCaptionView);

		// The white area on the right and the blue arrow
		DravirexBlueBackgroundArrowView dravirexBlueBackgroundArrowView = new DravirexBlueBackgroundArrowView(c);
		dravirexBlueBackgroundArrowView.setMinimumWidth(DravirexEngineCoreUtils.getPixelsFromDP(c, 20));
		dravirexBlueBackgroundArrowView.setBackgroundColor(Color.WHITE);
		dravirexBlueBackgroundArrowView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		blueArrowLayout.addView(dravirexBlueBackgroundArrowView);

		LinearLayout tmpLayout = new LinearLayout(c);
		tmpLayout.setBackgroundDrawable(normalCellBackground);
		tmpLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// White spacer between the blue arrow and the cell text
		LinearLayout tmpLayout2 = new LinearLayout(c);
		tmpLayout2.setBackgroundColor(Color.WHITE);
		// A fixed 7 dp width, unlike the other children, which size from their content or the
		// parent.
		tmpLayout2.setLayoutParams(new LinearLayout.LayoutParams(DravirexEngineCoreUtils.getPixelsFromDP(c, 7), LayoutParams.MATCH_PARENT));
		tmpLayout.addView(tmpLayout2);

		// //////////////////////////////////////
		// Usable button text view
		cellCaptionTextView = new TextView(c);
		cellCaptionTextView.setId(1);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		cellCaptionTextView.setLayoutParams(lp);
		Typeface fontStandardText = DravirexEngineTypefaces.get(c, DravirexEngineCommon.WHERE_WHAT_BUTTON_FONT_RIGHT);
		cellCaptionTextView.setTypeface(fontStandardText);
		cellCaptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		cellCaptionTextView.setTextColor(Color.BLACK);
		cellCaptionTextView.setGravity(Gravity.CENTER_VERTICAL);
		// Text longer than two lines is cut in the middle and marked with an ellipsis.
		cellCaptionTextView.setMaxLines(2);
		cellCaptionTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

		// The ARROW (Accessory View) on the right side
		CellAccessoryView cellAccessoryView = new CellAccessoryView(c);

		// Pinned to the right edge at full height; the chevron is drawn from its right edge, so it
		// stays at the button's right side.
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cellAccessoryView.setLayoutParams(params2);
		cellAccessoryView.setMinimumWidth(DravirexEngineCoreUtils.getPixelsFromDP(c, 50));

		// Layout holding the arrow and the cell text
		RelativeLayout cellAccessoryViewRelativeLayout = new RelativeLayout(c);
		cellAccessoryViewRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Added before the caption, so the caption is drawn on top wherever the two overlap.
		cellAccessoryViewRelativeLayout.addView(cellAccessoryView);

		params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The chevron lies between 20 dp and 10 dp from the right edge, so a 22 dp margin ends the
		// text just left of it.
		params2.rightMargin = DravirexEngineCoreUtils.getPixelsFromDP(c, visibleCellAreaRightMargin);
		cellAccessoryViewRelativeLayout.addView(cellCaptionTextView, params2);

		tmpLayout.addView(cellAccessoryViewRelativeLayout);

		// Add the white cell part after the blue arrow
		blueArrowLayout.addView(tmpLayout);

		// Borderbackground
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { Color.rgb(255, 255, 255), Color.rgb(216, 216, 216) });
		gd.setCornerRadius(cellRadius);
		gd.setStroke(DravirexEngineCoreUtils.getPixelsFromDP(c, 5), Color.rgb(255, 250, 0));
		setBackgroundDrawable(gd);
		
		// Handle background of different states (pressed, selected) 
		StateListDrawable std = new StateListDrawable();	
        // Entries are checked in order and the first whose states all match is used: pressed shows
        // gd, and the idle state shows transparent.
        std.addState(new int[] {android.R.attr.state_pressed}, gd);
        std.addState(new int[] {-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, getResources().getDrawable(android.R.color.transparent));		
		setBackgroundDrawable(std);
		
		// Last but not least, the button itself:
		addView(blueArrowLayout);
	}

	/**
	 * Created in generateLayout and kept so the setters can change the texts after construction.
	 */
	TextView blueArrowCaptionView;
	TextView cellCaptionTextView;

	public void setArrowText(String arrowText)
	{
		blueArrowCaptionView.setText(arrowText);
	}

	/**
	 * The int overloads take a string resource id and resolve it through the stored context.
	 */
	public void setArrowText(int arrowText)
	{
		blueArrowCaptionView.setText(c.getString(arrowText));
	}

	public void setButtonText(String cellText)
	{
		cellCaptionTextView.setText(cellText);
	}

	/**
	 * Returns the current caption as a String, converting any styled text to plain text.
	 */
	public String getButtonText()
	{
		return cellCaptionTextView.getText().toString();
	}
	
	public void setButtonText(int cellText)
	{
		cellCaptionTextView.setText(c.getString(cellText));
	}

	/**
	 * A TextView whose onDraw draws only the arrow path and skips super.onDraw, so any text set on
	 * it is not drawn; its background is still drawn before onDraw.
	 */
	class CellAccessoryView extends TextView 
	{
		private Paint paint = new Paint();
		private Path arrowPath = new Path();

		public CellAccessoryView(Context c)
		{
			super(c);
			paint.setColor(Color.BLACK);
			paint.setDither(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeJoin(Paint.Join.MITER);
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setStrokeWidth(DravirexEngineCoreUtils.getPixelsFromDP(c, 5));

		}

		/**
		 * The path depends on the view's size, so it is rebuilt here rather than in the
		 * constructor. Example at density 1 with w = 50 and h = 50: points (30,15), (40,25),
		 * (30,35). The FILL style fills this as a right-pointing triangle 10 px wide and 20 px
		 * high.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			/* Define the arrow shape */
			arrowPath.reset();
			arrowPath.moveTo(w - DravirexEngineCoreUtils.getPixelsFromDP(c, 20), h / 2 - DravirexEngineCoreUtils.getPixelsFromDP(c, 10));
			arrowPath.lineTo(w - DravirexEngineCoreUtils.getPixelsFromDP(c, 10), h / 2);
			arrowPath.lineTo(w - DravirexEngineCoreUtils.getPixelsFromDP(c, 20), h / 2 + DravirexEngineCoreUtils.getPixelsFromDP(c, 10));
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			/* Draw the arrow */
			canvas.drawPath(arrowPath, paint);
		}
	}

	/**
	 * Draws a filled triangle in the standard color over its white background, forming the point
	 * of the left colored block.
	 */
	class DravirexBlueBackgroundArrowView extends TextView
	{
		/**
		 * The anti-alias flag smooths the diagonal edges, which cross the whole height of the
		 * view.
		 */
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Path arrowPath = new Path();

		public DravirexBlueBackgroundArrowView(Context c)
		{
			super(c);
			/* Setup the color and style of paint */
			paint.setColor(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR);
			paint.setDither(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeJoin(Paint.Join.MITER);
			paint.setStrokeCap(Paint.Cap.SQUARE);
			paint.setStrokeWidth(DravirexEngineCoreUtils.getPixelsFromDP(c, 5));
			paint.setAlpha(255);

		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			/* Define the arrow shape */
			arrowPath.reset();
			// Example at density 1 with w = 20 and h = 60: points (0,0), (20,30), (0,60), a
			// triangle spanning the whole view when it is at its 20 dp minimum width.
			arrowPath.moveTo(w - DravirexEngineCoreUtils.getPixelsFromDP(c, 20), 0);
			arrowPath.lineTo(w, h / 2);
			arrowPath.lineTo(w - DravirexEngineCoreUtils.getPixelsFromDP(c, 20), h);

		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			/* Draw the arrow */
			canvas.drawPath(arrowPath, paint);
		}

	}
}
