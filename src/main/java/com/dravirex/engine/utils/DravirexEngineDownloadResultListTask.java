/*
 * Background task that caches images and route data for lists of tour and place-of-interest ids
 * into per-id folders, then asks the result list to refresh. Downloads start only when the id's
 * folder is newly created, so ids whose folder already exists are skipped. URLs are read from the
 * photo and GPX tables, and each image is saved under the md5 of its URL. The folderDir field is
 * shared between the loops, download and the error cleanup.
 */
package com.dravirex.engine.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dravirex.engine.database.DravirexEngineDatabaseConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class DravirexEngineDownloadResultListTask extends AsyncTask <Void, String, Boolean>{
	
	/**
	 * Reassigned at the start of each iteration. download writes into it and the cleanup deletes
	 * it, so it must name the current id's folder before either is called.
	 */
	private String folderDir;
	private DravirexEngineRefreshResultTableList refreshResultTableList;
	private ArrayList<Integer> tourIds;
	private ArrayList<Integer> poiIds;
	
	
	public DravirexEngineDownloadResultListTask(DravirexEngineRefreshResultTableList refreshResultTableList, ArrayList<Integer> tourIds, ArrayList<Integer> poiIds) {		
		this.refreshResultTableList = refreshResultTableList;
		this.tourIds = tourIds;
		this.poiIds = poiIds;
		Log.v("EngineDownloadResultListTask", "tourIds " + this.tourIds + " poiIds " + this.poiIds);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		try {
			
			// tourIds and poiIds
			for (int id : tourIds ){
				
				folderDir = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + id;
				
				File selectedTourFile = new File(folderDir);
				// success stays false when the folder already exists, and mkdirs also returns
				// false when creation fails. Either way the id is skipped.
				boolean success = false;
				if (!selectedTourFile.exists()) {
					success = selectedTourFile.mkdirs();
				}
				if (success) {
					Log.v("EngineDownloadResultListTask", "Successful creation of '" + id + "' folder");
					
					try {
					Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'Tour' AND ITEM_ID = ?", id);
					try {
						while(photoURLStmt.moveToNext()){
							download(photoURLStmt.getString(0));
						}
					} finally {
						photoURLStmt.close();
					}
					
					// ORDER BY ID with LIMIT 1 fetches only the thumbnail of the lowest-id photo
					// of the item.
					Cursor photoURLStmt2 = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT THUMB_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'Tour' AND ITEM_ID = ? ORDER BY ID LIMIT 1", id);
					try {
						while(photoURLStmt2.moveToNext()){
							download(photoURLStmt2.getString(0));
						}
					} finally {
						photoURLStmt2.close();
					}
					
					Cursor photoURLStmt3 = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT URL, IMAGE_URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?", id);
					try {
					while(photoURLStmt3.moveToNext()){
						// Column 0 is route data, saved as <id>.json inside the folder. Column 1
						// is an image, stored like the photos.
						DravirexEngineCoreUtils.downloadJSONFromServer(photoURLStmt3.getString(0), folderDir + "/" + id + ".json");	
						download(photoURLStmt3.getString(1));
					}
					} finally {
						photoURLStmt3.close();
					}
					} catch (Exception e) {
						// A failure for one id deletes that id's folder and the loop moves on to
						// the next id. Removing the partial folder matters because an existing
						// folder makes later runs skip the id.
						e.printStackTrace();
						deleteFolderAndSubFilesOnError(folderDir);
					}
					
					// The database is closed after every id whose folder was created, whether or
					// not its downloads succeeded.
					DravirexEngineDatabaseConnector.getInstance().closeDB();
				}
			}
			
			for (int id : poiIds){
				
				folderDir = DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + id;
				
				File selectedPOIFile = new File(folderDir);
				boolean success = false;
				if (!selectedPOIFile.exists()) {
					success = selectedPOIFile.mkdirs();
				}
				if (success) {
					Log.v("EngineDownloadResultListTask", "Successful creation of '" + id + "' folder");
					
					try {
					Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='POI' AND ITEM_ID = ?", id);
					try {
						while(photoURLStmt.moveToNext()){
							download(photoURLStmt.getString(0));
						}
					} finally {
						photoURLStmt.close();
					}
					
					Cursor photoURLStmt2 = DravirexEngineDatabaseConnector.getInstance().executeRawQuery("SELECT THUMB_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'POI' AND ITEM_ID = ? ORDER BY ID LIMIT 1", id);
					try {
						while(photoURLStmt2.moveToNext()){
							download(photoURLStmt2.getString(0));
						}
					} finally {
						photoURLStmt2.close();
					}
					} catch (Exception e) {
						e.printStackTrace();
						deleteFolderAndSubFilesOnError(folderDir);
					}
					
					DravirexEngineDatabaseConnector.getInstance().closeDB();
				}
			}
		}
		catch(Exception e){
			// Reached only by errors outside the per-id handling, such as folder creation or
			// closeDB throwing. It removes the folder folderDir last named and abandons the
			// remaining ids.
			e.printStackTrace();
			deleteFolderAndSubFilesOnError(folderDir);
		}
		
		// Returns true whatever happened; onPostExecute uses the value only for its log line.
		return true;
	}
	
	/*
	 * DELETE FILES IN FOLDER AND THE FOLDER ITSELF IF AN ERROR OCCURED DURING DOWNLOAD OPERATION
	 */
	private void deleteFolderAndSubFilesOnError(String folderDir){
		// Deletes only the direct children and then the folder. Deleting a directory fails while
		// it still has contents, so nested subfolders would leave it in place.
		File selectedTourFile = new File(folderDir);
		if(selectedTourFile.exists()){
			for (File file : selectedTourFile.listFiles()){
				file.delete();
			}
			selectedTourFile.delete();
		}
	}
	
	private boolean download(String url) throws MalformedURLException, IOException {
		
		// The file name is the md5 of the URL, so the same URL always maps to the same file in a
		// folder and a repeat download overwrites it.
		String filename = String.valueOf(DravirexEngineCoreUtils.md5(url));
		File f=new File(folderDir, filename);
		
        Bitmap bitmap = DravirexEngineCoreUtils.downloadBitmap(url);
        
        FileOutputStream out = new FileOutputStream(f);
        try {
        	// PNG is lossless, so the quality value 80 has no effect. If downloadBitmap returns
        	// null this call throws a NullPointerException, which the caller turns into deleting
        	// the folder.
        	bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
        } finally {
        	if(out != null){
        		out.close();
        	}
        }
        return true;
    }
	
    @Override
    protected void onPostExecute(Boolean result) {
    	Log.v("EngineDownloadResultListTask", "Finished with '"+result+"'");
    	// Runs on the UI thread after doInBackground, so the listener can update views directly.
    	refreshResultTableList.refreshResultTableListWhenAsyncTaskFinished();
		super.onPostExecute(result);
    }
}
