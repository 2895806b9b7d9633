/*
 * Holds the app-wide configuration as mutable public static fields: feature flags, colors, fonts,
 * map bounds and tile servers, preference keys and storage paths. Paths derived from
 * DRAVIREX_BASIC_DIR start as strings beginning with "null" because that field is still null when
 * they are initialised. Once appContext is assigned, defaultAfterActions resolves the base and
 * cache directories, calls updatePathVars to rebuild the derived paths and then overwrites a set
 * of flags and colors. renameMainFolder moves a legacy folder into the resolved base directory, so
 * it needs that directory set first. The around-me radius lives in shared preferences instead of a
 * field.
 */
package com.dravirex.engine.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Environment;

import com.dravirex.engine.map.MapDownload;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * some default variables for dravirex Apps
 * 
 */
public  abstract class DravirexEngineCommon {

	public static final boolean LOG_V_ACTIVE = true;
	public static final boolean USE_RETINA_PICS = false;

	/**
	 * Each code equals the constant's position in the declaration, for example SUBREGION is the
	 * seventh constant and has code 6.
	 */
	public enum DetailViewTypeEnum {
		REGION(0), TOUR(1), POI(2), SUBCATEGORY(3), POI_SUBCATEGORY(4), MAGAZIN(
				5), SUBREGION(6);
		private int code;

		private DetailViewTypeEnum(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

	}
	
	
	public static final int HEADER_TEXT_VIEW_ID = 565678;
	public static boolean detailViewIconsAtTop = false;

	public static boolean updateFontAndMarkers = true;
	public static int DEFAULT_SUBREGION_ID = 0;


	public static String COORDS_SEPARATOR = " ";
	/**
	 * Appended to a directory to form JSON_LOCAL_PATH; at class load that directory is
	 * DRAVIREX_BASIC_DIR, which is still null, so the path starts as "nulljson/".
	 */
	public static String JOSN_DIR_NAME = "json/";
	// qualified access: DRAVIREX_BASIC_DIR is declared further down
	public static String JSON_LOCAL_PATH = DravirexEngineCommon.DRAVIREX_BASIC_DIR + JOSN_DIR_NAME;

	public static boolean showNearbyHeader = false;

	// DravirexBasicInfo
	public static String DRAVIREX_USERNAME = "YOUR_USERNAME";
	public static String DRAVIREX_PASSWORD = "YOUR_PASSWORD";
	public static String DRAVIREX_SERVER = "https://api.example";
	/**
	 * Built once at class load; reassigning DRAVIREX_SERVER later does not change this URL.
	 */
	public static String DRAVIREX_DB_URL = DRAVIREX_SERVER
			+ "/api/v3/dravirex-db.zip";

	/**
	 * Color.rgb packs the channels with full alpha. defaultAfterActions later copies
	 * STANDARD_COLOR into DRAVIREX_STANDARD_COLOR, TOUR_COLOR, POIS_COLOR and MAGAZIN_COLOR.
	 */
	public static int DRAVIREX_STANDARD_COLOR = Color.rgb(38, 152, 210);
	public static int DRAVIREX_COLORED_BUTTON_COLOR = Color.rgb(38, 152, 210);
	public static int DRAVIREX_HEADER_COLOR = Color.LTGRAY;
	public static int STANDARD_COLOR = Color.rgb(38, 152, 210);
	public static int TOUR_COLOR = Color.rgb(139, 162, 118);
	public static int POIS_COLOR = Color.rgb(130, 68, 89);
	public static int MAGAZIN_COLOR = Color.rgb(137, 172, 191);
	public static boolean enableCategorySeparationForPOI = true;
	public static boolean enableCustomActionBarForDetailView = false;

	public static int preLoadDrawableSmall = R.drawable.dravirex_placeholder_thumb;
	public static int preLoadDrawableBig = R.drawable.placeholder_big;

	public static String DRAVIREX_LEGACY_BASIC_FOLDER;

