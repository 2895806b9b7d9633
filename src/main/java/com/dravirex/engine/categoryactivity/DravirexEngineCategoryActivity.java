/*
 * Shows the categories that have published tours and points of interest for the place chosen by
 * the caller, and lets the user pick one to drill into. onCreate first reads the selection flags
 * from the launching intent. It then runs two database queries that fill the shared objects list
 * with header rows and category rows, and hands that list to an adapter that builds every row in
 * code. Tapping a category starts the subcategory screen for result with request code 1. When that
 * screen answers with click "selectSubCategory", its intent is passed straight back to this
 * activity's caller and the activity finishes. Tapping the "all" row returns click "all_cats"
 * instead.
 */
package com.dravirex.engine.categoryactivity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.subcategoryactivity.DravirexEngineSubCategoryActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.util.ArrayList;
import java.util.List;

public class DravirexEngineCategoryActivity extends SherlockActivity {
	private ListView categoryListView;
	private CategoryListAdapter categoryListAdapter;
	
	/**
	 * The one list read by the click listener, the adapter and the loader, so list positions and
	 * row positions always match. Rows come in this order: an optional "all" row (section 0), the
	 * tours header, the tour categories (section 1), the POIs header, then the POI categories
	 * (section 2). A section header is removed again when its query returns nothing.
	 */
	private ArrayList<DravirexEngineCategory> objects = new ArrayList<DravirexEngineCategory>();
	/**
	 * These four values come from the intent extras in checkGlobalDravirexAppValues. They pick
	 * which query branch runs and are forwarded unchanged to the subcategory screen.
	 */
	private boolean selectedWholeTyrol;
	private boolean aroundMe;
	private String selectedRegionID;
	private String selectedSubRegionID;
	
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only results from the subcategory screen launched with request code 1 are handled. A
			// cancelled result leaves this list on screen.
			if(requestCode == 1 && resultCode == RESULT_OK){									
				// Any other "click" value also leaves this screen open, so the user can pick
				// another category.
				if(data.getStringExtra("click").equals("selectSubCategory")){
					Log.v("top21", "DravirexEngineCategoryActivity: I'll return to WhereWhat");
					// Passes the subcategory screen's intent on untouched, so the caller gets that
					// screen's extras directly.
					setResult(RESULT_OK, data);
					finish();
				}
			}
		}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		// The Up arrow, enabled in onCreate, just closes the screen without setting a result, so
		// the caller sees RESULT_CANCELED.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			 retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}
	
	@Override
	protected void onResume() 
	{
		// Runs on every return to the foreground, including coming back from the subcategory
		// screen, so each visit is tracked.
		DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/where_what/category_android");
		super.onResume();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Must run before getCategoriesFromDatabase, because the choice of query reads the fields
		// set here.
		checkGlobalDravirexAppValues();
		
		LinearLayout linearLayout = (LinearLayout) View.inflate(this, R.layout.category_layout, null);
		
		categoryListView = (ListView)linearLayout.findViewById(R.id.categoryList);
		
		categoryListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Header rows never open the subcategory screen. Among headers, only the "all" row
				// does anything.
				if(!objects.get(position).isSectionHeader())
				{
					// find all subcategories in this category 
					Intent intent = new Intent(DravirexEngineCategoryActivity.this, DravirexEngineSubCategoryActivity.class);
					
					// Section 1 rows come from the tours query and are sent as "categoryID".
					// Section 2 rows come from the POI query and are sent as "poiID", although
					// that value is still SC.ID from the POI query.
					if(objects.get(position).getSection() == 1)
					{
						intent.putExtra("categoryID", objects.get(position).getId());
					}
					else
					{
						intent.putExtra("poiID", objects.get(position).getId());
					}
					
					intent.putExtra("selectedWholeTyrol", selectedWholeTyrol);
					intent.putExtra("aroundMe", aroundMe);
					intent.putExtra("selectedRegionID", selectedRegionID);
					intent.putExtra("selectedSubRegionID", selectedSubRegionID);
					intent.putExtra("categoryName", objects.get(position).getTile());
					// Request code 1 is the one onActivityResult checks for.
					startActivityForResult(intent, 1);
				}
				else
				{
					// The "all" row is only added when whole Tyrol is not selected, so this branch
					// cannot fire in that mode. Taps on the tours and POIs headers are ignored.
					if(objects.get(position).isSelectAll() && objects.get(position).getSection() ==0)
					{
						Bundle retbundle = new Bundle();
						retbundle.putString("click", "all_cats"); 
						Intent returnIntent = new Intent(); 
						returnIntent.putExtras(retbundle); 
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				}
			}
		});
		
		
		// Any exception while loading is printed and swallowed. The list then shows whatever rows
		// were added before the failure, which may be only headers.
		try{
			getCategoriesFromDatabase();
		}catch(Exception e){
			e.printStackTrace();
		}
			
		// The adapter keeps a reference to this same list, so its row count and contents follow
		// objects.
		categoryListAdapter = new CategoryListAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, objects);

		categoryListView.setAdapter(categoryListAdapter);
		
		setContentView(linearLayout);
	}

	/**
	 * Runs two queries in turn, tours then POIs, and appends rows to objects. Each query is picked
	 * by the same priority: whole Tyrol, then a non-blank region ID, then a non-blank subregion
	 * ID, then around me. For example, with whole Tyrol set, any region ID is ignored. Bind values
	 * are always two language values, followed by either one region or subregion ID or four
	 * bounding-box numbers.
	 */
	private void getCategoriesFromDatabase() throws Exception{
		String categorySQLString = "";
		
		String toBindRegionSubregionID = ""; 
		boolean hasCategories=false;
		
	
		// Once whole Tyrol is false, the region and subregion IDs are read with trim(), so they
		// are expected to be non-null. A blank ID counts as not selected.
		if(selectedWholeTyrol){
			categorySQLString = "SELECT DISTINCT SC.ID,SCL.TITLE,SC.ICON_TEXT FROM " +
					"DRAVIREX_TOURS ST " +
					"JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID " +
					"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON ST.TOUR_SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY SC ON SC.ID=SCS.CATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY_TRANSLATION SCL ON SC.ID=SCL.ID " +
					"WHERE SCL.LANG =? AND SPS.LANG =? AND SPS.ITEM_TYPE = 'Tour' AND SPS.PUBLISHED = 1 " +
					"ORDER BY SC.SORT ";
		}else if(selectedRegionID.trim().length() != 0){
			// Joining the region-to-subregion mapping lets a tour in any subregion of the chosen
			// region match.
			categorySQLString = "SELECT DISTINCT SC.ID,SCL.TITLE,SC.ICON_TEXT FROM " +
					"DRAVIREX_TOURS ST " +
					"JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID " +
					"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON ST.TOUR_SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY SC ON SC.ID=SCS.CATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY_TRANSLATION SCL ON SC.ID=SCL.ID " +
					"JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = ST.SUBREGION_ID " +
					"WHERE SCL.LANG =? AND SPS.LANG =? AND SPS.ITEM_TYPE = 'Tour' AND SPS.PUBLISHED = 1 AND SRS.REGION_ID = ? " +
					"ORDER BY SC.SORT ";
			
			toBindRegionSubregionID = selectedRegionID;
			
		}else if(selectedSubRegionID.trim().length() != 0){
					
			categorySQLString = "SELECT DISTINCT SC.ID,SCL.TITLE,SC.ICON_TEXT FROM " +
					"DRAVIREX_TOURS ST " +
					"JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID " +
					"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON ST.TOUR_SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY SC ON SC.ID=SCS.CATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY_TRANSLATION SCL ON SC.ID=SCL.ID " +
					"WHERE SCL.LANG =? AND SPS.LANG =? AND SPS.ITEM_TYPE = 'Tour' AND SPS.PUBLISHED = 1 AND ST.SUBREGION_ID = ? " +
					"ORDER BY SC.SORT ";
				
			toBindRegionSubregionID = selectedSubRegionID;
		}else if(aroundMe){
			// The R-tree table holds one box per tour. The four placeholders are filled with index
			// 0 of the corner arrays for Y and index 1 for X. A tour is kept when its box overlaps
			// the square spanned by the two corners computed below.
			categorySQLString = "SELECT DISTINCT SC.ID,SCL.TITLE,SC.ICON_TEXT FROM " +
					"DRAVIREX_RTREE_TOURS SRTREE " +
					"JOIN DRAVIREX_TOURS ST ON SRTREE.ID = ST.ID " +
					"JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID " +
					"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON ST.TOUR_SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY SC ON SC.ID=SCS.CATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY_TRANSLATION SCL ON SC.ID=SCL.ID " +
					"WHERE SCL.LANG =? " +
					"AND SPS.LANG =? " +
					"AND SPS.ITEM_TYPE = 'Tour' " +
					"AND SPS.PUBLISHED = 1 " +
					"AND SRTREE.minY <= ? " +
					"AND SRTREE.maxY >= ? " +
					"AND SRTREE.minX <= ? " +
					"AND SRTREE.maxX >= ? " +
					"ORDER BY SC.SORT ";
					
		}
		
		Log.v("CategoryActivity","categorySQLString for tours "+categorySQLString);
		
		// The "all" row is added first and gets section 0, which the click listener needs together
		// with isSelectAll to return "all_cats".
		if(!selectedWholeTyrol){
			DravirexEngineCategory all = new DravirexEngineCategory(getString(R.string.all), true,true);
			all.setSection(0);
			objects.add(all);
		}
		
		// The header goes in before the query so its category rows follow it. It is removed again
		// further down if the query returns nothing.
		DravirexEngineCategory tours = new DravirexEngineCategory(getString(R.string.tours), true);
		objects.add(tours);
		
		List<Object> params = new ArrayList<Object>();
		// The same language value fills both the translation LANG and the publish-state LANG
		// placeholders.
		params.add(DravirexEngineCoreUtils.getSupportedLanguages());
		params.add(DravirexEngineCoreUtils.getSupportedLanguages());
		
		if(aroundMe){
			Location loc = DravirexEngineGPSModule.getInstance(this).getLastKnownLocation();
			if(loc != null){
				double dlat1 = loc.getLatitude();
				double dlon1 = loc.getLongitude();

				Log.v("CategoryActivity","lat "+loc.getLatitude()+" long "+loc.getLongitude());
				
				double around_me_radius = DravirexEngineCommon.getAroundMeRadius(this);
				Log.v("CategoryActivity","around_me_radius "+around_me_radius);
				double topleftcrs = 315;
				double bottomrightcrs = 135;
				// The square's half-diagonal is r times √2 over 2, so the square is r wide. For
				// example, r = 10 gives a corner distance of about 7.07 and a square reaching 5
				// each way from the user. Course 315 points to the north-west corner and 135 to
				// the opposite south-east corner. The units are whatever getAroundMeRadius
				// returns.
				double squaredist = Math.sqrt(Math.pow(around_me_radius, 2.0) + Math.pow(around_me_radius, 2.0))/2.0 ;
				double[] topleft = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(dlat1,dlon1,topleftcrs,squaredist);
				double[] bottomright = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(dlat1,dlon1,bottomrightcrs,squaredist);
				
				params.add(topleft[0]);
				params.add(bottomright[0]);
				params.add(bottomright[1]);
				params.add(topleft[1]);		
				
			}
		}else{
			// The ID is only bound when a region or subregion query was chosen. The whole-Tyrol
			// query has just the two language placeholders.
			if(toBindRegionSubregionID.trim().length() != 0){ 
				params.add(toBindRegionSubregionID);
			}
		}	
		
		DravirexEngineDatabaseConnector db = DravirexEngineDatabaseConnector.getInstance(); 
		
		// Binding is positional, so the order of params must match the order of the ? marks in the
		// chosen query.
		Cursor categoryStmt = db.executeRawQuery(categorySQLString, params.toArray());
		
		while(categoryStmt.moveToNext()){			
			DravirexEngineCategory category = new DravirexEngineCategory(false);
			
			// Column indexes 0, 1 and 2 follow the SELECT list: ID, TITLE and ICON_TEXT.
			category.setId(categoryStmt.getString(0));
			category.setTile(categoryStmt.getString(1));
			category.setIconText(categoryStmt.getString(2));
			
			
			// Section 1 is what makes the click listener send this row's id as "categoryID".
			category.setSection(1);
			
			Log.v("CategoryActivity", "adding category: " + category.getTile());
			objects.add(category);
			hasCategories = true;
		}
		categoryStmt.close();
		
		// With no tour categories added, the last element is the tours header just added, so this
		// removes exactly that header.
		if(!hasCategories)
			objects.remove(objects.size()-1);
		
		// Resetting both values stops the region or subregion ID from the tours pass leaking into
		// the POI pass.
		categorySQLString = "";
		toBindRegionSubregionID = ""; 
		
		if(selectedWholeTyrol){
			// The POI queries differ from the tour queries by going through the POI-to-subcategory
			// link and keeping only rows with PRIMARY_SUB_CATEGORY = 1.
			categorySQLString = "SELECT DISTINCT SC.ID,SCL.TITLE,SC.ICON_TEXT FROM " +
					"DRAVIREX_POIS SP " +
					"JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID " +
					"JOIN  DRAVIREX_POI_SUBCATEGORY SPS ON SPS.POI_ID = SP.ID " +
					"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPS. SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY SC ON SC.ID=SCS.CATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY_TRANSLATION SCL ON SC.ID=SCL.ID " +
					"WHERE SCL.LANG =? AND SPS.LANG =? " + 
					"AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 " +
					"AND SPS.PRIMARY_SUB_CATEGORY = 1 " +
					"ORDER BY SC.SORT ";
		}else if(selectedRegionID.trim().length() != 0){
			categorySQLString = "SELECT DISTINCT SC.ID,SCL.TITLE,SC.ICON_TEXT FROM " +
					"DRAVIREX_POIS SP " +
					"JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID " +
					"JOIN DRAVIREX_POI_SUBCATEGORY SPS ON SPS.POI_ID = SP.ID " +
					"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPS. SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY SC ON SC.ID=SCS.CATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY_TRANSLATION SCL ON SC.ID=SCL.ID " +
					"JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = SP.SUBREGION_ID " +
					"WHERE SCL.LANG =? AND SPS.LANG =? " +
					"AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 " +
					"AND SPS.PRIMARY_SUB_CATEGORY = 1 AND SRS.REGION_ID = ? " +
					"ORDER BY SC.SORT ";
			
			toBindRegionSubregionID = selectedRegionID;
			
		}else if(selectedSubRegionID.trim().length() != 0){
					
			
			categorySQLString = "SELECT DISTINCT SC.ID,SCL.TITLE,SC.ICON_TEXT FROM " +
					"DRAVIREX_POIS SP " +
					"JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID " +
					"JOIN  DRAVIREX_POI_SUBCATEGORY SPS ON SPS.POI_ID = SP.ID " +
					"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPS. SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY SC ON SC.ID=SCS.CATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY_TRANSLATION SCL ON SC.ID=SCL.ID " +
					"WHERE SCL.LANG =? AND SPS.LANG =?  "+ 
					"AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 " +
					"AND SPS.PRIMARY_SUB_CATEGORY = 1 AND SP.SUBREGION_ID = ? " +
					"ORDER BY SC.SORT ";
				
			toBindRegionSubregionID = selectedSubRegionID;
		}else if(aroundMe){
			categorySQLString = "SELECT DISTINCT SC.ID,SCL.TITLE,SC.ICON_TEXT FROM " +
					"DRAVIREX_RTREE_POIS SRTREE " +
					"JOIN DRAVIREX_POIS SP ON SRTREE.ID = SP.ID " +
					"JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID " +
					"JOIN  DRAVIREX_POI_SUBCATEGORY SPS ON SPS.POI_ID = SP.ID " +
					"JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPS.SUBCATEGORY_ID = SCS.SUBCATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY SC ON SC.ID=SCS.CATEGORY_ID " +
					"JOIN DRAVIREX_CATEGORY_TRANSLATION SCL ON SC.ID=SCL.ID " +
					"WHERE SCL.LANG =? AND SPS.LANG =? " +
					"AND SPS.ITEM_TYPE = 'POI' " +
					"AND SPS.PUBLISHED = 1 " +
					"AND SPS.PRIMARY_SUB_CATEGORY = 1 " +
					"AND SRTREE.minY <= ? " +
					"AND SRTREE.maxY >= ? " +
					"AND SRTREE.minX <= ? " +
					"AND SRTREE.maxX >= ? " +
					"ORDER BY SC.SORT";
		}
		
		Log.v("CategoryActivity", "categorySQLString for POIS " + categorySQLString);
		
		// The POIs header follows the tour rows and is dropped below if no POI category is found.
		DravirexEngineCategory pois = new DravirexEngineCategory(getString(R.string.pois), true);
		objects.add(pois);
		
		hasCategories = false; 
		
		// The list is rebuilt from empty with explicit indexes, in the same layout used for the
		// tours query.
		params.clear();
		params.add(0,DravirexEngineCoreUtils.getSupportedLanguages());
		params.add(1,DravirexEngineCoreUtils.getSupportedLanguages());
		
		if(aroundMe){
			Location loc = DravirexEngineGPSModule.getInstance(this).getLastKnownLocation();
			if(loc != null){
				double dlat1 = loc.getLatitude();
				double dlon1 = loc.getLongitude();

				Log.v("CategoryActivity","lat "+loc.getLatitude()+" long "+loc.getLongitude());
				
				double around_me_radius = DravirexEngineCommon.getAroundMeRadius(this);
				Log.v("CategoryActivity","around_me_radius "+around_me_radius);
				double topleftcrs = 315;
				double bottomrightcrs = 135;
				double squaredist = Math.sqrt(Math.pow(around_me_radius, 2.0) + Math.pow(around_me_radius, 2.0))/2.0 ;
				double[] topleft = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(dlat1,dlon1,topleftcrs,squaredist);
				double[] bottomright = DravirexEngineCoreUtils.computeDestinationGivenCourseAndDistance(dlat1,dlon1,bottomrightcrs,squaredist);
				
				Log.v("CategoryActivity","topleft "+topleft[0]+"  "+topleft[1]+" bottomright "+bottomright[0]+"  "+bottomright[1]);
				params.add(2,topleft[0]);
				params.add(3,bottomright[0]);
				params.add(4,bottomright[1]);
				params.add(5,topleft[1]);		
				
			}
		}else{
			if(toBindRegionSubregionID.trim().length() != 0){ 
				params.add(2,toBindRegionSubregionID);
			}
		}
		
		Cursor poiStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(categorySQLString, params.toArray());
		
		while(poiStmt.moveToNext()){			
			DravirexEngineCategory poi = new DravirexEngineCategory(true);
			poi.setId(poiStmt.getString(0));
			poi.setTile(poiStmt.getString(1));
			poi.setIconText(poiStmt.getString(2));
			
			// Section 2 is what makes the click listener send this row's id as "poiID".
			poi.setSection(2);
			
			Log.v("CategoryActivity", "poi" + poi);
			objects.add(poi);
			hasCategories = true;
		}
		
		poiStmt.close();
		
		// The connector is closed only after both cursors, since both queries share this one
		// connector instance.
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		
		if(!hasCategories)
			objects.remove(objects.size()-1);
		
	}
	
	/**
	 * Copies the caller's selection into fields. getExtras() is expected to be non-null. A missing
	 * boolean reads as false and a missing string as null.
	 */
	private void checkGlobalDravirexAppValues(){
		Bundle info = getIntent().getExtras();
		
		selectedWholeTyrol = info.getBoolean("selectedWholeTyrol");
		aroundMe = info.getBoolean("aroundMe");
		selectedRegionID = info.getString("selectedRegionID");
		selectedSubRegionID = info.getString("selectedSubRegionID");
		
		Log.v("CategoryActivity", "_selectedWholeTyrol '"+selectedWholeTyrol+"' _aroundMe '"+aroundMe+"' _selectedRegionID '" +selectedRegionID+"'  _selectedSubRegionID '"+selectedSubRegionID+"'");
	}
	
	@Override
	public void onBackPressed() {
		// Closes without a result, so the caller sees RESULT_CANCELED, the same as pressing Up.
		finish();
	}

	@Override
	public String toString() {
		return "Activity ["+DravirexEngineCategoryActivity.class.getSimpleName()+"]";
	}
	
	
	/**
	 * Builds every row in code. Item rows get an icon text view with id 0 and a caption with id 2.
	 * Header rows get one text view with id 999, tagged with whether it is the "all" row. getView
	 * uses these ids and the tag to decide whether a recycled cell can be refilled or must be
	 * rebuilt.
	 */
	private class CategoryListAdapter extends ArrayAdapter<DravirexEngineCategory> {
	      
	        private ArrayList<DravirexEngineCategory> objects;

			@Override
			public int getCount() {
				return objects.size();
			}
	        
	        public CategoryListAdapter(Context context, int textViewResourceId, ArrayList<DravirexEngineCategory> objects) {
	                super(context, textViewResourceId, objects);
	                this.objects = objects;
	        }
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {

	        	LinearLayout cellLinearLayout;
	        	                
	        	// A fresh cell gets 10/7/5/7 dp padding. Header cells override this with 10/5/5/5
	        	// dp.
	        	if (convertView == null) {
	        		Log.v("CategoryActivity", "Create View");
	        		
					Integer padding = 10;

					cellLinearLayout =new LinearLayout(getApplicationContext());

					cellLinearLayout.setTag("cell_tag_"+position);
					cellLinearLayout.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), padding),
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 7),
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
							DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 7));

					cellLinearLayout.setBackgroundColor(Color.WHITE);
					
					
						if(!objects.get(position).isSectionHeader()){
							createListItem(position, cellLinearLayout);
							}
						else
						{
							cellLinearLayout.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), padding),
									DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
									DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
									DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5));
							createHeader(position, cellLinearLayout,objects.get(position).isSelectAll());
						}
	        	}  else{
                    
	        		// A recycled cell may have held either row type. Each branch checks for the
	        		// expected child views and rebuilds the cell when they are not there.
	        		cellLinearLayout= (LinearLayout) convertView;
	        		/**
	        		 * will be recycled items TextView's
	        		 */
	        		if(!objects.get(position).isSectionHeader()){
	        			
	        			TextView cellCaptionTextView = (TextView)cellLinearLayout.findViewById(1);
	        			TextView categoryIconTextView = (TextView)cellLinearLayout.findViewById(0);
	        			if(cellCaptionTextView != null){
	            			cellCaptionTextView.setText(objects.get(position).getTile()); 
	            			categoryIconTextView.setText(objects.get(position).getIconText());
	        			}else{
	        				// createListItem clears the old children first, so a former header
	        				// cell becomes a clean item cell.
	        				createListItem(position, cellLinearLayout);
	        			}
	        		}else{
		
		        		/**
		        		 * category header 
		        		 */
		        		TextView reagionHeaderTextView = (TextView)cellLinearLayout.findViewById(999);
		
		        		// A header view is refilled only when its Boolean tag matches this row's
		        		// isSelectAll, because the "all" row and the section headers differ in
		        		// background, text colour and shadow. For example, a recycled tours header
		        		// (tag false) shown for the "all" row (true) is rebuilt.
		        		if(reagionHeaderTextView != null && Boolean.valueOf(objects.get(position).isSelectAll()).equals(reagionHeaderTextView.getTag())){
		        			reagionHeaderTextView.setText(objects.get(position).getTile());
		        		}else{
		        			createHeader(position, cellLinearLayout,objects.get(position).isSelectAll());
		        		}
	        		}
	        		
             }
                return cellLinearLayout;
        }

		private void createListItem(int position, LinearLayout cellLinearLayout) {
			Integer padding = 10;

			cellLinearLayout.removeAllViews();

			// A selected or pressed row shows the standard colour, and the idle state shows white,
			// so a tap gives visual feedback.
			StateListDrawable cellSelectionStateList = new StateListDrawable();
			cellSelectionStateList.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
			cellSelectionStateList.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
			cellSelectionStateList.addState(new int[] {
					-android.R.attr.state_selected,
					-android.R.attr.state_focused,
					-android.R.attr.state_pressed
			}, new ColorDrawable(Color.WHITE));
			cellLinearLayout.setBackgroundDrawable(cellSelectionStateList);

			/**
			 * CategoryIcon
			 */
			RelativeLayout categoryIconRelativeLayout = new RelativeLayout(getApplicationContext());
			categoryIconRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

			TextView categoryIconTextView = new TextView(getApplicationContext());
			categoryIconTextView.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
					DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
					DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5),
					DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5));

			categoryIconTextView.setId(0);
			categoryIconTextView.setLayoutParams(new LinearLayout.LayoutParams((int)DravirexEngineCoreUtils.dpToPixelConverter(getContext(), 50), (int)DravirexEngineCoreUtils.dpToPixelConverter(getContext(), 50)));
			// The symbol font draws the row's icon text as a glyph inside a 50 dp square.
			categoryIconTextView.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.POI_SYMBOL_FONT));
			categoryIconTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,30);
			categoryIconTextView.setTextColor(Color.WHITE );
			categoryIconTextView.setBackgroundColor(Color.BLACK);

			categoryIconTextView.setText(objects.get(position).getIconText());
			categoryIconTextView.setLines(1);
			categoryIconTextView.setGravity(Gravity.CENTER);
			categoryIconTextView.setIncludeFontPadding(false);

			// This drawable replaces the black background colour set above, because a view holds
			// only one background.
			categoryIconTextView.setBackgroundResource(R.drawable.filled_shape);
			
			categoryIconRelativeLayout.addView(categoryIconTextView);
			cellLinearLayout.addView(categoryIconRelativeLayout);

			/**
			 * Category Caption
			 */
			TextView cellCaptionTextView = new TextView(getApplicationContext());
			cellCaptionTextView.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), padding), 0, 0, 0);
			// getView's reuse check for item rows looks up the views by these ids.
			cellCaptionTextView.setId(2);
			cellCaptionTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			cellCaptionTextView.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT_BOLD));
			cellCaptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
			cellCaptionTextView.setTextColor(Color.BLACK);
			cellCaptionTextView.setGravity(Gravity.CENTER_VERTICAL);
			cellCaptionTextView.setText(objects.get(position).getTile());
			cellCaptionTextView.setMaxLines(2);
			cellCaptionTextView.setEllipsize(TruncateAt.END);
			cellLinearLayout.addView(cellCaptionTextView);
		}
		
		private void createHeader(int position, LinearLayout cellLinearLayout,boolean allHeader) {
			
			// Clearing first leaves a recycled cell with exactly one header view.
			cellLinearLayout.removeAllViews();
			// Section headers use the fixed header colour. The clickable "all" row gets the same
			// pressed and selected feedback as category rows.
			if(!allHeader){
				cellLinearLayout.setBackgroundColor(DravirexEngineCommon.DRAVIREX_HEADER_COLOR);
			}else{
				StateListDrawable cellSelectionStateList = new StateListDrawable();
				cellSelectionStateList.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
				cellSelectionStateList.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
				cellSelectionStateList.addState(new int[] {
						-android.R.attr.state_selected,
						-android.R.attr.state_focused,
						-android.R.attr.state_pressed
				}, new ColorDrawable(Color.WHITE));
				cellLinearLayout.setBackgroundDrawable(cellSelectionStateList);
			}
    		TextView reagionHeaderTextView = new TextView(getApplicationContext());
    		// The id 999 and the Boolean tag are what getView checks before reusing this view.
    		reagionHeaderTextView.setId(999);
    		reagionHeaderTextView.setTag(Boolean.valueOf(allHeader));
    		reagionHeaderTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    		reagionHeaderTextView.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT_BOLD));
    		reagionHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
    		reagionHeaderTextView.setShadowLayer((float)3, 0, 1, Color.BLACK);
    		reagionHeaderTextView.setLines(1);
    		if(!allHeader){
	    		reagionHeaderTextView.setTextColor(Color.WHITE);
    		}else{
    			reagionHeaderTextView.setTextColor(Color.BLACK);
    			// The "all" row is drawn as black text without a shadow on a white background,
    			// unlike the white shadowed text of the section headers.
    			reagionHeaderTextView.setShadowLayer((float)0, 0, 0, Color.BLACK);
        		reagionHeaderTextView.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT_BOLD));
    		}
    		reagionHeaderTextView.setGravity(Gravity.CENTER_VERTICAL);
    		reagionHeaderTextView.setText(objects.get(position).getTile());
    		reagionHeaderTextView.setEllipsize(TruncateAt.END);
    		cellLinearLayout.addView(reagionHeaderTextView);
		}
	}
}
