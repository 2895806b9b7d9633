/*
 * Loads a tour track as a JSON list of vertices, draws it as an osmdroid PathOverlay and records
 * the track's bounding box and centre. The constructor reads the tour's remote URL from the
 * database. It then parses a package file that was downloaded earlier if one exists; otherwise it
 * downloads the JSON into JSON_LOCAL_PATH and parses that. readAndParse takes the "vertices" array
 * and passes it to setPath. setPath rebuilds the overlay's points, computes the bounds, sets the
 * stroke and appends the overlay to the caller's overlay list. Exceptions raised after the colour
 * is parsed are printed and swallowed, so callers must allow getBox to return null.
 */
package com.dravirex.engine.map.provider;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;

public class DravirexEnginePathProvider {

	private PathOverlay pov;

	private Context context;
	/**
	 * Set only inside the vertex loop, which starts at the second vertex, so a track with fewer
	 * than two vertices or a failed download leaves it null.
	 */
	private BoundingBoxE6 bb;
	/**
	 * Holds the midpoint of the longitude range in degrees, not its width; the same applies to
	 * latspan.
	 */
	private double lonspan;
	private double latspan;
	private int color;

	private List<Overlay> mapOverlays;

	/**
	 * Provides the tour track on a map (osmdroid PathOverlay).
	 * 
	 * @param context
	 * @param Mapoverlays
	 *            overlay list the path is added to
	 * @param pOverlay
	 *            overlay that holds the track
	 * @param color
	 *            in hexa decimal format as string
	 * @param markerID
	 *            tour ID
	 * @throws Exception
	 */
	public DravirexEnginePathProvider(Context context,
			List<Overlay> Mapoverlays, PathOverlay pOverlay, String color,
			int markerID) throws Exception {
		this.mapOverlays = Mapoverlays;
		this.pov = pOverlay;
		// Color.parseColor runs before the try block, so a colour string it cannot parse makes the
		// constructor throw.
		this.color = Color.parseColor(color);
		this.context = context;

		try {

			// Check tour id and get remote url from db

			String adresse = null;

			// The tour ID is bound to the ? placeholder; only the first URL row is read.
			String checkQuery = "SELECT URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?";
			Cursor checkStmt = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(checkQuery, markerID);
			if (checkStmt.moveToNext()) {
				adresse = checkStmt.getString(0);

			}
			checkStmt.close();
			// The shared connection is closed right after the URL is read. adresse stays null when
			// the tour has no DRAVIREX_GPX row.
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			// mkdirs also creates any missing parent directories of the download folder.
			if (!(new File(DravirexEngineCommon.JSON_LOCAL_PATH).exists()))
				new File(DravirexEngineCommon.JSON_LOCAL_PATH).mkdirs();

			// Download target for tour 12: JSON_LOCAL_PATH followed by "12.json".
			String localPath = DravirexEngineCommon.JSON_LOCAL_PATH
					+ markerID
					+ ".json";


			// Pre-downloaded package file for tour 12: "<tour folder>/12/12.json".
			String local = DravirexEngineCoreUtils.getDownloadTourFolderPath()
					+ "/" + markerID
					+ "/" + markerID + ".json";
			Log.v("breakdev",
					"DravirexEnginePathProvider: path task remote: " + adresse
							+ "; local: " + local);

			// prefer a downloaded tour package, otherwise fetch the track
			File f = new File(local);
			if (f.exists()) {
				readAndParse(local);
			} else {
				// On a failed download no overlay is added and getBox returns null.
				boolean isDownloaded = DravirexEngineCoreUtils
						.downloadJSONFromServer(adresse, localPath);
				if (isDownloaded)
					readAndParse(localPath);
				else
					bb = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void clearPath() {
		pov.clearPath();
	}

	private void setPath(JSONArray js) {
		pov.clearPath();

		try {
			// Each element's string form has its brackets stripped and is split on commas, with
			// the first value taken as latitude and the second as longitude; "[46.5,11.3]" becomes
			// "46.5,11.3", giving lat 46.5 and lon 11.3.
			String stra = js.getString(0);
			stra = stra.replaceAll("\\]", "");
			stra = stra.replaceAll("\\[", "");
			String[] strb = stra.split(",");

			Log.v("top21", "Add GeoPoint: " + strb[0] + "  " + strb[1]);

			GeoPoint p = new GeoPoint(Double.valueOf(strb[0]),
					Double.valueOf(strb[1]));
			pov.addPoint(p);
			// Minimum and maximum are tracked in E6 micro-degrees stored as doubles and divided by
			// 1E6 when the box is built.
			double latmin = p.getLatitudeE6();
			double latmax = p.getLatitudeE6();
			double lonmin = p.getLongitudeE6();
			double lonmax = p.getLongitudeE6();

			for (int i = 1; i < js.length(); i++) {
				String str = js.getString(i);
				str = str.replaceAll("\\]", "");
				str = str.replaceAll("\\[", "");
				String str2[] = str.split(",");
				GeoPoint p1 = new GeoPoint(Double.valueOf(str2[0]),
						Double.valueOf(str2[1]));
				pov.addPoint(p1);
				if (p1.getLatitudeE6() > latmax)
					latmax = p1.getLatitudeE6();
				if (p1.getLatitudeE6() < latmin)
					latmin = p1.getLatitudeE6();
				if (p1.getLongitudeE6() > lonmax)
					lonmax = p1.getLongitudeE6();
				if (p1.getLongitudeE6() < lonmin)
					lonmin = p1.getLongitudeE6();

				// Rebuilt on every iteration as north, east, south, west, so after the loop it
				// covers all points read.
				bb = new BoundingBoxE6(latmax / 1E6, lonmax / 1E6,
						latmin / 1E6, lonmin / 1E6);
				// Midpoint example: latitudes 46.0 to 46.4 give 46.2.
				latspan = (latmax / 1E6 + latmin / 1E6) / 2;
				lonspan = (lonmax / 1E6 + lonmin / 1E6) / 2;

			}

		} catch (Exception e) {
			// A parse error stops adding points, but the paint is still set and the overlay is
			// still added with the points read so far.
			Log.e("top21", "PathProvider error setPath");
			e.printStackTrace();
		}
		Paint p = new Paint();
		p.setColor(color);
		p.setStyle(Paint.Style.STROKE);
		// Stroke width is 4 dp converted to pixels and truncated to an int.
		p.setStrokeWidth((int) DravirexEngineCoreUtils.dpToPixelConverter(context, 4));

		p.setAntiAlias(true);
		pov.setPaint(p);
		// Each call appends the overlay to the list again.
		mapOverlays.add(pov);

	}

	public PathOverlay getOverlay() {
		return pov;

	}

	public List<Overlay> getPath() {
		return mapOverlays;

	}

	/**
	 * Reads the whole file line by line, joins the lines with "\n" and parses the result.
	 * optJSONArray returns null when "vertices" is missing; setPath catches the resulting
	 * exception and still adds an empty overlay.
	 */
	private void readAndParse(String filepath) throws Exception {

		InputStream in = new BufferedInputStream(new FileInputStream(filepath));
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {

			sb.append(line + "\n");
		}
		reader.close();

		String result = sb.toString();
		JSONObject jObject = new JSONObject(result);
		JSONArray js = jObject.optJSONArray("vertices");
		setPath(js);

	}

	public BoundingBoxE6 getBox() {

		return bb;
	}

	public double getlonspan() {
		return lonspan;
	}

	public double getlatspan() {
		return latspan;
	}
}