	public static final String DRAVIREX_POI = "POI";
	public static final String DRAVIREX_BACKPACK_POIS_IDS = "backpack_poi_ids";
	public static final String DRAVIREX_LIST_POI_IDS = "list_poi_ids";
	public static final String DRAVIREX_LIST_TOUR_IDS = "list_tour_ids";
	public static final String DRAVIREX_LIST_MAGAZIN_IDS = "list_magazin_ids";
	public static final String DRAVIREX_ARTICLE = "Article";
	public static final String DRAVIREX_FORCE_MAP_TO_RELOAD = "force_reload";
	public static final String DRAVIREX_TAB_CHANGED_FORCE_RELOAD_MAP = "dravirex_tab_changed";
	public static final String TAB_CHANGE_PREFERENCE_NAME = "tab_change";
	public static final String DRAVIREX_CIRCLE_IS_ACTIVE = "dravirex_circle_is_active";
	public static final String DRAVIREX_BACKPACK_TOURS_IDS = "backpack_tour_ids";
	public static final String DRAVIREX_SELECTED_TOUR_ID = "selected_tour_id";
	public static final String DRAVIREX_SELECTED_POI_ID = "selected_poi_id";
	public static final String DRAVIREX_CURRENT_LANGUAGE = "dravirex_current_languge";
	public static final String DRAVIREX_TOUR = "Tour";
	public static final String STANDARD_FONT_ID = "standard";
	/**
	 * Assigned by defaultAfterActions from the "app_basic_dir" preference or the app's external
	 * "appdata" files directory, always with a trailing separator; set back to null when that
	 * setup throws.
	 */
	public static String DRAVIREX_BASIC_DIR = null;
	/**
	 * Becomes the external cache directory plus a separator in defaultAfterActions; updatePathVars
	 * builds JSON_LOCAL_PATH from this field.
	 */
	public static String DRAVIREX_CACHE_DIR = "";

	/**
	 * Every path from here down that uses DRAVIREX_BASIC_DIR is built while it is null. For
	 * example, DRAVIREX_DB is "nullsentres.sqlite" and DRAVIREX_DOWNLOAD_TOURS is
	 * "nulldownload/tours" until updatePathVars runs.
	 */
	public static String DRAVIREX_DB_PATH = DRAVIREX_BASIC_DIR;
	public static String DRAVIREX_DB_FILENAME = "dravirex.sqlite";
	public static String DRAVIREX_DB = DRAVIREX_DB_PATH + DRAVIREX_DB_FILENAME;
	public static String SENTERS_USER_DB_FILENAME = "dravirex_user.sqlite";
	public static String DRAVIREX_USER_DB = DRAVIREX_DB_PATH
			+ SENTERS_USER_DB_FILENAME;
    public static final String SP_LAST_UPDATE_GOOD = "splugd";
    public static String DRAVIREX_IMAGE_CACHE = DRAVIREX_BASIC_DIR + "image_cache";
    public static String DRAVIREX_DOWNLOAD = DRAVIREX_BASIC_DIR + "download/";
    public static String DRAVIREX_DOWNLOAD_TOURS = DRAVIREX_DOWNLOAD + "tours";
    public static String DRAVIREX_DOWNLOAD_POIS = DRAVIREX_DOWNLOAD + "pois";
    public static String DRAVIREX_DOWNLOAD_ARTICLE = DRAVIREX_DOWNLOAD
            + "articles";
	public static final String SELECTED_REGION_FOR_SUBREGION_VIEW = "select_region_for_subregion_view";
	public static final String SELECTED_SUB_POI_ID = "selected_sub_poi_id";
	public static final String SELECTED_POI_CATEGORY_FOR_SUBCATEGORY_VIEW = "selected_poi_category_for_subcategory_view";
	public static final String SEARCH_VALUE = "search_value";
	public static final String SEARCH_BUTTON_CLICKED = "dravirex_search_button_clicked";
	public static final String SELECTED_TOUR_SEARCH = "selected_tour_search";
	public static final String SELECTED_POI_SEARCH = "selected_poi_search";
	public static final String SELECTED_CATEGORY_FOR_WHERE = "selected_category_id_where";
	public static final String SELECTED_WHOLE_TYROL_FROM_WHERE = "select_whole_tyrol_from_where";
	public static final String SELECTED_SUBCATEGORY_FOR_WHERE = "selected_subcategory_id_where";
	public static final String SELECTED_SUBREGION_FOR_WHERE = "selected_sub_region_id_where";
	public static final String SELECTED_ALL_CATEGORIES_AND_POIS = "selecte_all_categories";
	public static final String SELECTED_ITEM_FOR_DETAIL_VIEW = "selected_item_for_detail_view";
	public static final String FROM_SORT_VIEW = "from_sort_view";
	public static final int CONNECTION_TIMOUT = 3000;
	public static final int DB_NONE = 0;
	public static final int DB_ASSET = 1;
	public static final int DB_ONLINE = 2;
	public static final int GPS_EXPERATION_THRESHOLD = 120000; // 2min

