/*
 * Builds the hotel's main menu screen and, on a fresh launch, decides whether to start a
 * background update check. onCreate builds a parallax header from a cropped image with a
 * translucent rounded caption box pinned to its bottom. It then fills the list from
 * DravirexEngineHotelMainMenuAdapter, whose four rows line up with the four click branches once
 * the header row is subtracted. The activity passes itself to DravirexEngineCheckForUpdateTask as
 * its startup listener, and importComplete, the listener callback, only logs.
 */
package com.dravirex.engine.hotel.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxListView;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineCheckForUpdateTask;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.maintopics.DravirexEngineMainTopicsActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;

import de.torderen.tourguide.R;

public class DravirexEngineHotelMainMenu extends Activity implements DravirexEngineStartupListener{

	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotel_mainmenu_layout);
		
		
		ParallaxListView listView = (ParallaxListView) findViewById(R.id.hotel_list_view);
		
		listView.setBackgroundColor(DravirexEngineCommon.STANDARD_COLOR);
		DravirexEngineHotelMainMenuAdapter adapter = new DravirexEngineHotelMainMenuAdapter(this, LayoutInflater.from(this));

		// Converts 10 dp and 5 dp to whole pixels for the current screen; at density 2.0 this
		// gives 20 and 10, and at density 1.5 the truncating cast turns 7.5 into 7 for the half
		// padding.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		int halfPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		
		LinearLayout topLayout = new LinearLayout(this);
		topLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView welcomeToTextView = new TextView(this);
		welcomeToTextView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		welcomeToTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		welcomeToTextView.setTextColor(Color.WHITE);
		welcomeToTextView.setGravity(Gravity.CENTER);
		welcomeToTextView.setText(getString(R.string.welcome_in));
		welcomeToTextView.setPadding(padding, padding, padding, halfPadding);
		topLayout.addView(welcomeToTextView);
		
		TextView dravirexHotelTextView = new TextView(this);
		dravirexHotelTextView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		dravirexHotelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
		dravirexHotelTextView.setTextColor(DravirexEngineCommon.HOTELMAIN_HOTELNAME_COLOR);
		dravirexHotelTextView.setGravity(Gravity.CENTER);
		dravirexHotelTextView.setText(getString(R.string.hotel_name));
		dravirexHotelTextView.setTypeface(null, Typeface.BOLD);
		dravirexHotelTextView.setPadding(padding, 0, padding, padding);
		topLayout.addView(dravirexHotelTextView);
		
		// Aligns the caption box to the bottom of the header's RelativeLayout so it sits over the
		// lower edge of the image, inset by one padding on each side.
		RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layParam.leftMargin = padding;
		layParam.rightMargin = padding;
		
		topLayout.setLayoutParams(layParam);
		topLayout.setBackgroundResource(de.torderen.tourguide.R.drawable.border_corner_all_sides);
		// The cast requires border_corner_all_sides to be a shape drawable; its fill is then
		// replaced by light grey passed through adjustColorAlpha with 0.80.
		GradientDrawable drawable = (GradientDrawable) topLayout.getBackground();
		int color = Color.LTGRAY;
		drawable.setColor(DravirexEngineCoreUtils.adjustColorAlpha(color, 0.80f));

		// Lifts the caption box by one and a half paddings, e.g. 20 px padding gives -30 px.
		// Before API 11 setTranslationY does not exist, so a zero-length TranslateAnimation with
		// fillAfter keeps the box drawn at the same offset.
		if (Build.VERSION.SDK_INT >= 11) {
			topLayout.setTranslationY((float) (padding*1.5*-1));
		}else {
			TranslateAnimation anim=new TranslateAnimation(0, 0, 0, (float) (padding*1.5*-1));
			anim.setFillAfter(true);
			anim.setDuration(0);
			topLayout.startAnimation(anim);
		}
		
		
		RelativeLayout relLayout = new RelativeLayout(this);
		
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.welcome_hotel);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(param);
		relLayout.addView(imageView);
		
		topLayout.setTag("noparallax");
		relLayout.addView(topLayout);
		
		// The image and caption become the list's first row, which is why click positions are
		// shifted by one below.
		listView.addParallaxedHeaderView(relLayout);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Removes the header from the count: the first menu row arrives as 1 and becomes
				// 0, while a tap on the header becomes -1 and matches no branch.
				position = position - 1;
				Log.v("menuParallax", "onItemClick:" + position);
				// These branches must stay in the same order as the rows built in
				// DravirexEngineHotelMainMenuAdapter.getView.
				if (position == 0) {
					Intent intent = new Intent(DravirexEngineHotelMainMenu.this, DravirexEngineDetailFragmentManager.class);
					// Sends the current POI id as a string; FLAG_ACTIVITY_CLEAR_TOP finishes any
					// activities above an existing detail activity in the task instead of stacking
					// another one.
					intent.putExtra("id",""+DravirexEngineCommon.currentPOI);
					intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.POI.getCode());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					
				} else if (position == 1) {
					Intent i = new Intent(DravirexEngineHotelMainMenu.this,DravirexEngineMainTopicsActivity.class);
					i.putExtra("type", "rooms_and_kitchen");
					startActivity(i);
	
				} else if (position == 2) {
					Intent i = new Intent(DravirexEngineHotelMainMenu.this,DravirexEngineMainTopicsActivity.class);
					i.putExtra("type", "recreation");
					startActivity(i);
	
				} else if (position == 3) {
					// Sets the shared filter value before opening the application's main class,
					// which is read at run time from
					// DravirexEngineCommon.mainApplicationClassName.
					DravirexEngineCommon.filterActive = 2;
					Intent i = new Intent(DravirexEngineHotelMainMenu.this, DravirexEngineCommon.mainApplicationClassName);
					startActivity(i);
					
				}
			}
		});
		
		listView.setAdapter(adapter);
			
		// Writes 10 into aroundMeListView only when the key is missing, marked by the -1 default,
		// so a stored value is never overwritten.
		int listdistance = getSharedPreferences("dravirex", MODE_PRIVATE).getInt("aroundMeListView", -1);
		if (listdistance == -1) {
			getSharedPreferences("dravirex", MODE_PRIVATE).edit().putInt("aroundMeListView", 10).commit();
			
		}
		
		
		// With the fromBack extra, or when the activity is recreated from saved state, launch
		// tracking and the update check are both skipped.
		Boolean startedFromBack = false;
		if (getIntent().getExtras() != null) {
			startedFromBack = getIntent().getExtras().getBoolean("fromBack", false);
		}
		
		if (savedInstanceState == null && !startedFromBack) {
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/app_launched_android");
			
			// Seconds since the epoch, compared with the stored last_update_check; its default of
			// 0 makes the first comparison always pass.
			long unixTime=System.currentTimeMillis()/1000L;
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			long lastUpdateCheck=prefs.getLong("last_update_check", 0);
			Log.v("guideapp", "lastUpdateCheck: "+lastUpdateCheck);
			
			
			
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getActiveNetworkInfo();
			
			// True only when an active network exists and it is Wi-Fi; no connection and mobile
			// data both give false.
			boolean isNetworkOnWifi=true;
			if(mWifi==null){
				isNetworkOnWifi=false;
			}else if(mWifi.getType()!=ConnectivityManager.TYPE_WIFI){
				isNetworkOnWifi=false;
			}
			
			
			// Runs when at least 3600 s have passed or the device is on Wi-Fi. Example: a last
			// check 1200 s ago on mobile data gives 1200 < 3600 and no Wi-Fi, so nothing runs; at
			// the same moment on Wi-Fi the check runs.
			if((unixTime-lastUpdateCheck)>=3600 || isNetworkOnWifi){
				Log.v("guideapp", "We need to check for updates: "+(unixTime-lastUpdateCheck)+" isWifi: "+isNetworkOnWifi);
				
				// The timestamp is saved before the task starts, so a check that fails still
				// counts, and the next one waits another hour unless Wi-Fi is on.
				prefs.edit().putLong("last_update_check", unixTime).commit();
				
				// From Honeycomb on, plain execute() queues tasks on one serial executor; the
				// thread pool lets this task run alongside other AsyncTasks.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					new DravirexEngineCheckForUpdateTask(this,this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new DravirexEngineCheckForUpdateTask(this,this).execute();
				}
			}
		}
	}
	
	@Override
	public void importComplete() {
		Log.v("guideapp",  "importComplete StartupListener");
	}
	
}
