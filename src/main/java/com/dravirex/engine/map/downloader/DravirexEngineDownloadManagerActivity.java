/*
 * Lists the downloadable offline map regions, downloads each region the user picks as an .mbtiles
 * file in a background task, and lets the user delete regions already downloaded. A list click or
 * the "download all" menu item adds region ids to downloadQueue. downloadQueueRun starts a
 * DownloadFile task for the head of the queue only while currentDownloadID is -1. The task's
 * onPostExecute removes that id, resets currentDownloadID and calls downloadQueueRun again, so the
 * queue is worked through one region at a time. Whether a region counts as downloaded depends on
 * shared-preference flags plus the file on disk, both checked by isRegionOfflineDownloaded, which
 * the list adapter calls for every row. Progress goes from the task into
 * currentProgressForDownload, then to the list row and to a status bar notification.
 */
package com.dravirex.engine.map.downloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineTypefaces;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DravirexEngineDownloadManagerActivity extends SherlockActivity {

	
	/**
	 * Row count for the adapter, fixed when the activity is constructed from the length of
	 * downloadableRegionalMaps.
	 */
	private int numberOfRegions = DravirexEngineCommon.downloadableRegionalMaps.length;

	
	DownloadListViewAdapter listViewAdapter;
	DownloadFile downloadTask;
	
	
	/**
	 * Image view of the row clicked most recently, set in the item click handler;
	 * DeleteRunAsNative.onPostExecute swaps its icon. It stays null until a row has been clicked.
	 */
	private ImageView rowStateImage = null;
	
	/**
	 * Percentage last published by the running task; the adapter caps values above 100 when
	 * drawing the bar.
	 */
	private int currentProgressForDownload = 0;
	/**
	 * -1 means no download task is running. downloadQueueRun checks it to avoid starting a second
	 * task; the DownloadFile constructor sets it and onPostExecute or onCancelled reset it.
	 */
	private int currentDownloadID = -1;
	/**
	 * Region ids that are waiting or being downloaded, with the running one at index 0. contains
	 * checks keep a region from being queued twice, and a non-empty queue blocks leaving through
	 * onBackPressed.
	 */
	ArrayList<Integer> downloadQueue = new ArrayList<Integer>();
	
	
	boolean thread = true;

	/**
	 * Human-readable size per region id, filled in onCreate and read by getView; a region with no
	 * entry gets null as its size text.
	 */
	Map<Integer, String> mapSizes = null;
	/**
	 * Formatted sum of all region sizes, shown in the "download all" confirmation; it stays null
	 * if the size lookup in onCreate throws before the sum is formatted.
	 */
	String totalSizeString = null;

	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Compares the stored language with the new configuration's language. On a change it
		// stores Locale.getDefault()'s language and relaunches the activity with its own intent,
		// so all strings are loaded again.
		String oldLang = getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString("dravirex_current_languge", Locale.getDefault().getLanguage());
		if(!oldLang.equals(newConfig.locale.getLanguage())) {
			getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putString("dravirex_current_languge", Locale.getDefault().getLanguage()).commit();
			startActivity(getIntent());
			finish();
		}
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		thread = false;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected matches to open the "download all"
		// confirmation.
		menu.add(0, 0, 0, getString(R.string.download_all_items_in_list)).setIcon(R.drawable.button_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
        // The action bar's up button acts like back, so the queue check in onBackPressed applies
        // to it as well.
        switch (item.getItemId()) {
	        case android.R.id.home: {
	        	onBackPressed();
	            return true;
	        }    	
        }
		
		// After confirmation, every region that is not downloaded and not yet queued is appended,
		// then downloadQueueRun is called; if a download is already running, the new ids just wait
		// their turn.
		if(item.getItemId() == 0) {
			// 0 -> Alle Jetzt downloaden und die auswahl live anzeigen...
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			String msg = getString(R.string.offlinemaps_download_all_space);
			msg = String.format(msg, totalSizeString);
			builder.setMessage(msg);
			builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					for (int regionID: DravirexEngineCommon.downloadableRegionalMaps) {
						// isRegionOfflineDownloaded returns false for ids already in the queue, so
						// the contains check is what keeps those ids from being added a second
						// time.
						if (!isRegionOfflineDownloaded(regionID) && !downloadQueue.contains(regionID)) {
							downloadQueue.add(regionID);
						}
					}
					downloadQueueRun();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			
		}
        
		// Item 0 also falls through to the superclass, which supplies the return value.
		return super.onOptionsItemSelected(item);
	}

	
	
	

    @Override
    public void onBackPressed() {
     
    	// While anything is queued, leaving is refused with a dialog. "Cancel download" cancels
    	// the running task, whose onCancelled clears the whole queue, so the next back press
    	// finishes the activity.
    	if(downloadQueue.size() > 0) {
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getString(R.string.waitforDLComplete));
    		builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    			} 
    		});
    		
    		builder.setNegativeButton(getString(R.string.cancel_download), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				if(downloadTask != null) {
    					// cancel(true) interrupts the worker thread; the read loops also poll
    					// isCancelled and throw. AsyncTask then calls onCancelled(String) in place
    					// of onPostExecute.
    					downloadTask.cancel(true);
    				}
    				Log.v("top21", "MapDownloader: I'm ready to finish the activity");
    			} 
    		});
    		
    		AlertDialog alertDialog = builder.create();
    		alertDialog.show();
    		
    	} else {
			// With an empty queue the caller receives RESULT_OK and an extra "result" set to "ok".
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result", "ok");
			setResult(Activity.RESULT_OK, returnIntent);
    		finish();
    	}
    
    }
    
    

	
    
	/**
	 * Called when the activity is first created...
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mapSizes = new HashMap<Integer, String>();
        long content_length = 0;
        try {
        	long total_size = 0;
	        // With an override list, list position i is used as the region id, matching how
	        // getRegionString and doInBackground index override_mapdownload by region id.
	        if (DravirexEngineCommon.override_mapdownload != null) {
				for (int i = 0; i < DravirexEngineCommon.override_mapdownload.size(); i++) {
					int region_id = i;
					content_length = DravirexEngineCommon.override_mapdownload.get(i).size;
					total_size += content_length;
					mapSizes.put(region_id,  DravirexEngineCoreUtils.convertByteToHumanReadable(content_length));
				}
	        } else {
		        // Builds an IN list from downloadableRegionalMaps, putting a comma before every id
		        // except the first; ids {0,3,5} give "... WHERE ID IN (0,3,5) ORDER BY ID ASC".
		        String sizeSQL = "SELECT ID,TILE_SIZE FROM DRAVIREX_REGION_TILES WHERE ID IN (";
				for (int i = 0;  i < DravirexEngineCommon.downloadableRegionalMaps.length; i++) {
					if (i > 0) {
						sizeSQL += ",";
					}
					sizeSQL += DravirexEngineCommon.downloadableRegionalMaps[i];
				}
				sizeSQL += ") ORDER BY ID ASC";
				Log.v("top21", "regionSizeSQL = " + sizeSQL);
				Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sizeSQL, new String[0]);
		    	while(cursor.moveToNext()) {
		    		int region_id = cursor.getInt(0);
		    		content_length = cursor.getLong(1);
		    		total_size += content_length;
		    		mapSizes.put(region_id,  DravirexEngineCoreUtils.convertByteToHumanReadable(content_length));
		    		Log.v("top21", "region_id=" + region_id + "; content_length=" + content_length);
		    	}
		    	cursor.close();
	        }
	        // The total is the sum of every size read above. Any exception in this block is only
	        // logged, which can leave mapSizes partly filled and totalSizeString null.
	        totalSizeString = DravirexEngineCoreUtils.convertByteToHumanReadable(total_size);
        } catch(Exception ex) {
        	Log.v("top21", "ArrayList Size region tiles");
        	ex.printStackTrace();
        }
    	getSupportActionBar().setTitle(getString(R.string.dlmanager));
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        setContentView(R.layout.downloadmanager_layout);
        
        
        
        TextView titleHeader = (TextView) findViewById(R.id.map_download_title_tv);
        titleHeader.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT));
        titleHeader.setBackgroundColor(DravirexEngineCommon.STANDARD_COLOR);
        
        TextView titleBottom = (TextView) findViewById(R.id.map_download_size_tv);
        titleBottom.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT));
        titleBottom.setBackgroundColor(DravirexEngineCommon.STANDARD_COLOR);
        
        ListView listView = (ListView) findViewById(R.id.map_download_listview);
        // The adapter reads downloadQueue, currentDownloadID and currentProgressForDownload on
        // each notifyDataSetChanged, so the tasks just change those fields and notify.
        listViewAdapter = new DownloadListViewAdapter();
        listView.setAdapter(listViewAdapter);

        
        
        
        updateSizeLabel();
        
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		    	// The network check runs before the download/delete branch, so without a
		    	// connection even deleting a region is refused.
		    	if (DravirexEngineCoreUtils.checkNetworkState(DravirexEngineDownloadManagerActivity.this)) {
					Log.d("top21", "NetworkState is ok from EngineDownloadManager");  
		    	} else {
		    		Log.d("top21", "NetworkState is not ok from EngineDownloadManager");
		            AlertDialog.Builder builder = new AlertDialog.Builder(DravirexEngineDownloadManagerActivity.this);
		            builder.setMessage(R.string.NO_INTERNET_WARN2);
		            builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int which) {}});
		            builder.create().show();
		    		return;
		    	}

				
				// Maps the list position to a region id through downloadableRegionalMaps, the same
				// mapping getView uses.
				final Integer index = DravirexEngineCommon.downloadableRegionalMaps[position];
				LinearLayout rowContainer = (LinearLayout) view;
				
				// Wenn das Element in der Liste ist dann ignoriere den Click!! 
				// wir wissen dann es wird gerade geladen..
				if(downloadQueue.contains(index)) {
					return;
				}
				
				
				// Relies on the state image being the second child of the row's root LinearLayout.
				rowStateImage = (ImageView) rowContainer.getChildAt(1);
				
				// Queued ids have already returned above, so this reflects only the preference
				// flags and the file on disk.
				if(!isRegionOfflineDownloaded(index)) {
				
					downloadQueue.add(index);
					downloadQueueRun();
				} else {
					// Region ist schon geladen...
					
					// Lass den Benutzer entscheiden
					
		            AlertDialog.Builder builder = new AlertDialog.Builder(DravirexEngineDownloadManagerActivity.this);
		            builder.setMessage(getString(R.string.DELETE_ZIPS1) + " " + getRegionString(index.intValue()) + " " + getString(R.string.DELETE_ZIPS2));
		            builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int which) {
		            	  // Deletion runs in the background behind a progress dialog, and the list
		            	  // is refreshed when it finishes.
		            	  new DeleteRunAsNative().execute(index);
		              }});
		            builder.setNegativeButton(getString(R.string.ABBRECHEN),new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int which) {
		            	  dialog.dismiss();
		              }});
		            builder.create().show();
				}
				
			}
		});
        
    }
    
    @SuppressLint("NewApi")
	private void downloadQueueRun() {
    	Log.v("top21", "run downloadqueue, there are items in it=" + downloadQueue.size());
    	
    	// Starts a task only when something is queued and nothing is running. The head id stays in
    	// the queue during the download and is removed in onPostExecute.
    	if (downloadQueue.size() > 0 && currentDownloadID < 0) {
			
    		// Download der ersten queue id
			Integer downloadIndex = downloadQueue.get(0);
			
			// DOWNLOAD STARTET
			downloadTask = new DownloadFile(getApplicationContext(), downloadIndex);
	        // From Honeycomb on, execute() runs tasks one after another on a single thread; the
	        // thread pool lets this download run alongside other AsyncTasks such as
	        // DeleteRunAsNative.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { });
	        } else {
	        	downloadTask.execute(new Integer[] { });
	        }
    	}
    }

    
    /**
     * With an override list, the name is taken at the region id's index; otherwise ids 0 through
     * 17 map to the region_0 to region_17 string resources.
     */
    public String getRegionString(int index) {
    	if (DravirexEngineCommon.override_mapdownload != null) {
			return DravirexEngineCommon.override_mapdownload.get(index).name;
		} else {
		    	int stringID = 0;
		    	
		    	if(index == 0) {
		    		stringID = R.string.region_0;
		    	} else if(index == 1) {
		    		stringID = R.string.region_1;
		    	} else if(index == 2) {
		    		stringID = R.string.region_2;
		    	} else if(index == 3) {
		    		stringID = R.string.region_3;
		    	} else if(index == 4) {
		    		stringID = R.string.region_4;
		    	} else if(index == 5) {
		    		stringID = R.string.region_5;
		    	} else if(index == 6) {
		    		stringID = R.string.region_6;
		    	} else if(index == 7) {
		    		stringID = R.string.region_7;
		    	} else if(index == 8) {
		    		stringID = R.string.region_8;
		    	} else if(index == 9) {
		    		stringID = R.string.region_9;
		    	} else if(index == 10) {
		    		stringID = R.string.region_10;
		    	} else if(index == 11) {
		    		stringID = R.string.region_11;
		    	} else if(index == 12) {
		    		stringID = R.string.region_12;
		    	} else if(index == 13) {
		    		stringID = R.string.region_13;
		    	} else if(index == 14) {
		    		stringID = R.string.region_14;
		    	} else if(index == 15) {
		    		stringID = R.string.region_15;
				} else if (index == 16) {
					stringID = R.string.region_16;
				} else if (index == 17) {
					stringID = R.string.region_17;
				}
		    	
		    	return getString(stringID);
		}
    }
    
    /**
     * Always returns false for a queued id, so a region being downloaded never shows as done. It
     * also renames a legacy file and clears stale flags, and because getView calls it for each
     * row, these side effects run on every list redraw.
     */
    public boolean isRegionOfflineDownloaded(Integer regionID) {
    	boolean isReadyDownloaded = false;
    	
    	if (!downloadQueue.contains(regionID)) {
	    	
	    	// Either flag counts: "offlinemap_region_<id>" or the language-specific
	    	// "offlinemap_<lang>_region_<id>", where <lang> is getSupportedLanguages().
	    	if(getSharedPreferences("dravirex", Context.MODE_PRIVATE).getBoolean("offlinemap_region_" + regionID, false) || getSharedPreferences("dravirex", Context.MODE_PRIVATE).getBoolean("offlinemap_" + DravirexEngineCoreUtils.getSupportedLanguages() + "_region_" + regionID, false)) {
	    		isReadyDownloaded = true;
	    	}
	    	
	    	String dir = DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "map";
			String dlPath =  dir + File.separator + "region_" + regionID + ".mbtiles";
			String dlPath_old =  dir + File.separator + "region_" + DravirexEngineCoreUtils.getSupportedLanguages() + "_" + regionID + ".mbtiles";
			
			// Nur geladene karten die noch nicht existieren existieren evtl. nur im alten format (dann stelle aber sicher das wenn der valide ordnet existiert er den richtigen ordner ansteuert!!)
			if(new File(dlPath_old).exists()) {
				new File(dlPath_old).renameTo(new File(dlPath));
			}
			
			

	    	
	    	// A flag that is set while neither file exists is stale, so both keys are removed and
	    	// the region is reported as not downloaded.
	    	if(isReadyDownloaded && !new File(dlPath).exists() && !new File(dlPath_old).exists()) {	    		
	    		// Wenn shared preferences!! - und file nicht exists, dann is da so ein cachemuell!
	    		// --> zum sauber machen, löschen wir die shared preferences
	    		getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().remove("offlinemap_region_" + regionID).remove("offlinemap_" + DravirexEngineCoreUtils.getSupportedLanguages() + "_region_" + regionID).commit();
	    		isReadyDownloaded = false;
	    	}
	    	
    	}
    	
    	return isReadyDownloaded;
    }
        
	/**
	 * Adds up file lengths in the directory and one level of subdirectories; e.g. a 10 MB file
	 * plus a folder holding two 1 MB files gives 12 MB. Any exception is printed and the partial
	 * total is returned.
	 */
	private long getTotalDirectorySize(File cacheDir) {
		long totalFileSize = 0;
		try {
			for (File file : cacheDir.listFiles()) {
				if (file.isDirectory()) {
					for (File subfile : file.listFiles())
						if (subfile.isFile()) {
							totalFileSize += subfile.length();
						}
				} else {
					totalFileSize += file.length();
				}
			}
			return totalFileSize;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return totalFileSize;
	}
    
    
	private void updateSizeLabel() {
		try {
	   	    // Shows "0,00" when the map directory is missing or empty; otherwise bytes divided by
	   	    // 1048576 with two decimals in the default locale, e.g. 15728640 bytes gives 15.00 MB.
	   	    // Leftover .download files in that folder are counted too.
	   	    String size = "0,00"; 
	        long sizeInBytes = 0;
	        String dir = DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "map";
	        File dir_file = new File(dir);
	        
	        if(dir_file.exists()) {
	        	sizeInBytes = getTotalDirectorySize(dir_file);
	        }
	        
	        // Any exception in this method is swallowed and leaves the footer unchanged.
	        if (sizeInBytes != 0) {
		       size = String.format("%.2f", (sizeInBytes/1048576.0));
	        }
	       
	   	 	TextView footer = (TextView) findViewById(R.id.map_download_size_tv);
	   	 	footer.setText(getString(R.string.NEEDED_MAP_STORAGE) + " " + size + " MB");
		} catch(Exception ex) {
			
		}
	}

    
    
    /**
     * One row per downloadable region; getItem and getItemId both return the position itself.
     */
    private class DownloadListViewAdapter extends BaseAdapter{

    	@Override
		public int getCount() {
			return numberOfRegions;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			
			int regionId = DravirexEngineCommon.downloadableRegionalMaps[index];
			
			LinearLayout row = (LinearLayout) convertView;
            if(row == null) {
            	// Creates inner row of listview with linear layout...
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row =  (LinearLayout)vi.inflate(R.layout.mapdownloadrow, null);
                row.setId(regionId);
            }

            TextView title = (TextView) row.findViewById(R.id.download_row_descr_tv);
            title.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT_BOLD));
            
        	title.setText(getRegionString(regionId));
            
            TextView sizeField = (TextView) row.findViewById(R.id.download_row_size_tv);
            sizeField.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT_BOLD));
           
            // A region missing from mapSizes gets null as its size text.
            String size = mapSizes.get(regionId);
            sizeField.setText(size);
            
            
            
            ImageView downloadIv = (ImageView) row.findViewById(R.id.download_row_state_iv);
            
            // Each call here may rename a legacy file or clear stale flags for this region.
            if(isRegionOfflineDownloaded(regionId)) {
            	downloadIv.setImageResource(R.drawable.button_downloaddone);
            } else {
            	downloadIv.setImageResource(R.drawable.button_download);
            }
            
            ProgressBar pb = (ProgressBar) row.findViewById(R.id.downloadTileProgressBar);

            // A queued row hides the state icon and shows the bar: the running region shows the
            // current percent, capped at 100, and waiting regions show 0. With max 99, a value of
            // 99 already fills the bar.
            if(downloadQueue.contains(regionId)) {
            	if (pb!=null) {
            		
                	if(currentDownloadID == regionId) {
                		if(currentProgressForDownload > 100) {
                			pb.setProgress(100);
                		} else {
                			pb.setProgress(currentProgressForDownload);
                		}
                	} else {
                		pb.setProgress(0);
                	}
            		
            		downloadIv.setVisibility(View.INVISIBLE);
            		pb.setMax(99);
                    pb.setVisibility(View.VISIBLE);
            	}
         
            } else {
            	// A row that is not queued shows its state icon and hides the progress bar.
            	downloadIv.setVisibility(View.VISIBLE);
            	pb.setVisibility(View.INVISIBLE);
            }
            
            
			return row;
		}
    	
    }
    
    
    /**
     * Downloads one region to region_<id>.mbtiles.download, resuming with an HTTP Range request
     * when a temp file exists or a transfer fails, then renames it to .mbtiles and opens it as
     * SQLite to check that a tiles row can be read. Returns "" on success and null on failure;
     * onPostExecute turns this into the preference flag.
     */
    @SuppressLint("NewApi")
    private class DownloadFile extends AsyncTask<Integer, Integer, String> {

    	/**
    	 * Bytes already in the temp file. It serves both as the start offset of the Range header
    	 * and as the numerator of the progress value; held as an int, so it counts up to
    	 * Integer.MAX_VALUE bytes.
    	 */
    	int downloadedSize = 0;

        Context context;
        String url_string;
        
        private int oldProgress;
        /**
         * Attempt counter, reset to 1 in doInBackground; retryDownload runs while it is at most 4,
         * so at most four resume attempts.
         */
        private int versuch;
        
        File dlPath_file_tmp;
        
        /************************** NOTIFICATION ************************/
        private NotificationHelper mNotificationHelper;
        /******************************************************************/
        
        private Integer regionID;
        /**
         * Sets currentDownloadID at construction, on the calling thread, so the activity counts as
         * busy before the task is even executed.
         */
        public DownloadFile(Context context, int region) {
        	this.context = context;
        	this.regionID = region;
        	
        	currentDownloadID = regionID;
        	
            mNotificationHelper = new NotificationHelper(this.context, region);
            
        }
        
        // do retry, if download error occured
        private String retryDownload() {
			// Each attempt asks for the bytes from downloadedSize onward and requires a 206 reply.
			// An IOException waits 2 s and retries; any other exception, including cancellation,
			// returns "error"; one full transfer returns "ok"; four failed attempts return "io".
			// E.g. with 5000 bytes on disk the header is "bytes=5000-" and writing starts at
			// offset 5000.
			String outcome = "error";
	    	while (versuch <= 4) {
	    		try {
	    			Log.v("breakdev","DownloadMap: retryDownload: " + versuch);
		            URL url = new URL(url_string);
		            
		            
		            
		    		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		            
		    		urlConnection.setRequestMethod("GET");
		    		urlConnection.setRequestProperty("User-Agent", "Dravirex Android");
		    		urlConnection.setDoOutput(false);
		    		urlConnection.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
		    		urlConnection.connect();

		    		int rc = urlConnection.getResponseCode();
		            // A server that ignores Range and answers 200 counts as a failed attempt here.
		            if (rc != HttpURLConnection.HTTP_PARTIAL)
		                throw new IOException("HTTP response code: " + rc);
		            
		            RandomAccessFile raf = new RandomAccessFile(dlPath_file_tmp, "rw");
		            InputStream inputStream = null;
		            try {
                    raf.seek(downloadedSize);
		    		
		            inputStream = urlConnection.getInputStream();
		    		
		            
		            
                    // A partial response's length is the remaining byte count, so adding
                    // downloadedSize gives the full size; e.g. 5000 held plus 15000 remaining
                    // gives 20000, and 10000 more bytes later progress is 75.
                    double totalSize = urlConnection.getContentLength();
                    // getContentLength is -1 when unknown; then no progress is published and the
                    // overrun check is skipped.
                    boolean lengthKnown = totalSize > 0;
                    totalSize += downloadedSize;
                    
            	    if(lengthKnown && downloadedSize > totalSize) {
            		    raf.close();
            		    inputStream.close();
	    			    urlConnection.disconnect();
	    			    return "ok";
            	    }
            	    
	    		    byte[] buffer = new byte[1024];
                    int bufferLength = 0; 

                    // The loop ends when read returns -1 at end of stream.
                    while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                    	raf.write(buffer, 0, bufferLength);
	                	downloadedSize += bufferLength;
	                	// Stops reading if more bytes arrive than the declared length.
	                	if(lengthKnown && downloadedSize > totalSize) {
	                		break;
	                	}
                   	 	Double value = (100.0 * downloadedSize) / totalSize;
               		 	if (lengthKnown) publishProgress(value.intValue());
               		 
               		 	// cancel downloading...
               		 	if (isCancelled()) {
               		 		// A plain Exception is caught by the second catch below and returns
               		 		// "error" without a retry.
               		 		throw new Exception("Cancelled, aborting...");
               		 	}
                     
                    }


                    //close the output stream when complete //
                    raf.close();
                    inputStream.close();
                    
	    			urlConnection.disconnect();
	    			
	    			} finally {
	    				// Closing an already closed RandomAccessFile or stream has no effect, so
	    				// this block only matters for paths that leave early by exception.
	    				raf.close();
	    				if (inputStream != null) inputStream.close();
	    				urlConnection.disconnect();
	    			}
	    		} catch (IOException e) {
		            e.printStackTrace();
		            try {
						Thread.sleep(2000);
					} catch (InterruptedException e1) {}
					versuch++;
					continue;
	    		} catch (Exception e) {
	    			return outcome;
				}
	    		return "ok";
	    	}
	    	// Reached only after attempts 1 to 4 have all failed with an IOException.
	    	return "io";				
        }
        
        @Override
        protected String doInBackground(Integer ... parameters) {

        	// Resets the counter so any resume in this run gets up to four attempts.
        	versuch = 1;
        	
        	// Beim Download zunächst eine region_<regionID>.mbtiles.download anlegen,
        	// nach erfolgreichem Download diese datei in region_<regionID>.mbtiles umbenennen.
            
	    	String dir = DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "map";
			String dlPath_tmp =  dir + File.separator + "region_" + regionID + ".mbtiles" + ".download";
			
			dlPath_file_tmp = new File(dlPath_tmp);
            try {
            	
                // The default URL puts a number from randInt(0, 9) into the host name. An override
                // entry for the region id takes precedence, otherwise the winter flag picks the
                // winter path.
                url_string = "http://mt" + DravirexEngineCoreUtils.randInt(0, 9) + ".maptiles.example/dravirex/dravirex-v4-reg" + regionID + ".mbtiles";
                if (DravirexEngineCommon.override_mapdownload != null) {
					url_string = DravirexEngineCommon.override_mapdownload.get(regionID).url;
				} else if (DravirexEngineCommon.dravirexWinterMap) {
                	url_string = "http://mt" + DravirexEngineCoreUtils.randInt(0, 9) + ".maptiles.example/dravirex/winter/dravirex-v4-reg" + regionID + ".mbtiles";
                }
            	
            	URL url = new URL(url_string);
				Log.v("top21", "EngineDownloadManager: Start Zoomlevel Download with URL: " + url);
				
				
				// Makes sure the map directory exists before the temp file is created.
				new File(dir).mkdirs();
	    		
				// Neuer Download
				if(!dlPath_file_tmp.exists()) {
					
		    		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		            
		    		urlConnection.setRequestMethod("GET");
		    		urlConnection.setRequestProperty("User-Agent", "Dravirex Android");
		    		urlConnection.setDoOutput(false);
		    		urlConnection.connect();
		    		
		    		int rc = urlConnection.getResponseCode();
		            // Any reply other than 200 becomes an IOException, which the first catch hands
		            // to retryDownload to resume from downloadedSize.
		            if (rc != HttpURLConnection.HTTP_OK)
		                throw new IOException("HTTP response code: " + rc);
		    		
		            
		    		FileOutputStream fileOutput = new FileOutputStream(dlPath_file_tmp);
		    		InputStream inputStream = null;
		    		try {
		    		
		    		
		    		inputStream = urlConnection.getInputStream();
		    		
                    double totalSize = urlConnection.getContentLength();
	    		
	                // Starts the count at zero to match the newly created file.
	                downloadedSize = 0;
	    		    byte[] buffer = new byte[1024];
	                int bufferLength = 0; 

	                while ((bufferLength = inputStream.read(buffer)) > 0 ) { 
	                	downloadedSize += bufferLength;
                	fileOutput.write(buffer, 0, bufferLength);
                	if(totalSize > 0 && downloadedSize > totalSize) {
                		break;
                	}
	               	// Beginne ab x prozent > also bei 8mb und 10mb zb 80% publish füttern...
	               	Double value = (100.0 * downloadedSize) / totalSize;
               		if (totalSize > 0) publishProgress(value.intValue());
               		 
               		// cancel downloading...
               		if (isCancelled()) {
               			// This Exception goes to the second catch, which deletes the temp file and
               			// returns null.
               			throw new Exception("Cancelled, aborting...");
               		}
	                      
	                }
	    	            	
	    	        fileOutput.flush();
	    	        fileOutput.close();
	    	        inputStream.close();
	    	            
	    	        urlConnection.disconnect();
		    		} finally {
		    			fileOutput.close();
		    			if (inputStream != null) inputStream.close();
		    			urlConnection.disconnect();
		    		}
				} else {
					// Download Restart Point!!
					// Wir sind am eigentlichen Download Gang des abbruchpunktes, also lasse downloadloop zum neustarten ein ...
					downloadedSize = (int) dlPath_file_tmp.length();
	    		    String rd = retryDownload();
		    		// "error" is rethrown so the second catch deletes the temp file, while "io"
		    		// returns null and keeps the temp file, so a later click resumes from it.
		    		if(rd.equals("error")) {
		    			throw new Exception("Restart download failed, 4 times");
		    		}
		    		else if(rd.equals("io")) return null;
				}
	    	            	
	    	    // Always publishes a final 100, even when the length was unknown.
	    	    publishProgress(100);
	                    
            } catch (IOException e) {
	            e.printStackTrace();
	           
	            // Starte beim neudownload (gleicher dlPath) einfach dort weiter, wo ich aufgehört habe...
	            String rd = retryDownload();
	    		if(rd.equals("error")) {
	    			try {
	    				new File(dlPath_tmp).delete();
	    			} catch(Exception ex) {}
	    			return null;
	    		} else if(rd.equals("io")) return null;
	        } catch (Exception e) {
	        	Log.v("top21","MapDownloader: The Download of the Region Failed....");
				e.printStackTrace();
				// temporäre Datei löschen
				try {
					new File(dlPath_tmp).delete();
				} catch(Exception ex) {}
				
				return null;
			}
            
            Log.v("top21", "MapDownloader: The File seems to be downloaded correctly, now check database consistency");
            
            String dlPath =  dir + File.separator + "region_" + regionID + ".mbtiles";
            File dlPath_file = new File(dlPath);
            
            // The rename result is not checked; the check below opens the final path.
            dlPath_file_tmp.renameTo(dlPath_file);

            try {
            	// Mache zum abschließenden Test nur eine mäßige datenbank anfrage...
            	SQLiteDatabase database = SQLiteDatabase.openDatabase(dlPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				
				String[] fields = new String[1];
				fields[0] = "zoom_level";
				Cursor cursor = database.query("tiles", fields, null, null, null, null, null);
				cursor.moveToFirst();
				String zoomLevel = "" + cursor.getInt(0);
				Log.v("top21", "MapDownloader: SQLITE mbtiles should we ok, we got test ZoomLevel: " + zoomLevel);
			    cursor.close();
			    database.close();
			    
	            Log.v("top21", "MapDownloader: SQLITE mbtiles should we ok, we got test ZoomLevel: " + zoomLevel);
	        } catch (Exception e) {
	        	Log.v("top21", "MapDownloader: The sqlite mbtiles Database is not ok, we've an error...");
	        	e.printStackTrace();

	        	try {
					new File(dlPath).delete();
				} catch(Exception ex) {}
				
	        	return null;
	        }

			// An empty string is the non-null value onPostExecute treats as success.
			return "";
		}
        
        
        
        @SuppressLint("NewApi")
		@Override
        protected void onPreExecute() {
        	// Keeps the screen on while downloading, resets progress, redraws the list so the
        	// queued row shows its bar at 0, and posts the notification before any progress can
        	// arrive.
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	currentProgressForDownload = 0;
        	listViewAdapter.notifyDataSetChanged();
        	mNotificationHelper.createNotification();
        	super.onPreExecute();
        }
         
         
        @Override
        protected void onProgressUpdate(Integer... values) {
        	// Redraws only when the percent changes; with 1 KB reads many updates repeat the same
        	// value, so this limits list and notification refreshes.
        	oldProgress = currentProgressForDownload;
			currentProgressForDownload = values[0];
			if(oldProgress != currentProgressForDownload) {
				/******************** Update Notification Update *********************/
				listViewAdapter.notifyDataSetChanged();
				mNotificationHelper.progressUpdate(currentProgressForDownload);
			}
			super.onProgressUpdate(values);
        }
		
        /* This is called on the UI thread (so putting a call to toaster would be ok) */
        @Override
        protected void onCancelled() {
        	// Runs through the super.onCancelled(result) call at the end of onCancelled(String).
        	Log.v("breakdev","MapDownloader: onCanceled...");
			
        	super.onCancelled();
        }
        
        /* This is called on the UI thread (so putting a call to toaster would be ok) */
        @Override
        protected void onCancelled(String result) {
        	Log.v("breakdev","MapDownloader: onCanceled2...");
        	// Runs on the UI thread in place of onPostExecute after cancel. It clears the
        	// screen-on flag and deletes both the legacy and the current final file for this
        	// region.
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	
        	// Lösche mögliche file reste
    	    String dir = DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "map";
            String dlPath =  dir + File.separator + "region_" + DravirexEngineCoreUtils.getSupportedLanguages() + "_" + regionID + ".mbtiles";
            try {
            	new File(dlPath).delete();
            } catch(Exception ex) {}
            
            String dlPath_new =  dir + File.separator + "region_" + regionID + ".mbtiles";
            try {
            	new File(dlPath_new).delete();
            } catch(Exception ex) {}
        	
        	
        	/******************** Update Notification Update *********************/
			mNotificationHelper.completed();
			
			
			// remove prefs
	    	getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().remove("offlinemap_" + DravirexEngineCoreUtils.getSupportedLanguages() + "_region_" + regionID).commit();
	    	// Both flags for the region are removed so it shows as not downloaded.
	    	getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().remove("offlinemap_region_" + regionID).commit();
			
			
			try {
				// Hier wieder die Queue Löschen ausserdem...
				
				currentProgressForDownload = 0;
				// Clears the whole queue, so regions queued after the cancelled one are dropped
				// too, no next download starts, and onBackPressed can finish.
				currentDownloadID = -1;
				downloadQueue.clear();
	    		
				listViewAdapter.notifyDataSetChanged();
				updateSizeLabel();
	    		
	        	} catch(Exception ex) {
	        	}
			
			super.onCancelled(result);
        }
        
        
        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	
			// null means failure: both flags are cleared and a dialog is shown. Otherwise the
			// legacy key is removed, the current key is set and a toast is shown. In both cases
			// the notification is cancelled and the next queued region is started.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			if(result == null) {
				Log.v("top21", "MapDownloader: Failed Download...");
				
				// remove prefs
		    	getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().remove("offlinemap_" + DravirexEngineCoreUtils.getSupportedLanguages() + "_region_" + regionID).commit();
		    	getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().remove("offlinemap_region_" + regionID).commit();
		    	
				try {
		            AlertDialog.Builder builder = new AlertDialog.Builder(DravirexEngineDownloadManagerActivity.this);
		            builder.setMessage(getString(R.string.region) + " " + getRegionString(regionID) + " " + getString(R.string.rgFail) );
		            builder.setCancelable(false);
		            builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int id) {
		            	  dialog.dismiss();
		              }});
		            builder.create().show();
				} catch(Exception ex) {}
			} else {
				Log.v("top21", "MapDownloader: Download ok...");
				
				// remove prefs
				getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().remove("offlinemap_" + DravirexEngineCoreUtils.getSupportedLanguages() + "_region_" + regionID).commit();
		    	getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putBoolean("offlinemap_region_" + regionID, true).commit();
		    	
				try {
					Toast.makeText(getApplicationContext(), getString(R.string.region) + " " + getRegionString(regionID) + " " + getString(R.string.rgReady), Toast.LENGTH_LONG).show();
				} catch(Exception ex) {}
			}
			
			/******************** Update Notification Update *********************/
			mNotificationHelper.completed();
			
			

			// Because regionID is an Integer, downloadQueue.remove resolves to remove(Object) and
			// removes that value, not the element at that index.
			try {
				// Region aus der Queue entfernen
				downloadQueue.remove(regionID);
				currentProgressForDownload = 0;
				currentDownloadID = -1;
	    		
				listViewAdapter.notifyDataSetChanged();
				updateSizeLabel();
	    		
				// Gehe hier sicherheitshalber innerhalb des try, sonst ist downloadQueueRun auch im catch Fall mit ausführen....
				downloadQueueRun();
	    		
	        	} catch(Exception ex) {
	        		ex.printStackTrace();
	        	}
			
        }
        
    }
    
    
    /**
     * Manages one ongoing status bar notification with the fixed id 1, so each new download
     * replaces the previous one's notification; its text shows the percent.
     */
    public class NotificationHelper {
    	private CharSequence mContentTitle;
    	private CharSequence mContentText;
    	private NotificationManager mNotificationManager;
    	private Notification mNotification;
    	private int NOTIFICATION_ID = 1;
    	private Context mContext;
    	private PendingIntent mContentIntent;
    	private int regionID;
    	
    	public NotificationHelper(Context context, int regionID) {
    		mContext = context;
    		this.regionID = regionID;
    	}
    	
    	/**
    	 * Must run before progressUpdate or completed, since it sets mNotificationManager and
    	 * mNotification; DownloadFile calls it in onPreExecute.
    	 */
    	public void createNotification() {
    		String ns = Context.NOTIFICATION_SERVICE;
    		mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
    		int icon = android.R.drawable.stat_sys_download;
    		CharSequence tickerText = mContext.getString(R.string.region) + " " + getRegionString(regionID) + " " + mContext.getString(R.string.rgLoad);
   		
    		long when = System.currentTimeMillis();
    		mNotification = new Notification(icon, tickerText, when);
    		
    		mContentTitle = tickerText;
    		mContentText = "0%";
    		
    		Intent notificationIntent = new Intent();
    		mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
    		
    		mNotification.setLatestEventInfo(mContext, mContentTitle, mContentText, mContentIntent);
    		// FLAG_ONGOING_EVENT keeps the user from dismissing it; completed cancels it.
    		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
    		
    		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    		
    	}
    	
    	 public void progressUpdate(int percentageComplete) {
    		 // Rebuilds the content text, e.g. 42 gives "42%", and re-posts under the same id so
    		 // the existing notification is updated.
    		 mContentText = percentageComplete + "%";
    		 mNotification.setLatestEventInfo(mContext, mContentTitle, mContentText, mContentIntent);
    		 mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    	 }
    	 
    	 public void completed() {
    		 // Removes the progress bar
    		 mNotificationManager.cancel(NOTIFICATION_ID);	
    	 }
    	
    	
    }
    
    /**
     * Deletes a region's current and legacy .mbtiles files off the UI thread and passes the region
     * id to onPostExecute, which clears the flags and refreshes the view.
     */
    private class DeleteRunAsNative extends AsyncTask<Integer, Integer, Integer> {
    
       	ProgressDialog dialog;

		@Override
		protected Integer doInBackground(Integer... params) {
			// Exceptions during deletion are only logged, so the id is returned whether or not the
			// files were removed.
			Integer regionID = params[0];
	    	
	   		try {
	   			String dir = DravirexEngineCommon.DRAVIREX_BASIC_DIR + File.separator + "map";
	   			String dlPath =  dir + File.separator + "region_" + regionID + ".mbtiles";
	   			
	   			File dlPathFile = new File(dlPath);
	   			if(dlPathFile.exists()) {
	   				dlPathFile.delete();
	   			}
	   			
	   			String dlPath_old =  dir + File.separator + "region_" + DravirexEngineCoreUtils.getSupportedLanguages() + "_" + regionID + ".mbtiles";
	   			
	   			File dlPathFile_old = new File(dlPath_old);
	   			if(dlPathFile_old.exists()) {
	   				dlPathFile_old.delete();
	   			}
	   			
	   		}catch(Exception ex) {
	   			Log.v("top21","DownloadManager: Error deleting region");
	   		}
	   		
	   		
			return regionID;
		}
    	
    	
    	
    	
    	protected void onPreExecute() {
    		
    		// Indeterminate dialog that stays until onPostExecute dismisses it.
    		dialog = ProgressDialog.show(DravirexEngineDownloadManagerActivity.this, "", getString(R.string.DELETE_MAP),true);
            dialog.show();
            
    		super.onPreExecute();
    	};	

    	/**
    	 * Both flags are removed however the deletion went, so the region shows as not downloaded.
    	 */
    	protected void onPostExecute(Integer result) {
    		
    		// Entferne auch jeden fall die shared preference key
    		getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().remove("offlinemap_" + DravirexEngineCoreUtils.getSupportedLanguages() + "_region_"  + result).commit();
    		getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().remove("offlinemap_region_" + result).commit();
    		
    		listViewAdapter.notifyDataSetChanged();
    		dialog.dismiss();
    		updateSizeLabel();
    		
    		// rowStateImage is set by the click that opened the delete dialog, so in that flow it
    		// is non-null here and the toast is shown.
    		if(rowStateImage != null) {
	    		rowStateImage.setImageResource(R.drawable.download_icon);
	    		
	    		Toast.makeText(DravirexEngineDownloadManagerActivity.this, getString(R.string.region) + " " + getRegionString(result) + " " + getString(R.string.rgDelete), Toast.LENGTH_SHORT).show();
    		}
    		
    	};    	
    }    
    
}
