/*
 * Finds a tour's height-profile image URL in DRAVIREX_GPX when the object is constructed, and
 * keeps the URL and its md5 in static fields. The getters use those fields to load the bitmap from
 * a file named by the md5 inside the tour folder, or to stream it from the URL. getBitmap tries
 * the file first and then the network, getOfflineBitmap uses only the file, and getOnlineBitmap
 * uses only the network. Because the fields are static, the most recently constructed instance
 * decides what every instance returns.
 */
package com.dravirex.engine.heightprofile.provider;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class DravirexEngineHeightProfileBitmapProvider {
	private static String pictureURL;
	
	private static String	md5;
	private static String	tourFolder;
	
	public DravirexEngineHeightProfileBitmapProvider(int tourID) {
		tourFolder = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + tourID + "/";
		
		try {
			
			// Cleared first so that a tour with no matching row leaves no URL from an earlier
			// tour.
			pictureURL = null;
			
			String sql = "SELECT IMAGE_URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?";
			
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql, new Object[] { tourID });
			
			if (cursor.moveToNext()) {
				pictureURL = cursor.getString(0);
			}
			cursor.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
			
			Log.v("HeightProfileBitmapProvider", "pictureUrl is: " + pictureURL);
			if (pictureURL != null) {
				// The md5 of the URL serves as the cached image's file name inside the tour
				// folder.
				md5 = DravirexEngineCoreUtils.md5(pictureURL);
			}
			Log.v("HeightProfileBitmapProvider", "pictureUrl is: " + pictureURL);
			Log.v("HeightProfileBitmapProvider", "md5 is: " + md5);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap getBitmap() {
		Log.v("HeightProfileBitmapProvider", "md5 is: " + md5);
		Log.v("HeightProfileBitmapProvider", "tourFolder is: " + tourFolder);
		// Without an md5 there is neither a file name nor a known URL, so null is returned at
		// once.
		if (md5 == null)
			return null;
		File pictureCheck = new File(tourFolder, md5);
		
		if (pictureCheck.exists()) {
			return BitmapFactory.decodeFile(pictureCheck.getAbsolutePath());
		} else
			try {
				URL url = new URL(pictureURL);
				url.openConnection();
				// The stream is decoded directly, and the downloaded image is not written to the
				// tour folder here.
				InputStream is = url.openStream();
				try {
					BufferedInputStream bis = new BufferedInputStream(is);
					return BitmapFactory.decodeStream(bis);
				} finally {
					// Runs after decoding, so the stream is closed whether decodeStream returns or
					// throws.
					is.close();
				}
			} catch (Exception e) {
				Log.e("top21", "Error Downloading HeightProfile Bitmap");
				e.printStackTrace();
				return null;
			}
	}
	
	public Bitmap getOfflineBitmap() {
		if (md5 == null)
			return null;
		File pictureCheck = new File(tourFolder, md5);
		if (pictureCheck.exists())
			return BitmapFactory.decodeFile(pictureCheck.getAbsolutePath());
		else
			return null;
	}
	
	/**
	 * Has no md5 guard. A null pictureURL makes new URL throw MalformedURLException, which the
	 * catch turns into null.
	 */
	public Bitmap getOnlineBitmap() {
		try {
			URL url = new URL(pictureURL);
			url.openConnection();
			InputStream is = url.openStream();
			try {
				BufferedInputStream bis = new BufferedInputStream(is);
				return BitmapFactory.decodeStream(bis);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e("top21", "Error Downloading HeightProfile Bitmap");
			e.printStackTrace();
			return null;
		}
	}
	
}