	public static Boolean SHOW_WINTER_OPERATION = false;
	public static Integer CATEGORY_WINTER = 4;

	public static String[] TILESERVER = {
			"http://tile01.maptoolkit.net/dravirex-v4-jpg/",
			"http://tile02.maptoolkit.net/dravirex-v4-jpg/",
			"http://tile03.maptoolkit.net/dravirex-v4-jpg/" };
	public static String[] TILESERVER_WINTER = { "http://mt0.toursprung.com/tiles/dravirex-winter/" };
	public static String WEATHER_TITLE_COLOR = "#000000";
	public static String WEATHER_TITLE_BACKGROUND_COLOR = "#C4C4C4";
	public static String WEATHER_ICON_COLOR = "#000000";
	public static int CAT_SUBCAT_ICON_COLOR = Color.BLACK;
	/**
	 * A latitude and longitude box in degrees with north above south and east above west; the
	 * start point below, 46.5067 and 11.3667, lies inside it.
	 */
	public static double BOUND_north = 48.11040;
	public static double BOUND_east = 14.00096;
	public static double BOUND_south = 45.45530;
	public static double BOUND_west = 8.99996;

	/**
	 * default map start point
	 */
	public static int MAP_START_ZOOM_LEVEL = 10;
	/**
	 * osmdroid's GeoPoint takes latitude first, then longitude.
	 */
	public static GeoPoint MAP_START_GEO = new GeoPoint(46.5067, 11.3667);

	/*
	 * name of Detail Class
	 */
	public static String detailCLassName = "com.dravirex.engine.detail.DravirexEngineDetailFragment";
	/*
	 * remote logger class name
	 */
	public static String remoteLogClassName = "com.dravirex.engine.utils.DravirexRemoteLogger";
	// Fonts
	public static String WEATHER_FON = "sentreswettera-webfont.ttf";
	public static String SANS_OT_BOLD = "ChambersSansOT-Bld.ttf";
	public static String LAUNCH_MENU_FONT = SANS_OT_BOLD;
	public static String SANS_OT = "ChambersSansOT.ttf";
	public static String POI_SYMBOL_FONT = "sentrespoi-webfont.otf";
	public static String SANS_BLK = "ChambersSansOT-Blk.ttf";
	public static String SANS_MED = "ChambersSansOT-Med.ttf";
	public static String SUEDTIRO = "SUEDTIRO.ttf";
	public static String MAIN_SPLASH_TITLE_FONT = SANS_MED;
	public static String WHERE_WHAT_BUTTON_FONT = SANS_OT_BOLD;
	public static String WHERE_WHAT_BUTTON_FONT_RIGHT = SANS_OT_BOLD;
	public static String WHERE_WHAT_START_SEARCH_BUTTON_FONT = SANS_OT_BOLD;
	public static String RATING_TEXT_FONT = SANS_OT_BOLD;
	public static String FILTER_LISTVIEW_FONT = null;
	public static boolean enableAppRating = true;
	public static boolean showExitConfirmDialog = false;
	public static boolean topImageSliderActive = false;

