/*
 * Builds a settings screen as a list of rows, each tagged with a POS_ id, and sends each row's
 * button to a dialog or a background job. buildList fills the list field once,
 * SettingsListViewAdapter draws the rows from it, and setDiskUsage refreshes the
 * downloaded-content size and around-me radius before telling the adapter to redraw. Download-all
 * runs a query task that fills downloadQueue, then downloads one item at a time through
 * dismissDialogWhenAsyncTaskFinished, sharing downloadCounter, errCounter and progressDialog
 * across those callbacks. The other rows clear caches and downloads, log in or out, switch the
 * language or move the data directory, and the last two end in an app restart.
 */
package com.dravirex.engine.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineCheckForUpdateTask;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.loginactivity.DravirexEngineLoginActivity;
import com.dravirex.engine.map.downloader.DravirexEngineDownloadManagerActivity;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineDialogDismissInterface;
import com.dravirex.engine.utils.DravirexEngineDownloadTourAndPOITask;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.StorageUtils;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

/**
 * Implements the dismiss interface so each DravirexEngineDownloadTourAndPOITask started here can
 * report its result back through dismissDialogWhenAsyncTaskFinished.
 */
public class DravirexEngineSettingsFragment extends SherlockFragment implements DravirexEngineDialogDismissInterface {

		/**
		 * These values are row ids, not adapter positions; 2 is unused. Rows are matched by id in
		 * getView, onClick and delete, because buildList leaves out rows whose feature flag is
		 * off, so a row's position can differ from its id.
		 */
		private static final int POS_DELETE_PICTURE 				= 0;
		private static final int POS_DELETE_ITEMS 					= 1;
		private static final int POS_ARROUND_ME 					= 4;
		private static final int POS_OFFLINE_MAPS 					= 5;
		private static final int POS_DOWNLOAD_ALL 					= 6;
		private static final int POS_MANUAL_UPDATE 					= 7;
		private static final int POS_LOGGEDIN_AS 					= 8;
		private static final int POS_CHANGE_LANGUAGE 				= 9;
		private static final int POS_DATA_LOCATION 					= 10;
		private static final int POS_DELETE_MAP 					= 3;

		private SettingsListViewAdapter adapter;
		private ArrayList<DravirexEngineSettingsBean> list;
		/**
		 * Size suffix such as " (3.50MB)", written by setDiskUsage and appended to the
		 * delete-items row title; it stays empty until the first onResume.
		 */
		private String itemsSize = "";
		/**
		 * Cached copy of the stored radius, refreshed on every setDiskUsage call and shown in the
		 * around-me row.
		 */
		private int aroundMeRadius;
		/**
		 * Shared by the download-all flow: created in the confirm handler, then updated and
		 * dismissed by dismissDialogWhenAsyncTaskFinished.
		 */
		ProgressDialog progressDialog = null;
		/**
		 * Request code for the login activity; onActivityResult compares against it to know when
		 * to redraw the login row.
		 */
		int ACTIVITY_RESULT_LOGIN = 1234;
		/**
		 * Failures seen during one download-all run, from the query task and from each item
		 * download; it picks the summary dialog and is reset to 0 afterwards.
		 */
		int errCounter = 0;
		
		//some vars for the Download All Thing from above
		private ArrayList<DravirexEngineBean> downloadQueue;
		/**
		 * Index of the next queue entry to download; it is incremented before each download task
		 * starts.
		 */
		private int downloadCounter = 0;

		/**
		 * Diese Liste enthält alle Einstellungen welche zur verfügung stehen
		 * 0 = Bilder löschen
		 * 1 = Inhalte löschen
		 * 4 = AroundMe 
		 */

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// attachToRoot is false because the fragment framework attaches the returned view to
			// the container itself.
			return inflater.inflate(R.layout.settings_view, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// A new list on every onActivityCreated, so rebuilding the fragment does not add the
			// rows a second time.
			list = new ArrayList<DravirexEngineSettingsBean>();

			// The rows must exist before the adapter is attached, so the first getCount already
			// sees every row.
			buildList();

			ListView lv = (ListView) getView().findViewById(R.id.settings_listview);

			adapter = new SettingsListViewAdapter();

			lv.setAdapter(adapter);
		}

		@Override
		public void onResume() {
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/settings_android");
			// Recomputes sizes and radius whenever the screen returns, so downloads or deletions
			// made elsewhere show up; the adapter exists by now because onActivityCreated runs
			// before onResume.
			setDiskUsage();
			super.onResume();
		}

		/**
		 * Reads the fragment's list field directly; the item id is just the position.
		 */
		private class SettingsListViewAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout row;

				// Reuses a recycled row when the ListView offers one and inflates a new one only
				// otherwise.
				if (convertView == null) {
				  LayoutInflater inflater = (LayoutInflater) getSherlockActivity( ).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  row = (LinearLayout) inflater.inflate(R.layout.settings_row_button, null);
				} else {
					row = (LinearLayout) convertView;
				}

				TextView tv = (TextView) row.findViewById(R.id.settings_title);
				Button btn = (Button) row.findViewById(R.id.settings_button);
				
				DravirexEngineCoreUtils.createDravirexButton(btn);

