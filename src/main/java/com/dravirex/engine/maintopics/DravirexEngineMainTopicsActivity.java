/*
 * Reads the topic type and an optional POI id from the launching intent, picks an action bar title
 * and starts FetchData. FetchData queries topic rows joined with their translations for the
 * current language in the background. On the main thread it either hands the rows to
 * DravirexEngineMainTopicsAdapter or, when there are none, calls onLoaded at once. With rows, the
 * adapter calls onLoaded later, and that call dismisses the dialog and reveals the list.
 * Cancelling the dialog finishes the activity.
 */
package com.dravirex.engine.maintopics;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

import java.util.ArrayList;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Lists the main topics of one type for a POI. The list stays invisible behind a progress dialog
 * until the adapter reports that every description has loaded, or no topics were found.
 */
public class DravirexEngineMainTopicsActivity extends SherlockActivity {

	/**
	 * Needed before the title is chosen: a missing "type" extra leaves this null and type.equals
	 * throws in onCreate.
	 */
	String type = null;
	/**
	 * Bound as the POI_ID query parameter; it stays null when the intent has no id and the app
	 * type is not "hotel".
	 */
	String id = null;
	
	ListView listView = null;
	
	/**
	 * Set to null after the first dismiss, so repeated onLoaded calls do not dismiss it again.
	 */
	ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.maintopics_view);
       
        
        listView = (ListView) findViewById(R.id.listView);
        listView.setVisibility(View.INVISIBLE);
        
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.isloading)+"...");
       
        progressDialog.setCancelable(true);
     
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
				
			}
		});
        
        progressDialog.show();
        
        // getExtras() is dereferenced directly, so the intent must carry extras.
        type = this.getIntent().getExtras().getString("type");
		
		if(this.getIntent().getExtras().getString("id") != null) {
			id = this.getIntent().getExtras().getString("id");
		}
		// In hotel mode the current POI number becomes the id string; for example, 42 becomes
		// "42".
		if(id == null && DravirexEngineCommon.appType.equals("hotel")) {
			id = DravirexEngineCommon.currentPOI+"";
		}
		
		Log.v("breakdevHOTEL", "onCreateDravirexEngineMainTopicsActivity: type="+type+"; id="+id);
				
	    ActionBar actionBar = getSupportActionBar();
	
	    
	    String title = getResources().getString(R.string.app_name);
	    
	    // Any other type keeps the app name as its title.
	    if(type.equals("recreation")) {
	    	title = getString(R.string.recreation);
	    } else if(type.equals("rooms_and_kitchen")) {
	    	title = getString(R.string.romms_and_kitchen);
	    }
	    
	    actionBar.setTitle(title);
	    
	    
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    
		
		FetchData fetchData = new FetchData();
	    // doInBackground ignores the 0 argument; the query reads the id and type fields instead.
	    fetchData.execute(0);
        
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    if (item.getItemId() ==android.R.id.home) {
	         onBackPressed();
	         handled = true;
	    }
	    
	    if(!handled) handled = super.onOptionsItemSelected(item);
	    return handled;
	}
	
	
	/**
	 * Runs once loading has ended, whether or not entries were found; any exception from
	 * dismissing or showing the list is ignored.
	 */
	public void onLoaded() {
		
		Log.v("breakdevHOTEL", "onLoaded webviews");
		try {
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			listView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		
		}
	}
	
	 private class FetchData extends AsyncTask<Integer, Integer, ArrayList<DravirexEngineMainTopicsElement>> {



			@Override
			protected ArrayList<DravirexEngineMainTopicsElement> doInBackground(Integer... arg0) {
				
				ArrayList<DravirexEngineMainTopicsElement> dataContent = new ArrayList<DravirexEngineMainTopicsElement>();
				
				try {
					
					DravirexEngineDatabaseConnector dbC =  DravirexEngineDatabaseConnector.getInstance();
					

					
					SQLiteDatabase db = dbC.getDB();
					
					String query="SELECT STT.TITLE,STT.DESCRIPTION,STT.SECONDARY_TEXT_PREVIEW,ST.IMAGE_1_LARGE_URL,ST.IMAGE_2_LARGE_URL,ST.IMAGE_3_LARGE_URL FROM " +
							"DRAVIREX_MAIN_TOPICS ST JOIN DRAVIREX_MAIN_TOPIC_TRANSLATIONS STT ON ST.ID = STT.ID " +
							"WHERE STT.LANG= ? AND ST.POI_ID= ? AND ST.MAIN_TOPIC_TYPE= ? " +
							"ORDER BY ST.ID ASC";
				
					// The parameters fill LANG, POI_ID and MAIN_TOPIC_TYPE in that order, and
					// column indices 0 to 5 follow the SELECT list.
					Cursor c = db.rawQuery(query, new String[]{DravirexEngineCoreUtils.getSupportedLanguages(),id,type});
					try {
					while(c.moveToNext()) {
						
						DravirexEngineMainTopicsElement newElement = new DravirexEngineMainTopicsElement();
						// A null TITLE or SECONDARY_TEXT_PREVIEW makes trim() throw; the catch
						// below then clears the list, so nothing is shown.
						newElement.setTitle(c.getString(0).trim());
						newElement.setDescription(c.getString(1));
						newElement.setSlogan(c.getString(2).trim());
						// The three image URL columns are added in column order: 3, 4, 5.
						newElement.addImage(c.getString(3));
						newElement.addImage(c.getString(4));
						newElement.addImage(c.getString(5));
						
						dataContent.add(newElement);
						
					}
					} finally {
						// The cursor is closed even when building a row throws.
						c.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Clearing turns a failure into an empty result, so onPostExecute ends loading
					// instead of showing partial rows.
					dataContent.clear();
				}
				
				
				if(dataContent.size() <= 0) {
					Log.v("breakdevHOTEL", "onCreateDravirexEngineMainTopicsActivity: No entries to display");
				} else {
					Log.v("breakdevHOTEL", "onCreateDravirexEngineMainTopicsActivity: I found "+dataContent.size()+" entries for this view to display ");
				}
				
				return dataContent;
				
			}
			
			@Override
			protected void onPostExecute(final ArrayList<DravirexEngineMainTopicsElement> result) {
				
				super.onPostExecute(result);
				// On an empty result no adapter is set, so loading ends here at once.
				if(result.size() > 0 ) {
					DravirexEngineMainTopicsAdapter adapter = new DravirexEngineMainTopicsAdapter(DravirexEngineMainTopicsActivity.this, LayoutInflater.from(DravirexEngineMainTopicsActivity.this));
					adapter.setData(result);
					// From here the adapter's WebViews decide when onLoaded runs.
					listView.setAdapter(adapter);
				} else {
					onLoaded();
				}
			}
			
	 } 

}
