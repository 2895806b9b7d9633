/*
 * Shows tours and points of interest from the local SQLite database as markers on an osmdroid map,
 * with a category filter, a current-position box, a scale bar and, for a single tour, its path.
 * onCreate turns the host's id and detail type into tourID or poiID. onCreateView returns an empty
 * layout and flags both a layout rebuild and a data reload. onResume posts a short delayed
 * runnable that builds the MapView and its overlays, then starts DataBaseRetrieverTask on the
 * first load or ReloadMap afterwards. Both tasks finish in dbPostExecute, which rebuilds the
 * marker overlay from displayMarkerArrayList, and pathPostExecute draws and frames a tour path.
 * The marker list, category lists, selectedItem and the saved viewport (onPauseCenter,
 * onPauseZoom) are shared by the tasks, the filter grid, the tap handlers and the zoom helpers.
 */
package com.dravirex.engine.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.common.DravirexEngineCommon.DetailViewTypeEnum;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.map.downloader.DravirexEngineDownloadManagerActivity;
import com.dravirex.engine.map.items.DravirexEngineCategoryFilterItem;
import com.dravirex.engine.map.ovlerays.DravirexEngineCompassAndLocationProxy;
import com.dravirex.engine.map.ovlerays.DravirexEngineItemOverlayFocus;
import com.dravirex.engine.map.ovlerays.DravirexEngineItemOverlayFocus.OnItemGestureListener;
import com.dravirex.engine.map.ovlerays.DravirexEngineMarkerProxy;
import com.dravirex.engine.map.ovlerays.DravirexEngineMyLocationOverlay;
import com.dravirex.engine.map.ovlerays.DravirexEngineOverlayItem;
import com.dravirex.engine.map.ovlerays.DravirexEnginePoiDialog;
import com.dravirex.engine.map.ovlerays.DravirexEngineScaleBar;
import com.dravirex.engine.map.provider.DravirexEnginePOIProvider;
import com.dravirex.engine.map.provider.DravirexEnginePathProvider;
import com.dravirex.engine.map.provider.DravirexEngineTourProvider;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineFragmentManager;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;

public class DravirexEngineMapFragment extends SherlockFragment implements LocationListener {

	
	/**
	 * Id of the single POI to show, as a string. When both poiID and tourID are empty the fragment
	 * is in overview mode: every marker starts visible, the action bar title is set from
	 * preferences and the filter item is labelled as a filter.
	 */
	private String poiID = "";

	/**
	 * Id of the single tour to show, as a string; set only when detail_type is 1 in onCreate.
	 */
	private String tourID = "";

	/**
	 * Built in the onResume runnable each time a new view is created, so it is null until the
	 * first resume after onCreateView.
	 */
	private MapView mapView;
	/**
	 * Holds the overlay list reference; DravirexEnginePathProvider receives it and its getPath()
	 * result replaces it after a path load.
	 */
	private List<Overlay> mapOverlays;
	/**
	 * Created in compassAndLocationOverlay and only added to the map's overlays while the
	 * locate-me button is active.
	 */
	private DravirexEngineMyLocationOverlay locationOverlay;

	// location and coordinates
	private Location location;
	/**
	 * Shows the current location in degrees, minutes and seconds, or an empty text when there is
	 * no location; kept across view rebuilds and moved to the new box by makeLocationBox.
	 */
	private TextView tvCoords;

	/**
	 * Static, so updateScaleBar can reach them; dropped in onDestroyView and re-parented in makeLocationBox.
	 */
	private static TextView scaleBar;
	private static TextView units;
	private static RelativeLayout.LayoutParams scaleBarParams;
	/**
	 * Locate-me toggle, created once with its click handler and re-parented by makeLocationBox on
	 * later view rebuilds.
	 */
	private ImageView locateMeIv;

	/**
	 * Single path overlay reused for every tour; it is cleared before another tour's path is
	 * loaded, and ReloadMap replaces it with the restored path's overlay.
	 */
	private PathOverlay pathOverlay;
	/**
	 * Last path provider that loaded successfully; ReloadMap re-adds its overlay to a newly built
	 * MapView.
	 */
	DravirexEnginePathProvider currentPathOverlay;

	/**
	 * Rebuilt in setMarkerOnMapView each time markers are set, with the previous instance removed
	 * from the map first so overlays do not stack.
	 */
	private DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem> markerOverlay;
	/**
	 * Item whose path is shown, or the first loaded item after a database load; null when nothing
	 * was loaded.
	 */
	DravirexEngineOverlayItem selectedItem;

	/**
	 * Shared marker list: the background task clears and fills it, the marker overlay draws its
	 * items, the filter grid toggles their visibility, and the zoom helpers read their points.
	 */
	private ArrayList<DravirexEngineOverlayItem> displayMarkerArrayList = new ArrayList<DravirexEngineOverlayItem>();
	// key: subcategory_id, value: drawable
	private HashMap<String, Drawable> markerDrawableHashMap = new HashMap<String, Drawable>();
	
	/**
	 * Adapter of the filter dialog currently shown; its click handler calls notifyDataSetChanged
	 * on this field, so it must point to the adapter in the open grid.
	 */
	private FilterAdatper filterAdapter;
	/**
	 * Filter entries per main category, filled by addCategoriesShownOnMap and cleared at the start
	 * of each database load; the options menu shows the filter only when this is non-empty.
	 */
	private ArrayList<DravirexEngineCategoryFilterItem> categories = new ArrayList<DravirexEngineCategoryFilterItem>();
	/**
	 * Filter entries per subcategory; the filter grid lists these instead of categories when
	 * exactly one category exists.
	 */
	private ArrayList<DravirexEngineCategoryFilterItem> subcategories = new ArrayList<DravirexEngineCategoryFilterItem>();
	
	/**
	 * Set by onCreateView or by a forced reload, consumed once in the onResume runnable.
	 */
	private Boolean mapReloadNeeded=false;
	
	/**
	 * Tour ids parsed from arguments, preferences or the database; cleared at the start of each
	 * load.
	 */
	private ArrayList<Integer> tourIdsArrayList = new ArrayList<Integer>();
	/**
	 * POI ids collected the same way as tourIdsArrayList; the nearby lookup reads its first entry.
	 */
	private ArrayList<Integer> poiIdsArrayList = new ArrayList<Integer>();
	
	/**
	 * Root view returned by onCreateView; the MapView, location box and span button are added to
	 * it in onResume.
	 */
	private RelativeLayout relativeLayoutMap;
	
	/**
	 * Filter dialog created each time menu item 2 opens the grid.
	 */
	private AlertDialog poiFilter;
	/**
	 * Marker selection dialog; stored so the list's item listeners can dismiss it after a choice.
	 */
	private AlertDialog dialog = null;
	/**
	 * Guards against stacked info dialogs: each request increments it and a dialog opens only
	 * while it is at most 1. Cancel and the Details button reset it to 0. Example: a tap opens a
	 * dialog (count 1), a second tap while it is open raises it to 2 and opens nothing, and
	 * cancelling sets it back to 0.
	 */
	private int longPressMarkerCount = 0;
	
	
	/**
	 * True once a database load has started; later resumes then use ReloadMap, which reuses the
	 * loaded list. A forced reload and a failed path load reset it so that the database is read
	 * again.
	 */
	private Boolean fetched=false;
	/**
	 * Map center saved in onPause and restored when the map is rebuilt; while it is non-null the
	 * automatic zooming after loads is skipped, so the user's viewport survives a view rebuild.
	 */
	GeoPoint onPauseCenter=null;
	/**
	 * Zoom saved together with onPauseCenter; 9 matches the tile source's minimum zoom.
	 */
	int onPauseZoom=9;
	/**
	 * Item id from the host activity or saved state; -1 when none was read.
	 */
	int detail_id=-1;
	/**
	 * 1 selects tour mode and 2 selects POI mode in onCreate; 1 also adds the span button in
	 * makeLocationBox.
	 */
	int detail_type=-1;
	/**
	 * "showAll" from the arguments starts every marker and filter entry hidden, and makes
	 * zoomToSpan center on the start point.
	 */
	String selectionType="default";
	/**
	 * Tile provider of the current MapView; onActivityResult refreshes its archive provider.
	 */
	DravirexEngineMapTileSource moduleProvider =null;
	/**
	 * Set by onCreateView so the onResume runnable rebuilds the MapView into the new layout
	 * exactly once.
	 */
	Boolean layoutInitNeeded=false;
	/**
	 * Last started database task; kept only as a reference.
	 */
	DataBaseRetrieverTask dbrt=null;
	
	// current position
	Boolean locationBoxCreated=false;
	/**
	 * State of the locate-me toggle; every resume resets it to false and switches tracking off.
	 */
	Boolean showMyLocation=false;
	
	// whether a single tour is displayed
	private Boolean isSingleT=false;
	