				btn.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT_BOLD));
				btn.setLines(1);

				// A fresh listener on every bind, holding the current position, so a recycled
				// row's button acts on the row it now shows rather than the one it showed before.
				btn.setOnClickListener(new ButtonOnClick(position));

				tv.setTypeface(DravirexEngineTypefaces.get(getSherlockActivity(), DravirexEngineCommon.SANS_OT_BOLD));
				
				// Title and button text are picked here from the row id; the strings stored in the
				// settings bean are not read.
				switch(list.get(position).getId()){
					case POS_DATA_LOCATION:
						tv.setText(getString(R.string.DRAVIREX_DATA_STORE));
						btn.setText(R.string.CHANGE);
						break;
					case POS_CHANGE_LANGUAGE:
	
						// The language name is shown in that language itself, so the code "de"
						// shows as "Deutsch" and "en" as "English".
						String currentLang = DravirexEngineCoreUtils.getSupportedLanguages();
						Locale currentLocale = new Locale(currentLang);
						String localeDisplayName = currentLocale.getDisplayLanguage(currentLocale); 
						String text = getString(R.string.APP_LANGUAGE) + ": " + localeDisplayName;
	
						tv.setText(text);
						btn.setText(R.string.CHANGE);
						break;
					case POS_DELETE_PICTURE:
						text = getString(R.string.DELETE_PICTURES);
						tv.setText(text);
						btn.setText(R.string.DELETE);
						break;
					case POS_DELETE_ITEMS:
						// With itemsSize filled, the title reads as the resource text followed by
						// something like " (3.50MB)".
						text = getString(R.string.DELETE_ITEMS) + "" + itemsSize;
						tv.setText(text);
						btn.setText(R.string.DELETE);
						break;
					case POS_DELETE_MAP:
						text = getString(R.string.DELETE_MAP);
						tv.setText(text);
						btn.setText(R.string.DELETE);
						break;		
					case POS_ARROUND_ME:
						// With a stored radius of 5 the title ends in " 5 Km".
						text = getString(R.string.AROUND_ME_RADIUS) + " " + aroundMeRadius + " Km";
						tv.setText(text);
						btn.setText(R.string.CHANGE);
						break; 
					case POS_OFFLINE_MAPS:
						text = getString(R.string.OFFLINE_MAP);
						tv.setText(text);
						btn.setText(R.string.DOWNLOAD_ITEM);
						break;
					case POS_DOWNLOAD_ALL:
						text = getString(R.string.DRAVIREX_DOWNLOAD_ALL);
						tv.setText(text);
						btn.setText(R.string.DOWNLOAD_ITEM);
						break;				
					case POS_MANUAL_UPDATE:
						text = getString(R.string.DRAVIREX_MANUAL_UPDATE);
						tv.setText(text);
						btn.setText(R.string.DRAVIREX_MANUAL_UPDATE_BUTTON);
						break;	
					case POS_LOGGEDIN_AS:
						String loginText = "";
						
						// A stored token longer than two characters counts as logged in; the empty
						// default or a two-character value such as "{}" counts as logged out.
						// loginLogout uses the same test.
						SharedPreferences prefs = getSherlockActivity().getSharedPreferences("token", Context.MODE_PRIVATE);
						String loginJson = prefs.getString("token", "");
						if(loginJson.length() > 2){
							loginText = getString(R.string.logged_in);
							// The username is optional; when it is missing or empty, the row keeps
							// the plain logged-in text.
							String loginUsername = getSherlockActivity().getSharedPreferences("token", Context.MODE_PRIVATE).getString("token_username", null);
							if(loginUsername != null && loginUsername.length() > 0){
								loginText = getString(R.string.logged_in_as) + ": " + loginUsername;
							}	
							btn.setText(R.string.logout);
						} else {
							loginText = getString(R.string.not_logged_in);
							btn.setText(R.string.login);
						}
						
						tv.setText(loginText);
						break;	
				}
				
				return(row);
			}

		}

		@SuppressLint("NewApi")
		private class ButtonOnClick implements View.OnClickListener{

			/**
			 * Position fixed at bind time; onClick reads the row id from the list at that
			 * position.
			 */
			int position;

			public ButtonOnClick(int pos){
				position = pos;
			}

			@Override
			public void onClick(View v) {

				// Dispatches on the row id, the same way getView picks the texts.
				switch(list.get(position).getId()){
					case POS_DELETE_PICTURE:
						showDeleteDialog(position);
						break;
					case POS_DELETE_ITEMS:
						showDeleteDialog(position);
						break;
					case POS_DELETE_MAP:
						showDeleteDialog(position);
						break;
					case POS_ARROUND_ME:
						showArroundMeDialog();
						break;
						
					case POS_OFFLINE_MAPS:
						Intent i = new Intent(getSherlockActivity(), DravirexEngineDownloadManagerActivity.class);
						startActivity(i);
						break;
					case POS_MANUAL_UPDATE:
						Log.v("top21", "Manual Update from Settings");
						// On API 11 and above, execute() runs tasks one at a time on a shared
						// serial executor, so the thread pool is used to keep this task from
						// waiting behind other running tasks.
						if (android.os.Build.VERSION.SDK_INT >= 11) { 
							new DravirexEngineCheckForUpdateTask(getSherlockActivity(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); 
						} else {
							new DravirexEngineCheckForUpdateTask(getSherlockActivity(), null).execute();
						}
						break;
					case POS_DOWNLOAD_ALL:
						Log.v("top21", "Download all items from the App");
						// Without a network only an info dialog appears and no query or download
						// starts.
						if(DravirexEngineCoreUtils.checkNetworkState(getSherlockActivity())){
							AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
							builder.setTitle(getString(R.string.HINT));
							builder.setMessage(getString(R.string.ALL_ITEM_DOWNLOAD_WARNING));
							builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									//FetchAllAppElementsAndDownloadThem
									Log.v("top21", "Query and Download all items");
									
									// The dialog cannot be cancelled and stays up until the whole
									// queue has been worked through, when
									// dismissDialogWhenAsyncTaskFinished closes it.
									progressDialog = new ProgressDialog(getSherlockActivity());
									progressDialog.setTitle(getString(R.string.DRAVIREX_SOUTH));
									progressDialog.setMessage(getString(R.string.ALL_DOWNLOADING));
									progressDialog.setCancelable(false);
									progressDialog.show();
                                    
                                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                                        new FetchAllAppElementsAndDownloadThem().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        new FetchAllAppElementsAndDownloadThem().execute();
                                    }
                                }
                            });
							builder.setNegativeButton(getString(R.string.ABBRECHEN), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
							builder.setMessage(getString(R.string.noInternet));
							builder.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
						break;
					case POS_LOGGEDIN_AS:
						loginLogout();
						break;
					case POS_CHANGE_LANGUAGE:
						showChangeLanguageDialog();
						break;
					case POS_DATA_LOCATION:
						showDataStorageChangeDialog();
						break;
				}

				// Runs right after the click, before any dialog is answered; actions that change
				// state later (delete, around-me radius) call setDiskUsage again themselves.
				setDiskUsage();
			}
		}
		
		
		/**
		 * Fills downloadQueue off the UI thread from the content database, then starts the
		 * download chain from onPostExecute.
		 */
		private class FetchAllAppElementsAndDownloadThem extends AsyncTask<String, Void, String> {

			@Override
			protected String doInBackground(String... params) {
				// Counter and queue are reset at the start of every run, so a repeated
				// download-all starts from the first item.
				downloadCounter = 0;
				downloadQueue = new ArrayList<DravirexEngineBean>();

				// Every SELECT in this UNION returns the same twelve columns, so the parts line
				// up. Column 0 is the title, 1 the id and 8 a type literal. An item appears only
				// if it has at least one photo, a translation and a published state in the current
				// language; GROUP BY leaves one row per id.
				String SQL = "SELECT DISTINCT STS.TITLE AS TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE," +
						" ST.ALTITUDE, ST.ELEVATION_MAX, SCT.TITLE AS CAT, min(SP.THUMB_URL), 'TOUR' AS TYPE, 0, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID FROM DRAVIREX_TOURS ST" +
						" JOIN DRAVIREX_TOURS_TRANSLATION STS ON STS.ID = ST.ID" +
						" JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID" +
						" JOIN DRAVIREX_PUBLISH_STATE SPT ON SPT.ID = ST.ID"+
						" JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = ST.SUBREGION_ID" +
						" JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = ST.TOUR_SUBCATEGORY_ID" +
						" JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = ST.TOUR_SUBCATEGORY_ID";
				
				// The tour part binds three language placeholders: subcategory title, tour
				// translation and publish state.
				SQL += " WHERE SP.ITEM_TYPE = 'Tour' AND SCT.LANG = ? AND STS.LANG = ?" +
					   " AND SPT.ITEM_TYPE = 'Tour' AND SPT.LANG = ? AND SPT.PUBLISHED = 1 GROUP BY ST.ID ";
				
				// The POI part binds four language placeholders: subregion title, subcategory
				// title, POI translation and publish state.
				SQL += " UNION SELECT DISTINCT STS.TITLE AS TITLE, ST.ID, STS.TEASER_STRING, SRT.TITLE, ST.ALTITUDE," +
						" '', SCT.TITLE AS CAT, min(SP.THUMB_URL), 'POI' AS TYPE, ST.POI_COM, SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID FROM DRAVIREX_POIS ST" +
						" JOIN DRAVIREX_POIS_TRANSLATION STS ON STS.ID = ST.ID" +
						" JOIN DRAVIREX_PUBLISH_STATE SPT ON SPT.ID = ST.ID"+
						" JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID" +
						" JOIN DRAVIREX_REGION_SUBREGION SRS ON SRS.SUBREGION_ID = ST.SUBREGION_ID" +
						" JOIN DRAVIREX_SUBREGION_TRANSLATION SRT ON SRT.ID = ST.SUBREGION_ID" +
						" JOIN DRAVIREX_POI_SUBCATEGORY SPS ON ST.ID = SPS.POI_ID" +
						" JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SPS.SUBCATEGORY_ID = SCS.SUBCATEGORY_ID" +
						" JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SCS.SUBCATEGORY_ID ";
				
				SQL += "WHERE SP.ITEM_TYPE = 'POI' AND SRT.LANG = ? AND SCT.LANG = ? AND STS.LANG = ?" +
					   " AND SPT.ITEM_TYPE = 'POI' AND SPT.LANG = ? AND SPT.PUBLISHED = 1 GROUP BY ST.ID ";

				// Articles are added only when the magazine feature is on, which adds three more
				// placeholders: two languages and the article type.
				if(DravirexEngineCommon.magazinAvailable){
					SQL += "UNION SELECT DISTINCT SAT.TITLE AS TITLE, SA.ID, SAT.TEASER_STRING, '' AS CAT , '', '', '' , " +
							"min(SP.THUMB_URL), 'ARTICLE' AS TYPE, 0,0,0 FROM DRAVIREX_ARTICLES SA" +
							" JOIN DRAVIREX_ARTICLE_TRANSLATIONS SAT ON SAT.ID = SA.ID" +
							" JOIN DRAVIREX_PUBLISH_STATE SPT ON SPT.ID = SA.ID"+
							" JOIN DRAVIREX_PHOTOS SP ON SA.ID = SP.ITEM_ID ";
					SQL += "WHERE SP.ITEM_TYPE = 'Article' AND SAT.LANG = ? AND SPT.ITEM_TYPE = 'Article' AND SPT.LANG = ? AND SPT.PUBLISHED = 1 AND SA.ARTICLE_TYPE = ? GROUP BY SA.ID ";
				}
				
				try {
					String lang = DravirexEngineCoreUtils.getSupportedLanguages();
					// Values must follow the order of the ? marks: 3 for tours plus 4 for POIs
					// gives 7 language values, and with the magazine part 2 more languages and the
					// article type give 10.
					ArrayList<String> _params = new ArrayList<String>();
					_params.add(0,lang);
					_params.add(1,lang);
					_params.add(2,lang);
					_params.add(3,lang);
					_params.add(4,lang);
					_params.add(5,lang);
					_params.add(6,lang);
					if(DravirexEngineCommon.magazinAvailable){
						_params.add(7,lang);
						_params.add(8,lang);
						_params.add(9, DravirexEngineCommon.magazinArticleType);
					}
					Cursor stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(SQL, _params.toArray());
					while (stmt.moveToNext()) {
						DravirexEngineBean bean = null;
						String id = stmt.getString(1);
						String title = stmt.getString(0);
						String type = stmt.getString(8);
						// The literal in column 8 picks the bean class for the row, so each queue
						// entry keeps its item kind for the download task.
						if(type.equals("TOUR")){
							bean = new DravirexEngineTour();
						} else if(type.equals("POI")){
							bean =  new DravirexEnginePOI();
						} else if(type.equals("ARTICLE")){
							bean = new DravirexEngineArticle();
						}
						bean.setId(id);
						bean.setTile(title);
						Log.v("downloadQueue",  "adding Element " + title + "(" + id + "), type=" + type + " to the queue");
						downloadQueue.add(bean);
					}
					stmt.close();
					DravirexEngineDatabaseConnector.getInstance().closeDB();
					
				} catch (Exception e1) {
					e1.printStackTrace();
					errCounter++;
				}
				
				return "Executed";
			}

			@Override
			protected void onPostExecute(String result) {
				// Starts the chain with success=true so that starting it adds no error; the first
				// call downloads entry 0.
				dismissDialogWhenAsyncTaskFinished(true);
			}

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected void onProgressUpdate(Void...values) {

			}
		}
		
		/**
		 * Callback for each finished DravirexEngineDownloadTourAndPOITask and the driver of the
		 * download-all chain. Each call starts at most one new download, so items download one
		 * after another. When the queue is used up, it closes the progress dialog and shows the
		 * summary once.
		 */
		@SuppressLint("NewApi")
		@Override
		public void dismissDialogWhenAsyncTaskFinished(boolean success){

			// Counts a failed item; the chain still goes on to the next entry.
			if(!success){
				errCounter++;
			}

			// A queue that has not been built yet goes straight to the summary branch.
			if(downloadQueue != null && downloadCounter < downloadQueue.size()){

				// Updating the dialog may fail, for example when the fragment has been detached;
				// that failure is ignored so the next download still starts.
				try {
					// Shows the index before it is incremented, so the first item of a 12-item
					// queue reads "0|12".
					String text = getString(R.string.DOWNLOADING_ALL) + "  " + downloadCounter + "|" + downloadQueue.size();
					progressDialog.setMessage(text);
					progressDialog.setCanceledOnTouchOutside(false);
				} catch (Exception e) {

				}

				DravirexEngineBean nextBean = downloadQueue.get(downloadCounter);

				if(!nextBean.isSectionHeader()){
					// Incremented before the task starts, so when the task calls back, the counter
					// already points at the following entry.
					downloadCounter++;	
					if (android.os.Build.VERSION.SDK_INT >= 11) {
						// Passes this fragment as the callback; when the task finishes it calls
						// this method again, so exactly one item downloads at a time.
						new DravirexEngineDownloadTourAndPOITask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextBean);
					} else {
						new DravirexEngineDownloadTourAndPOITask(this).execute(nextBean);
					}
				} else {
					dismissDialogWhenAsyncTaskFinished(true);
				}	
			} else {
				// Dismisses the dialog and resets the counter only when a dialog exists.
				if(progressDialog != null){
					progressDialog.dismiss();	
					downloadCounter = 0;
				}
				// A single failure anywhere in the run shows the error summary instead of the
				// success one.
				if(errCounter == 0){
					showSuccessfulDownloadDialog();
				} else {
					showErrorDownloadDialog();
				}	
				// Reset after the summary so the next run starts without old errors.
				errCounter = 0;
			}
		}

		/**
		 * Building the dialog can throw, for example when the fragment is no longer attached at
		 * the end of a long run; that exception is ignored and no dialog appears.
		 */
		private void showSuccessfulDownloadDialog(){
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage( R.string.DOWNLOAD_SUCCESS).setCancelable(false)
				.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}catch(Exception e2){

			}
		}
		/**
		 * Same as the success dialog but with the error text; exceptions are ignored the same way.
		 */
		private void showErrorDownloadDialog(){
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage( R.string.DOWNLOAD_ERROR).setCancelable(false)
				.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}catch(Exception e2){

			}
		}

		/**
		 * Asks before deleting; only the positive button calls delete, and it passes on the
		 * clicked row's position.
		 */
		private void showDeleteDialog(final int pos){
			final int position = pos;
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setMessage( getString(R.string.ASK_FOR_DELETE_SETTINGS)).setCancelable(false)
			.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The deletion runs on the UI thread inside the click handler.
					delete(position);		
				}
			}).setNegativeButton(getString(R.string.ABBRECHEN), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		private void delete(int position){
			// Deletes the plain files in the image cache folder, then clears the image loader's
			// disk and memory caches. A missing folder makes listFiles return null; the exception
			// that follows is caught and the caches are still cleared.
			if(list.get(position).getId() == POS_DELETE_PICTURE){
				try {
					File cacheDir = new File(DravirexEngineCommon.DRAVIREX_IMAGE_CACHE);
					for(File files : cacheDir.listFiles()){
						files.delete();
					}
				} catch (Exception e) {

				}
				ImageLoader.getInstance().clearDiscCache();
				ImageLoader.getInstance().clearMemoryCache();
			} else if(list.get(position).getId() == POS_DELETE_ITEMS){
				try {
					// Deletes the files inside each subfolder and then the subfolder; plain files
					// at the top level stay. Tours, POIs and articles each have their own try, so
					// a failure in one does not stop the others.
					File tourenDir = new File(DravirexEngineCoreUtils.getDownloadTourFolderPath());
					for(File files : tourenDir.listFiles()){
						if(files.isDirectory()){
							for(File subfiles : files.listFiles()){
								subfiles.delete();
							}
							files.delete();
						}
					}
					// Runs only if the folder loop finished, so the database rows and the folders
					// are removed together.
					DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedTours();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					File poiDir = new File(DravirexEngineCoreUtils.getDownloadPOIFolderPath());
					for(File files : poiDir.listFiles()){
						if(files.isDirectory()){
							for(File subfiles : files.listFiles()){
								subfiles.delete();
							}
							files.delete();
						}
					}
					DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedPOIs();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Article downloads are touched only when the magazine feature is on.
					if(DravirexEngineCommon.magazinAvailable){
						File magazinDir = new File(DravirexEngineCoreUtils.getDownloadArticleFolderPath());
						for(File files : magazinDir.listFiles()){
							if(files.isDirectory()){
								for(File subfiles : files.listFiles()){
									subfiles.delete();
								}
								files.delete();
							}
						}
						DravirexEngineUserDatabaseConnector.getInstance().deleteDownloadedArticles();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The user database is closed once, after all three kinds have been handled.
				DravirexEngineUserDatabaseConnector.getInstance().closeDB();
			} else if(list.get(position).getId() == POS_DELETE_MAP){
				try {
					Log.v("SMG", "Delete OSM Tiles " + OpenStreetMapTileProviderConstants.OSMDROID_PATH);
				} catch (Exception e) {
					e.printStackTrace();
					setDiskUsage();
					Toast.makeText(getSherlockActivity(), getSherlockActivity().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// Empties the osmdroid tile folder but keeps the folder itself; any error is
					// ignored and the toast below still appears.
					FileUtils.cleanDirectory(OpenStreetMapTileProviderConstants.OSMDROID_PATH);
				} catch (Exception e) {

				}
			}
			// Every path ends here: sizes are recomputed and the rows redrawn, then the deleted
			// toast is shown.
			setDiskUsage();
			Toast.makeText(getSherlockActivity(), getSherlockActivity().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
		}
		
		/**
		 * Logs out after confirmation when a token is stored; otherwise opens the login screen.
		 */
		private void loginLogout(){
			Log.v("top21", "login or logout, depending on state");
			SharedPreferences prefs = getSherlockActivity().getSharedPreferences("token", Context.MODE_PRIVATE);
			String loginJson = prefs.getString("token", "");
			if(loginJson.length() > 2){
				AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
				builder.setMessage(getString(R.string.really_logout));
				builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the whole "token" preferences file removes both the token and
						// the stored username, so getView then shows the logged-out text.
						SharedPreferences.Editor editor = getSherlockActivity().getSharedPreferences("token", Context.MODE_PRIVATE).edit();
						editor.clear();
						editor.commit();
						
						// logout of social media
						LoginManager.getInstance().logOut();
						
						// Redraws the rows so the login row switches to its logged-out text and
						// button.
						adapter.notifyDataSetChanged();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Intent intent = new Intent(getSherlockActivity(), DravirexEngineLoginActivity.class);
				// The result comes back in onActivityResult, which redraws the login row.
				startActivityForResult(intent, ACTIVITY_RESULT_LOGIN);
			}
			
		}
		
		
		@SuppressLint("NewApi")
        private void showChangeLanguageDialog(){

			Log.v("top21", "show change language dialog");
            
			AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());

            alert.setTitle(getString(R.string.APP_LANGUAGE));

            // This local list shadows the field: here it holds language names at the same indexes
            // as DravirexEngineCommon.SUPPORTED_LANGUAGES.
            final List<String> list = new ArrayList<String>();
            final Spinner spinner;
            
            /* Holen Aktuelle Sprache */
            String currentLang = DravirexEngineCoreUtils.getSupportedLanguages();
            Locale currentLocale = new Locale(currentLang);
            
            // Stays -1 when the current language is not in the supported list; the dialog is then
            // not shown.
            int selectedIndex = -1;
            int count = 0;
            for(String lang : DravirexEngineCommon.SUPPORTED_LANGUAGES){
            	if(currentLang.equals(lang)){
            		selectedIndex = count;
            	}
            	Locale l = new Locale(lang);
                // Names appear in the current language, so with current "de" the entry for "en"
                // reads "Englisch".
                list.add(l.getDisplayLanguage(currentLocale));
    			count++;
            }
            
            // The dialog opens only when the current language was found, so the spinner always
            // starts on a valid entry.
            if(list.size() > 0 && selectedIndex != -1){
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getSherlockActivity(), R.layout.multiplelinedropdown, list);

                spinner = new Spinner(getSherlockActivity());
                spinner.setAdapter(dataAdapter);
                spinner.setSelection(selectedIndex);
                                
    			alert.setView(spinner);

                alert.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();
                        
                        String newLanguage = list.get(spinner.getSelectedItemPosition());
                        
                        // Spinner index and SUPPORTED_LANGUAGES index match because the list was
                        // built in that array's order.
                        int pos = spinner.getSelectedItemPosition();
                        if(pos >= 0  && pos < DravirexEngineCommon.SUPPORTED_LANGUAGES.length){
                            String languageCode = DravirexEngineCommon.SUPPORTED_LANGUAGES[pos];
                            
                            Log.v("top21", "selected language: " + newLanguage + "; code=" + languageCode);
                            
                            // Choosing the language already in use does nothing and does not
                            // restart.
                            if(languageCode.equals(DravirexEngineCoreUtils.getSupportedLanguages())){
                            	Log.v("top21", "selected language: is the same, don't do anything");
                            	/* Nothing */
                            } else {
                            	Log.v("top21", "selected language: is another lang, change it and restart app");
                            	// commit() writes the override synchronously, so it is stored
                            	// before the restart dialog appears.
                            	DravirexEngineCommon.appContext.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putString("app_override_lang", languageCode).commit();
                            	restartApp(getString(R.string.DRAVIREX_LANGUAGE_CHANGED));
                            }
                        } else {
                        	Log.v("top21", "issue, I don't found the language: " + newLanguage + "; at pos: " + pos);
                        }
                        
                    }
                });
                
                alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                alert.show();
            }
		}
		
		
		@SuppressLint("NewApi")
		private void showDataStorageChangeDialog(){

            AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());

            alert.setTitle(getString(R.string.DRAVIREX_DATA_STORE));
            final Spinner spinner = new Spinner(getSherlockActivity());

            // Used only on the pre-KitKat branch below.
            List<StorageUtils.StorageInfo> si =  StorageUtils.getStorageList();

            final List<String> list = new ArrayList<String>();
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            	// Returns one folder per storage volume; an entry can be null when a volume is not
            	// available, and such entries are skipped.
            	File[] files = getSherlockActivity().getExternalFilesDirs("appdata");
            	for (File i : files) {
            	    if(i != null && i.getAbsolutePath() != null){
            	    	Log.v("top21", "file=" + i.getAbsolutePath());
	            		// Each candidate gets a trailing separator; the contains, indexOf and
	            		// equals checks below compare these strings exactly with
	            		// DravirexEngineCommon.DRAVIREX_BASIC_DIR.
	            		String path = i.getAbsolutePath() + File.separator;
	            		list.add(path);
            	    }
            	}

            } else {
	            // Before KitKat: the app's external files folder, then a "Dravirex" folder on each
	            // storage root found by StorageUtils.
	            list.add(getSherlockActivity().getExternalFilesDir("appdata").toString() + File.separator);
            
	            for (StorageUtils.StorageInfo i : si) {
	                if(i != null && i.path != null){
	    	            String path = i.path + File.separator + "Dravirex" + File.separator;
	    	            list.add(path);
	                }
	            }
            }
            
            // With no candidate folders only a toast appears and no dialog opens.
            if(list.size() <= 0){
				Toast.makeText(getSherlockActivity(), getString(R.string.DRAVIREX_DATA_NO_STORES), Toast.LENGTH_LONG).show();
            } else {
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getSherlockActivity(), R.layout.multiplelinedropdown, list);
                spinner.setAdapter(dataAdapter);
                
                /* The current data directory has to be selectable; on KitKat and above it is added if missing */
                if(Build.VERSION.SDK_INT >= 19 && !list.contains(DravirexEngineCommon.DRAVIREX_BASIC_DIR) ){
                    // The ArrayAdapter holds this same list object, so an entry added after
                    // setAdapter still shows in the spinner.
                    list.add(DravirexEngineCommon.DRAVIREX_BASIC_DIR);
                } else if(!list.contains(DravirexEngineCommon.DRAVIREX_BASIC_DIR)){
    				// Before KitKat, a current folder that is not among the candidates ends the
    				// method with an error toast and no dialog.
    				Toast.makeText(getSherlockActivity(), getString(R.string.unexpexted_error), Toast.LENGTH_LONG).show();
                    return;
                }

                // Starts the spinner on the folder now in use, so pressing OK without a change
                // does nothing.
                spinner.setSelection(list.indexOf(DravirexEngineCommon.DRAVIREX_BASIC_DIR));

    			alert.setView(spinner);

                alert.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();

                        // Moves the data off the UI thread and returns 1 when moved, 0 when it
                        // failed, or -1 when the same folder was chosen.
                        AsyncTask<Integer, Integer, Integer> at = new AsyncTask<Integer, Integer, Integer> () {
                        	ProgressDialog _pd = null;
                            @Override
                            protected Integer doInBackground(Integer... params) {
                           
                            	/* Move all files */
                                try {

                                	String newPath = list.get(spinner.getSelectedItemPosition());
                                	// Choosing the current folder returns -1, and onPostExecute
                                	// then shows nothing.
                                	if(!newPath.equals(DravirexEngineCommon.DRAVIREX_BASIC_DIR)){
                                		File _newPath = new File(newPath);
                                		_newPath.mkdirs();
                                		
                                		Log.v("top21", "DravirexEngineSettingsFragment: copy directory from " + DravirexEngineCommon.DRAVIREX_BASIC_DIR + " to " + newPath);
                                		// Copies the whole tree into the new folder, keeping file
                                		// modification dates.
                                		FileUtils.copyDirectory(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR), _newPath, true);
                                		
                                		// Only logs the copied entries.
                                		for(File f : _newPath.listFiles()){
                                			Log.v("top21", "DravirexEngineSettingsFragment: file= " + f.getAbsolutePath());
                                		}

                                		Log.v("top21", "DravirexEngineSettingsFragment: delete directory " + DravirexEngineCommon.DRAVIREX_BASIC_DIR);
                                		try {
                                			// A failed delete of the old folder is only logged;
                                			// the move still counts as done.
                                			FileUtils.deleteDirectory(  new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR));
                                		} catch (IOException e) {
                                			e.printStackTrace();
                                		}
                                		                                		
                                		// The new path is stored only after copying and the delete attempt,
                                		// so a failed copy leaves the old path in place.
                                		getSherlockActivity().getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putString("app_basic_dir", newPath).commit();
                                		
                                		return 1;
                                	}
                                	
                                    return -1;
                                } catch (Exception e) {
                                	/* Remove the target directory again if moving failed */
                                    e.printStackTrace();
                                    // After a failed copy the target folder is removed again; the
                                    // stored path is unchanged because it is written only after a
                                    // finished copy.
                                    try {
	                                    String newPath = list.get(spinner.getSelectedItemPosition());
										File _newPath = new File(newPath);
										FileUtils.deleteDirectory( _newPath);
									} catch (IOException e1) {
										e1.printStackTrace();
									}
                                    return 0;
                                }
                            }
                            
                            @Override
                            protected void onPreExecute() {
                                _pd = new ProgressDialog(getSherlockActivity());
                                _pd.setTitle(getString(R.string.DRAVIREX_SOUTH));
                                _pd.setMessage(getString(R.string.DRAVIREX_DATA_MOVING));
                                _pd.setCancelable(false);
                                _pd.show();
                            }
                            
                            @Override
                            protected void onPostExecute(Integer success) {
                                try{
                                	_pd.dismiss();
                                	// 1 asks for a restart, 0 shows an error toast and -1 shows
                                	// nothing.
                                	if(success == 1){
                                		restartApp(getString(R.string.DRAVIREX_DATA_PATH_CHANGED));
                                	} else if(success == 0) {
                                		Toast.makeText(getSherlockActivity(), getString(R.string.DRAVIREX_DATA_CHANGE_ERROR), Toast.LENGTH_LONG).show();
                                	}
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        if (android.os.Build.VERSION.SDK_INT >= 11) {
                            at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            at.execute();
                        }
                    }
                });
                alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                alert.show();
            }
		}

		/**
		 * Shows info and restarts on confirm. Under DravirexEngineFragmentActivity it returns
		 * RESULT_OK with RESTART=true to the caller. Otherwise it finishes and starts the launch
		 * intent again. doRestart runs in both cases.
		 */
		private void restartApp(String info){
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setMessage(info).setCancelable(false)
			.setPositiveButton(getString(R.string.restart_app), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {

					if(getSherlockActivity() instanceof DravirexEngineFragmentActivity ){
				    	Intent resultIntent = new Intent();
						resultIntent.putExtra("RESTART", true);
						getSherlockActivity().setResult(Activity.RESULT_OK, resultIntent);
						getSherlockActivity().finish();
					} else {
						getSherlockActivity().finish();
						// The activity is finished first, then the package's launch intent is
						// started with FLAG_ACTIVITY_CLEAR_TOP.
						Intent i = getSherlockActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage( getSherlockActivity().getBaseContext().getPackageName() );
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
					}
					
					DravirexEngineCoreUtils.doRestart(getSherlockActivity());
			   }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		/**
		 * Reads a new around-me radius from a numeric text field and stores it through
		 * DravirexEngineCommon.
		 */
		private void showArroundMeDialog(){
			final EditText input;
			AlertDialog.Builder alert = new AlertDialog.Builder(getSherlockActivity());

            alert.setTitle(getString(R.string.AROUND_ME_RADIUS_TITLE));
            input = new EditText(getSherlockActivity());
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setHint(R.string.AROUND_ME_RADIUS_HINT);
            alert.setView(input);

            alert.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					try {
						// Empty input stores 5. A number too large for an int, such as
						// "99999999999", makes parseInt throw; the exception is caught and the
						// radius stays as it was.
						DravirexEngineCommon.setAroundMeRadius(getSherlockActivity(), (value.length()==0)?5:Integer.parseInt(value));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
                    // Refreshes the cached radius so the row shows the new value.
                    setDiskUsage();
                }
            });

            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                	dialog.dismiss();
                }
            });

            alert.show();
		}
		
		
		/**
		 * Adds up the bytes of the downloaded tours and POIs, plus articles when the magazine
		 * feature is on. For example, 3,670,016 bytes give itemsSize " (3.50MB)".
		 */
		private void setDiskUsage(){

			double size = 0;
			
			File _tour = new File(DravirexEngineCoreUtils.getDownloadTourFolderPath());
			size += getTotalDirectorySize(_tour);
			
			File _poi = new File(DravirexEngineCoreUtils.getDownloadPOIFolderPath());
			size += getTotalDirectorySize(_poi);
			
			if(DravirexEngineCommon.magazinAvailable){
				File _magazin = new File(DravirexEngineCoreUtils.getDownloadArticleFolderPath());
				size += getTotalDirectorySize(_magazin);
			}

			itemsSize = " (" + formatDirectorySize(size) + "MB)";

			// Reads the radius again so the around-me row stays in step with the stored value.
			aroundMeRadius = DravirexEngineCommon.getAroundMeRadius(getSherlockActivity());

			// The adapter is still null when this runs before onActivityCreated; only the fields
			// are updated then.
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}			   
		} 
		
		/**
		 * Rows appear in the order they are added here; rows for optional features are added only
		 * when their DravirexEngineCommon flag is set.
		 */
		private void buildList(){
			//Bilder löschen
			list.add(new DravirexEngineSettingsBean(POS_DELETE_PICTURE, getString(R.string.DELETE_PICTURES), R.string.DELETE));
			//Inhalte löschen
			if(DravirexEngineCommon.downloadableTousAndPois){
				list.add(new DravirexEngineSettingsBean(POS_DELETE_ITEMS, getString(R.string.DELETE_ITEMS), R.string.DELETE));
			}
			//ArroundMeRadius ändern
			list.add(new DravirexEngineSettingsBean(POS_DELETE_MAP, getString(R.string.AROUND_ME_RADIUS), R.string.CHANGE));
			//Karte löschen
			if(DravirexEngineCommon.gpsActive && DravirexEngineCommon.aroundMeActive){
				list.add(new DravirexEngineSettingsBean(POS_ARROUND_ME, getString(R.string.DELETE_MAP), R.string.DELETE));
			}
			if(DravirexEngineCommon.downloadableMaps){
				list.add(new DravirexEngineSettingsBean(POS_OFFLINE_MAPS, getString(R.string.OFFLINE_MAP), R.string.DOWNLOAD_ITEM));
			}
			if(DravirexEngineCommon.shouldFetchAllToursInListView){
				list.add(new DravirexEngineSettingsBean(POS_DOWNLOAD_ALL, getString(R.string.DRAVIREX_DOWNLOAD_ALL), R.string.DOWNLOAD_ITEM));
			}
			//Manual Update
			list.add(new DravirexEngineSettingsBean(POS_MANUAL_UPDATE, getString(R.string.DRAVIREX_MANUAL_UPDATE), R.string.DRAVIREX_MANUAL_UPDATE_BUTTON));
			
			//logged in as
			if(DravirexEngineCommon.enableLoginFunction){
				list.add(new DravirexEngineSettingsBean(POS_LOGGEDIN_AS, getString(R.string.login), R.string.login));
			}
			
			//App sprache
			list.add(new DravirexEngineSettingsBean(POS_CHANGE_LANGUAGE, getString(R.string.APP_LANGUAGE), R.string.CHANGE));
			//Datenort auf SDKarte Verschieben
			list.add(new DravirexEngineSettingsBean(POS_DATA_LOCATION, getString(R.string.DRAVIREX_DATA_STORE), R.string.CHANGE));
		}
		

		/**
		 * Adds the lengths of the top-level files and of the entries directly inside each
		 * subfolder; nothing deeper is walked. A null listFiles result throws, is caught, and the
		 * total counted so far is returned.
		 */
		private double getTotalDirectorySize(File cacheDir){
	        if (cacheDir == null) {
	            return 0;
	        }

	        long totalFileSize = 0;
	        try {
	            for (File file : cacheDir.listFiles()) {
	                if (file.isDirectory()) {
	                    for (File subfile : file.listFiles()) {
	                        if (file.isDirectory()) {
	                            totalFileSize += subfile.length();
	                        }
	                    }
	                } else {
	                    totalFileSize += file.length();
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return totalFileSize;
		}

		private String formatDirectorySize(double totalFileSize){
			// Converts bytes to megabytes with two decimals in the default locale, so 1,572,864
			// bytes become "1.50", or "1,50" under a German locale.
			return String.format("%.2f",  totalFileSize / (1024.0 * 1024.0));
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			
			// Redraws after any return from the login screen, whatever the result code, because
			// getView reads the login state from preferences each time.
			if(requestCode == ACTIVITY_RESULT_LOGIN && adapter != null){
				adapter.notifyDataSetChanged();
			}
			
			super.onActivityResult(requestCode, resultCode, intent);
		}
}
