/*
 * Answers point-of-interest lookups against a local database: coordinates, subcategory, category
 * titles and icons, related POIs and the tours a POI belongs to. The constructor creates and opens
 * the database into a static field shared by every instance, then picks the language code that the
 * translation queries filter on. Each query method builds its SQL by concatenating the given ID.
 * It moves to the first row and reads columns by index. closeDBConnection closes that shared
 * handle, which affects all instances.
 */
package com.dravirex.engine.map.provider;

import android.content.Context;
import android.database.Cursor;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineDatabase;

import java.util.ArrayList;
import java.util.Locale;

public class DravirexEnginePOIProvider {
	/**
	 * One handle for all instances; each constructor replaces it with a newly created database
	 * object.
	 */
	static private DravirexEngineDatabase db;
	private String language;


	public DravirexEnginePOIProvider(Context context) {
		super();

		// If creating or opening fails, the error is only logged and the instance is still built,
		// so later queries run on db as it was left.
		try {
			inisializeDB(context);
			db.createDataBase();
			db.openDataBase();
		} catch (Exception e) {
			Log.e("top21", "Error opening Database in Query_POI");
			e.printStackTrace();
		}
		// German locales get German texts, everything else Italian
		if (Locale.getDefault().toString().contains("de")) {
			language = "de";
		} else {
			language = "it";
		}

	}

	private void inisializeDB(Context c) {
		db = new DravirexEngineDatabase(c, null, null, 0);
	}

	public void closeDBConnection() {
		db.close();
	}

	/**
	 * Returns {LAT, LNG} in that order from the first matching row; the ID is written into the SQL
	 * as a quoted literal, and the cursor is closed in finally even when reading fails.
	 */
	public double[] getLonLat(int markerID) {
		Cursor cursor = db.query("SELECT LAT, LNG FROM DRAVIREX_POIS WHERE ID=\""
				+ markerID + "\"");
		double cord[] = new double[2];
		try {
			cursor.moveToFirst();
			cord[0] = cursor.getDouble(0);
			cord[1] = cursor.getDouble(1);
		} finally {
			cursor.close();
		}
		return cord;
	}

	/**
	 * Only the first SUBCATEGORY_ID row is used when a POI has several.
	 */
	public int getSubcategory(int markerID) {
		Cursor cursor = db
				.query("SELECT SUBCATEGORY_ID FROM DRAVIREX_POI_SUBCATEGORY WHERE POI_ID=\""
						+ markerID + "\"");

		cursor.moveToFirst();
		return cursor.getInt(0);
	}

	public String getCategoryName(int subCatID) {
		Cursor cursor = db
				.query("SELECT TITLE FROM DRAVIREX_SUBCATEGORY_TRANSLATION WHERE ID="
						+ subCatID + " AND LANG=\"" + language + "\"");

		cursor.moveToFirst();
		return cursor.getString(0);
	}

	public String getTitle(int markerID) {
		Cursor cursor = db
				.query("SELECT TITLE FROM DRAVIREX_POIS_TRANSLATION WHERE ID="
						+ markerID + " AND LANG=\"" + language + "\"");

		cursor.moveToFirst();
		return cursor.getString(0);
	}

	/**
	 * Returns {text, color} built from the keys "color_<id>" and "text_<id>" in the override map;
	 * for example, with only "color_5" overridden, ID 5 gets its text from ICON_TEXT and its color
	 * from the override.
	 */
	public String[] getMainCategoryIcon(int maincatID) {
		String ret[] = null, color = null, text = null;
		color = DravirexEngineCommon.override_cat_color.get("color_" + maincatID);
		text = DravirexEngineCommon.override_cat_color.get("text_" + maincatID);

		if (color != null && text != null) {
			ret = new String[] { text, color };

		} else {
			// fill in whatever the overrides do not provide from the database
			Cursor cursor = db
					.query("SELECT ICON_TEXT, ICON_COLOR FROM DRAVIREX_CATEGORY WHERE ID="
							+ maincatID);
			cursor.moveToFirst();
			if (color == null)
				color = cursor.getString(1);
			if (text == null)
				text = cursor.getString(0);

			ret = new String[] { text, color };
		}

		return ret;
	}

	public int getMainCategoryFromSubcatID(int subcatID) {
		Cursor cursor = db
				.query("SELECT CATEGORY_ID FROM DRAVIREX_CATEGORY_SUBCATEGORY WHERE SUBCATEGORY_ID="
						+ subcatID);
		cursor.moveToFirst();
		return cursor.getInt(0);
	}

	public String getMainCatname(int maincatID) {
		Cursor cursor = db
				.query("SELECT TITLE FROM DRAVIREX_CATEGORY_TRANSLATION WHERE LANG =\""
						+ language + "\" AND ID=" + maincatID);
		cursor.moveToFirst();
		return cursor.getString(0);
	}

	/**
	 * The result is the row count of DRAVIREX_CATEGORY; moving to the first row does not change
	 * the count.
	 */
	public int countMainCategories() {
		Cursor cursor = db.query("SELECT ID FROM DRAVIREX_CATEGORY");
		cursor.moveToFirst();
		return cursor.getCount();
	}

	/**
	 * Collects every POI_ID_2 linked to the given POI_ID_1 by visiting each row index; a POI with
	 * no links gives an empty list.
	 */
	public ArrayList<Integer> getPOIComsForID(int markerID) {
		Cursor cursor = db
				.query("Select POI_ID_2 From DRAVIREX_POIS_POIS WHERE POI_ID_1="
						+ markerID);
		cursor.moveToFirst();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			ids.add(cursor.getInt(0));
		}
		return ids;
	}

	/**
	 * Same row walk as getPOIComsForID, but it yields the IDs of the tours that contain the POI.
	 */
	public ArrayList<Integer> getTourPOIComForID(int markerID) {
		Cursor cursor = db
				.query("SELECT TOUR_ID FROM DRAVIREX_TOURS_POIS WHERE POI_ID="
						+ markerID);
		cursor.moveToFirst();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			ids.add(cursor.getInt(0));
		}
		return ids;
	}

}
