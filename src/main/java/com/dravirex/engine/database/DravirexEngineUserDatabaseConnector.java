/*
 * Wraps the user's own SQLite database, which holds the backpack (DRAVIREX_BACKPACK) and the
 * record of downloaded items with their last download date (DRAVIREX_DOWNLOAD). The handle is
 * static and shared: closeDB closes it and sets it to null, and getInstance reopens the file
 * whenever the handle is null, so callers may close after each use and fetch the instance again.
 * Rows are keyed by item ID plus a type string of "Tour", "POI" or "Article", and the integer
 * types 1, 2 and 3 map to those strings. Writes replace an existing row by deleting it before
 * inserting. Almost every method catches all exceptions, prints them, and reports failure as false
 * or null.
 */
package com.dravirex.engine.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dravirex.engine.backpack.DravirexEngineBackpackFragment;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class DravirexEngineUserDatabaseConnector {

    /**
     * Static, so a new instance created by getInstance replaces the handle that every holder of an
     * older instance also sees.
     */
    private static SQLiteDatabase db;
    private static DravirexEngineUserDatabaseConnector instance = null;

    /**
     * Opened read-write without the create flag, so the file at DRAVIREX_USER_DB must already
     * exist. If opening fails, db stays null and the next getInstance tries again.
     */
    private DravirexEngineUserDatabaseConnector() {
        String s = DravirexEngineCommon.DRAVIREX_USER_DB;
        try {
            db = SQLiteDatabase.openDatabase(s, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null db, for example after closeDB, forces a new instance and therefore a reopen.
     */
    public static DravirexEngineUserDatabaseConnector getInstance() {
        if ((instance == null) || (db == null)) {
            instance = new DravirexEngineUserDatabaseConnector();
        }
        return instance;
    }

    public SQLiteDatabase getDB() {
        return db;
    }

    /** just set it null but dont delete it !! */
    private void setDBNull() {
        db = null;
    }

    /**
     * The handle is nulled even if close throws, so the next getInstance always reopens the file.
     */
    public void closeDB() {
        try {
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        setDBNull();
    }

    /**
     * Each parameter is bound as its string form. For example, the Integer 42 becomes "42", and
     * null becomes "null".
     */
    public Cursor executeRawQuery(String sql, Object... params) {
        ArrayList<String> _params = new ArrayList<String>();
        for (Object o : params) {
            _params.add("" + o);
        }
        return db.rawQuery(sql, _params.toArray(new String[_params.size()]));
    }

    public Cursor executeRawQuery(String sql) {
        return db.rawQuery(sql, null);
    }

    /**
     * deletes a backpack item
     */
    public boolean deleteFromBackpack(DravirexEngineBean b) {
        boolean success = true;
        String type;
        try {
            if (b.getClass().equals(DravirexEngineTour.class)) {
                type = "Tour";
            } else {
                type = "POI";
            }
            Log.v("UserDatabaseConnector", "deleteFromBackPack " + b.getId() + "(type=" + type + ")");
            db.delete("DRAVIREX_BACKPACK",
                    "TOUR_ID=? AND ITEM_TYPE=?",
                    new String[]{(b.getId()), type});
            DravirexEngineBackpackFragment.firstRun = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Adds a backpack item. When it is already existing, it is just replaced.
     */
    public boolean addToBackpack(DravirexEngineBean b) {
        boolean success = true;
        ContentValues cv;
        String typ;
        try {

            cv = new ContentValues();

            if (b.getClass().equals(DravirexEngineTour.class)) {
                typ = "TOUR";
                cv.put("ITEM_TYPE", "Tour");
            } else {
                typ = "POI";
                cv.put("ITEM_TYPE", "POI");
            }

            Log.v("UserDatabaseConnector", "addTbackPack " + b.getId() + "(type=" + typ + ")");
            DravirexEngineGoogleAnalyticsManager.getInstance().trackEvent("PoiComReporting",
                    "mobile_add_to_backpack", typ + "_" + b.getId());

            db.delete("DRAVIREX_BACKPACK",
                    "TOUR_ID=? AND ITEM_TYPE=?",
                    new String[]{(b.getId()), cv.getAsString("ITEM_TYPE")});

            cv.put("TOUR_ID", b.getId());
            cv.put("MODIFIED_AT", DravirexEngineCoreUtils
                    .getDateInZweitagFormat(new Date()));
            cv.put("STATUS", 1);

            db.insertOrThrow("DRAVIREX_BACKPACK", null, cv);

            DravirexEngineBackpackFragment.firstRun = true;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * method to check if item is in backpack
     */
    public boolean isItemInBackPack(DravirexEngineBean item) {
        boolean isInPackback = false;
        try{
            String type;
            if (item.getClass().equals(DravirexEngineTour.class)) {
                type = "Tour";
            } else {
                type = "POI";
            }

            String sql = "SELECT * FROM DRAVIREX_BACKPACK WHERE TOUR_ID= ? AND ITEM_TYPE  = ? AND STATUS = 1";
            Cursor stmt = executeRawQuery(sql,
                    new Object[]{(item.getId()), type});

            int count = stmt.getCount();
            stmt.close();
            if (count > 0) {

                isInPackback = true;
            } else {
                isInPackback = false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isInPackback;

    }

    /**
     * method to go through all folders in /Download and just add them to the
     * database So we dont loose the information which tours/POIs have been
     * downloaded
     */
    public boolean migrateDownloadedFolderToDB() {
        boolean s = false;
        try{
            // tours
            File tourFolder = new File(DravirexEngineCoreUtils.getDownloadTourFolderPath());
            File tours[] = tourFolder.listFiles();
            // A missing or unreadable tour folder gives null, which is treated as no tours.
            if (tours == null) {
                tours = new File[0];
            }
            for (File f : tours) {
                // first we check whether this item has already been into db. In case YES ->
                // delete it
                db.delete("DRAVIREX_DOWNLOAD", "ITEM_ID=? AND ITEM_TYPE=?", new String[] {
                        (f.getName().trim()), "Tour"
                });

                ContentValues cv = new ContentValues();
                cv.put("ITEM_ID", f.getName().trim());
                cv.put("ITEM_TYPE", "Tour");
                cv.put("LAST_DOWNLOAD", "");
                long l = db
                        .insert("DRAVIREX_DOWNLOAD", null, cv);
                Log.v("UserDatabaseConnector", "Row: " + f.getName().trim() + " inserted? " + l);
            }

            File poiFolder = new File(DravirexEngineCoreUtils.getDownloadPOIFolderPath());
            File pois[] = poiFolder.listFiles();
            for (File f : pois) {
                // first we check whether this item has already been into db. In case YES ->
                // delete it
                Log.v("UserDatabaseConnector", "count poi");
                db.delete("DRAVIREX_DOWNLOAD", "ITEM_ID=? AND ITEM_TYPE=?", new String[] {
                        (f.getName().trim()), "POI"
                });

                ContentValues cv = new ContentValues();
                cv.put("ITEM_ID", f.getName().trim());
                cv.put("ITEM_TYPE", "POI");
                cv.put("LAST_DOWNLOAD", "");
                long l = db
                        .insert("DRAVIREX_DOWNLOAD", null, cv);
                Log.v("UserDatabaseConnector", "Row: " + f.getName().trim() + " inserted? " + l);
            }
            s = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return s;

    }


    /**
     * method add tour/POI in list when tour/POI is downloaded
     */
    public boolean addTourPOIWhenDownloaded(DravirexEngineBean selectedItem) {
        boolean success = true;

        try{
            String id = selectedItem.getId();
            String type="";
            if(selectedItem.getClass().equals(DravirexEngineTour.class)){
                type="Tour";
            }else
            if(selectedItem.getClass().equals(DravirexEnginePOI.class)){
                type="POI";
            } else
            if(selectedItem.getClass().equals(DravirexEngineArticle.class)){
                type="Article";
            }
            // first we check whether this item has already been into db. In case YES -> delete it
            db.delete("DRAVIREX_DOWNLOAD", "ITEM_ID=? AND ITEM_TYPE=?", new String[] {
                    (id), type
            });

            String date = DravirexEngineCoreUtils
                    .getDateInZweitagFormat(new Date());
            ContentValues cv = new ContentValues();
            cv.put("ITEM_ID", id);
            cv.put("ITEM_TYPE", type);
            cv.put("LAST_DOWNLOAD", date);

            db.insertOrThrow("DRAVIREX_DOWNLOAD", null, cv);
        }catch(Exception e){
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * method to check whether a tour/POI/article has been downloaded
     * (type 1 = tour, 2 = POI, 3 = article)
     */
    public boolean isTourPoiDownloaded(int type, String tourID) {
        boolean success = true;
        try{
            Cursor stmt;
            String sql;
            sql = "SELECT ITEM_ID FROM DRAVIREX_DOWNLOAD WHERE ITEM_ID = ? AND ITEM_TYPE = ? LIMIT 1";
            String _type = "";
            if (type == 1)
                _type = "Tour";
            else if (type == 2)
                _type = "POI";
            else if (type == 3)
                _type = "Article";
            stmt = executeRawQuery(sql, new Object[] {tourID, _type});
            int count = stmt.getCount();
            stmt.close();
            if (count > 0) {
                success = true;
            } else {
                success = false;
            }
        }catch(Exception e){
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * method delete tour/POI from list when tour/POI is deleted
     * (type 1 = tour, 2 = POI, 3 = article)
     */
    public boolean deleteDownloadedTourPOI(String id, int type) {
        boolean success = true;
        try{
            String _type = "";
            if (type == 1)
                _type = "Tour";
            else if (type == 2)
                _type = "POI";
            else if (type == 3)
                _type = "Article";

            // check whether this item has already been into db. In case YES ->
            // delete it
            db.delete("DRAVIREX_DOWNLOAD", "ITEM_ID = ? AND ITEM_TYPE = ?", new String[] {
                    (id), _type
            });
        }catch(Exception e){
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * method delete when all tours are deleted
     */
    public boolean deleteDownloadedTours() {
        // Removes every tour row at once. The picture folders on disk are not touched here.
        boolean success = true;
        try {
            db.delete("DRAVIREX_DOWNLOAD", "ITEM_TYPE = ?", new String[] {
                    ("Tour")
            });
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * method delete when all POIs are deleted
     */
    public boolean deleteDownloadedPOIs() {
        boolean success = true;
        try {
            db.delete("DRAVIREX_DOWNLOAD", "ITEM_TYPE = ?", new String[] {
                    ("POI")
            });
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * method delete when all articles are deleted
     */
    public boolean deleteDownloadedArticles() {
        boolean success = true;
        try {
            db.delete("DRAVIREX_DOWNLOAD", "ITEM_TYPE = ?", new String[] {
                    ("Article")
            });
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /* Method for Getting Downloaded Tours/POIs from List*/
    public ArrayList<DravirexEngineTourPOIBean> getDownloadedToursPOIs() {
        ArrayList<DravirexEngineTourPOIBean> list = new ArrayList<DravirexEngineTourPOIBean>();
        try {
            String str = "SELECT ITEM_ID, ITEM_TYPE, LAST_DOWNLOAD FROM DRAVIREX_DOWNLOAD";
            Cursor stmt = executeRawQuery(str);
            while (stmt.moveToNext()) {
                list.add(new DravirexEngineTourPOIBean(stmt.getString(0), stmt.getString(1), stmt
                        .getString(2)));

            }
            stmt.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /* Add Date to updated Tours/POIs */
    public boolean addDateToDownloadedTourPOI(String id, String tourPOI, String d) {
        boolean success = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("LAST_DOWNLOAD", d);
            db.update("DRAVIREX_DOWNLOAD",
                    cv,
                    "ITEM_ID = ? AND ITEM_TYPE = ?",
                    new String[] {
                            id, tourPOI
                    });
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }
}
