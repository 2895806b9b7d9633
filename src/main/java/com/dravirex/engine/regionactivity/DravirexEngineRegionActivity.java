/*
 * Shows a list of regions read from the local database, under a header with a whole-area button
 * and an around-me button. onCreate reads the app category, builds the list with its header, shows
 * a progress dialog and starts getRegionsTask. That task fills the shared objects list off the UI
 * thread, then attaches RegionListAdapter and the row click handler and dismisses the dialog. A
 * row tap opens the info screen, or opens the subregion screen when this activity was started for
 * a result; a selection made there is passed back up through onActivityResult. onResume and
 * onPause register and remove locListener, which turns on the around-me button once the GPS module
 * reports a current location.
 */
package com.dravirex.engine.regionactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.info.DravirexEngineInfoFragment;
import com.dravirex.engine.subregionactivity.DravirexEngineSubRegionActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.util.ArrayList;

public class DravirexEngineRegionActivity extends SherlockActivity {
	/**
	 * Filled by getRegionFromDatabase on the background thread, then passed by reference to the
	 * adapter in onPostExecute. List index equals ListView position minus one, because the header
	 * view takes position 0.
	 */
	private ArrayList<DravirexEngineRegion> objects = new ArrayList<DravirexEngineRegion>();
	private ListView regionListView;
	private RegionListAdapter regionListAdapter;
	private ProgressDialog progressDialog;
	private Button aroundMeButton;