	public static boolean downloadableMaps = true;
	public static boolean downloadableTousAndPois = true;
	public static boolean backpackActive = true;
	public static boolean regionInfoActive = true;
	public static boolean categoryInfoActive = true;
	public static boolean impressumActive = true;
	public static boolean emergencyActive = true;
	public static boolean shouldFetchAllToursInListView = false;
	public static boolean useNewLayoutForListView = false;
	public static boolean useNewExtraLargeLayoutForListView = false;
	public static boolean magazinAvailable = false;
	public static boolean disableSectionGroupForNearbyElements = false;
	public static String magazinArticleType = "magazin";
	public static final String AROUND_ME = "around_me";
	public static final String SORT_KEY = "sort_key";
	/**
	 * Private, so the stored radius is only read and written through setAroundMeRadius and
	 * getAroundMeRadius.
	 */
	private static final String AROUND_ME_RADIUS = "arround_me_radius_settings";
	public static final String CATEGORY_KEY = "category_key";
	// ---Filter
	public static int filterActive = 0;
	public static boolean onlyOneFilter = false;
	public static boolean ratingActive = false;
	public static boolean ratingFetchFromRemote = true;
	/**
	 * Eighteen slots; the static block fills indexes 1 to 17 with their own index, while slot 0
	 * keeps the default 0.
	 */
	public static int[] downloadableRegionalMaps = new int[18];

	static {
		downloadableRegionalMaps[1] = 1;
		downloadableRegionalMaps[2] = 2;
		downloadableRegionalMaps[3] = 3;
		downloadableRegionalMaps[4] = 4;
		downloadableRegionalMaps[5] = 5;
		downloadableRegionalMaps[6] = 6;
		downloadableRegionalMaps[7] = 7;
		downloadableRegionalMaps[8] = 8;
		downloadableRegionalMaps[9] = 9;
		downloadableRegionalMaps[10] = 10;
		downloadableRegionalMaps[11] = 11;
		downloadableRegionalMaps[12] = 12;
		downloadableRegionalMaps[13] = 13;
		downloadableRegionalMaps[14] = 14;
		downloadableRegionalMaps[15] = 15;
		downloadableRegionalMaps[16] = 16;
		downloadableRegionalMaps[17] = 17;
	}

	/*
	 * For overriding the mapdownload size values if needed
	 */
	public static ArrayList<MapDownload> override_mapdownload = null;
	/**
	 * ----------- ADVENCED SETTINGS
	 */
	public static Map<String, String> override_cat_color = new HashMap<String, String>();
	public static Map<String, String> override_subcat_color = new HashMap<String, String>();
	public static boolean activateRadiusForListViewFiltering = false;
	public static boolean useSpecialDrawableForNearbyItems = false;
	public static boolean addNativeTitleToDetailView = false;
	public static boolean showNearbyElements = true;
	public static String appType = "normal";
	public static int currentPOI = -1;
	public static boolean dravirexWinterMap = false;
	public static boolean gpsActive = true;
	public static boolean aroundMeActive = true;
	public static boolean enableLoginFunction = true;
	public static boolean enableQRReader = false;
	public static String DRAVIREX_OSM_TILE_NAME = "dravirex_map";
	public static String DRAVIREX_OSM_FILE_TYPE = ".jpg";
	public static String DRAVIREX_OSM_TILE_NAME_WINTER = "dravirex_map_winter";
	public static String DRAVIREX_OSM_FILE_TYPE_WINTER = ".png";
	public static int tracker_update_intervall = 60;
	public static int downloadFiles = 0;
	public static String[] SUPPORTED_LANGUAGES = { "de", "it" };
	public static String FALLBACK_LANGUAGE = "it";
	public static int HOTELMAIN_HOTELNAME_COLOR = Color.WHITE;
	public static boolean SHOW_NEARBYTOURS_ON_DETAIL_MAP = false;

	public static Class<?> mainApplicationClassName = null;
	/**
	 * Must be assigned before updateLanguage, renameMainFolder or defaultAfterActions run, since
	 * each of them dereferences it.
	 */
	public static Context appContext = null;

