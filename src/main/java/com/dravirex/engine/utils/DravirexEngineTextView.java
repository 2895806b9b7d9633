/*
 * A TextView that sets the SANS_OT typeface from DravirexEngineTypefaces in each of its three
 * constructors, so views from XML and views built in code get the same font. initLayout applies it
 * again using the context stored at construction.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;

public class DravirexEngineTextView extends TextView{

	/**
	 * Context kept from construction so that initLayout can look up the typeface later.
	 */
	Context c;
	public DravirexEngineTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		c = context;
		setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT));
	}


	public DravirexEngineTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		c = context;
		setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT));
	}


	public DravirexEngineTextView(Context context){
		super(context);
		c = context;
		setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT));
	}

	protected void initLayout(){
		setTypeface(DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT));
	}

}
