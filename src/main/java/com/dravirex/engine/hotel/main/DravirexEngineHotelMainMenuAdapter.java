/*
 * Supplies the four fixed rows of the hotel main menu, each an inflated image with a caption whose
 * picture and text depend only on the row position.
 */
package com.dravirex.engine.hotel.main;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.tourguide.R;

/**
 * Fixed four-row menu. Row order must match the click handling in DravirexEngineHotelMainMenu,
 * which subtracts the header row first.
 */
public class DravirexEngineHotelMainMenuAdapter extends BaseAdapter{
	private LayoutInflater inflater; 
	private Context context;

	
	public DravirexEngineHotelMainMenuAdapter(Context _context, LayoutInflater _inflater){
		context = _context;
		inflater = _inflater;
	}
	@Override
	public int getCount() {
		
		// Fixed at four; a new row needs both a branch in getView and a matching click branch in
		// the activity.
		return 4;
	}
	@Override
	public Object getItem(int i) {
		// Nothing stores row data, so rows are told apart by their position only.
		return null;
	}
	@Override
	public long getItemId(int i) {
		return 0;
	}
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row can be reused because each of the four positions below overwrites both
		// its image and its text.
		RelativeLayout relLay = (RelativeLayout)convertView;
		if (relLay == null){
			relLay = (RelativeLayout)inflater.inflate(R.layout.hotel_mainmenu_item, null);
		}
		
		ImageView img = (ImageView)relLay.findViewById(R.id.mainmenu_image_item); 
		TextView txtView = (TextView)relLay.findViewById(R.id.mainmenu_textview_item);
		txtView.setTypeface(DravirexEngineTypefaces.get(context,
				DravirexEngineCommon.MAIN_SPLASH_TITLE_FONT));
		
		// The caption background must be a shape drawable for this cast; its fill is reset on
		// every call from STANDARD_COLOR passed through adjustColorAlpha with 0.85.
		GradientDrawable drawable = (GradientDrawable) txtView.getBackground();
		int color = DravirexEngineCommon.STANDARD_COLOR;
		drawable.setColor(DravirexEngineCoreUtils.adjustColorAlpha(color, 0.85f));
		
		if (position == 0){
			img.setImageResource(R.drawable.welcome_about);
			txtView.setText(context.getString(R.string.the_hotel));
		}else if (position == 1){
			img.setImageResource(R.drawable.welcome_zimmer);
			txtView.setText(context.getString(R.string.romms_and_kitchen));
		}else if (position == 2){
			img.setImageResource(R.drawable.welcome_erholung);				
			txtView.setText(context.getString(R.string.recreation));
		}else if (position == 3){
			img.setImageResource(R.drawable.welcome_umgebung);
			txtView.setText(context.getString(R.string.discover_the_region));
		}

		return relLay;
	}
}