	/**
	 * Calling this on this class always throws Exception. Being static, a same-named method in a
	 * subclass hides it rather than overriding it, so only a call that names that subclass reaches
	 * the other version.
	 */
	public static void initValuesWhenOverride(Context context) throws Exception {
		throw new Exception("this method weve to override");
	}

	/**
	 * Stored in the "dravirex_set" preferences file, separate from the "dravirex" file that holds
	 * app_basic_dir. commit writes synchronously.
	 */
	public static void setAroundMeRadius(Context context, int radius) {
		Log.d("app_log", "Save Around Me: " + radius);
		SharedPreferences prefs = context.getSharedPreferences("dravirex_set",
				Context.MODE_PRIVATE);
		prefs.edit().putInt(AROUND_ME_RADIUS, radius).commit();
	}

	public static int getAroundMeRadius(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("dravirex_set",
				Context.MODE_PRIVATE);
		// Returns 10 when no radius has been saved yet.
		return prefs.getInt(AROUND_ME_RADIUS, 10);
	}

	/**
	 * Builds a locale from the language code returned by DravirexEngineCoreUtils, makes it the JVM
	 * default and pushes it into the application context's resources, so later resource lookups
	 * use that language.
	 */
	public static void updateLanguage() {
		Locale locale = new Locale(DravirexEngineCoreUtils.getSupportedLanguages());
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		appContext.getApplicationContext().getResources()
				.updateConfiguration(config,
						appContext.getApplicationContext().getResources()
								.getDisplayMetrics());
	}

	/**
	 * Needs DRAVIREX_BASIC_DIR set, for example by defaultAfterActions, since new File(null) throws
	 * NullPointerException. The migration is skipped when the target already holds files or the user
	 * chose another folder.
	 */
	public static void renameMainFolder() {
		Log.v("app_log", "DravirexEngine: Migrate Main Folder....");
		File newF = new File(DRAVIREX_BASIC_DIR);
		String[] existing = newF.list();
		// list() returns null when the path is not a directory or cannot be read; a non-empty
		// listing means the files are already in place and nothing is moved.
		if (existing != null && existing.length > 0) {
			Log.v("app_log",
					"DravirexEngine: Main Folder Already migrated...");
		} else {
			// Reads the same preference that defaultAfterActions uses; a non-empty value means the
			// user picked another folder, so no migration is attempted.
			String app_basic_dir = appContext.getSharedPreferences(
					"dravirex", Context.MODE_PRIVATE)
					.getString("app_basic_dir", null); // look if there is another
													// folder to use.. prefered
													// by user
			if (app_basic_dir != null && app_basic_dir.length() > 0) {
				Log.v("app_log",
						"DravirexEngine: Main Folder Already migrated, because it's been moved to another location....");
			} else {

				// Two legacy locations on external storage, a hidden one and a visible one.
				String old1 = Environment.getExternalStorageDirectory()
						+ File.separator + ".dravirex";
				String old2 = Environment.getExternalStorageDirectory()
						+ File.separator + "dravirex";
				String folder = null;

				// ".dravirex" wins when both legacy folders exist; the other one is left untouched.
				if (new File(old1).exists()) {
					folder = old1;
				} else if (new File(old2).exists()) {
					folder = old2;
				}

				if (folder != null) {
					File oldF = new File(folder);
					if (oldF.isDirectory()) {
						// On Linux, rename over an existing empty directory replaces it, so
						// creating the target first does not block the rename below.
						if (!newF.exists() || !newF.isDirectory()) {
							newF.mkdirs();
						}
						if (newF.isDirectory()) {
							// On success the legacy folder name no longer exists; on failure both
							// folders stay as they were and only a log line records it.
							if (oldF.renameTo(newF)) {
								Log.v("app_log",
										"DravirexEngine: We renamed "
												+ oldF.toString() + " to "
												+ newF.toString());
							} else {
								Log.v("app_log",
										"DravirexEngine: error renaming "
												+ oldF.toString() + " to "
												+ newF.toString());
							}

						}
					}
				}
			}
		}
	}
	