	/**
	 * Runs again after dbPostExecute invalidates the menu, so the filter item appears only once
	 * categories have been loaded. Item 1 opens the download manager and item 2 the filter; in
	 * detail mode item 2 exists only when showNearbyElements is set.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		if(DravirexEngineCommon.downloadableMaps){
			menu.add(0, 1, 0, getString(R.string.dlmanager)).setIcon(R.drawable.download);
		}
			
		if(categories != null && categories.size() > 0){	
			if(poiID.equals("") && tourID.equals("")){
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so the filter is always shown in the action
				// bar.
				menu.add(0, 2, 1, getString(R.string.filtern)).setIcon(R.drawable.button_filter).setShowAsAction(2);			
			}else if(DravirexEngineCommon.showNearbyElements){
				menu.add(0, 2, 1, getString(R.string.IN_NEAR)).setIcon(R.drawable.button_filter).setShowAsAction(2);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	/**
	 * Request code 10 is the one used in onOptionsItemSelected for the download manager; whatever
	 * the result code, the tile provider re-reads its archives so newly downloaded tiles are used.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (requestCode == 10) {
			Log.v("TourMap", "MapFragment: Back From OfflineManager, restore mapsource");
			if(moduleProvider!=null)
				moduleProvider.updateArchiveProvider();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Item 1 starts the download manager for a result. For item 2, an existing but empty marker
	 * overlay gives a dialog offering to go to the first action bar tab; otherwise, including when
	 * no overlay exists yet, a three-column grid of filter entries opens. Both paths then fall
	 * through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		if (item.getItemId() == 1) {

			Intent myIntent = new Intent(getSherlockActivity(), DravirexEngineDownloadManagerActivity.class);
			startActivityForResult(myIntent, 10);
			return true;
		}
		if (item.getItemId() == 2) {
			if (markerOverlay != null && markerOverlay.size() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getString(R.string.map_empty));
				builder.setPositiveButton(getString(R.string.toWhereWhat), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("TourMap", "switch tab back to Where What");
						// Tab 0 is the first tab of the host's action bar.
						getSherlockActivity().getSupportActionBar().selectTab(getSherlockActivity().getSupportActionBar().getTabAt(0));
					}
				});
				builder.setNegativeButton(getString(R.string.ABBRECHEN), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				// Creating the GridView object
				GridView gridView = new GridView(getSherlockActivity());
				gridView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

				// Assigning the gravity of GridView as "center"
				gridView.setGravity(Gravity.CENTER);

				// Setting number of columns in GridView
				gridView.setNumColumns(3);

				// A fresh adapter per dialog, assigned to the field because its click handler
				// refreshes filterAdapter.
				filterAdapter = new FilterAdatper(getSherlockActivity());
				gridView.setAdapter(filterAdapter);
				builder.setView(gridView);

				poiFilter = builder.create();
				poiFilter.show();
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		
		super.onResume();
		Log.v("breakdev", "MapFragment: onResume");
		// In landscape the fragment only requests portrait and returns, so none of the map setup
		// below runs on this resume.
		if (getSherlockActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.v("TourMap", "mapFragment: we're landscape. switch to portrait");
			getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			super.onResume();
			return;
		}

		// Refreshes the coordinate text after a 500 ms wait in a background thread.
		new TimerForGPSLocation().execute("");

		// Marker drawables must be ready before a load, because the query methods look them up by
		// subcategory id.
		initMarkerDrawable();

		DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/map_android");

		// check if map needs to be created
		// check if map needs to be reloaded
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// Only a newly created view needs a new MapView; on a plain resume the
					// existing map and overlays are kept.
					if (layoutInitNeeded) {
						layoutInitNeeded = false;

						relativeLayoutMap.removeAllViews();

						// Both tile sources allow zoom levels 9 to 15 with 256 pixel tiles; the
						// winter flag selects a different tile name, file type and server.
						XYTileSource tileSource = null;
						if (DravirexEngineCommon.dravirexWinterMap) {
							tileSource = new XYTileSource(DravirexEngineCommon.DRAVIREX_OSM_TILE_NAME_WINTER, ResourceProxy.string.mapnik, 9, 15, 256, DravirexEngineCommon.DRAVIREX_OSM_FILE_TYPE_WINTER, DravirexEngineCommon.TILESERVER_WINTER);
						} else {
							tileSource = new XYTileSource(DravirexEngineCommon.DRAVIREX_OSM_TILE_NAME, ResourceProxy.string.mapnik, 9, 15, 256, DravirexEngineCommon.DRAVIREX_OSM_FILE_TYPE, DravirexEngineCommon.TILESERVER);
						}
						DefaultResourceProxyImpl mResourceProxy = new DefaultResourceProxyImpl(getSherlockActivity());
						SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(getSherlockActivity());
						
						moduleProvider = new DravirexEngineMapTileSource(simpleReceiver,
								new NetworkAvailabliltyCheck(getSherlockActivity()),
								tileSource);

						mapView = new MapView(getSherlockActivity(), 256, mResourceProxy, moduleProvider);
						mapView.setTilesScaledToDpi(true);
						mapView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						relativeLayoutMap.addView(mapView);
						// Scrolling is limited to the configured bounds from DravirexEngineCommon.
						BoundingBoxE6 bbox = new BoundingBoxE6(DravirexEngineCommon.BOUND_north, DravirexEngineCommon.BOUND_east, DravirexEngineCommon.BOUND_south, DravirexEngineCommon.BOUND_west);
						mapView.setScrollableAreaLimit(bbox);

						createInitialDravirexMap();
					}
					// Each resume switches location tracking off and removes the overlay, so the
					// user has to tap locate-me again. Exceptions anywhere in this block are
					// swallowed so the title and reload steps still run.
					if (locationOverlay != null) {
						locationOverlay.setLocationListener(DravirexEngineMapFragment.this);
						locationOverlay.disableCompass();
						locationOverlay.disableMyLocation();
						locateMeIv.setImageResource(R.drawable.locate_me_android_inaktiv);
						if (mapView != null && mapView.getOverlays() != null && mapView.getOverlays().contains(locationOverlay)) {
							mapView.getOverlays().remove(locationOverlay);
						}
						location = null;
						showMyLocation = false;
					}
					updateCurrentLocation();
				} catch (Exception e) {
				}
				// The title is set only in overview mode: the "current_list" value from the
				// "dravirex" preferences replaces the app name, and a "title" argument replaces
				// both.
				if (poiID.equals("") && tourID.equals("")) {
					String actionBarString = getString(R.string.app_name);
					SharedPreferences prefs = getSherlockActivity().getSharedPreferences("dravirex", Activity.MODE_PRIVATE);
					actionBarString = prefs.getString("current_list", actionBarString);
					if (getArguments() != null && getArguments().getString("title") != null) {
						actionBarString = getArguments().getString("title");
					}
					getSherlockActivity().getSupportActionBar().setTitle(actionBarString);
				}
				/*
				 * Reload the map if the activity requested it
				 */
				Boolean forceReloadMap=false;
				
				try{
					// The host may not be a DravirexEngineFragmentManager; the cast then throws and
					// is logged. A forced reload resets fetched and the saved viewport, so a full
					// database load and automatic zoom follow.
					forceReloadMap=((DravirexEngineFragmentManager)getSherlockActivity()).getForceReloadMap();
					if(forceReloadMap==true)
					{
						mapReloadNeeded=true;
						fetched = false;
						onPauseCenter=null;
						onPauseZoom=9;
						((DravirexEngineFragmentManager)getSherlockActivity()).delForceReloadMap();
					}
				}catch(Exception e){
					e.printStackTrace();
				}

