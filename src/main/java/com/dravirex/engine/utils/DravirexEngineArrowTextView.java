/*
 * Strokes a small black chevron near the right edge of a TextView, vertically centred, after the
 * text is drawn. Every constructor sets up the shared paint once. onSizeChanged rebuilds the path
 * from the new width and height, and onDraw only replays it, so the arrow follows resizes without
 * any work per frame.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

public class DravirexEngineArrowTextView extends TextView{
	
	Paint paint = new Paint();
	Path arrowPath = new Path();
	
	public DravirexEngineArrowTextView(Context context) {
		super(context);
		getArrowPaint();
	}
	
	public DravirexEngineArrowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getArrowPaint();
	}

	public DravirexEngineArrowTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getArrowPaint();
	}
	
	private void getArrowPaint(){
		
		paint.setColor(Color.BLACK);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setStrokeWidth(5F);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		arrowPath.reset();
		// The chevron sits 20 to 10 pixels in from the right edge and reaches 10 pixels above and
		// below the middle. For w=300, h=60 it runs (280,20) to (290,30) to (280,40). The reset
		// drops the points from any earlier size.
		arrowPath.moveTo(w - 20, h/2 - 10);
		arrowPath.lineTo(w - 10, h/2);
		arrowPath.lineTo(w - 20, h/2 + 10);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The text first, then the arrow path over it.
		super.onDraw(canvas);
		canvas.drawPath(arrowPath, paint);
	}
}