	/**
	 * Order matters: DRAVIREX_DB_PATH and DRAVIREX_DOWNLOAD are assigned before the values built
	 * from them. DRAVIREX_BASIC_DIR must end with a separator because names are appended directly.
	 * Example: "/a/appdata/" gives DRAVIREX_DB "/a/appdata/dravirex.sqlite" and
	 * DRAVIREX_DOWNLOAD_TOURS "/a/appdata/download/tours".
	 */
	public static void updatePathVars() {
		// Unlike the class-load value, this builds the JSON path from DRAVIREX_CACHE_DIR rather
		// than DRAVIREX_BASIC_DIR.
		JSON_LOCAL_PATH = DRAVIREX_CACHE_DIR + JOSN_DIR_NAME;
        DRAVIREX_DB_PATH = DRAVIREX_BASIC_DIR;
        DRAVIREX_IMAGE_CACHE = DRAVIREX_BASIC_DIR + "image_cache";
        DRAVIREX_DOWNLOAD = DRAVIREX_BASIC_DIR + "download/";
        DRAVIREX_DB = DRAVIREX_DB_PATH + DRAVIREX_DB_FILENAME;
        DRAVIREX_USER_DB = DRAVIREX_DB_PATH
                                + SENTERS_USER_DB_FILENAME;
        DRAVIREX_DOWNLOAD_TOURS = DRAVIREX_DOWNLOAD + "tours";
        DRAVIREX_DOWNLOAD_POIS = DRAVIREX_DOWNLOAD + "pois";
        DRAVIREX_DOWNLOAD_ARTICLE = DRAVIREX_DOWNLOAD + "articles";
	}
	
	/**
	 * Resolves the base and cache directories, rebuilds the derived paths, then resets flags and
	 * colors; the flag and color part runs even when the directory setup failed.
	 */
	public static void defaultAfterActions() {
		try {
			DRAVIREX_BASIC_DIR = appContext.getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString("app_basic_dir", null); // look if there is another folder to use.. prefered by user
			// Falls back to the app's external files directory when no folder was stored or the
			// stored folder no longer exists. getExternalFilesDir can return null when storage is
			// unavailable, and toString then throws, which the catch handles.
			if (DRAVIREX_BASIC_DIR == null || !new File(DRAVIREX_BASIC_DIR).exists()) {
				DRAVIREX_BASIC_DIR = appContext.getExternalFilesDir("appdata").toString() + File.separator;
			}
			DRAVIREX_CACHE_DIR = appContext.getExternalCacheDir().toString() + File.separator;
		    updatePathVars();
		} catch (Exception e) {
			// After a failure updatePathVars is skipped, so the derived paths keep their previous
			// values, which are the strings beginning with "null" if they were never rebuilt.
			DRAVIREX_BASIC_DIR = null;
			DRAVIREX_CACHE_DIR = null;
		} 
		
		// These assignments overwrite the field initialisers; for example backpackActive goes from
		// true to false, useNewLayoutForListView from false to true and showNearbyElements from
		// true to false.
		downloadableMaps = true;
        downloadableTousAndPois = true;
        backpackActive = false;
        regionInfoActive = false;
        categoryInfoActive = false;
	    impressumActive = true;
	    emergencyActive = true;
	    shouldFetchAllToursInListView = true;
	    useNewLayoutForListView = true;
	     //--Filter
	    onlyOneFilter = true;
	    ratingActive = false;
	    activateRadiusForListViewFiltering = true;
	    showNearbyElements = false;
	    SHOW_WINTER_OPERATION = false;
// Farber
	    DRAVIREX_STANDARD_COLOR = STANDARD_COLOR;
		TOUR_COLOR = STANDARD_COLOR;
		POIS_COLOR = STANDARD_COLOR;
		MAGAZIN_COLOR = STANDARD_COLOR;
		
	    gpsActive = true;
	    // Turns off around-me and login, which both default to true in their field declarations.
	    aroundMeActive = false;
		enableLoginFunction = false;
	}

}