				// The first load reads the database; later reloads reuse the loaded list through
				// ReloadMap.
				if(mapReloadNeeded)
				{
					if(!fetched){
						dbrt = new DataBaseRetrieverTask();
						// From HONEYCOMB on, AsyncTask.execute runs tasks one at a time, so the
						// thread pool executor keeps this load from waiting behind other tasks.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							dbrt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,	new String[] {});
						} else {
							dbrt.execute(new String[] {});
						}
						fetched = true;
					}else{
						// ReloadMap does no database work; it rebuilds the marker overlay on the
						// new MapView and re-adds a loaded path.
						new ReloadMap().execute("");
					}
					mapReloadNeeded = false;

				}

			}
		}, 50);
	}

	/**
	 * Saves the viewport for the next rebuild; if the MapView is missing the catch resets the
	 * saved values to no center and zoom 9. Location and compass updates stop while paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.v("TourMap","MapFragment: onPause");
		
		
		try{
			onPauseCenter=mapView.getBoundingBox().getCenter();
			onPauseZoom=mapView.getZoomLevel();
		}catch(Exception e){
			onPauseCenter=null;
			onPauseZoom=9;
		};
		if (locationOverlay != null) {
			locationOverlay.disableMyLocation();
			locationOverlay.disableCompass();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.v("breakdev", "mapFragment: onCreate");

		// Retaining the instance keeps the lists, fetched flag and saved viewport across activity
		// recreation, which is why onResume can reuse data through ReloadMap.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		selectionType="default";
	   
		if(getArguments()!=null && getArguments().getString("selectionType")!=null){
			selectionType=getArguments().getString("selectionType");
		}
		
		// A fresh start reads id and type from the host activity; a restore reads them from saved
		// state. A host that is not a DravirexEngineDetailFragmentManager throws here, both ids
		// stay empty, and the map runs in overview mode.
		try{
			if(savedInstanceState==null)
			{
				DravirexEngineDetailFragmentManager parent=((DravirexEngineDetailFragmentManager)getSherlockActivity());
				detail_id=parent.getID();
				detail_type=parent.getDetailType();
			}else{
				detail_id=savedInstanceState.getInt("id");
				detail_type=savedInstanceState.getInt("type");
			}
			
			// Example: detail_type 1 with detail_id 42 gives tourID "42"; detail_type 2 fills
			// poiID; any other type leaves both empty and the map shows the overview.
			if (detail_type==1)
			{
				tourID=new StringBuilder().append(detail_id).toString();
			}
			else if(detail_type==2){
				poiID=new StringBuilder().append(detail_id).toString();
			}
		}catch (Exception e){
			poiID = "";
			tourID = "";
		}
	}
	/**
	 * Stores the keys that onCreate reads back on a restore.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("type", detail_type);
        outState.putInt("id", detail_id);
        super.onSaveInstanceState(outState);
    }

	/**
	 * Each new view flags a reload and a MapView rebuild; the returned layout is empty until the
	 * onResume runnable fills it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("TourMap", "MapFragment: onCreateView");
		mapReloadNeeded = true;

		// create the relative layout which has to host the map
		layoutInitNeeded = true;
		relativeLayoutMap = new RelativeLayout(getSherlockActivity());
		relativeLayoutMap.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		return relativeLayoutMap;
	}

	/**
	 * Nulling the static views makes the next makeLocationBox build new ones for the current
	 * activity instead of reusing the old ones.
	 */
	@Override
	public void onDestroyView() {
		scaleBar = null;
		units = null;
		super.onDestroyView();
	}

	/**
	 * Sets the start zoom and center, creates the path and location overlays, builds the location
	 * box and adds the scale bar overlay. The center then moves to the middle of a fixed box,
	 * about latitude 46.78285 and longitude 11.50046. A saved viewport from onPause overrides both
	 * center and zoom last. The location overlay must exist before makeLocationBox, whose
	 * locate-me handler uses it.
	 */
	private void createInitialDravirexMap() {
		Log.v("TourMap", "MapFragment: createInitialDravirexMap");
		mapView.setMultiTouchControls(true);
		mapView.getController().setZoom(DravirexEngineCommon.MAP_START_ZOOM_LEVEL);
		mapView.getController().setCenter(DravirexEngineCommon.MAP_START_GEO);
		mapView.invalidate();

		mapOverlays = mapView.getOverlays();

		// One path overlay is created per MapView; onMarkerSelected clears it before another
		// tour's path is loaded.
		pathOverlay = new PathOverlay(0, getSherlockActivity());

		compassAndLocationOverlay();

		locationOverlay.disableCompass();
		locationOverlay.disableMyLocation();

		makeLocationBox(relativeLayoutMap);
		// The scale bar overlay is a DravirexEngineScaleBar, the type updateScaleBar receives to
		// size the on-screen bar and set its unit text.
		scaleBarOverlay= new DravirexEngineScaleBar(getSherlockActivity());
		mapView.getOverlays().add(scaleBarOverlay);
		/*
		 * fixed box used for the initial map center
		 */
		tile2lat(359, 10);
		double latmax = 48.1104;
		Log.v("latmax", "v=" + latmax);
		tile2lon(547, 10);
		double longmax = 14.00096;
		Log.v("longmax", "v=" + longmax);
		tile2lat(363, 10);
		double latmin = 45.4553;
		Log.v("latmax", "v=" + latmin);
		tile2lon(541, 10);
		double longmin = 8.99996;
		Log.v("longmax", "v=" + longmin);
		BoundingBoxE6 bbox = new BoundingBoxE6(latmax, longmax, latmin, longmin);
		mapView.getController().setCenter(bbox.getCenter());
		if (onPauseCenter!=null){
			mapView.getController().setCenter(onPauseCenter);
			mapView.getController().setZoom(onPauseZoom);
		}
	}

	/**
	 * Slippy-map tile column to longitude: x / 2^z * 360 - 180. Example: x 547 at zoom 10 gives
	 * 547 / 1024 * 360 - 180 = 12.3046875.
	 */
	static double tile2lon(int x, int z) {
		return x / Math.pow(2.0, z) * 360.0 - 180.0;
	}

	/**
	 * Slippy-map tile row to latitude via the inverse Mercator formula atan(sinh(n)), where n = pi
	 * - 2 * pi * y / 2^z. Example: y 512 at zoom 10 gives n = 0 and latitude 0.
	 */
	static double tile2lat(int y, int z) {
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
	/**
	 * Overlay whose measurements reach the on-screen scale bar through updateScaleBar.
	 */
	private DravirexEngineScaleBar scaleBarOverlay;
	
	/**
	 * Registers this fragment as the location listener, so each fix updates location and the
	 * coordinate text through onLocationChanged.
	 */
	private void compassAndLocationOverlay() {
		Log.v("TourMap", "MapFragment: compassAndLocationOverlay");
		Log.v("TourMap", "MapFragment: compassAndLocationOverlay");
		locationOverlay = new DravirexEngineMyLocationOverlay(getSherlockActivity(), mapView, new DravirexEngineCompassAndLocationProxy(getSherlockActivity().getApplicationContext()));
		locationOverlay.setLocationListener(this);

	}

	/**
	 * Builds the bottom box: a semi-transparent black bar with 10 dp side and bottom margins that
	 * holds the locate-me button and coordinates on the left and the scale bar and units on the
	 * right. Views kept from an earlier layout are removed from their old parent first, because a
	 * view with a parent cannot be added again. On a tour detail map a top-right button is added
	 * that calls zoomToSpan.
	 */
	private void makeLocationBox(final RelativeLayout rl) {
		Log.v("TourMap", "MapFragment: makeLocationBox");
		Log.v("TourMap", "MapFragment: makeLocationBox2");

		RelativeLayout coord_box = new RelativeLayout(getSherlockActivity());
		RelativeLayout.LayoutParams ln_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ln_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		ln_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ln_params.setMargins(DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10), 0, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10));
		coord_box.setLayoutParams(ln_params);
		coord_box.setBackgroundColor(Color.argb(120,0,0,0)); 
		RelativeLayout scales = new RelativeLayout(getSherlockActivity());
		RelativeLayout.LayoutParams ln_scales = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ln_scales.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ln_scales.setMargins(0, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 5), 0);
		scales.setLayoutParams(ln_scales);
		
		Log.v("TourMap", "ActionBarHeight: " + getSherlockActivity().getSupportActionBar().getHeight());
		if (scaleBar == null) {
			scaleBar = new TextView(getSherlockActivity());
			// Id 42 is the anchor for the units text's BELOW rule.
			scaleBar.setId(42);
			// Starts with width 0 and a height of 2 dp; updateScaleBar later sets the width.
			scaleBarParams = new RelativeLayout.LayoutParams(0, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 2));
			scaleBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			scaleBar.setPadding(0, 0, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 15));
			scaleBar.setLayoutParams(scaleBarParams);
			scaleBar.setBackgroundColor(Color.WHITE);
		} else {
			try {
				((ViewGroup) scaleBar.getParent()).removeView(scaleBar);
			} catch (Exception e) {

			}

		}
		if (units == null) {
			units = new TextView(getSherlockActivity());
			RelativeLayout.LayoutParams units_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			units_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			units_params.addRule(RelativeLayout.BELOW, 42);
			units.setTextColor(Color.WHITE);
			units.setLayoutParams(units_params);
		} else {
			try {
				((ViewGroup) units.getParent()).removeView(units);
			} catch (Exception e) {

			}
		}
		LinearLayout myPosLayout = new LinearLayout(getSherlockActivity());
		RelativeLayout.LayoutParams tv_location_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tv_location_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tv_location_params.addRule(RelativeLayout.CENTER_VERTICAL);
		myPosLayout.setLayoutParams(tv_location_params);
		if (locateMeIv == null) {
			locateMeIv = new ImageView(getSherlockActivity());
			locateMeIv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			locateMeIv.setImageResource(R.drawable.locate_me_android_inaktiv);
			locateMeIv.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 5));

			// The handler toggles tracking: switching off removes the overlay and clears the
			// location; switching on first checks that GPS is enabled.
			locateMeIv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (mapView == null || mapView.getController() == null || locationOverlay == null) {
						return; 
					}
					// Clearing location makes updateCurrentLocation show an empty coordinate text.
					if (showMyLocation) {
						showMyLocation = false;
						locateMeIv.setImageResource(R.drawable.locate_me_android_inaktiv);
						locationOverlay.disableMyLocation();
						locationOverlay.disableCompass();
						location = null;
						if (mapView.getOverlays().contains(locationOverlay)) {
							mapView.getOverlays().remove(locationOverlay); 
						}
						
					} else {
						final DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(getSherlockActivity());
						Location lastLoc = gps.getLastKnownLocation();
						// With GPS off only a dialog appears, with a button that opens the system
						// location settings; the toggle state stays off.
						if (!gps.isGPSEnabled()) {
							/*
							 * show alert if gps is turned off
							 */
							AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
							builder.setMessage(R.string.no_gps_enabled).setCancelable(false).setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											dialog.dismiss();
										}
									}).setPositiveButton(getString(R.string.gpssettings), new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int which) {
											startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
										}
									});
							AlertDialog alert = builder.create();
							alert.show();
							return;
						}
						showMyLocation = true;
						locateMeIv.setImageResource(R.drawable.locate_me_android_aktiv);

						if (!mapView.getOverlays().contains(locationOverlay)) {
							mapView.getOverlays().add(locationOverlay); 
						}
						// The last known fix is shown at once only when the GPS module reports it
						// as updated; otherwise the overlay waits for a new fix.
						if (lastLoc != null && gps.currentGPSLocationUpdated()) {
							location = lastLoc; 
							locationOverlay.onLocationChanged(lastLoc);
						}

						locationOverlay.enableMyLocation();
						locationOverlay.enableCompass();
						// Runs once, on the first fix after enabling, and moves the map to it.
						locationOverlay.runOnFirstFix(new Runnable() {
							@Override
							public void run() {
								if (mapView != null && mapView.getController() != null) {
									mapView.getController().animateTo(locationOverlay.getMyLocation()); 
								}
							}
						});

					}
					updateCurrentLocation();
				}
			});

		} else {
			((ViewGroup) locateMeIv.getParent()).removeView(locateMeIv);
		}
		if (tvCoords == null) {
			tvCoords = new TextView(getSherlockActivity());
			tvCoords.setTextColor(Color.WHITE);
			tvCoords.setTextSize(1, 15);
			tvCoords.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 5), 0, 0, 0);
			tvCoords.setGravity(Gravity.CENTER_VERTICAL);
			tvCoords.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity().getApplicationContext(), DravirexEngineCommon.SANS_MED));
		} else {
			((ViewGroup) tvCoords.getParent()).removeView(tvCoords);
		}
		tvCoords.setText("0\u00b0 0' 0''   0\u00b0 0' 0''"); // set default coords
		// add everything to the views
		scales.addView(scaleBar);
		scales.addView(units);
		myPosLayout.addView(locateMeIv);
		myPosLayout.addView(tvCoords);
		myPosLayout.setGravity(Gravity.CENTER_VERTICAL);
		// The locate-me button and the coordinates are only shown when GPS support is switched on.
		if(DravirexEngineCommon.gpsActive){
			coord_box.addView(myPosLayout);
		}
		coord_box.addView(scales);
		rl.addView(coord_box);

		// Tour detail maps get a top-right button that re-frames the markers through zoomToSpan.
		if(detail_type==1){
			ImageView spanButton = new ImageView(getSherlockActivity());
			RelativeLayout.LayoutParams span_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			span_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			span_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			spanButton.setLayoutParams(span_params);
			
			spanButton.setPadding(0, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 10), 0);
	
			spanButton.setImageResource(R.drawable.startposition);
			
			spanButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					zoomToSpan();
				}
			});
			
			rl.addView(spanButton);
		}
		
		updateCurrentLocation();
	}

	
	/**
	 * An empty list, "showAll", or a host that is neither detail nor fragment activity only
	 * recenters on the start point and keeps the zoom. Otherwise the view fits the visible
	 * markers, seeded with the first marker, and then zoomToAvailableDownloadedZoomLevel may pick
	 * an offline zoom.
	 */
	public void zoomToSpan(){
		if (displayMarkerArrayList.size()>=1) {
			if(selectionType.equals("showAll"))
			{
				mapView.getController().setCenter(DravirexEngineCommon.MAP_START_GEO);
			}
			else if(getSherlockActivity() instanceof DravirexEngineDetailFragmentManager || getSherlockActivity() instanceof DravirexEngineFragmentActivity)
			{
				IGeoPoint i_pont = displayMarkerArrayList.get(0).getPoint();
				GeoPoint point = new GeoPoint(i_pont.getLatitude(), i_pont.getLongitude());
				zoomToAvailableDownloadedZoomLevel(mapView,zoomToSpanBoundingBox(point));
			}else{
				mapView.getController().setCenter(DravirexEngineCommon.MAP_START_GEO);
			}
				
			
		} else {
			mapView.getController().setCenter(DravirexEngineCommon.MAP_START_GEO);
		}
		mapView.invalidate();
	}
	
	
	/**
	 * Computes the E6 bounds of the given point and every visible marker, zooms the map to that
	 * span, centers on the midpoint and returns the midpoint. The seed point is always part of the
	 * bounds, visible or not. If all points coincide, the box is padded by 0.01 degrees (10000 E6)
	 * on each side. Example: a single marker at 46.5, 11.3 gives a box from 46.49 to 46.51 and
	 * 11.29 to 11.31, centered at 46.5, 11.3.
	 */
	private GeoPoint zoomToSpanBoundingBox(GeoPoint point) {
		Log.v("TourMap", "MapFragment: zoomToSpanBoundingBox");
		double latmax, latmin, lonmax, lonmin;
		latmax = point.getLatitudeE6();
		latmin = point.getLatitudeE6();
		lonmax = point.getLongitudeE6();
		lonmin = point.getLongitudeE6();

		for (DravirexEngineOverlayItem soi : displayMarkerArrayList) {
			if (soi.isVisible()) {
				if (soi.getPoint().getLatitudeE6() > latmax) {
					latmax = soi.getPoint().getLatitudeE6(); }
				if (soi.getPoint().getLatitudeE6() < latmin) {
					latmin = soi.getPoint().getLatitudeE6(); }
				if (soi.getPoint().getLongitudeE6() > lonmax) {
					lonmax = soi.getPoint().getLongitudeE6(); }
				if (soi.getPoint().getLongitudeE6() < lonmin) {
					lonmin = soi.getPoint().getLongitudeE6(); }
			}
		}

		if (latmax == latmin && lonmax == lonmin) {
			latmax += 0.01 * 1e6;
			latmin -= 0.01 * 1e6;
			lonmax += 0.01 * 1e6;
			lonmin -= 0.01 * 1e6;
		}

		BoundingBoxE6 bb = new BoundingBoxE6(latmax / 1e6, lonmax / 1e6, latmin / 1e6, lonmin / 1e6);

		// zoom to the span of the visible markers
		if (mapView != null && mapView.getController() != null && bb != null) {
			mapView.getController().zoomToSpan(bb.getLatitudeSpanE6() , bb.getLongitudeSpanE6()); 
		}
		// center position
		GeoPoint animateToGeoPoint = new GeoPoint((latmax / 1e6 + latmin / 1e6) / 2, (lonmax / 1e6 + lonmin / 1e6) / 2);
		
		if (mapView != null && mapView.getController() != null) {
			mapView.getController().setCenter(animateToGeoPoint); }

		return animateToGeoPoint;
	}
	
	/**
	 * Acts only when there is no network. It scans from the highest to the lowest zoom level and
	 * uses the first level marked as downloaded in the "tiledownload_<language>" preferences,
	 * keyed by the level number as text, then centers on the point. Example: levels 12 and 13
	 * marked gives zoom 13; with none marked, or when online, the zoom stays as it is.
	 */
	private void zoomToAvailableDownloadedZoomLevel(MapView mapView, GeoPoint geoPoint) {
		Log.v("TourMap", "MapFragment: zoomToAvailableDownloadedZoomLevel");
		if (!DravirexEngineCoreUtils.checkNetworkState(getSherlockActivity())) {
			for (int i = mapView.getMaxZoomLevel(); i >= mapView.getMinZoomLevel(); i--) {
				SharedPreferences prefs = getSherlockActivity().getSharedPreferences("tiledownload_" + Locale.getDefault().getLanguage(), 0);
				boolean isDownloaded = prefs.getBoolean(String.valueOf(i), false);
				if (isDownloaded) {
					mapView.getController().setZoom(i);
					mapView.getController().setCenter(geoPoint);
					return;
				}
			}
			return;
		}
	}

	/**
	 * The global COORDS_SEPARATOR is set to a space only for this formatting call and then set
	 * back to " - ", which other code reads. A null location gives an empty coordinate text.
	 */
	private void updateCurrentLocation() {
		String dms = "";
		if (location != null) {
			DravirexEngineCommon.COORDS_SEPARATOR = " ";
			dms = DravirexEngineCoreUtils.locationToDMS(location, getSherlockActivity());
			DravirexEngineCommon.COORDS_SEPARATOR = " - ";
		}
		if (tvCoords != null) {
			tvCoords.setText(dms);
		}
		updateLocateMeButton();
	}

	/**
	 * Only hides the button; nothing here shows it again. It runs on every coordinate refresh.
	 */
	private void updateLocateMeButton() {
		if (!DravirexEngineCommon.gpsActive) {
			locateMeIv.setVisibility(View.GONE);
		}
	}

	/**
	 * Static so that the scale bar overlay can call it without a fragment reference. It replaces
	 * the layout params with the given width by 2 dp, aligned right, and skips views that
	 * onDestroyView has nulled.
	 */
	public static void updateScaleBar(final int width, final String text, DravirexEngineScaleBar sb) {
		scaleBarParams = new RelativeLayout.LayoutParams(width, DravirexEngineCoreUtils.getPixelsFromDP(sb.getActivity(), 2));
		scaleBarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		if (scaleBar != null) {
			scaleBar.setLayoutParams(scaleBarParams); 
		}
		if (units != null) {
			units.setText(text); }
	}

	/**
	 * Rebuilds the subcategory-to-drawable map from every category and subcategory pair. When a
	 * subcategory belongs to several categories, the last row read wins because put replaces the
	 * earlier value. On an exception the stack trace is printed and the map may be partly filled.
	 */
	private void initMarkerDrawable() {
		Log.v("TourMap", "MapFragment: initMarkerDrawable");
		markerDrawableHashMap.clear();
		try {

			String marker_query = "SELECT CATEGORY_ID, SUBCATEGORY_ID FROM DRAVIREX_CATEGORY_SUBCATEGORY";
			DravirexEngineDatabaseConnector dbc = DravirexEngineDatabaseConnector.getInstance();
			Cursor marker_query_stmt = dbc.executeRawQuery(marker_query, new String[] {});
			while (marker_query_stmt.moveToNext()) {
				Drawable dw = DravirexEngineCoreUtils.getDravirexMarker(getSherlockActivity(), marker_query_stmt.getInt(0), marker_query_stmt.getInt(1));
				markerDrawableHashMap.put(marker_query_stmt.getString(1), dw);
			}
			marker_query_stmt.close();
			dbc.closeDB();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the fix so that later coordinate refreshes show it.
	 */
	@Override
	public void onLocationChanged(Location location) {
		Log.v("TourMap", "DravirexEngineMapFragment: onLocationChanged");
		this.location = location;
		updateCurrentLocation();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// A status change only refreshes the coordinate text.
		updateCurrentLocation();
	}

	/**
	 * Shows the long-press hint until the user picks "don't show anymore", which stores show=false
	 * in the "map_long_press_dialog" preferences.
	 */
	private void showTipp() {
		SharedPreferences prefs = getSherlockActivity().getSharedPreferences("map_long_press_dialog", Context.MODE_PRIVATE);
		boolean showLongPressDialog = prefs.getBoolean("show", true);
		if (showLongPressDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setTitle(R.string.LONG_PRESS_TIPP_TITLE).setMessage(R.string.LONG_PRESS_TIPP).setCancelable(false).setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();

				}
			}).setNegativeButton(getString(R.string.DONT_SHOW_ANYMORE), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
					SharedPreferences prefs = getSherlockActivity().getSharedPreferences("map_long_press_dialog", Context.MODE_PRIVATE);
					prefs.edit().putBoolean("show", false).commit();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Creates the marker set and sets visible ones to map
	 */
	private void dbPostExecute() {
		// Add categories to actionbar
		if (categories != null && categories.size() > 0) {
			// The options menu is rebuilt so that the filter item appears once categories exist.
			getSherlockActivity().supportInvalidateOptionsMenu();
		}
		// With no markers, no overlay is built; after a database load the old overlay has already
		// been removed in onPreExecute, so the map shows no markers.
		if (displayMarkerArrayList == null || displayMarkerArrayList.size() == 0) {
			Log.v("TourMap", "MapFragment: displayMarkerArrayList is empty or null");
			return;
		}
		Log.v("TourMap", "MapFragment: displayMarkerArrayList:" + displayMarkerArrayList.toString());
		DravirexEngineOverlayItem firstItem=null;
		try {

				if(displayMarkerArrayList.size()!=0){
					firstItem = displayMarkerArrayList.get(0);
				}
			setMarkerOnMapView();

			// For a single tour the first item is selected and framing is left to pathPostExecute;
			// otherwise the map zooms to the markers only when there is no saved viewport to keep.
			if(isSingleT && firstItem!=null){
				selectedItem = firstItem;
			}else if(onPauseCenter==null){
				// zoom to the markers
				zoomToSpan();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * set marker on mapView and add OnGestureListener to handle click
	 */
	@SuppressWarnings("unchecked")
	private void setMarkerOnMapView() {
		// In hotel apps the POI whose id equals currentPOI gets the hotel marker and moves to the
		// front, keeping the others in order. Example: [A, B, C] with B current becomes [B, A, C].
		if(DravirexEngineCommon.appType.equals("hotel")){
			// move active POI to top
			if(displayMarkerArrayList!=null && displayMarkerArrayList.size()>1){
				ArrayList<DravirexEngineOverlayItem> tmp = new ArrayList<DravirexEngineOverlayItem>();
				DravirexEngineOverlayItem currentPoi = null;
				for(int i=0;i<displayMarkerArrayList.size();i++){
					DravirexEngineOverlayItem o = displayMarkerArrayList.get(i);
					if(o.isPoi() && o.getId() == DravirexEngineCommon.currentPOI){
						currentPoi = o;
						currentPoi.setMarker(getSherlockActivity().getResources().getDrawable(
								R.drawable.marker_hotel));
					}else{
						tmp.add(o);
					}
				}
				displayMarkerArrayList.clear();
				if(currentPoi != null){
					displayMarkerArrayList.add(currentPoi);
				}
				displayMarkerArrayList.addAll(tmp);
			}
		}
		// Default marker for the overlay; each item carries its own marker set during loading.
		Drawable drawable1 = getResources().getDrawable(R.drawable.ic_launcher);

		OnItemGestureListener gestureListener = new OnItemGestureListener<DravirexEngineOverlayItem>() {
			@Override
			public boolean onItemLongPress(final int arg0, final DravirexEngineOverlayItem arg1) {
				return false;
			}

			@Override
			public boolean onItemSingleTapUp(int position, DravirexEngineOverlayItem item) {
				return false;
			}

			// The items under a tap are filtered in place: hidden markers that are not the main
			// marker are dropped, and so is any item whose title is already listed. More than one
			// remaining item opens a selection dialog, exactly one is selected directly, and none
			// does nothing. Example: [A "Hut", B "Hut", C hidden] becomes [A]. Returning true
			// consumes the tap.
			@Override
			public boolean onItemsSingleTapUp(ArrayList<Object> items) {
				Log.v("TourMap", "onItemsSingleTapUp: " + items.size());
				
				/* drop hidden markers and markers with a title already listed */
				ArrayList<Object> filterList = new ArrayList<Object>();
				for (Object obj: items) {
					boolean alreadyThere = false;
					DravirexEngineOverlayItem item = (DravirexEngineOverlayItem) obj;
					if (!item.isVisible() && !item.isMainMarker()) {
						continue;
					}
					for (Object object : filterList) {
						if (item.getTitle().equals(((DravirexEngineOverlayItem) object).getTitle())) {
							alreadyThere = true;								
						}
					}
					if (!alreadyThere) {
						filterList.add(obj);
					}
				}
				items.clear();
				items.addAll(filterList);
				
				
				if (items.size() > 1) {
					getSherlockActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							createMultipleObjectSelectionDialog(items);
						}
					});
				} else if (items.size() == 1) {
					onMarkerSelected(items);		
				}		
				return true;
			}

		};


		// The previous overlay is removed first, so repeated loads do not stack marker overlays.
		if (mapView != null && markerOverlay != null) {
			mapView.getOverlays().remove(markerOverlay);
		}
		// The overlay gets displayMarkerArrayList, so it holds the same item objects; visibility
		// flags set later by the filter take effect on the next draw.
		markerOverlay = new DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem>(getSherlockActivity(), displayMarkerArrayList, drawable1, drawable1, -1, gestureListener, new DravirexEngineMarkerProxy(getSherlockActivity())) {

			@Override
			protected void onDrawItem(final Canvas canvas,final DravirexEngineOverlayItem item,final Point curScreenCoords,final float aMapOrientation) {
				// Matches the tap filter: only visible items and the main marker are drawn.
				if(item.isVisible() || item.isMainMarker()) {
					super.onDrawItem(canvas, item, curScreenCoords, aMapOrientation);
				}
			};			
		};

		if (mapView != null && markerOverlay != null) { 
			mapView.getOverlays().add(markerOverlay);
			mapView.invalidate();
		}
	}
	
	/**
	 * Tapping a tour whose path is not shown clears the previous path before loading the new one.
	 * The new path is loaded only when the host is DravirexEngineDetailFragmentManager. POIs, and
	 * tours whose path is already shown, only open the info dialog.
	 */
	private void onMarkerSelected(ArrayList<Object> items) {
		// Only the first item of the list is used.
		DravirexEngineOverlayItem item = (DravirexEngineOverlayItem) items.get(0);
		
		// load the path of a newly selected tour
		if (!item.isPathVisible() && !item.isPoi()) {
			if (selectedItem != null) {
				selectedItem.setPathVisible(false);
			}
			// The previous path is cleared and its provider dropped before a new one loads, so
			// only one tour path is shown.
			pathOverlay.clearPath();
			currentPathOverlay=null;
			mapView.invalidate();

			selectedItem = item;
			 if(getSherlockActivity() instanceof DravirexEngineDetailFragmentManager){
				 // The item is flagged path-visible as soon as the load starts, so a second tap on
				 // it only opens the info dialog.
				 new PathTask(getSherlockActivity(), pathOverlay,item.getColor(), item.getId()).execute("");
				 item.setPathVisible(true);
			}
		}
		showMarkerInfoDialog(item);
	}
	
	/**
	 * Opens the info dialog only for the first request while none is open, according to
	 * longPressMarkerCount. POIs get the dialog with its table row hidden; tours get altitude,
	 * elevation, distance and duration.
	 */
	private void showMarkerInfoDialog(final DravirexEngineOverlayItem arg1) {
		longPressMarkerCount++;
		if (longPressMarkerCount <= 1) {
			if (arg1.isPoi()) {
				final DravirexEnginePoiDialog pd = dialog(arg1).create();
				pd.setCancelable(true);
				// Hide the table row if it was a POI
				pd.dismissTable();
				pd.setOnCancelListener(new OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						longPressMarkerCount = 0;
						dialog.dismiss();
					}
				});
				pd.show();
			} else {
				// Shows the tour details
				final DravirexEnginePoiDialog pd = dialog(arg1).create();
				pd.setCancelable(true);
				pd.setAltitude(arg1.getAltitude());
				// A one-character elevation gets a leading "0" (example "5" becomes "05"); a null
				// elevation shows "0".
				if (arg1.getElevation() != null) {
					if (arg1.getElevation().length() == 1) {
						pd.setElevation("0" + arg1.getElevation());
					} else {
						pd.setElevation(arg1.getElevation());
					}
				} else {
					pd.setElevation("0");
				}
				pd.setTrack(arg1.getDistance());
				pd.setDuration(arg1.getTimeReq());
				pd.setOnCancelListener(new OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						longPressMarkerCount = 0;
						dialog.dismiss();
					}
				});
				pd.show();

			}
		}
	}
	/**
	 * Title is the subcategory title and message the item title. Details resets the dialog guard
	 * and starts the detail activity with the id as a string and the POI or tour detail type code.
	 */
	public DravirexEnginePoiDialog.Builder dialog(final DravirexEngineOverlayItem item) {
		DravirexEnginePoiDialog.Builder builder = new DravirexEnginePoiDialog.Builder(
				getSherlockActivity());

		builder.setTitle(item.getSubCategoryTitle());
		builder.setMessage(item.getTitle());
		builder.setPositiveButton(getSherlockActivity().getString(R.string.details),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						longPressMarkerCount = 0;
						Intent intent = new Intent(getSherlockActivity(),
								DravirexEngineDetailFragmentManager.class);
						intent.putExtra("id", String.valueOf(item.getId()));
						if (item.isPoi()) {
							intent.putExtra("detail_type", DetailViewTypeEnum.POI.getCode());
						} else {
							intent.putExtra("detail_type", DetailViewTypeEnum.TOUR.getCode());
						}
						dialog.dismiss();
						startActivity(intent);
					}

				});

		return builder;
	}

	/**
	 * Lists the candidate markers. A click selects that marker, as a single tap would, which may
	 * load a tour path. A long click opens the info dialog directly without loading a path. Either
	 * way the selection dialog is then dismissed and the map redrawn.
	 */
	private void createMultipleObjectSelectionDialog(final ArrayList<Object> items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		builder.setTitle(getSherlockActivity().getString(R.string.chooseMarker));
		builder.setInverseBackgroundForced(true);
		
		builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				mapView.invalidate();
				dialog.dismiss();
				mapView.invalidate();
			}
		});
		LayoutInflater inflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.multiple_marker_dialog, null);

		ListView listview = (ListView) dialogLayout.findViewById(R.id.marker_lv);

		final MultipleMarkerAdapter adapter = new MultipleMarkerAdapter(items);

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Object obj = adapter.getItem(arg2);
				if (obj instanceof DravirexEngineOverlayItem) {
					DravirexEngineOverlayItem item = (DravirexEngineOverlayItem) obj;
					ArrayList<Object> items = new ArrayList<Object>();
					items.add(item);
					onMarkerSelected(items);
					dialog.dismiss();
					mapView.invalidate();

				}

			}
		});

		listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Reads from the adapter's own list, the filtered items passed to this dialog.
				Object obj = adapter.items.get(arg2);
				if (obj instanceof DravirexEngineOverlayItem) {
					DravirexEngineOverlayItem item = (DravirexEngineOverlayItem) obj;
					longPressMarkerCount++;
					if (longPressMarkerCount <= 1) {
						if (item.isPoi()) {
							final DravirexEnginePoiDialog pd = dialog(item).create();
							pd.setCancelable(true);
							// Hide the table row if it was a POI
							pd.dismissTable();
							pd.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									longPressMarkerCount = 0;
									dialog.dismiss();
								}
							});
							pd.show();
						} else {
							// Shows the tour details
							final DravirexEnginePoiDialog pd = dialog(
									item).create();
							pd.setCancelable(true);
							pd.setAltitude(item.getAltitude());
							pd.setElevation(item.getElevation());
							pd.setTrack(item.getDistance());
							pd.setDuration(item.getTimeReq());
							pd.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									longPressMarkerCount = 0;
									dialog.dismiss();
								}
							});
							pd.show();
						}
					}
					// The selection dialog closes whether or not the guard allowed an info dialog.
					dialog.dismiss();
					mapView.invalidate();

				}
				return false;
			}
		});

		listview.setAdapter(adapter);
		// Kept in the field so that the list listeners above can dismiss it.
		dialog = builder.create();
		dialog.setView(dialogLayout);
		dialog.show();
	}
	


	/**
	 * Relies on DravirexEngineCategoryFilterItem equality to avoid duplicates. Entries start
	 * visible only in overview mode and hidden in "showAll"; categories of main markers are never
	 * added.
	 */
	private void addCategoriesShownOnMap(final DravirexEngineOverlayItem item) {
		
		// Filter entries use the main category id and title, the item's resolved color and the
		// category icon text.
		DravirexEngineCategoryFilterItem catItem = new DravirexEngineCategoryFilterItem(item.getMainCategoryID(), item.getMainCategoryTitle(), item.getColor(), item.getMainCategoryIcon());
		if (!categories.contains(catItem) && !item.isMainMarker()) {
			if (tourID.equals("") && poiID.equals("")) {
				catItem.setVisible(true); 
			}
			if(selectionType.equals("showAll"))
			{
				catItem.setVisible(false); 
			}
			categories.add(catItem);
		}

		/* And now for the subcategories ... */
		DravirexEngineCategoryFilterItem subcatItem = new DravirexEngineCategoryFilterItem(item.getSubCategory(), item.getSubCategoryTitle(), item.getColor(), item.getSubCategoryIcon());
		if (!subcategories.contains(subcatItem) && !item.isMainMarker()) {
			if (tourID.equals("") && poiID.equals("")) {
				subcatItem.setVisible(true); 
			}
			if(selectionType.equals("showAll"))
			{
				subcatItem.setVisible(false); 
			}
			subcategories.add(subcatItem);
		}
	}

	/**
	 * Loads every listed POI in one query and appends a marker item for each, also recording its
	 * filter categories. Only published POIs in the current language with a primary subcategory
	 * and at least one POI photo are returned; GROUP BY keeps one row per POI. Rows with blank
	 * coordinates are skipped. Exceptions are printed, and items added before the failure stay in
	 * the list.
	 */
	private void getDravirexPOISByID(final ArrayList<Integer> ids) {

		try {
			String poiDetailSQLString = "SELECT DISTINCT SP.ID,SPT.TITLE,SCT.TITLE AS CAT "+
					" ,min(SPHOTO.THUMB_URL),SP.LAT, SP.LNG,SPOIS.SUBCATEGORY_ID, SCS.CATEGORY_ID, "+
					" SCAT.ICON_TEXT, SCAT.ICON_COLOR, SCTA.TITLE, SS.ICON_TEXT "+
					" FROM DRAVIREX_POIS SP JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID "+
					" JOIN DRAVIREX_POIS_TRANSLATION SPT ON SP.ID = SPT.ID  "+
					" JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID "+
					" JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID "+
					" JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "+
					" JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = SS.ID "+
					" JOIN DRAVIREX_CATEGORY SCAT ON SCAT.ID = SCS.CATEGORY_ID "+
					" JOIN DRAVIREX_CATEGORY_TRANSLATION SCTA ON SCTA.ID = SCS.CATEGORY_ID "+
					" JOIN DRAVIREX_PHOTOS SPHOTO ON SP.ID = SPHOTO.ITEM_ID "+
					" WHERE SPHOTO.ITEM_TYPE='POI' AND SCT.LANG = ? AND SPT.LANG = ? AND SPS.LANG = ? AND SCTA.LANG = ? "+
					" AND SPS.ITEM_TYPE = 'POI' AND SPS.PUBLISHED = 1 AND SPOIS.PRIMARY_SUB_CATEGORY = 1  AND SP.ID IN (";
			
			// Joins the ids with commas and no trailing comma; example [3, 7, 9] gives "IN
			// (3,7,9)". The single-id branch and the last-id branch behave the same.
			int total = ids.size();
			int count = 0;
			for(Integer id:ids){
				if (total == 1) {
					poiDetailSQLString += id;
				} else {
					if (count == total - 1) {
						poiDetailSQLString += id;
					} else {
						poiDetailSQLString += id + ",";
					}
				}
				count++;
			}
			poiDetailSQLString += ")";
			poiDetailSQLString += " GROUP BY SP.ID";
			Log.v("EngineMapActivity", "------->" + poiDetailSQLString);

			String lang = DravirexEngineCoreUtils.getSupportedLanguages();
			
			// The same language code fills all four LANG placeholders.
			Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(poiDetailSQLString, new String[] { lang, lang, lang, lang });

			while (stmt.moveToNext()) {

				if (stmt.getString(4).trim().length() == 0 || stmt.getString(5).trim().length() == 0) {
					continue;
				}

				double lat, lng;
				lat = Double.valueOf(stmt.getString(4));

				lng = Double.valueOf(stmt.getString(5));
				GeoPoint tourGeoPoint = new GeoPoint(lat, lng);

				DravirexEngineOverlayItem item = new DravirexEngineOverlayItem(stmt.getString(1), "", tourGeoPoint);
				item.setId(Integer.valueOf(stmt.getString(0)));
				item.setPoi(true);
				item.setSubCategoryTitle(stmt.getString(2));
				
				// set sub category
				item.setSubCategory(Integer.valueOf(stmt.getString(6)));
				
				// marker
				if (markerDrawableHashMap.get(stmt.getString(6)) == null ) {
					item.setMarker(getSherlockActivity().getResources().getDrawable(R.drawable.marker_fallback));
				} else {
					item.setMarker(markerDrawableHashMap.get(stmt.getString(6)));
				}
				
				item.setMainCategoryID(Integer.valueOf(stmt.getString(7)));
				
				// Color precedence: subcategory override, then category override, then the
				// category color from the database.
				String color = DravirexEngineCommon.override_subcat_color.get("color_" + item.getSubCategory());
				if (color == null) {
					color = DravirexEngineCommon.override_cat_color.get("color_" + item.getMainCategoryID());
					if (color == null) {
						color = stmt.getString(9);
					}
				}
				// The icon text can be overridden per main category, otherwise the database value
				// is used.
				String text = DravirexEngineCommon.override_cat_color.get("text_" + item.getMainCategoryID());
				if (text == null) {
					text = stmt.getString(8);
				}
				item.setMainCategoryIcon(text);

				item.setColor(color);
				item.setMainCategoryTitle(stmt.getString(10));
				item.setSubCategoryIcon(stmt.getString(11));

				// setting visibility for the marker
				if (tourID.equals("") && poiID.equals(""))
					item.setVisible(true); // show all markers at the start
				else {
					item.setVisible(false); // show no markers when we have a
											// call with only one ID
				}
				if(selectionType.equals("showAll"))
				{
					item.setVisible(false); // show no markers when we show all
				}
				// This last rule overrides the ones above: on a detail map with nearby tours
				// enabled every loaded marker is visible, even with "showAll".
				if(DravirexEngineCommon.SHOW_NEARBYTOURS_ON_DETAIL_MAP && (poiID.equals("") == false || tourID.equals("")==false))
						item.setVisible(true); // show nearby markers on the detail map
				
				// Add Marker to TourArrayList
				displayMarkerArrayList.add(item);
				// check list for valid categories
				addCategoriesShownOnMap(item);
			}
			stmt.close();

			DravirexEngineDatabaseConnector.getInstance().closeDB();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads every listed tour in one query and appends a marker item for each, with duration,
	 * distance, altitude and elevation strings. An empty or null list returns at once. Only
	 * published tours in the current language with at least one tour photo are returned, one row
	 * per tour. Blank coordinates skip the row, and exceptions leave the items added so far.
	 */
	private void getDravirexTourByID(final ArrayList<Integer> ids) {

		if (ids == null || ids.size() == 0) {
			return;
		}
		try {
			String tourDetailSQLString = "SELECT DISTINCT STS.TITLE AS TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE, ST.ALTITUDE,ST.ELEVATION_MAX, "+
					" SCT.TITLE AS CAT_TITLE, ST.LAT,ST.LNG, ST.TOUR_SUBCATEGORY_ID,SC. ICON_COLOR, SCS.CATEGORY_ID, "+
					" SCAT.ICON_TEXT, SCTA.TITLE, SS.ICON_TEXT "+
					" FROM DRAVIREX_TOURS ST JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID "+
					" JOIN DRAVIREX_TOURS_TRANSLATION STS ON ST.ID = STS.ID "+
					" JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  ST.TOUR_SUBCATEGORY_ID "+
					" JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "+
					" JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID =  ST.TOUR_SUBCATEGORY_ID "+
					" JOIN DRAVIREX_CATEGORY SC ON SC.ID =  SCS.CATEGORY_ID "+
					" JOIN DRAVIREX_CATEGORY SCAT ON SCAT.ID = SCS.CATEGORY_ID "+
					" JOIN DRAVIREX_CATEGORY_TRANSLATION SCTA ON SCTA.ID = SCS.CATEGORY_ID "+
					" JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID "+
					" WHERE SP.ITEM_TYPE='Tour' AND SCT.LANG = ? AND STS.LANG = ? AND SPS.LANG = ? AND SCTA.LANG=? "+
					" AND SPS.ITEM_TYPE = 'Tour' AND SPS.PUBLISHED = 1 AND ST.ID IN (";

			int total = ids.size();
			int count = 0;
			for(Integer id:ids){
				if (total == 1) {
					tourDetailSQLString += id;
				} else {
					if (count == total - 1) {
						tourDetailSQLString += id;
					} else {
						tourDetailSQLString += id + ",";
					}
				}
				count++;
			}
			tourDetailSQLString += ")";
			tourDetailSQLString += " GROUP BY ST.ID";
			Log.v("EngineMapActivity", "------->" + tourDetailSQLString);

			String lang = DravirexEngineCoreUtils.getSupportedLanguages();

			Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(tourDetailSQLString, new String[] { lang, lang, lang, lang });

			while (stmt.moveToNext()) {
				if (stmt.getString(7).trim().length() == 0 || stmt.getString(8).trim().length() == 0) {
					continue;
				}

				double lat, lng;
				lat = Double.valueOf(stmt.getString(7));

				lng = Double.valueOf(stmt.getString(8));
				GeoPoint tourGeoPoint = new GeoPoint(lat, lng);

				DravirexEngineOverlayItem item = new DravirexEngineOverlayItem(stmt.getString(0), "", tourGeoPoint);
				item.setId(Integer.valueOf(stmt.getString(1)));
				// set remaining stuff for the tour
				// time_required
				String timeReq = "0:00";
				// Minutes are shown as H:MM. Example: "135" gives 2:15 and "65" gives 1:05; blank
				// values and values containing ':' keep the default 0:00.
				if (stmt.getString(2).trim().length() != 0 && !stmt.getString(2).trim().contains(":")) {
					int timeInt = Integer.valueOf(stmt.getString(2));
					int timeHH = timeInt / 60;
					int timeMM = timeInt % 60;
					timeReq = timeHH + ":" + (timeMM < 10 ? "0" + timeMM : timeMM);
				}
				item.setTimeReq(timeReq + getSherlockActivity().getString(R.string.tour_duration_unit));
				item.setDistance(stmt.getString(3) + getSherlockActivity().getString(R.string.tour_distance_unit));
				item.setAltitude(stmt.getString(4) + getSherlockActivity().getString(R.string.tour_height_unit));
				// A null elevation leaves the item's elevation unset, which showMarkerInfoDialog
				// shows as "0"; a blank one is stored as "0" plus the unit.
				if (stmt.getString(5) != null) {
					if (stmt.getString(5).trim().length() == 0) {
						item.setElevation("0" + getSherlockActivity().getString(R.string.tour_elevation_unit));
					}
					else {
						item.setElevation(stmt.getString(5) + getSherlockActivity().getString(R.string.tour_elevation_unit));
					}

				}

				item.setPoi(false);
				item.setSubCategoryTitle(stmt.getString(6));
				// marker
				item.setSubCategory(Integer.valueOf(stmt.getString(9)));
				if (markerDrawableHashMap.get(stmt.getString(9)) == null) {
					item.setMarker(getSherlockActivity().getResources().getDrawable(R.drawable.marker_fallback));
				} else {
					item.setMarker(markerDrawableHashMap.get(stmt.getString(9)));
				}
				item.setMainCategoryID(Integer.valueOf(stmt.getString(11)));
				
				// Same color and icon precedence as for POIs.
				String color = DravirexEngineCommon.override_subcat_color.get("color_" + item.getSubCategory());
				if (color == null) {
					color = DravirexEngineCommon.override_cat_color.get("color_" + item.getMainCategoryID());
					if (color == null) {
						color = stmt.getString(10);
					}
				}
				String text = DravirexEngineCommon.override_cat_color.get("text_" + item.getMainCategoryID());
				if (text == null) {
					text = stmt.getString(12);
				}
				
				item.setMainCategoryIcon(text);
				
				item.setColor(color);
				item.setMainCategoryTitle(stmt.getString(13));
				item.setSubCategoryIcon(stmt.getString(14));

				// setting visibility for the marker
				if (tourID.equals("") && poiID.equals(""))
					item.setVisible(true); // show all markers at the start
				else {
					item.setVisible(false); // show no markers when we have a
											// call with only one ID
				}
				if(selectionType.equals("showAll"))
				{
					item.setVisible(false); // show no markers when we show all
				}
				if(DravirexEngineCommon.SHOW_NEARBYTOURS_ON_DETAIL_MAP && (poiID.equals("") == false || tourID.equals("")==false))
					item.setVisible(true); // show nearby markers on the detail map

				// Add Marker to TourArrayList
				displayMarkerArrayList.add(item);
				// check list for valid categories
				addCategoriesShownOnMap(item);
			}
			stmt.close();

			DravirexEngineDatabaseConnector.getInstance().closeDB();

		} catch (Exception e) {
			Log.v("ArrayList ids","got EXCeption asdfg");
			e.printStackTrace();
		}
	}
	
	/**
	 * Draw Path on the map and adjust the zoom-level and center
	 * 
	 * @param pp the loaded path, may be null
	 */
	private void pathPostExecute(DravirexEnginePathProvider pp) {
		if (mapView != null) {
		// A path with non-zero spans is framed by its bounding box unless a saved viewport exists.
		// It is then centered on the point built from getlatspan and getlonspan, and an offline
		// zoom is picked.
		if (pp != null && pp.getlatspan() != 0 && pp.getlonspan() != 0) {
				BoundingBoxE6 pathbox = pp.getBox();
				if(onPauseCenter==null)
				{
					mapView.getController().zoomToSpan(
							pathbox.getLatitudeSpanE6(),
							pathbox.getLongitudeSpanE6());
					mapView.getController().setCenter(new GeoPoint(pp.getlatspan(), pp.getlonspan()));
					zoomToAvailableDownloadedZoomLevel(mapView, new GeoPoint(pp.getlatspan(), pp.getlonspan()));
				}
				// On a single-tour map the selected tour is flagged as showing its path.
				if(isSingleT && selectedItem!=null && !selectedItem.isPoi())
					selectedItem.setPathVisible(true);
			} else if (selectedItem != null) {
				if (selectedItem.getSubCategory() == 7 || selectedItem
								.getSubCategory() == 8) {

					zoomToSpan();
						

				} else {
					if(onPauseCenter==null)
					{
						IGeoPoint i_pont = selectedItem.getPoint();
						GeoPoint point = new GeoPoint(i_pont.getLatitude(), i_pont.getLongitude());
						zoomToAvailableDownloadedZoomLevel(mapView, zoomToSpanBoundingBox(point));
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setMessage(getString(R.string.json_error_map));
					builder.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
					fetched=false;
				}
			}
			mapView.invalidate();
		}
	}
	/**
	 * AsyncTask to retrieve the tour- and/or POI-Data and its details from the
	 * SQLite database
	 */
	private class DataBaseRetrieverTask extends AsyncTask<String, String, Boolean> {

		/**
		 * Non-cancelable progress dialog shown for the whole load.
		 */
		ProgressDialog pdia;
		/**
		 * Path loaded in the background for a single tour; null otherwise, which pathPostExecute
		 * handles.
		 */
		DravirexEnginePathProvider pp;

		@Override
		protected void onPreExecute() {
			Log.v("TourMap", "onPreExecute DatabaseRetrieverTask");
			// The old overlay is removed before the lists are cleared in the background, so the
			// map neither draws nor hit-tests markers while they are rebuilt.
			if (mapView != null && markerOverlay != null) {
				mapView.getOverlays().remove(markerOverlay);
				mapView.invalidate();
			}

			pdia = new ProgressDialog(getSherlockActivity());
			pdia.setMessage(getSherlockActivity().getString(R.string.loadingMap));
			pdia.setCancelable(false);
			pdia.show();
		}

		@Override
		protected Boolean doInBackground(final String... params) {
			Log.v("DBRetriever", "doInBackground");
			Boolean isSingleTour=false;
			tourIdsArrayList.clear();
			poiIdsArrayList.clear();
			categories.clear();
			subcategories.clear();
			if (tourID.equals("") && poiID.equals("")) {
				Bundle b = getArguments();
				String tourIDList;
				String poiIDList;
				// A DravirexEngineFragmentActivity host passes comma-separated ids in the
				// arguments. Other hosts read them from the "tab_change" preferences, which
				// default to "", so the fetch-all branch below is reached only when both argument
				// strings are absent.
				if(getSherlockActivity() instanceof DravirexEngineFragmentActivity){
					tourIDList = b.getString("tourList");
					poiIDList = b.getString("poiList");
				}
				else{
					tourIDList = getSherlockActivity().getSharedPreferences("tab_change", Activity.MODE_PRIVATE).getString("list_tour_ids","");
					poiIDList = getSherlockActivity().getSharedPreferences("tab_change", Activity.MODE_PRIVATE).getString("list_poi_ids","");
				}

				Log.v("EngineMapActivity", "touridList " + tourIDList);
				Log.v("EngineMapActivity", "poiIDList " + poiIDList);

				// Example: the database returns tour 4 and POIs 9 and 11, giving tourIDList "4,"
				// and poiIDList "9,11,"; the split and blank checks below drop the empty trailing
				// parts.
				if (tourIDList == null && poiIDList == null) {
					/*
					 * no lists given: fetch all published ids from the db
					 */
					tourIDList = "";
					poiIDList = "";
					Log.v("breakdevSpeed", "Start fetching all ids...");
					String idSQL = "SELECT ST.ID, 'Tour' "
						+ " FROM DRAVIREX_TOURS ST JOIN DRAVIREX_PUBLISH_STATE SPTA ON SPTA.ID = ST.ID "
						+ " WHERE SPTA.LANG=? AND SPTA.ITEM_TYPE = 'Tour' AND SPTA.PUBLISHED=1";
						idSQL += " UNION ";
						idSQL += " SELECT SP.ID, 'POI' "
						+ " FROM DRAVIREX_POIS SP JOIN DRAVIREX_PUBLISH_STATE SPTA ON SPTA.ID = SP.ID "
						+ " WHERE SPTA.LANG = ? AND SPTA.ITEM_TYPE='POI' AND SPTA.PUBLISHED=1";
					
					String lang = DravirexEngineCoreUtils.getSupportedLanguages();
					DravirexEngineDatabaseConnector dbc = DravirexEngineDatabaseConnector.getInstance();
					Cursor c = dbc.executeRawQuery(idSQL,new String[] { lang,lang });
					while (c.moveToNext()) {
						String id = c.getString(0);
						String type = c.getString(1);
						if (type.equals("Tour")) {
							tourIDList += id+",";
						}
						else if (type.equals("POI")) {
							poiIDList += id + ",";
						}
					}
					c.close();
					DravirexEngineDatabaseConnector.getInstance().closeDB();
					Log.v("breakdevSpeed", "Got all ids...");
				}
				if (tourIDList == null) tourIDList = "";
				if (poiIDList == null) poiIDList = "";
				if (tourIDList.trim().length() > 0) {
					for (String id:tourIDList.split(",")) {
						if (id.trim().length() > 0) {
							tourIdsArrayList.add(Integer.valueOf(id));
						}
						
					}
				}
				if (poiIDList.trim().length() > 0) {
					for (String id:poiIDList.split(",")) {
						if (id.trim().length() > 0) {
							poiIdsArrayList.add(Integer.valueOf(id));
						}
					}
				}
			} else {
				String tourIDList = tourID;
				String poiIDList = poiID;
				
				Log.v("EngineMapActivity", "Cirlce mode or single displayed item!");
				Log.v("EngineMapActivity", "touridList " + tourIDList);
				Log.v("EngineMapActivity", "poiIDList " + poiIDList);

				if (tourIDList.trim().length() > 0) {
					for (String id:tourIDList.split(",")) {
						tourIdsArrayList.add(Integer.valueOf(id));
					}
				}
				if (poiIDList.trim().length() > 0) {
					for (String id:poiIDList.split(",")) {
						poiIdsArrayList.add(Integer.valueOf(id));
					}
				}
			}

			displayMarkerArrayList.clear();

			/*
			 * fetch the data from the TourIDs
			 */
			Log.v("breakdevSpeed", "start fetching tours " + tourIdsArrayList.size());
			getDravirexTourByID(tourIdsArrayList);
			Log.v("breakdevSpeed", "got tours...");
			
			/*
			 * fetch the data from the PoiIDs
			 */
			Log.v("breakdevSpeed", "start fetching pois " + poiIdsArrayList.size());
			getDravirexPOISByID(poiIdsArrayList);
			Log.v("breakdevSpeed", "got pois...");
			// a single element is the main marker; a single tour gets its path
			if(displayMarkerArrayList.size()==1){
				DravirexEngineOverlayItem item=displayMarkerArrayList.get(0);
				item.setMainMarker(true);
				if (!item.isPoi()){
					isSingleTour=true;
				}
			}
			// With nearby elements enabled on a detail map, the main item's category and
			// subcategory are removed from the filter so only nearby items are listed. Related
			// POIs, and for a POI also related tours, are then loaded into the same list through
			// the providers.
			if(DravirexEngineCommon.showNearbyElements && (tourID.equals("")==false || poiID.equals("")==false)){
				if(displayMarkerArrayList.size()==1){
					DravirexEngineOverlayItem item=displayMarkerArrayList.get(0);
					item.setMainMarker(true);
					DravirexEngineCategoryFilterItem catItem = new DravirexEngineCategoryFilterItem(item.getMainCategoryID(), item.getMainCategoryTitle(), item.getColor(), item.getMainCategoryIcon());
					if (categories.contains(catItem))
						categories.remove(catItem);

					DravirexEngineCategoryFilterItem subCatItem = new DravirexEngineCategoryFilterItem(item.getSubCategory(), item.getSubCategoryTitle(), item.getColor(), item.getSubCategoryIcon());
					if (subcategories.contains(subCatItem))
						subcategories.remove(subCatItem);
					
					if(item.isPoi()){
						DravirexEnginePOIProvider poi=new DravirexEnginePOIProvider(getSherlockActivity());
						getDravirexPOISByID(poi.getPOIComsForID(poiIdsArrayList.get(0)));
						getDravirexTourByID(poi.getTourPOIComForID(poiIdsArrayList.get(0)));
						poi.closeDBConnection();

					}else{
						isSingleTour=true;
						DravirexEngineTourProvider tour=new DravirexEngineTourProvider(getSherlockActivity());

						if(tourIdsArrayList!=null && tourIdsArrayList.size()!=0){
							getDravirexPOISByID(tour.getPoicomsForID(tourIdsArrayList.get(0)));
						}

						tour.closeDBConnection();
					}
				}
			}
			try{
				// An empty list throws here and leaves selectedItem null.
				selectedItem = displayMarkerArrayList.get(0);
			}catch(Exception e){
				selectedItem=null;
			}
			
			if (selectedItem != null && isSingleTour && displayMarkerArrayList.get(0) != null) {

				// Subcategories 7 and 8 get no path; the task returns true with pp still null, and
				// pathPostExecute frames the markers instead.
				if (selectedItem.getSubCategory() == 7 || selectedItem.getSubCategory() == 8) {
					return isSingleTour;
				}
				try{
					pp = new DravirexEnginePathProvider(
							getSherlockActivity(), mapOverlays, pathOverlay, displayMarkerArrayList.get(0).getColor(), displayMarkerArrayList.get(0).getId());
					// The provider returns the overlay list that mapOverlays then refers to, and
					// it is remembered so that ReloadMap can restore the path.
					mapOverlays = pp.getPath();
					currentPathOverlay=pp;
				}catch (Exception e){
					e.printStackTrace();
				}
			}

			return isSingleTour;
		}


		@Override
		protected void onPostExecute(final Boolean isSingleTour) {
			// isSingleT must be set before dbPostExecute, which reads it to decide between
			// selecting the tour and zooming to the markers.
			isSingleT=isSingleTour;
			dbPostExecute();
			if (isSingleTour) {
				pathPostExecute(pp);
			}

			try {
				// Dismissing may fail if the activity is gone by then, so the error is ignored.
				pdia.dismiss();
			} catch (Exception e) {
				// Activity may be destroyed
			}
		}

	}
	/**
	 * Runs after a view rebuild when data was already loaded: no background work, then
	 * dbPostExecute rebuilds the marker overlay on the new MapView and the saved path overlay is
	 * re-added. The Boolean result is always null and unused.
	 */
	private class ReloadMap extends AsyncTask<String, String, Boolean>
	{
		ProgressDialog pdia;

		@Override
		protected void onPreExecute() {
			pdia = new ProgressDialog(getSherlockActivity());
			pdia.setMessage(getSherlockActivity().getString(R.string.loadingMap));
			pdia.setCancelable(false);
			pdia.show();
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			dbPostExecute();
			// check if path exists and add again to overlay
			if (isSingleT && currentPathOverlay != null
					&& currentPathOverlay.getOverlay() != null
					&& mapOverlays != null && selectedItem != null
					&& currentPathOverlay.getBox() != null) {
				
				Log.v("TourMap", "Readded the PathOverlay: " + currentPathOverlay.toString());
				
				// add the path to overlay
				mapView.getOverlays().add(currentPathOverlay.getOverlay());
				pathOverlay = currentPathOverlay.getOverlay();
				mapOverlays = currentPathOverlay.getPath();

				// also set path to visible for marker render process
				selectedItem.setPathVisible(true);

				// The path is re-framed only when there is no saved viewport to restore.
				if (onPauseCenter==null) {
					// zoom to Path box
					BoundingBoxE6 pathbox = currentPathOverlay.getBox();
					mapView.getController().zoomToSpan(
							pathbox.getLatitudeSpanE6(),
							pathbox.getLongitudeSpanE6());
					mapView.getController().setCenter(
							new GeoPoint(currentPathOverlay.getlatspan(),
									currentPathOverlay.getlonspan()));

					zoomToAvailableDownloadedZoomLevel(mapView,new GeoPoint(currentPathOverlay.getlatspan(),
									currentPathOverlay.getlonspan()));
				}

			}

			Log.v("TourMap", "location: " + String.valueOf(location)+";");
			updateCurrentLocation();
			pdia.dismiss();
			super.onPostExecute(result);
		}
	}

	// Begin Inner classes
	private class FilterAdatper extends BaseAdapter {

		/**
		 * 
		 * Public constructor that takes the context as parameter
		 */
		public FilterAdatper(final Context c) {
		}

		/**
		 * 
		 * Subcategories are shown when there is only one category
		 */
		private boolean shouldShowSubcategories() {
			return categories.size() == 1;
		}

		@Override
		public int getCount() {
			// Example: with categories [Hiking] and subcategories [Summit, Valley], the grid shows
			// two tiles, one per subcategory.
			return shouldShowSubcategories() ? subcategories.size() : categories.size();
		}

		@Override
		public DravirexEngineCategoryFilterItem getItem(final int position) {
			DravirexEngineCategoryFilterItem item = shouldShowSubcategories() ? subcategories.get(position) : categories.get(position);
			return item;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Fonts and text colors are set only when a view is first inflated; title, icon text,
			// id, tint and click handler are set on every call because recycled views carry an
			// earlier item's values.
			View v = convertView;

			if (v == null) {
				Typeface poiFont = DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.POI_SYMBOL_FONT);
				Typeface poiTextFont = DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT);

				LayoutInflater li = getSherlockActivity().getLayoutInflater();
				v = li.inflate(R.layout.griditem, null);

				TextView backgroundTextView = ((TextView) v.findViewById(R.id.grid_item_icon_background));
				backgroundTextView.setTypeface(poiFont);

				// category-specific symbol font override
				String symbolFont = DravirexEngineCommon.override_cat_color.get("icon_font_" + getItem(position).getCategoryID()); 

				if (symbolFont == null) {
					symbolFont = DravirexEngineCommon.POI_SYMBOL_FONT;
				}

				poiFont = DravirexEngineTypefaces.get(getSherlockActivity(), symbolFont);

				TextView textView = ((TextView) v.findViewById(R.id.grid_item_icon));
				textView.setTypeface(poiFont);

				textView.setTextColor(Color.BLACK);

				TextView textView2 = ((TextView) v.findViewById(R.id.grid_item_text));
				textView2.setTypeface(poiTextFont);
			}
			
			((TextView) v.findViewById(R.id.grid_item_text)).setText(getItem(position).getTitle());
			((TextView) v.findViewById(R.id.grid_item_text)).setLines(2);

			// The icon text can be overridden by "icon_text_" plus the entry id, otherwise the
			// entry's own icon is used.
			String symbolIcon = DravirexEngineCommon.override_cat_color.get("icon_text_" + getItem(position).getCategoryID());
			if (symbolIcon == null) {
				symbolIcon = getItem(position).getIcon();
			}

			((TextView) v.findViewById(R.id.grid_item_icon)).setText(symbolIcon);

			// The position is stored as the view id so that the click handler can find its entry.
			v.setId(position);

			// Visible entries are tinted with their own color and hidden ones light gray.
			if (getItem(position).isVisible()) {
				((TextView) v.findViewById(R.id.grid_item_icon_background)).setTextColor(Color.parseColor(getItem(position).getColor()));
			} else if (!getItem(position).isVisible()) {
				((TextView) v.findViewById(R.id.grid_item_icon_background)).setTextColor(Color.LTGRAY);
			}

			// setLayerType exists only from HONEYCOMB on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				((TextView) v.findViewById(R.id.grid_item_icon_background)).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				((TextView) v.findViewById(R.id.grid_item_icon)).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Toggles every marker whose subcategory (in subcategory mode) or main
					// category matches the tapped entry's id, then flips the entry itself.
					// Example: tapping visible category 3 hides all markers with main category 3
					// and grays the tile; tapping again shows them. The grid and the map are then
					// redrawn.
					int pos = v.getId();
					if (getItem(pos).isVisible()) {
						for (int i = 0; i < displayMarkerArrayList.size(); i++) {
							if (shouldShowSubcategories()) {
								if (displayMarkerArrayList.get(i).getSubCategory() == getItem(pos).getCategoryID()) {
									displayMarkerArrayList.get(i).setVisible(false);
								}
							} else {
								if (displayMarkerArrayList.get(i).getMainCategoryID() == getItem(pos).getCategoryID()) {
									displayMarkerArrayList.get(i).setVisible(false);
								}
							}
						}
						getItem(pos).setVisible(false);
					} else if (!getItem(pos).isVisible()) {
						Log.v("TourMap", "poi sichtbar machen");
						Log.v("TourMap", "marker array list size: " + displayMarkerArrayList.size());
						for (int i = 0; i < displayMarkerArrayList.size(); i++) {
							if (shouldShowSubcategories()) {
								if (getItem(pos).getCategoryID() == displayMarkerArrayList.get(i).getSubCategory()) {
									displayMarkerArrayList.get(i).setVisible(true);
								}
							} else {
								if (getItem(pos).getCategoryID() == displayMarkerArrayList.get(i).getMainCategoryID()) {
									displayMarkerArrayList.get(i).setVisible(true);
								}
							}
						}
						getItem(pos).setVisible(true);
					}
					filterAdapter.notifyDataSetChanged();
					mapView.invalidate();
				}
			});

			return v;

		}

	}

	/**
	 * AsyncTask to load the path for the selected tour and display it on the
	 * map.
	 * 
	 */
	private class PathTask extends AsyncTask<String, Integer, String> {

		/**
		 * Path load for a tour tapped on the map; the results go to the shared currentPathOverlay
		 * and mapOverlays fields.
		 */
		Context context;
		PathOverlay pathOverlay;
		ProgressDialog pdpath;

		String color;
		int id;
		DravirexEnginePathProvider pp;

		public PathTask(final Context c, final PathOverlay pathOverlay, final String color2,int id2) {
			this.context = c;
			this.pathOverlay = pathOverlay;
			this.color = color2;
			this.id=id2;
		}

		/**
		 * Skips the load when no item is selected or its subcategory is 7 or 8; pp then stays
		 * null. Example: subcategory 7 leaves pp null, and pathPostExecute falls through to
		 * zoomToSpan.
		 */
		@Override
		protected String doInBackground(final String... params) {

			if (selectedItem == null
					|| selectedItem.getSubCategory() == 7 || selectedItem
							.getSubCategory() == 8) {
				return null;
			}
            try{
                pp = new DravirexEnginePathProvider(context,
                        mapOverlays, pathOverlay, color,id);
                mapOverlays = pp.getPath();

                // Remembered so ReloadMap can restore this path after a view rebuild.
                currentPathOverlay = pp;
            }catch (Exception e){
                e.printStackTrace();
            }
			return null;
		}

		@Override
		public void onPreExecute() {
			// Non-cancelable dialog shown for the whole path load.
			pdpath = new ProgressDialog(getSherlockActivity());
			pdpath.setCancelable(false);
			pdpath.setMessage(getString(R.string.loadingPath));
			pdpath.show();
		}

		@Override
		protected void onPostExecute(final String result) {
			// Dismissing throws IllegalArgumentException when the dialog's window is no longer
			// attached; the error is only printed.
			if (pdpath != null) {
				try{
				pdpath.dismiss();
				}catch(IllegalArgumentException e){
				
					e.printStackTrace();
				}
			}
			// Runs even when the load was skipped or failed, so the map is framed in every case.
			pathPostExecute(pp);
		
		}

	}

	/**
	 * Waits 500 ms on a background thread, then refreshes the coordinate text on the UI thread.
	 */
	private class TimerForGPSLocation extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(final String... params) {
			try {
				synchronized (this) {
					this.wait(500);
				}
			} catch (InterruptedException e) {
				
			}
			return null;
		}

		protected void onPostExecute(final String unused) {
			updateCurrentLocation();
		}
	}

	/**
	 * Adapter for the selection dialog, holding the filtered tap list that it is given.
	 */
	private class MultipleMarkerAdapter extends BaseAdapter {

		private ArrayList<Object> items = new ArrayList<Object>();

		public MultipleMarkerAdapter(ArrayList<Object> items) {
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = (LinearLayout) inflater.inflate(R.layout.multiple_marker_row, null);
			} else {
				row = (LinearLayout) convertView;
			}
			if (items.get(position) instanceof DravirexEngineOverlayItem) {
				DravirexEngineOverlayItem item = (DravirexEngineOverlayItem) items.get(position);
				ImageView icon = (ImageView) row.findViewById(R.id.marker_icon);
				// The marker drawable is cast to BitmapDrawable so that its bitmap can be shown as
				// the row icon.
				BitmapDrawable bd = (BitmapDrawable) item.getDrawable();
				Bitmap bitmap = bd.getBitmap();
				icon.setImageBitmap(bitmap);
				TextView titleTv = (TextView) row.findViewById(R.id.marker_tv);
				titleTv.setText(item.getTitle());
				titleTv.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_MED));
			}
			return row;
		}

		@Override
		public long getItemId(int position) {
			// Returns the marker's id, or -1 for entries that are not marker items.
			long l = -1;
			if (items.get(position) instanceof DravirexEngineOverlayItem) {
				DravirexEngineOverlayItem item = (DravirexEngineOverlayItem) items.get(position);
				l = item.getId();
			}
			return l;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

	}
}
