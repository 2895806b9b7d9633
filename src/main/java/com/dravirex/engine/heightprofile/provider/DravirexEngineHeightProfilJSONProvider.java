/*
 * Loads a tour's profile JSON text. It reads <download tour folder>/<tourID>/<tourID>.json if that
 * file exists. Otherwise, when onInternet is true, it looks up the tour's URL in DRAVIREX_GPX,
 * downloads the file to JSON_LOCAL_PATH and reads that copy back. The text lives in a static
 * field, so a constructor must run before any getter, and each later constructor replaces what
 * every instance sees. The three getters parse the whole string again on each call. They read
 * elevation_per_pixel, axis.km.x and axis.km.y, and return null when parsing fails.
 */
package com.dravirex.engine.heightprofile.provider;

import android.database.Cursor;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.heightprofile.objects.DravirexEngineLocateMePoint;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DravirexEngineHeightProfilJSONProvider {
	/**
	 * Static, so every instance reads the string set by the latest constructor. If the file is
	 * missing and onInternet is false, it is null.
	 */
	private static String jsonString;
	/**
	 * Static like jsonString; holds the folder of the tour given to the latest constructor, with a
	 * trailing slash.
	 */
	private static String tourFolder;

	public String getJsonString() {
		return jsonString;
	}

	public DravirexEngineHeightProfilJSONProvider(int tourID, boolean onInternet) {
		// For tourID 7 the file checked is <download tour folder>/7/7.json.
		tourFolder = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + tourID + "/";
		File jsonFile = new File(tourFolder + tourID + ".json");
		if (!jsonFile.exists()) {
			jsonString = onInternet ? downloadJson(tourID) : null;
		} else {
			jsonString = jsonToString(jsonFile);
		}
	}

	public ArrayList<DravirexEngineLocateMePoint> getHeightPerPixel() {
		JSONObject jsonobject;
		// Without JSON text there is nothing to parse, so the caller gets null rather than an
		// empty list.
		if (jsonString == null)
			return null;
		try {

			jsonobject = new JSONObject(jsonString);
			JSONArray jA = jsonobject.getJSONArray("elevation_per_pixel");
			ArrayList<DravirexEngineLocateMePoint> pointArray = new ArrayList<DravirexEngineLocateMePoint>();

			for (int i = 0; i < jA.length(); i++) {

				JSONArray innerJA = jA.getJSONArray(i);

				// Each inner array is read as [lat, lon, height]: [47.1, 11.2, 412] becomes a
				// point at 47.1/11.2 with hhm 412. An inner array shorter than three elements
				// throws JSONException, which drops the whole result to null.
				DravirexEngineLocateMePoint temp = new DravirexEngineLocateMePoint(innerJA.getDouble(0), innerJA.getDouble(1), innerJA.getInt(2));

				pointArray.add(temp);

			}

			return pointArray;

		} catch (JSONException e) {
			Log.e("top21", "Error Parsing json for HeightProfile");
			e.printStackTrace();
		}
		return null;
	}

	public String[][] getdistanceKm() {
		String distanceKm[][] = null;
		JSONObject jsonobject;

		try {

			jsonobject = new JSONObject(jsonString);
			JSONObject axis = jsonobject.getJSONObject("axis");
			JSONObject km = axis.getJSONObject("km");
			JSONArray x = km.getJSONArray("x");
			distanceKm = new String[x.length()][2];
			for (int i = 0; i < x.length(); i++) {
				// Each x entry is read as a string, and its brackets are stripped before splitting
				// on commas: "[2.5,100]" becomes {"2.5", "100"}. Only the first two parts are
				// kept. An entry without a comma throws ArrayIndexOutOfBoundsException, which the
				// broad catch turns into a null result.
				String[] tempString = x.getString(i).replaceAll("\\[", "").replaceAll("\\]", "").split(",");
				distanceKm[i][0] = tempString[0];
				distanceKm[i][1] = tempString[1];

			}
			return distanceKm;

		} catch (Exception e) {
			Log.e("top21", "Error getdistanceKm");

			e.printStackTrace();
		}

		return null;
	}

	public String[][] getHeightMeter() {
		String heightMeter[][];
		JSONObject jsonobject;
		try {

			jsonobject = new JSONObject(jsonString);
			JSONObject axis = jsonobject.getJSONObject("axis");

			JSONObject km = axis.getJSONObject("km");
			JSONArray y = km.getJSONArray("y");

			heightMeter = new String[y.length()][2];
			for (int i = 0; i < y.length(); i++) {
				// Same split as in getdistanceKm, applied to the y entries: "[0,850]" yields {"0",
				// "850"}.
				String[] tempString = y.getString(i).replaceAll("\\[", "").replaceAll("\\]", "").split(",");

				heightMeter[i][0] = tempString[0];
				heightMeter[i][1] = tempString[1];
			}

			return heightMeter;

		} catch (Exception e) {
			Log.e("top21", "(HeightProfileJSONProvider) Error getHeightMeter");
			e.printStackTrace();
		}
		return null;
	}

	private String downloadJson(int tourID) {
		String adresse = null;

		try {

			String sql = "SELECT URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?";

			// The tour id is bound as a query parameter. If no row matches, adresse stays null and
			// is still passed to the download.
			Cursor cursor = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql, new Object[] { tourID });

			if (cursor.moveToNext()) {
				adresse = cursor.getString(0);

			}
			cursor.close();
			// Both the cursor and the shared database connection are closed before the network
			// call, so no database resource stays open during the download.
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			File file = new File(DravirexEngineCommon.JSON_LOCAL_PATH);
			if (!file.exists())
				Log.v("debugJSON", "JSON_LOCALPATH DOES NOT EXIST");

			// The download goes to JSON_LOCAL_PATH and not to the tour folder that the constructor
			// checks.
			String localPath = DravirexEngineCommon.JSON_LOCAL_PATH + tourID + ".json";

			Log.v("top21", "adresse: " + adresse + "; localPath: " + localPath);

			DravirexEngineCoreUtils.downloadJSONFromServer(adresse, localPath);

			// The file just written is read back line by line, and each line ends with '\n'.
			InputStream is = new BufferedInputStream(new FileInputStream(DravirexEngineCommon.JSON_LOCAL_PATH + tourID + ".json"));

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			reader.close();
			return sb.toString();
		} catch (Exception e) {
			Log.e("top21", "HeightProfilProvider: Error downloading or opening json");

			return null;
		}

	}

	/**
	 * Reads the whole file and appends '\n' after each line. An IOException gives null instead of
	 * partial text.
	 */
	private String jsonToString(File jsonFile) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(jsonFile));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return text.toString();
	}

}
