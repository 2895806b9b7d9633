package com.dravirex.engine.database;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * Task for Checking if Updates for the Database are Available and starting the Updated Process
 *
 */
public class DravirexEngineCheckForUpdateTask extends AsyncTask<Boolean, Boolean, Boolean>{ 
	
	Context c;
	ProgressDialog pd;
	
	DravirexEngineStartupListener dravirexInterface;
	Boolean cancelNoInternet = false;
	Boolean onNewer = false;
	/**
	 * Holds which update the user is offered: 0 for none, 1 for copying from the assets, 2 for an
	 * online update. askForUpdate passes it to DravirexEngineUpdaterTask.
	 */
	private int whichDbToUpdate = 0;
	
	private final int ERROR_NO_INTERNET = 15;
	private final int ERROR_NO_UPDATES = 16;
	
	public DravirexEngineCheckForUpdateTask(Context c, DravirexEngineStartupListener dravirexInterface) {
		this.c = c;
		this.dravirexInterface = dravirexInterface;
	}
	
	@Override
	protected void onPreExecute() {	
		pd = new ProgressDialog(c);
		pd.setMessage(c.getString(R.string.CONTACTING_UPDATE_SERVER));
		pd.setCancelable(true);
		// Cancelling runs onCancelled instead of onPostExecute, which still calls importComplete.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
				
			}
		});
		
		pd.show();
		super.onPreExecute();
	}
	
	@Override
	protected Boolean doInBackground(Boolean... params) {  
		Long sdCard_Version = null;
		Long asset_Version;
		Boolean updateFromAssets = false;
		Properties configFile = new Properties();
		
		try {
			//Version of DB on SD-Card

			String sdVersion = null;
			
			try {
			sdVersion = DravirexEngineDatabaseConnector.getInstance().getLastUpdate();
			Log.v("CheckForUpdateTask", "----------------- sdVersion "+sdVersion);
			if (sdVersion != null) sdCard_Version = Long.parseLong(sdVersion);
			// Closing sets the shared handle to null, so the next getInstance reopens the file and
			// the version read after extraction comes from the new copy.
			DravirexEngineDatabaseConnector.getInstance().closeDB();
			} catch (Exception e) {
				e.printStackTrace();
				sdCard_Version = null;
				DravirexEngineDatabaseConnector.getInstance().closeDB();
				// Any failure to read a numeric version deletes the file, and the null version
				// then forces the asset copy below.
				new File(DravirexEngineCommon.DRAVIREX_DB).delete();
			}
			
			//Version of DB from Assets
			InputStream propsStream = c.getAssets().open("dravirex_db/dravirex_db.properties");
			try {
				configFile.load(propsStream);
			} finally {
				propsStream.close();
			}
			
			String assetV = (String)configFile.get("db_update_date");
			asset_Version = Long.parseLong(assetV);
			
			
			//Check if there is a update in the phone
			if (sdCard_Version != null) {
				// For example, a local 100 and an asset 200 copy the assets, and the online check
				// then uses 200.
				if (sdCard_Version < asset_Version) {
					//Asset version is newer
					updateFromAssets = true;
					//Set Version which will be set at updates as its newer.
					sdCard_Version = asset_Version;
				}
			} else {
				//Asset version will inserted at updates
				updateFromAssets = true;
				sdCard_Version = asset_Version;
				
			}
						
			if (updateFromAssets) {
				//The version of the phone is outdated - copy the db from assets folder first - and update it from server later should other updates exist
				pd.setCancelable(false);
				Log.v("UpdaterTask", "CopyDB from Assets Folder, because it's newer than the local version (skipping downloading updates)");
				try {
					DravirexEngineCoreUtils.decompressZipArchive(c.getAssets().open("dravirex_db/dravirex.zip"), DravirexEngineCommon.DRAVIREX_BASIC_DIR);
					//Version of DB after we have successfully copied the database
					sdVersion = DravirexEngineDatabaseConnector.getInstance().getLastUpdate();
					// If no version can be read after extraction, updateFromAssets stays true and
					// the user is later offered the asset update (value 1).
					if (sdVersion != null) {
						sdCard_Version = Long.parseLong(sdVersion);
						updateFromAssets = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
		    // Check if there is really an update
			boolean updateAvailable = false;
	
	
			Log.v("top21", "DravirexEngineCheckForUpdate: Check if online DB is newer");
			//check online only if a network is available
		    if (!DravirexEngineCoreUtils.checkNetworkState(c)) {
		    	Log.v("top21", "DravirexEngineCheckForUpdate: no network - skip check!");
		    	updateAvailable = false;
		    } else {
		    	pd.setCancelable(true);
		    	Log.v("top21", "DravirexEngineCheckForUpdate: network is ok - check online");
		    	// sdCard_Version is non-null here, because it was either read back or set to the
		    	// asset version.
		    	updateAvailable = new DravirexEngineDatabaseUpdateChecker().isDatabaseUpdateAvailable(sdCard_Version.longValue());
		    }
			
			
			// Online update available
			if (updateAvailable) {
				Log.v("top21", "DravirexEngineCheckForUpdate: Online DB is newer");
				onNewer = true;
				whichDbToUpdate = 2;
				return this.isCancelled() ?  false : true;
			}
			
			Log.v("top21", "DravirexEngineCheckForUpdate: Check if online DB is not newer");
	
			// Assets DB is newer but could not be copied -> ask to update from the assets
			onNewer = false;
			if (updateFromAssets) {
				whichDbToUpdate = 1;
				return this.isCancelled() ?  false : true;
			}
			whichDbToUpdate = 0;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a bad asset version or a failed request, is reported as the
			// no-internet case.
			cancelNoInternet = true;
			return false;
		}
		
		
		return false;
	}
	
	/**
	 * This will be executed when the check for update task has finished.
	 * If there are Updates, the user will be asked to start the updating process
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		try {
			// A failed dismiss is ignored so the result is still handled.
			if (pd != null) pd.dismiss();
		} catch (Exception e) {}
		
		if (result) {
			//There is a update
			askForUpdate();
		} else {
			if (dravirexInterface != null) dravirexInterface.importComplete();
			
			// Dialogs are shown only when there is no listener. With a listener, importComplete is
			// the only signal.
			if (cancelNoInternet) {
				try {
					if (dravirexInterface == null) showDialog(ERROR_NO_INTERNET);
				} catch (Exception e) {}
				
			} else if (dravirexInterface == null && onNewer == false) showDialog(ERROR_NO_UPDATES);
		}
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		if (dravirexInterface != null) dravirexInterface.importComplete();
		super.onCancelled();
	}
	
	/**
	 * Ask the user if an update should be started
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void askForUpdate() {
		Log.v("CheckForUpdateTask", "Asking the user for update");
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder
			.setMessage(c.getString(R.string.UPDATE_ASK_DIALOG))
			.setCancelable(false)
			.setPositiveButton(c.getString(R.string.YES),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							//Do the update
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								new DravirexEngineUpdaterTask(c, whichDbToUpdate, dravirexInterface).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Short[0]);
								if (DravirexEngineCommon.updateFontAndMarkers) new DravirexEngineFontMarkerUpdater(c).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Short[0]);
							} else {
								new DravirexEngineUpdaterTask(c, whichDbToUpdate, dravirexInterface).execute(new Short[0]);
								if (DravirexEngineCommon.updateFontAndMarkers) new DravirexEngineFontMarkerUpdater(c).execute(new Short[0]);
							}
						}
					})
			.setNegativeButton(c.getString(R.string.NO_LATER),
					new DialogInterface.OnClickListener() {

						// Only this button calls importComplete here. On YES the listener is
						// handed to the updater task.
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							if (dravirexInterface != null) dravirexInterface.importComplete();
						}
					});

		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	
	/**
	 * Show a Dialog to show a information to the user
	 * @param type the type of the information which should be shown
	 */
	private void showDialog(int type) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		
		// Any other type leaves the dialog without a message.
		if (type == ERROR_NO_INTERNET) {
			builder.setMessage(R.string.LOADING_ERROR);
		} else if (type == ERROR_NO_UPDATES) {
			builder.setMessage(R.string.NO_UPDATES_AVAILABLE);
		}
		
		builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
			   }
		   });
		
		AlertDialog ad = builder.create();
		
		ad.show();
	}
}
