/*
 * Background task that downloads one tour, place of interest or article, chosen by the exact
 * runtime class of the bean passed to execute. On success with an indicator view, it shows the
 * done icon, tags the view "downloaded" and records the item in the user database. On failure it
 * deletes that item's download folder. The optional dialog callback receives the outcome either
 * way.
 */
package com.dravirex.engine.utils;

import android.os.AsyncTask;
import android.widget.ImageView;

import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;

import de.torderen.tourguide.R;

public class DravirexEngineDownloadTourAndPOITask extends AsyncTask <DravirexEngineBean, String, Boolean>{
	
	private ImageView indicator;
	private DravirexEngineBean selectedItem;
	private DravirexEngineDialogDismissInterface dialogDismissInterface;
	
	public DravirexEngineDownloadTourAndPOITask(DravirexEngineDialogDismissInterface dialogDismissInterface) {
		this.dialogDismissInterface = dialogDismissInterface;
	}
	
	public DravirexEngineDownloadTourAndPOITask(DravirexEngineDialogDismissInterface dialogDismissInterface, ImageView indicator) {		
		this.indicator = indicator;
		this.dialogDismissInterface = dialogDismissInterface;
	}
	
	@Override
	protected Boolean doInBackground(DravirexEngineBean... params) {
		
		try {
			// Only the first parameter is used, and it is kept in a field because onPostExecute
			// needs it. The checks use class equality, not instanceof, so a bean of any other
			// class, subclasses included, downloads nothing and the task returns true.
			selectedItem = params[0];
			if (selectedItem.getClass().equals(DravirexEngineTour.class)){
				DravirexEngineDownloadTourPOIUtil.downloadTour(selectedItem);
			}
			else if (selectedItem.getClass().equals(DravirexEnginePOI.class)){
				DravirexEngineDownloadTourPOIUtil.downloadPOI(selectedItem);
			}
			else if (selectedItem.getClass().equals(DravirexEngineArticle.class)){
				DravirexEngineDownloadTourPOIUtil.downloadArticle(selectedItem);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
    @Override
    protected void onPostExecute(Boolean result) {
    	Log.v("EngineDownloadTourAndPOITask", "Finished with '"+result+"'");
		// A success with no indicator skips the icon change and the user database record. Only
		// callers that pass an ImageView get the item recorded.
		if (result && indicator != null){
			indicator.setImageResource(R.drawable.download_icon_done);
			indicator.setTag("downloaded");
			
			// ADD SUCCESSFULL DOWNLOADED ITEM TO TABLE IN USER DATABASE
			DravirexEngineUserDatabaseConnector.getInstance().addTourPOIWhenDownloaded(selectedItem);
			DravirexEngineUserDatabaseConnector.getInstance().closeDB();
		}
		else if (!result){
			// The German message says the folder is being deleted again after a download error.
			// The folder path is chosen with the same class tests as in doInBackground.
			Log.e("EngineDownloadTourAndPOITask", "FEHLER BEI DOWNLOAD: Ordner wird wieder gelöscht: "+selectedItem.getTile()+" - "+selectedItem.getId());
			if (selectedItem.getClass().equals(DravirexEngineTour.class)){
				DravirexEngineCoreUtils.deleteFolderWithRuntimeCommand(DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + selectedItem.getId());
			}
			else if (selectedItem.getClass().equals(DravirexEnginePOI.class)){
				DravirexEngineCoreUtils.deleteFolderWithRuntimeCommand(DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + selectedItem.getId());
			}
			else if (selectedItem.getClass().equals(DravirexEngineArticle.class)){
				DravirexEngineCoreUtils.deleteFolderWithRuntimeCommand(DravirexEngineCoreUtils.getDownloadArticleFolderPath() + "/" + selectedItem.getId());
			}
		}
		
		// The callback runs for both outcomes and receives the same boolean the task returned.
		if (dialogDismissInterface != null){
			dialogDismissInterface.dismissDialogWhenAsyncTaskFinished(result);
		}
		super.onPostExecute(result);
    }
}
