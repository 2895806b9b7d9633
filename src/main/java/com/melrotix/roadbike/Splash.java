/*
 * Gates app start on external storage. If storage is not mounted while a base directory is
 * configured, a dialog closes the activity; otherwise a background task prepares storage and
 * databases, waits one second and opens the launch tiles screen. That preparation deletes old
 * cache folders, resets preferences and unpacks the bundled content and user databases from assets
 * when they are missing. When the content database still holds a DRAVIREX_BACKPACK table, its rows
 * are buffered, the content database is replaced and the rows are inserted into the user database.
 * Finally the base directory gets a .nomedia marker and the download folders are created.
 */
package com.melrotix.roadbike;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.zweitag.data.importer.DravirexEngineBackPackMigrationBean;
import com.melrotix.roadbike.mainmenu.DravirexLaunchTilesActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Shows the splash layout, runs initialize off the UI thread, then opens
 * DravirexLaunchTilesActivity and closes itself.
 */
public class Splash extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the storage check, so the dialog appears over the splash view.
        setContentView(R.layout.splash);
        
        // check if the SD Card is mounted
    	if (!DravirexEngineCoreUtils.isSDCardMounted() && DravirexEngineCommon.DRAVIREX_BASIC_DIR != null) {
    		// Start is blocked only when storage is unmounted and a base directory is set; with a
    		// null DRAVIREX_BASIC_DIR the task still runs, and initialize then skips its storage
    		// work.
    		Log.e("Splash Activity", "SD Card not Mounted: " + Environment.getExternalStorageState());
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getString(R.string.noSDCardAvailable))
    		       .setCancelable(false)
    		       .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   // This is the only button, and setCancelable(false) leaves no other way
    		        	   // to dismiss the dialog.
    		        	   finish();
    		           }
    		       });
    		AlertDialog alert = builder.create();
    		alert.show();	

    	} else {
    		
    	    // set timer
    	    SplashTimer sTimer = new SplashTimer();
    	    // initialize runs on a worker thread, keeping file and database work off the UI
    	    // thread; onPostExecute then runs back on the UI thread.
    	    sTimer.execute();
  
    	}
    	
    }
    
    /**
     * Splash Screen for some time
     *
     */
    private class SplashTimer extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... arg0) {
			
			// initialize application
			initialize();
			
			// wait here some time
			try {
				// wait needs the monitor of this task, hence the synchronized block; nothing calls
				// notify, so it pauses the full second unless interrupted, and an interrupt just
				// ends the pause early.
				synchronized (this) {
			          wait(1000);
			        }
			} catch (InterruptedException e) {
				
			}
			return null;
		}
		
	    @Override
	    protected void onPostExecute(String result) { 
	        
	    	// start launch menu now
	    	Intent i = new Intent(Splash.this, DravirexLaunchTilesActivity.class);
        	// The splash finishes right after starting the next activity, so Back from the launch
        	// screen does not return here.
        	startActivity(i);
        	
        	// close splash screen
            finish();
	    } 
    
    }
    
    
    /**
     * initializations for the application
     */
    public void initialize() {
    	
    	/**
    	 * delete these folders
    	 */
    	try {
	    	// Both paths lie under osmdroid/tiles on external storage; deleteDirectory skips a
	    	// missing directory, and any failure is only printed so startup continues.
	    	String tilesDE = new File(Environment.getExternalStorageDirectory(), "osmdroid").getAbsolutePath() + File.separator + "tiles" + File.separator + "dravirex_de";
	    	String tilesIT = new File(Environment.getExternalStorageDirectory(), "osmdroid").getAbsolutePath() + File.separator + "tiles" + File.separator + "dravirex_it";
	    	FileUtils.deleteDirectory(new File(tilesIT));
	    	FileUtils.deleteDirectory(new File(tilesDE));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
		DravirexCommon.renameMainFolder();

    	
    	/**
    	 * save in prefs the order type, first launch, no tab change should be done
    	 */
    	getSharedPreferences("tab_change", MODE_PRIVATE).edit().clear().commit();
    	
    	// trim makes a whitespace-only value count as empty, so it is also replaced by NAME_ASC.
    	if(getSharedPreferences("dravirex", MODE_PRIVATE).getString("sort_key", "").trim().length() == 0)
    		getSharedPreferences("dravirex", MODE_PRIVATE).edit().putString("sort_key", "NAME_ASC").commit();
    	
    	/**
    	 * Saving of current language
    	 */
    	getSharedPreferences("dravirex", MODE_PRIVATE).edit().putString("dravirex_current_languge", Locale.getDefault().getLanguage()).commit();
    	
    	// SD-Karte verfügbar
    	if (DravirexEngineCoreUtils.isSDCardMounted()) {
    		Log.v("Mount", "SD is mounted, create basic dirs");
    		DravirexEngineCoreUtils.setOSMLanguage();
    		
    		/**
        	 * create main folder if not existing
        	 */
    		File dravirex = new File(DravirexCommon.DRAVIREX_BASIC_DIR);
    		// mkdirs also creates missing parent directories; its result is not checked.
    		if(!dravirex.exists()) dravirex.mkdirs();
  
    		/**
        	 * unzip db if not existing and add migration if existing
        	 */
    		
    		File zipFile = new File(DravirexCommon.DRAVIREX_DB);
    		// Number of DRAVIREX_BACKPACK tables found: 1 means entries must be moved, 0 means
    		// none, and -1 means the query failed.
    		int needsMigrate;
    		
    		try {
    			// Any exception here deletes the content database file and sets -1, so the unzip
    			// below re-extracts it and the query is retried.
    			Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT name FROM sqlite_master WHERE type=? AND name=?", new String[]{"table", "DRAVIREX_BACKPACK"});
    			needsMigrate = c.getCount();
    			c.close();
    			// Closing the connection before the file is replaced or deleted below avoids
    			// acting on an open database.
    			DravirexEngineDatabaseConnector.getInstance().closeDB();
    		} catch (Exception e) {
				e.printStackTrace();
				zipFile.delete();
				needsMigrate = -1;
			}
    		
			// This covers a first run as well as the delete after a failed query; an IOException
			// leaves the file missing and is only printed.
			if(!zipFile.exists()){
    			Log.v("Splash", "No uncompressed zip file exists - unzip database");    			
    			try {
    				DravirexEngineCoreUtils.decompressZipArchive(getAssets().open("dravirex_db/dravirex.zip"), DravirexCommon.DRAVIREX_BASIC_DIR);
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    		
    		if(needsMigrate == -1){
    			// Second try after extraction. A failure is only logged and no migration runs.
    			try {
    				Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT name FROM sqlite_master WHERE type=? AND name=?", new String[]{"table", "DRAVIREX_BACKPACK"});
    				needsMigrate = c.getCount();
    				c.close();
    				DravirexEngineDatabaseConnector.getInstance().closeDB();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
			
			File file = new File(DravirexCommon.DRAVIREX_USER_DB);
			// The user database is extracted only when missing, so existing user data is kept; it
			// has to exist before the migration inserts into it.
			if(file.exists()) {
				Log.v("top21", "userDB exist, don't extract it...");	
			} else {
				Log.v("top21", "userDB doesn't exist, extract it...");	

    			try {
    				DravirexEngineCoreUtils.decompressZipArchive(getAssets().open("dravirex_db/dravirex_user.zip"), DravirexCommon.DRAVIREX_BASIC_DIR);
				} catch (Exception e) {
					e.printStackTrace();
				}
    		} 

    		// Only a count of exactly 1 migrates; 0, or a -1 that failed again, skips to the log
    		// line.
    		if(needsMigrate == 1){
    			
    			Log.v("top21", "Backback migration required...");
    			
    			String userStatusTourID = "";
				String userStatusItemType = "";
				String userStatusModifiedAt = "";
				String userStatusStatus = "";
				String backpackSQLString = "";
				Cursor backPackStmt;
				// Rows are buffered in memory because the content database holding them is deleted
				// and re-extracted below.
				ArrayList<DravirexEngineBackPackMigrationBean> dravirexBackPackMigrationList=new ArrayList<DravirexEngineBackPackMigrationBean>();
				DravirexEngineBackPackMigrationBean sezentresEngineBackPackMigrationBean;
    			
    			try {
					// read the existing DRAVIREX_BACKPACK entries before the database is replaced
					backpackSQLString = "SELECT TOUR_ID,ITEM_TYPE,MODIFIED_AT,STATUS FROM DRAVIREX_BACKPACK";
					backPackStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(backpackSQLString);
					
					while (backPackStmt.moveToNext()) {
						// Columns are read by index in SELECT order: tour id, item type, modified
						// time and status, all as strings.
						userStatusTourID = backPackStmt.getString(0);
			    		userStatusItemType  = backPackStmt.getString(1);
			    		userStatusModifiedAt = backPackStmt.getString(2);
			    		userStatusStatus = backPackStmt.getString(3);

			    		sezentresEngineBackPackMigrationBean = new DravirexEngineBackPackMigrationBean(userStatusTourID, userStatusItemType, userStatusModifiedAt, userStatusStatus);
			    		dravirexBackPackMigrationList.add(sezentresEngineBackPackMigrationBean);
		    		}
					
					backPackStmt.close();
					DravirexEngineDatabaseConnector.getInstance().closeDB();
					
					File oldFile = new File(DravirexCommon.DRAVIREX_DB);
					// From here on the old rows exist only in the buffered list.
					oldFile.delete();
					
					DravirexEngineCoreUtils.decompressZipArchive(getAssets().open("dravirex_db/dravirex.zip"), DravirexCommon.DRAVIREX_BASIC_DIR);
					
					File userFile = new File(DravirexCommon.DRAVIREX_USER_DB);
					
					// If the user database is missing, the buffered rows are dropped without any
					// insert.
					if(userFile.exists()){
						for (int i = 0; i < dravirexBackPackMigrationList.size(); i++) {
							DravirexEngineBackPackMigrationBean item = dravirexBackPackMigrationList.get(i);
			    		    
							ContentValues values = new ContentValues();

			    		    values.put("TOUR_ID", item.getTourID());
			    		    values.put("ITEM_TYPE", item.getItemType());
			    		    values.put("MODIFIED_AT", item.getModifiedAt());
			    		    values.put("STATUS", item.getStatus());
			    		
			    		    // insert reports a failed row by returning -1 rather than throwing,
			    		    // and that return value is ignored here.
			    		    DravirexEngineUserDatabaseConnector.getInstance().getDB().insert("DRAVIREX_BACKPACK", null, values);
			    		}
		
						DravirexEngineUserDatabaseConnector.getInstance().closeDB();
					}
				} catch (Exception e) {
					// An exception skips the rest of the row migration, but the folder migration
					// below still runs.
					e.printStackTrace();
				}
				// migrate downloaded folder to DB
    			try {
					// Runs only on the migration path, after the backpack rows have been handled.
					DravirexEngineUserDatabaseConnector.getInstance().migrateDownloadedFolderToDB();
					DravirexEngineUserDatabaseConnector.getInstance().closeDB();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.v("top21", "No Backback migration required...");
			}
    		
    		
    		/**
        	 * .nomedia files for dravirex
        	 */
    		File nomedia = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, ".nomedia");
    		System.out.println("nomedia File: " + nomedia.getAbsolutePath().toString());
            try {
            	// A directory named .nomedia is removed first so a plain file can take its name;
            	// delete succeeds only on an empty directory.
            	if(nomedia.isDirectory() && nomedia.exists()){
            		nomedia.delete();
            	}
            	if(!nomedia.exists()) {
            		nomedia.createNewFile();
            		System.out.println(".nomedia File created...");
            	}
            	
            } catch (IOException e) {
                e.printStackTrace();
            }
    		
    		/**
    		 * delete these folders
    		 */
    		try {
    			// Each folder has its own try, so one failure does not stop the others; these
    			// exceptions are swallowed without printing.
    			FileUtils.deleteDirectory(new File(DravirexCommon.DRAVIREX_BASIC_DIR + File.separator + ".json"));
        	} catch (Exception e) {}
    		
    		try {
    			FileUtils.deleteDirectory(new File(DravirexCommon.DRAVIREX_BASIC_DIR + File.separator + ".db"));
        	} catch (Exception e) {}
        	
        	try {
        		FileUtils.deleteDirectory(new File(DravirexCommon.DRAVIREX_BASIC_DIR + File.separator + "image_cache"));
	    	} catch (Exception e) {}
	    	
	    	try {
	    		FileUtils.deleteDirectory(new File(DravirexCommon.DRAVIREX_BASIC_DIR + File.separator + "mapcache_de"));
	    	} catch (Exception e) {}
	    	
	    	try {
	    		FileUtils.deleteDirectory(new File(DravirexCommon.DRAVIREX_BASIC_DIR + File.separator + "mapcache_it"));
	    	} catch (Exception e) {}
    		
        	/**
        	 * create json local path if not existing
        	 */

    		File jsonLocal = new File(DravirexCommon.JSON_LOCAL_PATH);
    		// The JSON path and the three download folders are created only when missing, after
    		// the cache folders above are removed.
    		if(!jsonLocal.exists())
    			jsonLocal.mkdirs();
    		
    		/**
    		 * create download folder for tours if not existing
    		 */
    		File tourDownloadFile = new File(DravirexCommon.DRAVIREX_DOWNLOAD_TOURS);
    		if(!tourDownloadFile.exists()) tourDownloadFile.mkdirs();
    		
    		/**
    		 * create download folder for pois if not existing
    		 */
    		File poiDownloadFile = new File(DravirexCommon.DRAVIREX_DOWNLOAD_POIS);
    		if(!poiDownloadFile.exists()) poiDownloadFile.mkdirs();
    		
    		/**
    		 * create download folder for articles if not existing
    		 */
    		File articleDownloadFile = new File(DravirexCommon.DRAVIREX_DOWNLOAD_ARTICLE);
    		if(!articleDownloadFile.exists()) articleDownloadFile.mkdirs();
			
    		/**
			 * delete file if existing
			 */
	    	try {
				// This file sits in app-private storage, not on external storage.
				String goretex = getFilesDir().toString() + "/goretex.sqlite";
				File goretex_file = new File(goretex);
				if(goretex_file.exists()) goretex_file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
	    	/**
	    	 * try to validate map tiles
	    	 */
	    	try {
	    		// The method is empty here; any exception from an override is ignored.
	    		validateMapMBTILES();
	    	} catch (Exception e) {
	    	}
		}
    	
	}
    
    /**
     * hook for validating mbtiles, does nothing here
     */
    public void validateMapMBTILES() {
	}
}
