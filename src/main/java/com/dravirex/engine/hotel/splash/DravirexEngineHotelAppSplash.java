/*
 * Prepares preferences and on-device storage at start-up, then hands over to the hotel main menu.
 * afterOnCreate resets the sort and list preferences and, if storage is mounted, starts
 * SplashTimer; otherwise it shows a dialog that can only end the activity. SplashTimer runs
 * initialize on a background thread and pauses. On the UI thread it then opens
 * DravirexEngineHotelMainMenu and finishes the splash. initialize unpacks the bundled databases
 * from assets when they are missing, clears old cache folders and creates the working directories.
 */
package com.dravirex.engine.hotel.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.hotel.main.DravirexEngineHotelMainMenu;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class DravirexEngineHotelAppSplash extends Activity {

	/**
	 * Runs initialize off the UI thread so unpacking files does not block the screen, then
	 * switches activities in onPostExecute, which Android calls on the UI thread.
	 */
	private class SplashTimer extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			initialize();

			try {
				// wait needs the monitor of this, hence the synchronized block; nothing calls
				// notify, so it returns after 400 ms, or earlier if interrupted, and an
				// interruption simply proceeds to the switch.
				synchronized (this) {

					// Short delay before leaving the splash screen
					this.wait(400);

				}
			} catch (InterruptedException ex) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			Intent i = new Intent(DravirexEngineHotelAppSplash.this,
					DravirexEngineHotelMainMenu.class);
			startActivity(i);
			DravirexEngineHotelAppSplash.this.finish();
		}

	}

	public void afterOnCreate() {

		// Clear the notification with id 1
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);

		// Set default Sort Key
		getSharedPreferences("dravirex", MODE_PRIVATE).edit()
				.putString("sort_key", "NAME_ASC").commit();

		// current_list is removed on every start, so no list selection carries over between
		// launches.
		getSharedPreferences("dravirex", MODE_PRIVATE).edit()
				.remove("current_list").commit();

		// Without mounted storage the main menu is never opened; the dialog cannot be cancelled
		// and its only button finishes the activity.
		if (DravirexEngineCoreUtils.isSDCardMounted()) {
			new SplashTimer().execute();
		} else {
			Log.e("Splash Activity", "SD Card not Mounted: " + Environment.getExternalStorageState());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.noSDCardAvailable))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.YES),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									DravirexEngineHotelAppSplash.this.finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

		}
	}

	public void initialize() {

		// Reset tab change
		getSharedPreferences("tab_change", MODE_PRIVATE).edit().clear().commit();

		// Set Sortkey
		String _sortkey = getSharedPreferences("dravirex", MODE_PRIVATE).getString(
				"sort_key", "");
		// Writes NAME_ASC only when the stored key is missing, empty or whitespace; an existing
		// sort choice is kept.
		if (_sortkey.trim().length() == 0) {
			getSharedPreferences("dravirex", MODE_PRIVATE).edit()
					.putString("sort_key", "NAME_ASC").commit();
		}

		// Set current Language
		getSharedPreferences("dravirex", MODE_PRIVATE).edit()
				.putString("dravirex_current_languge", Locale.getDefault().getLanguage())
				.commit();

		DravirexEngineCoreUtils.setOSMLanguage();

		// Check if SD Card is mounted
		String state = Environment.getExternalStorageState();
		// initialize runs its own mount test; when storage is absent it only logs and creates
		// nothing.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			Log.v("Mount", "SD is mounted, create basic dirs");

			// Create Basic Dirs
			File basicDirs = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR);
			if (!basicDirs.exists())
				basicDirs.mkdirs();
			
			Log.v("Splash SMG", "------------------ " + DravirexEngineCommon.DRAVIREX_DB);
			File dravirexDBZIP = new File(DravirexEngineCommon.DRAVIREX_DB);
			// The bundled archive is unpacked only while DRAVIREX_DB is absent; an IOException is
			// printed and start-up carries on.
			if (!dravirexDBZIP.exists()) {
				Log.v("Splash SMG", "No uncompressed zip file exists - unzip database");
				try {
					Log.v("Splash SMG", "UNZIP");
					DravirexEngineCoreUtils.decompressZipArchive(getAssets().open("dravirex_db/dravirex.zip"), DravirexEngineCommon.DRAVIREX_BASIC_DIR);
					Log.v("Splash SMG", "UNZIP END");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else {
				Log.v("Splash SMG", "No ZIP FILE");
			}
			
			// Unpack the user db when it doesn't exist
			File dravirexDB = new File(DravirexEngineCommon.DRAVIREX_USER_DB);
			// The user database follows the same rule, but every Exception is caught, so a failed
			// unpack also lets start-up continue.
			if (!dravirexDB.exists()) {
				try {
					DravirexEngineCoreUtils.decompressZipArchive(getAssets().open("dravirex_db/dravirex_user.zip"), DravirexEngineCommon.DRAVIREX_BASIC_DIR);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Create no Multimedia FIle
			File noMediaFile = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, ".nomedia");
			System.out.println("nomedia File: "+noMediaFile.getAbsolutePath().toString());
			try {
				// A .nomedia entry tells the Android media scanner to skip this folder. A
				// directory of that name is deleted first (File.delete removes only empty
				// directories), then an empty file is created if nothing is there.
				if (noMediaFile.isDirectory() && noMediaFile.exists()){
					noMediaFile.delete();
				}
				if (!noMediaFile.exists()) {
					noMediaFile.createNewFile();
				}
				
				System.out.println(".nomedia File created...");
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Cleanup old files
			try {
				// Each old folder is removed in its own try block, so one failure does not stop
				// the others; exceptions are dropped.
				FileUtils.deleteDirectory(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR
						+ File.separator + ".json"));
			} catch (Exception e) {
			}
			try {
				FileUtils.deleteDirectory(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR
						+ File.separator + ".db"));
			} catch (Exception e) {
			}
			try {
				FileUtils.deleteDirectory(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR
						+ File.separator + "image_cache"));
			} catch (Exception e) {
			}
			try {
				FileUtils.deleteDirectory(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR
						+ File.separator + "mapcache_de"));
			} catch (Exception e) {
			}
			try {
				FileUtils.deleteDirectory(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR
						+ File.separator + "mapcache_it"));
			} catch (Exception e) {
			}

			Log.v("debugJSON", "Create JSON_LOCAL_PATH_FILE: " + DravirexEngineCommon.JSON_LOCAL_PATH);
			File jsonLocalFile = new File(DravirexEngineCommon.JSON_LOCAL_PATH);
			// mkdirs also creates missing parent folders; each of the three working directories is
			// made only when absent.
			if (!jsonLocalFile.exists())
				jsonLocalFile.mkdirs();

			File dravirexDownloadFileTours = new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS);
			if (!dravirexDownloadFileTours.exists())
				dravirexDownloadFileTours.mkdirs();

			File dravirexDownloadFilePois = new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_POIS);
			if (!dravirexDownloadFilePois.exists())
				dravirexDownloadFilePois.mkdirs();

		} else {
			Log.e("guideapp", "Failed to create basic directories: SD-Card not mounted");
		}

	}
}
