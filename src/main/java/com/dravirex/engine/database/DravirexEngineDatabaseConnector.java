/*
 * Keeps one shared read-only SQLite handle on the file at DravirexEngineCommon.DRAVIREX_DB and
 * runs the app's queries through it. getInstance opens the file lazily and reopens it whenever the
 * handle is null, so closeDB followed by getInstance yields a fresh connection; the update check
 * uses this to read the version again after replacing the file. The query helpers catch their
 * errors and return null instead of throwing.
 */
package com.dravirex.engine.database;

import android.database.Cursor;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;

import java.util.ArrayList;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Class for loading and managing the SQLite database
 *
 */
public final class DravirexEngineDatabaseConnector {

	/**
	 * Static, so every instance shares it; null means closed or failed to open.
	 */
	private static SQLiteDatabase db;
	private static DravirexEngineDatabaseConnector instance;
	
	private DravirexEngineDatabaseConnector() {
		String database = DravirexEngineCommon.DRAVIREX_DB;
		
		try {
        	// If opening fails the exception is only printed and db stays null, so the next
        	// getInstance call tries again.
        	db = SQLiteDatabase.openDatabase(database, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY | android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS);
       } catch (Exception e1) {
           e1.printStackTrace();
       }
	}
	
	public SQLiteDatabase getDB() {
		return db;
	}

	public static DravirexEngineDatabaseConnector getInstance() {
		// Checking db as well replaces an instance whose open failed or that was closed.
		if (instance == null || db == null) instance = new DravirexEngineDatabaseConnector();
		return instance;
	}
	
	public void closeDB() {
		try{db.close();} catch (Exception e) {e.printStackTrace();}
		setDBNull();
	}
	private void setDBNull() {
		db = null;
	}
	
	public Cursor executeRawQuery(String sql, Object... array) {
		ArrayList<String> _array = new ArrayList<String>();
		// Each argument is turned into text by concatenation, so 7 is bound as "7" and a null
		// argument as the text "null".
		for(Object o: array) _array.add(""+o);
		return db.rawQuery(sql, _array.toArray(new String[_array.size()]));
	}
	
	public Cursor executeRawQuery(String sql, String... array) {
		return db.rawQuery(sql, array);
	}
	
	
	/**
	 * Get the last update date of the database
	 * @return the date of the last database update 
	 */
	public String getLastUpdate() {
		try{
			String sql = "SELECT LAST_UPDATE FROM DRAVIREX_UPDATE";
			
			// With db null this throws, and the catch turns that into a null result, as it does
			// for a missing table or an empty result.
			Cursor c = db.rawQuery(sql, null);
			try {
				c.moveToFirst();
				Log.v("breakdev", "LAST Update:"+c.getString(0));
				String ret = c.getString(0);
				return ret;
			} finally {
				c.close();
			}
		} catch (Exception e) {
			return null;
		}
		
	}
		
	public ArrayList<DravirexEngineTourPOIPhotoBean> getPhotosForTourPOI(String poiid, String itemType) {
		try { 
			ArrayList<DravirexEngineTourPOIPhotoBean> photoList = new ArrayList<DravirexEngineTourPOIPhotoBean>();
			
			String sql = "SELECT ID, RETINA_URL, LANDSCAPE_URL, THUMB_URL, LAST_UPDATE FROM DRAVIREX_PHOTOS " +
					" WHERE ITEM_ID = ? AND ITEM_TYPE = ?";
			
			// No matching rows gives an empty list; null comes back only when the query throws.
			Cursor c = db.rawQuery(sql, new String[] {poiid, itemType});
			
			while(c.moveToNext()) photoList.add(new DravirexEngineTourPOIPhotoBean(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
			c.close();
			
			return photoList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * Get the GPX-file linked with given POI
	 * @param poiid the _id of the POI
	 * @return a dravirex database bean of the gpx-file linked to the POI, or null, if none exists
	 */
	public DravirexEngineGPXBean getGPXForTourPOI(String poiid) {
		String sql = "SELECT ID, URL, LAST_UPDATE FROM DRAVIREX_GPX " +
				" WHERE ITEM_ID = ?";
		
		try {
			Cursor c = db.rawQuery(sql, new String[] {poiid});
			try {
				// With no matching row, getString throws and the catch returns null.
				c.moveToFirst();
				DravirexEngineGPXBean bean = new DravirexEngineGPXBean(c.getString(0), c.getString(1), c.getString(2));
				return bean;
			} finally {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
