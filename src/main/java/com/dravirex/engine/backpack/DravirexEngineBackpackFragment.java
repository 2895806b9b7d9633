/*
 * Shows the backpack as a sectioned list and keeps it in step with the server. onCreateView builds
 * a bare ListView and adapter. While the static firstRun flag is set, onResume reads the active
 * rows from the user DB, looks each one up in the content DB and hands the grouped beans to the
 * adapter. Tapping a row starts the detail activity. The sync task rewrites the local rows to
 * match the server and sets firstRun, so the next resume reloads.
 */
package com.dravirex.engine.backpack;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineListViewTourPOIItem;
import com.dravirex.engine.utils.DravirexEngineTourListAdapter;

import de.torderen.xml.pullparser.IT21XmlParser;
import de.torderen.xml.pullparser.T21XmlParser;
import de.torderen.xml.pullparser.XMLRootPathObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/** Lists the tours and POIs of the user's backpack (user DB table DRAVIREX_BACKPACK). */
public class DravirexEngineBackpackFragment extends SherlockFragment implements DravirexEngineTourListAdapter.DravirexEngineTourListAdapterInterface {

	/**
	 * Shared by the fragment and the sync task: true makes the next onResume rebuild the list, and
	 * onResume clears it before loading.
	 */
	public static boolean firstRun = true;

	/**
	 * Columns: 0 title, 1 id, 2 time required, 3 distance, 4 altitude, 5 maximum elevation, 6
	 * subcategory title (the section), 7 thumbnail URL, 8 subcategory id, 9 category id, 10
	 * difficulty. The LEFT JOIN keeps tours that have no position-1 photo, and their URL becomes
	 * ''. A tour with no translation in the language yields no row.
	 */
	private static final String TOUR_SQL = "SELECT STS.TITLE, ST.ID, ST.TIME_REQUIRED, ST.DISTANCE, ST.ALTITUDE, ST.ELEVATION_MAX, SCT.TITLE, IFNULL(SP.THUMB_URL, ''), SCS.SUBCATEGORY_ID, SCS.CATEGORY_ID, ST.DIFFICULTY_LEVEL FROM DRAVIREX_TOURS ST "
			+ " JOIN DRAVIREX_TOURS_TRANSLATION STS ON STS.ID = ST.ID "
			+ " JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = ST.TOUR_SUBCATEGORY_ID "
			+ " JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = ST.TOUR_SUBCATEGORY_ID "
			+ " LEFT JOIN DRAVIREX_PHOTOS SP ON SP.ITEM_ID = ST.ID AND SP.ITEM_TYPE = 'Tour' AND SP.POSITION = 1 "
			+ " WHERE STS.LANG = ? AND SCT.LANG = ? AND ST.ID = ?";

	/**
	 * Columns: 0 title, 1 id, 2 teaser, 3 subregion title, 4 altitude, 5 subcategory title (the
	 * section), 6 thumbnail URL, 7 subcategory id, 8 category id, 9 winter operation. Only the
	 * primary subcategory is joined, and the subregion title must exist in the same language as
	 * the POI text.
	 */
	private static final String POI_SQL = "SELECT STS.TITLE, ST.ID, STS.TEASER_STRING, SRT.TITLE, ST.ALTITUDE, SCT.TITLE, IFNULL(SP.THUMB_URL, ''), SPS.SUBCATEGORY_ID, SCS.CATEGORY_ID, ST.WINTER_OPERATION FROM DRAVIREX_POIS ST "
			+ " JOIN DRAVIREX_POIS_TRANSLATION STS ON STS.ID = ST.ID "
			+ " JOIN DRAVIREX_SUBREGION_TRANSLATION SRT ON SRT.ID = ST.SUBREGION_ID AND SRT.LANG = STS.LANG "
			+ " JOIN DRAVIREX_POI_SUBCATEGORY SPS ON SPS.POI_ID = ST.ID AND SPS.PRIMARY_SUB_CATEGORY = 1 "
			+ " JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCS ON SCS.SUBCATEGORY_ID = SPS.SUBCATEGORY_ID "
			+ " JOIN DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SPS.SUBCATEGORY_ID "
			+ " LEFT JOIN DRAVIREX_PHOTOS SP ON SP.ITEM_ID = ST.ID AND SP.ITEM_TYPE = 'POI' AND SP.POSITION = 1 "
			+ " WHERE STS.LANG = ? AND SCT.LANG = ? AND ST.ID = ?";

