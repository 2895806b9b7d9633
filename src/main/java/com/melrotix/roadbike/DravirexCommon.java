package com.melrotix.roadbike;

import android.content.Context;
import android.graphics.Color;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.map.MapDownload;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class DravirexCommon extends DravirexEngineCommon {

	/**
	 * Overwrites engine-wide static settings. It must run before anything reads them, which is why
	 * DravirexApplication.onCreate calls it.
	 */
	public static void initValuesWhenOverride(Context c) {


		appContext = c;
		
		DravirexEngineCommon.DRAVIREX_USERNAME = "roadbike";
		DravirexEngineCommon.DRAVIREX_PASSWORD = "YOUR_DRAVIREX_PASSWORD";
		
		/******
		 * Ui-Styleable-colors
		 *******/
		DravirexEngineCommon.STANDARD_COLOR = Color.rgb(179, 11, 33); // commoncolor in most activities

		/******
		 * DATABASE
		 *******/
		DravirexEngineCommon.SUPPORTED_LANGUAGES = new String[] { "de", "it" };
		DravirexEngineCommon.FALLBACK_LANGUAGE = "de";

		
		DravirexEngineCommon.detailCLassName = null; // if set then use a custom TourDetailactivity
		
		
		/*** Launch activity settings ***/
		DravirexEngineCommon.LAUNCH_MENU_FONT = "Titillium-Regular.otf"; // name (incl. ending) of the font in assets/font.
		// Runs before the next two assignments, so their values win if it sets the same fields.
		DravirexEngineCommon.defaultAfterActions();
		DravirexEngineCommon.showNearbyElements = true;
		DravirexEngineCommon.enableAppRating = false;
		
		
		/**
		 * downloadable map and tile servers
		 */
		DravirexEngineCommon.override_mapdownload = new ArrayList<MapDownload>();
		MapDownload dw_i = new MapDownload();
		dw_i.name = "Roadbike";
		dw_i.url = "http://mt0.toursprung.com/dravirex/rennrad.mbtiles";
		// The l suffix makes this a long literal; the value does not fit in an int.
		dw_i.size = 219366400l;
		DravirexEngineCommon.override_mapdownload.add(dw_i);
		
		// A one-element array holding 0.
		DravirexEngineCommon.downloadableRegionalMaps = new int[1];
		// Each base ends with a slash, so tile paths can be appended directly.
		DravirexEngineCommon.TILESERVER = new String[] {
		    "http://tile01.maptoolkit.net/terrain/", "http://tile02.maptoolkit.net/terrain/", "http://tile03.maptoolkit.net/terrain/"};
		// Built from the username, giving "roadbike_map". It has to be rebuilt if DRAVIREX_USERNAME
		// changes.
		DravirexEngineCommon.DRAVIREX_OSM_TILE_NAME = DravirexEngineCommon.DRAVIREX_USERNAME+"_map";
		DravirexEngineCommon.DRAVIREX_OSM_FILE_TYPE = ".png";
		
		/*****
		 * Benutzer-Einstellungen für die Karte
		 */
		DravirexEngineCommon.BOUND_north = 47.048536094897415;
		DravirexEngineCommon.BOUND_east = 12.486582449261345;
		DravirexEngineCommon.BOUND_south = 45.49633077868098;
		DravirexEngineCommon.BOUND_west = 10.240794238962541;
		DravirexEngineCommon.MAP_START_ZOOM_LEVEL = 10;
		DravirexEngineCommon.MAP_START_GEO = new GeoPoint(46.50670, 11.36670);
		// "#B30B21" is the same color as STANDARD_COLOR: B3 = 179, 0B = 11, 21 = 33.
		override_cat_color.put("color_3", "#B30B21");

		DravirexEngineCommon.SHOW_NEARBYTOURS_ON_DETAIL_MAP = true;
		
	}
}
