package com.dravirex.engine.mainmenu;

import android.content.Context;
import android.util.AttributeSet;

import com.nirhart.parallaxscroll.views.ParallaxScrollView;

public class DravirexEngineLaunchTilesParallax extends ParallaxScrollView{



	public DravirexEngineLaunchTilesParallax(Context context) {
		super(context);
		
	}
	
	public DravirexEngineLaunchTilesParallax(Context context, AttributeSet attr) {
		super(context, attr);
		
	}
	
	public DravirexEngineLaunchTilesParallax(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
		
	}

	/**
	 * Every fling hides the search bar of the hosting activity. If the context is not a
	 * DravirexEngineLaunchTilesActivity, the cast fails and is only printed, and the fling still
	 * runs.
	 */
	@Override
	public void fling(int velocityY) {
		super.fling(velocityY);
		try {
			DravirexEngineLaunchTilesActivity slta = (DravirexEngineLaunchTilesActivity) getContext();
			slta.hideSearchBar();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}




	
	
	

}