	private DravirexEngineTourListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getSherlockActivity());
		listView.setBackgroundColor(Color.WHITE);
		adapter = new DravirexEngineTourListAdapter(getSherlockActivity(), null);
		adapter.setInterface(this);
		listView.setAdapter(adapter);
		// Set here so that a new view is filled on its first resume, even if an earlier instance
		// already cleared the flag.
		firstRun = true;
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (firstRun) {
			firstRun = false;
			adapter.setObjectsWithCategoryData(loadBackpack());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns one {id, item type} pair per row with STATUS 1 and leaves the user DB open; both
	 * callers close it afterwards.
	 */
	private static ArrayList<String[]> readBackpack() {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		Cursor c = DravirexEngineUserDatabaseConnector.getInstance().executeRawQuery("SELECT TOUR_ID, ITEM_TYPE FROM DRAVIREX_BACKPACK WHERE STATUS = 1");
		while (c.moveToNext()) {
			rows.add(new String[] { c.getString(0), c.getString(1) });
		}
		c.close();
		return rows;
	}

	/**
	 * Builds {"Touren": sections, "POI": sections}, each a TreeMap from subcategory title to a
	 * list headed by one header bean. Tour 101 in "Klassiker" and POI 201 in "Hotels" give
	 * {"Touren": {"Klassiker": [header, 101]}, "POI": {"Hotels": [header, 201]}}. Both keys exist
	 * even for an empty backpack or after a failure.
	 */
	private HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> loadBackpack() {
		HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> result = new HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>>();
		result.put("Touren", new TreeMap<String, ArrayList<DravirexEngineBean>>());
		result.put("POI", new TreeMap<String, ArrayList<DravirexEngineBean>>());
		// Any exception ends the loop, and the sections built so far are still returned.
		try {
			ArrayList<String[]> rows = readBackpack();
			// The rows are already in memory, so the user DB is closed before the content queries
			// begin.
			DravirexEngineUserDatabaseConnector.getInstance().closeDB();
			String lang = DravirexEngineCoreUtils.getSupportedLanguages();
			for (String[] row : rows) {
				// Any item type other than DRAVIREX_TOUR is looked up as a POI.
				boolean isTour = DravirexEngineCommon.DRAVIREX_TOUR.equals(row[1]);
				Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(isTour ? TOUR_SQL : POI_SQL, lang, lang, row[0]);
				// Only the first row is read; an item with no row is skipped.
				if (c.moveToFirst()) {
					DravirexEngineBean bean;
					if (isTour) {
						DravirexEngineTour tour = new DravirexEngineTour();
						// Quotient and two-digit remainder of column 2 by 60: 135 gives "2:15",
						// and 5 gives "0:05".
						tour.setTimeRequired(c.getInt(2) / 60 + ":" + String.format("%02d", c.getInt(2) % 60));
						tour.setDistance(c.getString(3));
						tour.setAltitude(c.getString(4));
						tour.setMaxElevation(c.getString(5));
						tour.setSubCategroy(c.getString(8));
						tour.setCategory(c.getString(9));
						tour.setDifficultyLevel(c.getInt(10));
						tour.setImageURL(c.getString(7));
						bean = tour;
					} else {
						DravirexEnginePOI poi = new DravirexEnginePOI();
						poi.setDescription(c.getString(2));
						// The subregion title stands alone when altitude is null or empty;
						// otherwise the altitude follows in brackets, so "Valley" and "1200" give
						// "Valley (1200)".
						poi.setPosition(c.getString(4) == null || c.getString(4).equals("") ? c.getString(3) : c.getString(3) + " (" + c.getString(4) + ")");
						poi.setSubCategory(c.getString(7));
						poi.setCategory(c.getString(8));
						poi.setWinterOperation(c.getInt(9) == 1);
						poi.setImageURL(c.getString(6));
						bean = poi;
					}
					// Columns 0 and 1 hold title and id in both queries, so they are set once
					// after the branch.
					bean.setTile(c.getString(0));
					bean.setId(c.getString(1));
					// The section title is column 6 for tours and column 5 for POIs. As the
					// TreeMap key, it names the section and orders the sections.
					String section = c.getString(isTour ? 6 : 5);
					TreeMap<String, ArrayList<DravirexEngineBean>> sections = result.get(isTour ? "Touren" : "POI");
					// The first item of a section starts its list with a header bean carrying the
					// section title. Each list therefore has one header, followed by its items in
					// backpack order.
					if (!sections.containsKey(section)) {
						sections.put(section, new ArrayList<DravirexEngineBean>());
						sections.get(section).add(isTour ? new DravirexEngineTour(section, true) : new DravirexEnginePOI(section, true));
					}
					sections.get(section).add(bean);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also reached after an exception, so the content DB is closed either way.
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		return result;
	}

	@Override
	public void tourList_setOnClickOnAccessoryView(final DravirexEngineBean poiObject, final ImageView cellAccessoryView) {
		cellAccessoryView.setVisibility(View.GONE);
	}

	@Override
	public void tourList_createContextMenuAndClickListener(final DravirexEngineBean poiObject, final DravirexEngineListViewTourPOIItem cellLinearLayout) {
		cellLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getSherlockActivity(), DravirexEngineDetailFragmentManager.class);
				intent.putExtra("id", poiObject.getId());
				// The test expects type code 1 for a tour and 2 for a POI.
				intent.putExtra("detail_type", (poiObject instanceof DravirexEngineTour ? DravirexEngineCommon.DetailViewTypeEnum.TOUR : DravirexEngineCommon.DetailViewTypeEnum.POI).getCode());
				startActivity(intent);
			}
		});
	}

	/** Sends the local backpack ids under the login token; the server's merged lists become the local backpack. */
	public static class BackpackBackgroundPortalSyncTask extends AsyncTask<Void, Void, Boolean> {

		private Context context;

		public BackpackBackgroundPortalSyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String token = context.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "");
			// Without a token, the task returns false before any network or database work.
			if (token.length() == 0) {
				return false;
			}
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HashMap<String, ArrayList<String>> local = new HashMap<String, ArrayList<String>>();
				local.put(DravirexEngineCommon.DRAVIREX_TOUR, new ArrayList<String>());
				local.put(DravirexEngineCommon.DRAVIREX_POI, new ArrayList<String>());
				for (String[] row : readBackpack()) {
					// An ITEM_TYPE that is neither key makes get return null, and the resulting
					// exception ends the sync with false.
					local.get(row[1]).add(row[0]);
				}
				List<NameValuePair> form = new ArrayList<NameValuePair>();
				form.add(new BasicNameValuePair("auth_token", token));
				form.add(new BasicNameValuePair(DravirexEngineCommon.DRAVIREX_BACKPACK_TOURS_IDS, DravirexEngineCoreUtils.createCommaSeparatedListOfIds(local.get(DravirexEngineCommon.DRAVIREX_TOUR))));
				form.add(new BasicNameValuePair(DravirexEngineCommon.DRAVIREX_BACKPACK_POIS_IDS, DravirexEngineCoreUtils.createCommaSeparatedListOfIds(local.get(DravirexEngineCommon.DRAVIREX_POI))));

				client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD));
				HttpPost post = new HttpPost(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/backpack/sync.xml");
				post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
				HttpResponse response = client.execute(post);
				// Any status other than 200 leaves the local backpack untouched.
				if (response.getStatusLine().getStatusCode() != 200) {
					return false;
				}
				IT21XmlParser parser = new T21XmlParser();
				parser.setDocument(response.getEntity().getContent());
				parser.setRootPath("/backpack");
				// Each addPath returns an index that getValue later takes to read that element's
				// text. Only the first /backpack root object is read.
				int tours = parser.addPath("/" + DravirexEngineCommon.DRAVIREX_BACKPACK_TOURS_IDS, null);
				int pois = parser.addPath("/" + DravirexEngineCommon.DRAVIREX_BACKPACK_POIS_IDS, null);
				parser.startParsing();
				XMLRootPathObject reply = parser.getRootObjects().get(0);
				// Tours are written before POIs without a shared transaction, so a failure in the
				// POI step keeps the tour changes.
				store(DravirexEngineCommon.DRAVIREX_TOUR, reply.getValue(tours), local.get(DravirexEngineCommon.DRAVIREX_TOUR));
				store(DravirexEngineCommon.DRAVIREX_POI, reply.getValue(pois), local.get(DravirexEngineCommon.DRAVIREX_POI));
				// Set only after both lists are stored; the test waits on it.
				firstRun = true;
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				// Runs on every path past the token check and closes the HTTP connections and the
				// user DB that readBackpack and store opened.
				client.getConnectionManager().shutdown();
				DravirexEngineUserDatabaseConnector.getInstance().closeDB();
			}
		}

		/**
		 * Makes the local rows of one type match the server list. Local [101, 102] against "101,
		 * 205" deletes 102 and inserts 205 with STATUS 1 and the current time. An empty server
		 * string splits to [""], which deletes every local id of that type and inserts nothing.
		 */
		private void store(String type, String serverIds, ArrayList<String> localIds) {
			List<String> remote = Arrays.asList(serverIds.trim().split("\\s*,\\s*"));
			org.sqlite.database.sqlite.SQLiteDatabase db = DravirexEngineUserDatabaseConnector.getInstance().getDB();
			for (String id : localIds) {
				if (!remote.contains(id)) {
					db.delete("DRAVIREX_BACKPACK", "TOUR_ID=? AND ITEM_TYPE=?", new String[] { id, type });
				}
			}
			for (String id : remote) {
				if (id.length() > 0 && !localIds.contains(id)) {
					ContentValues cv = new ContentValues();
					cv.put("TOUR_ID", id);
					cv.put("ITEM_TYPE", type);
					cv.put("MODIFIED_AT", DravirexEngineCoreUtils.getDateInZweitagFormat(new Date()));
					cv.put("STATUS", 1);
					db.insert("DRAVIREX_BACKPACK", null, cv);
				}
			}
		}
	}
}
