/*
 * Reads tour attributes: position, subcategory, translated titles, duration, length, altitudes,
 * colour and linked POIs. All reads go through the shared DravirexEngineDatabaseConnector
 * singleton, using ? placeholders. Each query method runs one statement, usually reads only the
 * first row, then closes the cursor and calls closeDB on its normal path. On an exception the
 * method prints the trace and returns a default: 0/0 coordinates, 0, null, a fixed colour, or the
 * IDs collected so far. The language is fetched once at construction and bound into the
 * translation queries.
 */
package com.dravirex.engine.map.provider;

import android.content.Context;
import android.database.Cursor;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.util.ArrayList;

public class DravirexEngineTourProvider {
	private String language;

	public DravirexEngineTourProvider(Context context) {
		super();
		// This code is bound to LANG in the translation queries of getCategoryName and getTitle.
		language = DravirexEngineCoreUtils.getSupportedLanguages();
		System.out.println("language " + language);
	}

	/**
	 * Does nothing, because every query method closes the connection itself.
	 */
	public void closeDBConnection() {

	}

	public double[] getLonLat(int markerID) {

		try {
			String sql = "SELECT LAT, LNG FROM DRAVIREX_TOURS WHERE ID= ? ";
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(sql, markerID);

			double cord[] = new double[2];
			// A tour with no row gets {0.0, 0.0}, the same value the catch path returns.
			if (!cursor.moveToFirst()) {
				cursor.close();
				DravirexEngineDatabaseConnector.getInstance().closeDB();
				return new double[] { 0.0, 0.0 };
			}

			cord[0] = cursor.getDouble(0);
			cord[1] = cursor.getDouble(1);

			cursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
			return cord;
		} catch (Exception e) {
			// no position available, fall back to 0/0
		}
		return new double[] { 0.0, 0.0 };

	}

	/**
	 * val stays 0 when the query or read throws, so callers cannot tell a failure from subcategory
	 * 0.
	 */
	public int getSubcategory(int markerID) {

		int val = 0;
		try {
			String sql = "SELECT TOUR_SUBCATEGORY_ID FROM DRAVIREX_TOURS WHERE ID= ? ";
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(sql, markerID);
			cursor.moveToFirst();
			val = cursor.getInt(0);
			cursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
			return val;
		} catch (Exception e) {
			Log.e("top21",
					"(TourProvider)getSubcategory Cursor error marker" + markerID);
			e.printStackTrace();
		}
		return val;
	}