    /**
     * Shared by both thumbnail loads in the adapter: an empty URI shows transparent, the
     * placeholder thumb shows while loading, and bitmaps are cached in memory and on disc as
     * RGB_565 with a 300 ms fade-in.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
    .showImageForEmptyUri(android.R.color.transparent)
    .resetViewBeforeLoading(true)
    .showStubImage(R.drawable.dravirex_placeholder_thumb)
    .cacheOnDisc(true)
    .bitmapConfig(Bitmap.Config.RGB_565)
    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
    .cacheInMemory(true)
	.displayer(new FadeInBitmapDisplayer(300))
    .build();

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * -1 means no category. Only values above 0 turn on subcategory filtering in
	 * getRegionFromDatabase, but the value is forwarded unchanged in every intent this screen
	 * starts.
	 */
	int appCategory = -1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches startActivityForResult in the row click handler. When the
		// subregion screen returns RESULT_OK with click set to selectSubregion, the same data is
		// handed to this activity's own caller and this screen closes, so the selection travels up
		// the chain.
		if (requestCode == 1) {
			if(resultCode == RESULT_OK){
				String click = data.getStringExtra("click");
				if (click.equals("selectSubregion")) {
					setResult(RESULT_OK,data);
					finish();
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow simply finishes, returning to whatever activity is below, rather than
		// starting a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Also stores aroundMeButton in the field, so it must run before onCreate checks the button's
	 * visibility and before enableHereButton or disableHereButton can restyle it.
	 */
	private LinearLayout getListViewHeader() {
		LinearLayout header = (LinearLayout)View.inflate(this, R.layout.region_layout_header, null);
		
		//colors
		GradientDrawable normalCellBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {Color.rgb(176, 176, 176), Color.rgb(176, 176, 176) });

		// Both buttons share these two drawable instances: gray 176 when idle or selected, dark
		// gray 99 while pressed.
		ColorDrawable pressedCellBackground = new ColorDrawable(Color.rgb(99, 99, 99));

		
		//Whole tyrol button
		StateListDrawable wholeTyrolButtonStates = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so selected is tested before
		// pressed: a button that is selected and pressed shows the idle gray.
		wholeTyrolButtonStates.addState(new int[] { android.R.attr.state_selected },
				normalCellBackground);
		wholeTyrolButtonStates.addState(new int[] { android.R.attr.state_pressed },
				pressedCellBackground);
		wholeTyrolButtonStates.addState(new int[] { -android.R.attr.state_selected,
				-android.R.attr.state_focused, -android.R.attr.state_pressed },
				normalCellBackground);
		
		//Around me button
		StateListDrawable aroundMeButtonStates = new StateListDrawable();
		// Same three entries as the whole-area button, but in a separate StateListDrawable, so
		// each button tracks its own state.
		aroundMeButtonStates.addState(new int[] { android.R.attr.state_selected },
				normalCellBackground);
		aroundMeButtonStates.addState(new int[] { android.R.attr.state_pressed },
				pressedCellBackground);
		aroundMeButtonStates.addState(new int[] { -android.R.attr.state_selected,
				-android.R.attr.state_focused, -android.R.attr.state_pressed },
				normalCellBackground);
		
		Typeface wholeSouthTyrolButtonFont = DravirexEngineTypefaces.get(this, DravirexEngineCommon.SANS_OT);
		Button wholeSouthTyrolButton = (Button)header.findViewById(R.id.wholeSouthTyrolButton);
		wholeSouthTyrolButton.setTypeface(wholeSouthTyrolButtonFont);
		wholeSouthTyrolButton.setBackgroundDrawable(wholeTyrolButtonStates);
		
		Typeface aroundMeButtonFont = DravirexEngineTypefaces.get(this, DravirexEngineCommon.SANS_OT);
		aroundMeButton = (Button)header.findViewById(R.id.aroundMeButton);
		aroundMeButton.setTypeface(aroundMeButtonFont);
		aroundMeButton.setBackgroundDrawable(aroundMeButtonStates);
		
		return header;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// The title is set from the category only when extras exist; without extras appCategory
		// stays -1 and the action bar keeps its default title.
		if (getIntent().getExtras() != null) {
			appCategory = getIntent().getExtras().getInt("appCategory", -1);
			getSupportActionBar().setTitle(DravirexEngineCoreUtils.getNameForCategory(this, appCategory));
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		regionListView = (ListView)View.inflate(this, R.layout.region_layout, null);
		// The header is added here, before any adapter is set in onPostExecute, which older
		// ListView versions require.
		regionListView.addHeaderView(getListViewHeader());
		
		setContentView(regionListView);
		
		//Von meinem Standort anzeigen nur wenn gps verfügbar
		if (DravirexEngineCommon.gpsActive && DravirexEngineCommon.aroundMeActive) {
			// Shown only when both flags are set; otherwise the button keeps whatever visibility
			// the header layout gives it.
			aroundMeButton.setVisibility(View.VISIBLE);
		}

		// Dismissed in getRegionsTask.onPostExecute once the list has been attached.
		progressDialog = new ProgressDialog(DravirexEngineRegionActivity.this);
		progressDialog.setMessage(getString(R.string.loadRegions));
		progressDialog.show();

		new getRegionsTask().execute(new String[] {});
	}
	
	/**
	 * Takes a View so it can serve as a click handler. Opens the info screen for the whole area,
	 * with no region id.
	 */
	public void wholeSTyrolClicked(View view) {
		DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/where_what/wholeArea_android");
		
		Intent i = new Intent(this, DravirexEngineFragmentActivity.class);
		i.putExtra("fragmentClass", DravirexEngineInfoFragment.class.getName());
		i.putExtra("title", getSupportActionBar().getTitle());
		i.putExtra("selectionType", "wholeArea");
		i.putExtra("appCategory", appCategory);
		startActivity(i);
	}
	
	/**
	 * When a fix is already known this opens the info screen in aroundMe mode. Otherwise it asks
	 * the GPS module whether GPS is on: if off, a non-cancelable alert offers OK or the location
	 * settings; if on, a waiting dialog is shown until a fix arrives.
	 */
	public void aroundMeClicked(View view) {
		if (hereEnabled) {
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/where_what/aroundMe_android");
			
			Intent i = new Intent(this, DravirexEngineFragmentActivity.class);
			i.putExtra("fragmentClass", DravirexEngineInfoFragment.class.getName());
			i.putExtra("title", getSupportActionBar().getTitle());
			i.putExtra("selectionType", "aroundMe");
			i.putExtra("appCategory", appCategory);
			startActivity(i);
		} else {
    		DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(this);
    		
    		//do we have gps? We can't do anything
    		if (!gps.isGPSEnabled()) {
    			Log.v("top21","DravirexEngineRegionActivity: We have GPS disabled....");
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setMessage(R.string.no_gps_enabled)
    			       	.setCancelable(false)
    			       	.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
    			       		public void onClick(DialogInterface dialog, int id) {
    			       			dialog.dismiss();
    			       		}
    			       	})
    			       	.setPositiveButton(getString(R.string.gpssettings), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						});
	    		AlertDialog alert = builder.create();
	    		alert.show();
    		} else {
	    		//we have GPS and we try to get a signal
    			Log.v("top21","DravirexEngineRegionActivity: We're searching for GPS, but we didn't got a signal, we have to wait");
	    		// Kept in a field so enableHereButton can dismiss it when locListener reports a
	    		// fix.
	    		dialog = new ProgressDialog(this);
	    		dialog.setMessage(getString(R.string.WAITING_FOR_GPS));
	    		dialog.setCancelable(true);
	    		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.gpssettings), new  android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
	    		// The empty handler still closes the dialog, because dialog buttons dismiss by
	    		// default. locListener stays registered, so the button turns on later in the
	    		// background.
	    		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.gpsBackground), new  android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
	    		dialog.show();
    		}

    	}


	}
	
    /**
     * Registered in onResume only while no fix is known. On the first update for which the module
     * reports a current location, it unregisters itself and turns on the button. The provider and
     * status callbacks are ignored.
     */
    LocationListener locListener = new LocationListener() {
    	public void onLocationChanged(Location location) {
    		DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(DravirexEngineRegionActivity.this);
    		if (gps.currentGPSLocationUpdated()) {
    			gps.removeListener(locListener);
    			enableHereButton();
    		}
    	}
    	
		public void onProviderDisabled(String provider) {}
		
		public void onProviderEnabled(String provider) {}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

	
	
    // ---- gps
	
	ProgressDialog dialog = null;
	/**
	 * Starts true, but onResume sets it through enableHereButton or disableHereButton before the
	 * user can tap.
	 */
	Boolean hereEnabled = true;
	/**
	 * Sets full black text and alpha 255 on the button's top compound drawable, index 1 in left,
	 * top, right, bottom order, so the layout must give the button a top drawable. It then closes
	 * any waiting dialog. Exceptions from dismiss are swallowed, and if one is thrown the field
	 * keeps its old value.
	 */
	private void enableHereButton() {
		Log.v("top21","RegionActivity: enableHere");
		if (aroundMeButton != null) {
			hereEnabled = true;
			
			aroundMeButton.setEnabled(true);
			aroundMeButton.setTextColor(Color.BLACK);
			aroundMeButton.getCompoundDrawables()[1].setAlpha(255);
			
		}
		
		try {
			if (dialog != null)
				dialog.dismiss();
			dialog = null;
		} catch (Exception e) {}
	}
	
	/**
	 * The button stays enabled on purpose, so a tap still reaches aroundMeClicked and shows the
	 * GPS dialogs. Only the look changes: gray text and the top icon at alpha 125, about half
	 * opacity.
	 */
	private void disableHereButton() {
		Log.v("top21","RegionActivity: disableHere");
		
		if (aroundMeButton != null) {
			hereEnabled = false;
			
			aroundMeButton.setEnabled(true);
			aroundMeButton.setTextColor(Color.GRAY);
			aroundMeButton.getCompoundDrawables()[1].setAlpha(125);
			
		}
	}
	
	
	
    @Override
	protected void onResume() {
		// A page view is tracked on every resume, including returns from child screens. The GPS
		// check runs before super.onResume.
		DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/where_what/region_android");
		
		DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(this);
		if (gps.currentGPSLocationUpdated()){
			enableHereButton();
		} else {
			disableHereButton();
			gps.addListener(this, locListener);
		}

		super.onResume();
	}
    
	@Override
	protected void onStart() {
		super.onStart();
		
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stops location callbacks while paused. onResume adds the listener again if there is
		// still no fix.
		DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(this);
		gps.removeListener(locListener);
	}

	
	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	public void onBackPressed() {
		// Finishing without setResult gives a caller that used startActivityForResult
		// RESULT_CANCELED, so it does not forward anything.
		finish();
	}

	
	@Override
	public String toString() {
		return "Activity [" + DravirexEngineRegionActivity.class.getSimpleName() + "]";
	}
	

	/**
	 * Runs on the background thread and appends to objects without clearing it, so it is called
	 * once per onCreate. Any exception goes up to getRegionsTask, which logs it and still shows
	 * what was loaded.
	 */
	private void getRegionFromDatabase() throws Exception {
    	ArrayList<Integer> subcategoryFilter = null;
    	if (appCategory > 0) {
    		subcategoryFilter = DravirexEngineCoreUtils.getSubcategoryArrayForAppCategoryWithID(appCategory);
    	}
		
		Log.v("top21","getRegionsFromDatabase START");
		
		// The inner join to photos at position 1 gives one thumbnail per region. Regions with no
		// such photo row are left out, and rows are sorted by title in the language bound to the
		// placeholder.
		String regionSQLString = "SELECT SRT.ID,SRT.TITLE,SP.THUMB_URL as 'IMAGE' from DRAVIREX_REGION_TRANSLATION" +
		" SRT " +
		"JOIN DRAVIREX_PHOTOS SP ON SP.ITEM_ID=SRT.ID " +
		"WHERE SP.ITEM_TYPE='Region' AND SRT.LANG=? " +
		"AND SP.position=1 "+
		"ORDER BY TITLE";
		
		
		//Hier noch die Subkategoriefilterung
        if (subcategoryFilter != null) {
    		// Joins the ids with commas, for example [3, 7, 12] becomes "3,7,12", for the IN lists
    		// below.
    		String subcat_string = "";
    		for (int i=0;i<subcategoryFilter.size();i++) {
    			subcat_string += subcategoryFilter.get(i);
    			if (i < subcategoryFilter.size()-1) {
    				subcat_string += ",";
    			}
    		}
			
			// A region matches if any of its subregions holds a POI whose primary subcategory is
			// in the list, or a tour whose subcategory is in the list. UNION also removes
			// duplicates across the two sets.
			String union_sql = "SELECT REGION_ID FROM DRAVIREX_REGION_SUBREGION WHERE SUBREGION_ID IN (SELECT SUBREGION_ID FROM DRAVIREX_POIS WHERE ID IN (SELECT POI_ID FROM DRAVIREX_POI_SUBCATEGORY WHERE SUBCATEGORY_ID IN (" + subcat_string + ") AND PRIMARY_SUB_CATEGORY=1) GROUP BY SUBREGION_ID) GROUP BY REGION_ID "+
			"UNION " +
			"SELECT REGION_ID FROM DRAVIREX_REGION_SUBREGION WHERE SUBREGION_ID IN (SELECT SUBREGION_ID FROM DRAVIREX_TOURS WHERE TOUR_SUBCATEGORY_ID IN (" + subcat_string + ") GROUP BY SUBREGION_ID) GROUP BY REGION_ID";
			
			regionSQLString = "SELECT SRT.ID,SRT.TITLE,SP.THUMB_URL as 'IMAGE' from DRAVIREX_REGION_TRANSLATION" +
			" SRT " +
			"JOIN DRAVIREX_PHOTOS SP ON SP.ITEM_ID=SRT.ID " +
			"WHERE SP.ITEM_TYPE='Region' AND SRT.LANG=? " +
			"AND SP.position=1 "+
			"AND SRT.ID IN (" +
			union_sql +
			") ORDER BY TITLE";
		}
		
		
		Log.v("top21","regionSQLString: " + regionSQLString);
		// Columns are read by position: 0 is ID, 1 is TITLE, 2 is the IMAGE thumbnail URL. The
		// language string is bound as a query argument rather than concatenated into the SQL.
		Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(regionSQLString, new String[] {DravirexEngineCoreUtils.getSupportedLanguages()});
		while (cursor.moveToNext()) {
			DravirexEngineRegion region = new DravirexEngineRegion();
			region.setId(cursor.getString(0));
			region.setTile(cursor.getString(1));
			region.setImageURL(cursor.getString(2));
			objects.add(region);
		}
		cursor.close();
		// The cursor is closed before the database, because the rows have all been copied into
		// objects.
		DravirexEngineDatabaseConnector.getInstance().closeDB();

		Log.v("top21","getRegionsFromDatabase END");
	}
	
	
	/**
	 * doInBackground only loads data and always returns null. onPostExecute runs on the UI thread
	 * and is the only place the list gets an adapter and a click handler.
	 */
	private class getRegionsTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				getRegionFromDatabase();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			// The layout id is passed to the super constructor, but getView builds every row in
			// code. The super class gets no list, so the row count comes from the overridden
			// getCount.
			regionListAdapter = new RegionListAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, objects);
			regionListView.setAdapter(regionListAdapter);

			regionListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int clickedIndex, long rowId) {
					// Shifts by one for the header: clickedIndex 1 maps to objects[0]. A header
					// tap gives -1 and returns early.
					int position = clickedIndex -1;
					if (position < 0 || position >= objects.size()) {
						return;
					}
					
					if (!objects.get(position).isSectionHeader()) {

						String regionID = objects.get(position).getId();

						Intent i = new Intent(DravirexEngineRegionActivity.this, DravirexEngineFragmentActivity.class);
						i.putExtra("fragmentClass", DravirexEngineInfoFragment.class.getName());
						i.putExtra("title", getSupportActionBar().getTitle());
						i.putExtra("selectionType", "region");
						i.putExtra("appCategory", appCategory);
						
						i.putExtra("regionID", regionID);
						i.putExtra("regionName", objects.get(position).getTile());
						// getCallingActivity is non-null only when this screen was started for a
						// result. In that case the same extras go to the subregion screen with
						// request code 1, so onActivityResult can forward the selection.
						if (getCallingActivity() != null) {
							i.setClass(DravirexEngineRegionActivity.this, DravirexEngineSubRegionActivity.class);
							startActivityForResult(i, 1);
						} else
							startActivity(i);
					}
				}
			});
			
		    try {
		        // Guarded and wrapped because the dialog may already be closed when the task
		        // finishes.
		        if ((progressDialog != null) && progressDialog.isShowing())
		        	progressDialog.dismiss();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
			
			super.onPostExecute(result);
		}

	}
	
    
	/**
	 * Rows are built in code. Child ids 0 (thumbnail), 1 (caption), 88 (info icon) and 999 (header
	 * text) let a recycled row be found and rebound instead of rebuilt.
	 */
	private class RegionListAdapter extends ArrayAdapter<DravirexEngineRegion> {
		private ArrayList<DravirexEngineRegion> objects;

		public RegionListAdapter(Context context, int textViewResourceId, ArrayList<DravirexEngineRegion> objects) {
			super(context, textViewResourceId);
			this.objects = objects;
		}
		
	    @Override 
	    public int getCount() {
	        return objects.size();
	    }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			Log.v("EngineRegionActivity","------------- postition "+position);
			
			LinearLayout cellLinearLayout;
			// A fresh cell gets a 50 px minimum height, the parent's current width and 5 dp
			// padding, then item or header content.
			if (convertView == null) {
				Log.v("EngineRegionActivity","Create view");
				cellLinearLayout = new LinearLayout(getApplicationContext());
				cellLinearLayout.setTag("cell_tag_" + position);
				cellLinearLayout.setMinimumHeight(50);
				cellLinearLayout.setMinimumWidth(parent.getWidth());
				
			    int p = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5);
				cellLinearLayout.setPadding(p, p, p, p);
				cellLinearLayout.setGravity(Gravity.CENTER_VERTICAL);

				cellLinearLayout.setBackgroundColor(Color.WHITE);
				
				if (!objects.get(position).isSectionHeader()) {
					createListItem(position, cellLinearLayout);
				} else {
					createHeader(position, cellLinearLayout);
				}
				

			} else {
				// A recycled cell is rebound in place when it already has the right kind of child.
				// A caption lookup returning null means the cell was a header, and a missing 999
				// means it was an item; either case is rebuilt from scratch.
				cellLinearLayout = (LinearLayout)convertView;
				
				if (!objects.get(position).isSectionHeader()) {
					TextView cellCaptionTextView = (TextView)cellLinearLayout.findViewById(1);
					if (cellCaptionTextView != null) {
						cellCaptionTextView.setText(objects.get(position).getTile());
						
						ImageView regionImageView = (ImageView)cellLinearLayout.findViewById(0);
						regionImageView.setTag(objects.get(position).getImageURL());
						
						
						//Thumbnail image
		    			String img_url = objects.get(position).getImageURL();
		    			imageLoader.displayImage(img_url, regionImageView, options);
						
						
						//Accessory view
						if (DravirexEngineCommon.regionInfoActive) {
							// The click listener is set again so the info icon opens the region
							// now at this position, not the one the cell first showed.
							ImageView cellAccessoryView = (ImageView)cellLinearLayout.findViewById(88);
							setOnClickOnAccessoryView(position, cellAccessoryView);
						}
					} else {
						createListItem(position, cellLinearLayout);
					}
				} else {
					//Region header
					TextView reagionHeaderTextView = (TextView)cellLinearLayout.findViewById(999);
					if (reagionHeaderTextView != null) {
						reagionHeaderTextView.setText(objects.get(position).getTile());
					} else {
						createHeader(position, cellLinearLayout);
					}
				}
			}
			return cellLinearLayout;
		}
		
		
		private void createHeader(int position, LinearLayout cellLinearLayout) {
			// Removing children first lets an item cell be turned into a header. The minimum
			// height drops to 15, and the text is white, bold and single line with an ellipsis.
			cellLinearLayout.removeAllViews();
			
			//Sectionheader
			cellLinearLayout.setMinimumHeight(15);
			cellLinearLayout.setBackgroundColor(DravirexEngineCommon.DRAVIREX_HEADER_COLOR);
			
			TextView reagionHeaderTextView = new TextView(getApplicationContext());
			reagionHeaderTextView.setId(999);
			reagionHeaderTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			reagionHeaderTextView.setTypeface(DravirexEngineTypefaces.get(DravirexEngineRegionActivity.this, DravirexEngineCommon.SANS_OT_BOLD));
			reagionHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			reagionHeaderTextView.setTextColor(Color.WHITE);
			reagionHeaderTextView.setGravity(Gravity.CENTER_VERTICAL);
			reagionHeaderTextView.setText(objects.get(position).getTile());
			reagionHeaderTextView.setLines(1);
			reagionHeaderTextView.setEllipsize(TextUtils.TruncateAt.END);
			reagionHeaderTextView.setShadowLayer(3, 0, 1, Color.BLACK);
			cellLinearLayout.addView(reagionHeaderTextView);
		}
		
		
		/**
		 * Clears the cell and builds a 75 dp thumbnail and a caption of up to two lines, with an
		 * optional info icon on the right. The background is gray 174 when selected or pressed and
		 * white when idle.
		 */
		private void createListItem(int position, LinearLayout cellLinearLayout) {
			cellLinearLayout.removeAllViews();
			
			//cell colors
			StateListDrawable cellSelectionStateList = new StateListDrawable();
			ColorDrawable pressedColor = new ColorDrawable(Color.rgb(174, 174, 174));
			cellSelectionStateList.addState(new int[] { android.R.attr.state_selected },
					pressedColor);
			cellSelectionStateList.addState(new int[] { android.R.attr.state_pressed },
					pressedColor);
			cellSelectionStateList.addState(new int[] { -android.R.attr.state_selected,
					-android.R.attr.state_focused, -android.R.attr.state_pressed },
					new ColorDrawable(Color.WHITE));

			cellLinearLayout.setBackgroundDrawable(cellSelectionStateList);
			 
			ImageView regionImageView = new ImageView(getApplicationContext());
			regionImageView.setId(0);

			final float scale = getContext().getResources().getDisplayMetrics().density;
			// Converts dp to pixels with rounding: at density 1.5, 75 × 1.5 + 0.5 = 113.0, giving
			// 113 px; at density 2.0, 150.5 truncates to 150 px.
			int pixV = (int) (75 * scale + 0.5f);
			
			regionImageView.setLayoutParams(new LinearLayout.LayoutParams(pixV, pixV));
			regionImageView.setTag(objects.get(position).getImageURL());
			regionImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			regionImageView.setAdjustViewBounds(true);

			
			
			//Thumbnail image
			String url = objects.get(position).getImageURL();
			imageLoader.displayImage(url, regionImageView, options);
            
			cellLinearLayout.addView(regionImageView);
			

			LinearLayout tmpLayout = new LinearLayout(getApplicationContext());
			
		    int p = DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10);
			tmpLayout.setPadding(p, 0, p, 0);
			
			tmpLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			tmpLayout.setGravity(Gravity.CENTER);
			
			TextView cellCaptionTextView = new TextView(getApplicationContext());
			cellCaptionTextView.setId(1);
			cellCaptionTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			cellCaptionTextView.setTypeface(DravirexEngineTypefaces.get(DravirexEngineRegionActivity.this, DravirexEngineCommon.SANS_OT));
			cellCaptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			cellCaptionTextView.setTextColor(Color.BLACK);
			cellCaptionTextView.setText(objects.get(position).getTile());
			cellCaptionTextView.setMaxLines(2);
			cellCaptionTextView.setEllipsize(TextUtils.TruncateAt.END);
			
			
			
			RelativeLayout cellAccessoryViewRelativeLayout = new RelativeLayout(getApplicationContext());
			cellAccessoryViewRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The 30 dp right margin keeps room for the right-aligned info icon, so a long caption
			// does not run under it.
			params.rightMargin = DravirexEngineCoreUtils.getPixelsFromDP(getApplicationContext(), 30); 
			cellAccessoryViewRelativeLayout.addView(cellCaptionTextView, params);
			tmpLayout.addView(cellAccessoryViewRelativeLayout);
			
			
			//Accessory view
			if (DravirexEngineCommon.regionInfoActive) {
				ImageView cellAccessoryView = new ImageView(getApplicationContext());
				cellAccessoryView.setId(88);

				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    
				cellAccessoryView.setLayoutParams(params2);
				cellAccessoryView.setImageResource(R.drawable.info_tablecell);
				setOnClickOnAccessoryView(position, cellAccessoryView);
				cellAccessoryViewRelativeLayout.addView(cellAccessoryView);
			}
			

			cellLinearLayout.addView(tmpLayout);
		}
		
		
		/**
		 * The listener captures position and reads objects when the tap happens. It opens the
		 * detail screen with the region id and the REGION type code, and FLAG_ACTIVITY_CLEAR_TOP
		 * reuses an existing detail screen in the task, closing everything above it.
		 */
		private void setOnClickOnAccessoryView(int position, ImageView cellAccessoryView) {
			cellAccessoryView.setOnClickListener(null);
			cellAccessoryView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DravirexEngineRegionActivity.this, DravirexEngineDetailFragmentManager.class);
					intent.putExtra("id", objects.get(position).getId());
					intent.putExtra("detail_type", DravirexEngineCommon.DetailViewTypeEnum.REGION.getCode());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			
		}
		
	}
	
	
}