	public String getCategoryName(int subCatID) {

		String cat = null;
		try {
			// Both the subcategory ID and the language code are bound as parameters; null is
			// returned if the lookup throws.
			String sql = "SELECT TITLE FROM DRAVIREX_SUBCATEGORY_TRANSLATION WHERE ID=? AND LANG=? ";
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(sql, subCatID, language);
			cursor.moveToFirst();
			cat = cursor.getString(0);
			cursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
			return cat;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return cat;

	}

	public String getTitle(int markerID) {

		String tit = null;
		try {
			String sql = "SELECT TITLE FROM DRAVIREX_TOURS_TRANSLATION WHERE ID=? AND LANG=? ";
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(sql, markerID, language);
			// A tour without a title in the current language yields null.
			if (!cursor.moveToFirst()) {
				cursor.close();
				DravirexEngineDatabaseConnector.getInstance().closeDB();
				return tit;
			}
			tit = cursor.getString(0);

			cursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
			return tit;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return tit;

	}

	/**
	 * Required time formatted as hours:minutes.
	 */
	public String getDuration(int markerID) {

		try {
			String string;
			int timeHH;
			int timeMM;
			String sql = "SELECT TIME_REQUIRED FROM DRAVIREX_TOURS WHERE ID=?";
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(sql, markerID);
			// The first row is read without checking whether it exists; if that read throws, the
			// catch path returns null.
			cursor.moveToFirst();

			// TIME_REQUIRED is in minutes: 135 gives "2:15", 120 gives "2:00" and 0 gives "0:00".
			// Remainders 1 to 9 get their leading zero, so 65 gives "1:05".
			if (cursor.getInt(0) != 0) {
				timeHH = cursor.getInt(0) / 60;
				timeMM = cursor.getInt(0) % 60;
				string = ("" + timeHH) + ":"
						+ (timeMM < 10 ? "0" + timeMM : ("" + timeMM));
			} else {
				string = "0:00";
			}
			cursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
			return string;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * DISTANCE is returned as the stored text, with no unit conversion.
	 */
	public String getTrackLength(int markerID) {

		String len = null;
		try {
			String sql = "SELECT DISTANCE FROM DRAVIREX_TOURS WHERE ID=?";
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(sql, markerID);
			cursor.moveToFirst();
			len = cursor.getString(0);

			cursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
			return len;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return len;

	}

	/**
	 * ALTITUDE is returned as the stored text; getMaxAltitude does the same with ELEVATION_MAX.
	 */
	public String getAltitude(int markerID) {

		String d1 = null;

		try {
			String sql = "SELECT ALTITUDE FROM DRAVIREX_TOURS WHERE ID=?";
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(sql, markerID);
			cursor.moveToFirst();
			d1 = cursor.getString(0);

			cursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
			return d1;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return d1;

	}

	public String getMaxAltitude(int markerID) {

		String d1 = null;

		try {
			String sql = "SELECT ELEVATION_MAX FROM DRAVIREX_TOURS WHERE ID=?";
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(sql, markerID);

			cursor.moveToFirst();
			d1 = cursor.getString(0);

			cursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
			return d1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return d1;

	}

	/**
	 * Color of a subcategory: subcategory override, then main category
	 * override, then the main category color from the database.
	 */
	public String getColor(int subcatID) {

		String col = null, ret = null;
		try {
			col = DravirexEngineCommon.override_subcat_color
					.get("color_" + subcatID);
			if (col == null) {

				// The join maps a subcategory to its main category and returns that category's
				// ICON_COLOR and ID.
				String sql = "SELECT ICON_COLOR, DRAVIREX_CATEGORY.ID FROM DRAVIREX_CATEGORY JOIN DRAVIREX_CATEGORY_SUBCATEGORY ON DRAVIREX_CATEGORY.ID = DRAVIREX_CATEGORY_SUBCATEGORY.CATEGORY_ID WHERE SUBCATEGORY_ID =?";
				Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
						.executeRawQuery(sql, subcatID);
				// A subcategory linked to no category gets the fixed fallback colour.
				if (!cursor.moveToFirst()) {
					cursor.close();
					DravirexEngineDatabaseConnector.getInstance().closeDB();
					return "#9C2F39";
				}

				ret = cursor.getString(0);

				// The main category ID is read as a string to build the override key. For example,
				// subcategory 7 mapped to category 3 with colour "#112233" returns "color_3" from
				// override_cat_color if that key is present, and "#112233" otherwise.
				String maincatID = cursor.getString(1);
				cursor.close();
				DravirexEngineDatabaseConnector.getInstance().closeDB();
				col = DravirexEngineCommon.override_cat_color.get("color_"
						+ maincatID);
				if (col == null)
					col = ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Fixed fallback color for any failure.
			return "#9C2F39";
		}

		return col;
	}

	/**
	 * Walks every row, starting before the first; a tour with no POIs gives an empty list, and on
	 * an exception the IDs collected so far are returned.
	 */
	public ArrayList<Integer> getPoicomsForID(int markerID) {

		ArrayList<Integer> ids = new ArrayList<Integer>();
		try {
			String sql = "Select POI_ID From DRAVIREX_TOURS_POIS WHERE TOUR_ID=?";
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(sql, markerID);
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
			cursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
			return ids;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ids;

	}
}
