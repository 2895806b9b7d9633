package com.dravirex.engine.detail;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineDialogDismissInterface;
import com.dravirex.engine.utils.DravirexEngineRatingCountInterface;

import de.torderen.tourguide.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class DravirexEngineDetailFragment extends SherlockFragment implements
		DravirexEngineDialogDismissInterface, DravirexEngineStartupListener,
		DravirexEngineRatingCountInterface {

	/** Id of the current detail Item */
	protected int detail_id = -10;

	/** Type of the current detail Item */
	protected int detail_type = -10;

	/** Progress Dialog for Dravirex Engine Import State */
	protected ProgressDialog progressDialog;

	/**
	 * to make sure if the import is called ! work as a semaphore to avoid
	 * double display !
	 */
	protected int importComplete = 0;

	/** to show rating counter */
	int remote_rating = -1;
	boolean localRatingFallback = false;

	/** array holding nearby items */
	protected HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> nearbyItems = new HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>>();

	/***********************************************************************
	 * Nearby Backgrounds
	 */

	/** Background for the Tour Category */
	Bitmap tourScaledBitmap = null;

	/** Background for Magazine category */
	Bitmap magazinScaledBitmap = null;

	/** Background for POI category */
	Bitmap poiScaledBitmap = null;

	/**
	 * Fetches Nearby Tours Items
	 */
	protected void fetchNearbyTours() {

		try {

			String nearByToursSQLString = "SELECT "
					+ "DISTINCT " // Titel
					+ "STS.TITLE AS TITLE, "
					// ID
					+ "ST.ID, "
					// TIME_REQUIRED
					+ "ST.TIME_REQUIRED, "
					// DISTANCE
					+ "ST.DISTANCE, "
					// Altitude
					+ "ST.ALTITUDE,"
					// ELEVATION_MAX
					+ "ST.ELEVATION_MAX, "
					// SUBCATOGRY TITLE
					+ "SCT.TITLE AS CAT_TITLE, "
					// THUMB_URL
					+ "SP.THUMB_URL, "
					// SUB CAT ID
					+ "SS.ID AS 'SUBCAT', "
					// CATORGY ID
					+ "SCSREL.CATEGORY_ID AS 'CAT',"
					// Difficulty Level
					+ "ST.DIFFICULTY_LEVEL "
					// FROM
					+ "FROM "
					+ "DRAVIREX_TOURS ST "
					+ "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID "
					// POIS
					+ "JOIN DRAVIREX_TOURS_POIS STP ON STP.TOUR_ID = ST.ID "
					// TRANSLATION
					+ "JOIN DRAVIREX_TOURS_TRANSLATION STS ON ST.ID = STS.ID "
					// SUB CAT
					+ "JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  ST.TOUR_SUBCATEGORY_ID "
					// CATORGY_SUBCATORGY
					+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCSREL ON ST.TOUR_SUBCATEGORY_ID = SCSREL.SUBCATEGORY_ID "
					// SUB CAT TRANSLATION
					+ "JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "
					// thumbs photos
					+ "JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID "
					// WHERE
					+ "WHERE SP.ITEM_TYPE='Tour' AND SCT.LANG = ? AND STS.LANG = ? AND SPS.LANG = ? "
					+ "AND SPS.ITEM_TYPE = 'Tour' " + "AND SPS.PUBLISHED = 1 "
					+ "AND STP.POI_ID =? AND SP.position=1 ";

			// Change the query if its from a mag
			if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN.getCode()) {
				// The magazine variant joins the article to tour relation instead of tour POIs.
				// Its SELECT list is unchanged, so the column indices below stay valid.
				nearByToursSQLString = "SELECT "
						+ "DISTINCT " // Titel
						+ "STS.TITLE AS TITLE, "
						// ID
						+ "ST.ID, "
						// TIME_REQUIRED
						+ "ST.TIME_REQUIRED, "
						// DISTANCE
						+ "ST.DISTANCE, "
						// Altitude
						+ "ST.ALTITUDE,"
						// ELEVATION_MAX
						+ "ST.ELEVATION_MAX, "
						// SUBCATOGRY TITLE
						+ "SCT.TITLE AS CAT_TITLE, "
						// THUMB_URL
						+ "SP.THUMB_URL, "
						// SUB CAT ID
						+ "SS.ID AS 'SUBCAT', "
						// CATORGY ID
						+ "SCSREL.CATEGORY_ID AS 'CAT',"
						// Difficulty Level
						+ "ST.DIFFICULTY_LEVEL "
						// FROM
						+ "FROM "
						+ "DRAVIREX_TOURS ST "
						+ "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = ST.ID "
						// ARTICLES
						+ "JOIN DRAVIREX_ARTICLES_TOURS STP ON STP.TOUR_ID = ST.ID "
						// TRANSLATION
						+ "JOIN DRAVIREX_TOURS_TRANSLATION STS ON ST.ID = STS.ID "
						// SUB CAT
						+ "JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  ST.TOUR_SUBCATEGORY_ID "
						// CATORGY_SUBCATORGY
						+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCSREL ON ST.TOUR_SUBCATEGORY_ID = SCSREL.SUBCATEGORY_ID "
						// SUB CAT TRANSLATION
						+ "JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "
						// thumbs photos
						+ "JOIN DRAVIREX_PHOTOS SP ON ST.ID = SP.ITEM_ID "
						// WHERE
						+ "WHERE SP.ITEM_TYPE='Tour' AND SCT.LANG = ? AND STS.LANG = ? AND SPS.LANG = ? "
						+ "AND SPS.ITEM_TYPE = 'Tour' "
						+ "AND SPS.PUBLISHED = 1 "
						+ "AND STP.ARTICLE_ID =? AND SP.position=1 ";
			}

			// ORDER BY
			nearByToursSQLString += " ORDER BY SCT.TITLE, "
					+ DravirexEngineCoreUtils
							.getSqliteSortName("STS.TITLE")
					+ " ASC";

			Log.v("EngineDetailActivity", "SQL " + nearByToursSQLString);

			String id = detail_id + "";
			String lang = DravirexEngineCoreUtils.getSupportedLanguages();
			// The bind order is three language values, then the id. This matches the placeholders
			// SCT.LANG, STS.LANG, SPS.LANG, then POI_ID or ARTICLE_ID, and both query variants
			// keep that order.
			Cursor stmt = DravirexEngineDatabaseConnector
					.getInstance()
					.executeRawQuery(
							nearByToursSQLString,
							new String[] { lang, lang, lang, id });

			/** will hold all the Tours */
			HashMap<String, ArrayList<DravirexEngineBean>> tourMap = new HashMap<String, ArrayList<DravirexEngineBean>>();

			// Rows arrive sorted by sub category title, then tour title, so each group's list
			// keeps the tour title order.
			while (stmt.moveToNext()) {

				// Create Tour Item & set values
				DravirexEngineTour tour = new DravirexEngineTour();
				// Column indices follow the SELECT list: 0 title, 1 id, 2 minutes, 3 distance, 4
				// altitude, 5 max elevation, 6 sub category title, 7 thumb, 8 sub category id, 9
				// category id, 10 difficulty. Editing the SELECT means editing these indices.
				tour.setTile(stmt.getString(0));
				tour.setId(stmt.getString(1));
				tour.setImageURL(stmt.getString(7));

				// Format required minutes as H:MM
				if (stmt.getInt(2) != 0) {
					int timeHH = stmt.getInt(2) / 60;
					int timeMM = stmt.getInt(2) % 60;

					// Required minutes become H:MM. For example, 90 gives "1:30" and 120 gives
					// "2:00".
					tour.setTimeRequired(timeHH
							+ ":"
							+ (timeMM == 0 ? "00" : timeMM));

				} else {
					tour.setTimeRequired("0:00");
				}

				tour.setDistance(stmt.getString(3));
				tour.setAltitude(stmt.getString(4));
				tour.setMaxElevation(stmt.getString(5));

				// Sub category & category
				tour.setSubCategroy(stmt.getString(8));
				tour.setCategory(stmt.getString(9));
				tour.setDifficultyLevel(stmt.getInt(10));

				// Group by sub category title
				String fgroup = stmt.getString(6);

				// Use a single nearby section instead of the sub category groups
				if (DravirexEngineCommon.disableSectionGroupForNearbyElements) {
					// Only POI and magazine details get a single nearby section. Other types keep
					// the sub category title as their group.
					if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.POI.getCode()) {
						fgroup = getString(R.string.LOC_NEARBY_poi_tour);
					} else if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN
							.getCode()) {
						fgroup = getString(R.string.LOC_NEARBY_article_tour);
					}
				}

				/**
				 * will hold tours for this group
				 */
				ArrayList<DravirexEngineBean> list = tourMap.get(fgroup);
				// The first tour of a group creates its list with a header bean, so each list is
				// one header followed by that group's tours.
				if (list == null) {
					list = new ArrayList<DravirexEngineBean>();
					tourMap.put(fgroup, list);
					DravirexEngineBean bean_header = new DravirexEngineBean(
							fgroup, true);
					list.add(bean_header);
				}
				list.add(tour);
			}

			stmt.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			// The "Touren" entry must already exist in nearbyItems; if it is missing, the
			// NullPointerException is caught below and the old nearby tours stay. Clear and putAll
			// replace all earlier groups, and the TreeMap keeps group titles sorted by key.
			nearbyItems.get("Touren").clear();
			nearbyItems.get("Touren").putAll(tourMap);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Dismiss Progress Dialogue
	 */
	@Override
	public void dismissDialogWhenAsyncTaskFinished(boolean success) {

		// dismiss
		progressDialog.dismiss();
		// Re-Create Menu -> show refresh
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Define Dialog when importing data
	 * 
	 * @param id dialog id (1, 2 or 3)
	 * @return the shown dialog, or null for an unknown id
	 */
	private ProgressDialog showDialog(int id) {

		ProgressDialog dialog = null;
		// All three ids build the same dialog. Each call replaces progressDialog, so the dismiss
		// callback closes only the latest one.
		if (id == 1) {
			dialog = progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog
					.setTitle(getString(R.string.DRAVIREX_SOUTH));
			progressDialog.setMessage(getString(R.string.DOWNLOADING_DATA));
			progressDialog.show();
		} else if (id == 2) {
			dialog = progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog
					.setTitle(getString(R.string.DRAVIREX_SOUTH));
			progressDialog.setMessage(getString(R.string.DOWNLOADING_DATA));
			progressDialog.show();
		} else if (id == 3) {
			dialog = progressDialog = new ProgressDialog(getSherlockActivity());
			progressDialog
					.setTitle(getString(R.string.DRAVIREX_SOUTH));
			progressDialog.setMessage(getString(R.string.DOWNLOADING_DATA));
			progressDialog.show();
		}

		return dialog;
	}

	@Override
	public void importComplete() {
		// Only the first completion reloads the detail items. Later calls are ignored because the
		// flag is never reset here.
		if (this.importComplete != 1) {
			this.importComplete = 1;
			// reload the detail items
			new FetchDetailItems()
					.execute();
			Log.v("DravirexEngineDetailActivity",
					"import Complete, retry to check");
		}
	}

	/**
	 * Re-creates the options menu on the UI thread to show the rating counter
	 */
	private void reloadRatingCounterOnMainThread() {
		try {
			// Rating callbacks may arrive off the UI thread, so the menu is invalidated there. A
			// detached fragment has no activity, and the resulting exception is caught.
			getSherlockActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ActivityCompat.invalidateOptionsMenu(getSherlockActivity());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Call Back when the remote rating counter fetched ! */
	@Override
	public void ratingCountFetchedFromRemote(int total_votes) {
		Log.v("breakdev", "RatingCounter: from remote");
		remote_rating = total_votes;

		reloadRatingCounterOnMainThread();
	}

	@Override
	public void ratingCountFetchFailedFromRemote() {
		Log.v("breakdev", "RatingCounter: from local Fallback");
		// remote_rating keeps its earlier value here, -1 unless a remote count arrived before.
		localRatingFallback = true;
		reloadRatingCounterOnMainThread();
	}

	/** Destroys any loaded bitmaps */
	private void destroyUsedBitmapsBitmaps() {
		Log.v("breakdevOOM", "DetailView:: destroyUsedBitmapsBitmaps");
		/** recycle imported multi size nearby bitmaps **/
		if (magazinScaledBitmap != null) {
			magazinScaledBitmap.recycle();
		}
		// Nulling after recycle lets createUsedBitmapsBitmaps build the background again and stops
		// a recycled bitmap from being reused.
		magazinScaledBitmap = null;
		if (tourScaledBitmap != null) {
			tourScaledBitmap.recycle();
		}
		tourScaledBitmap = null;
		if (poiScaledBitmap != null) {
			poiScaledBitmap.recycle();
		}
		poiScaledBitmap = null;
	}

	/** Create Nearby Bitmaps (type: 1 tour, 2 poi, 3 magazine) */
	private void createUsedBitmapsBitmaps(int para_detail_type) {
		Log.v("breakdev", "SENTRESENGINEDETAIL:: createUsedBitmapsBitmaps");

		/** create imported muti size nearby bitmaps **/
		Bitmap sb;
		// Each background is built once, only for the matching type, and scaled to 500 x 60 dp in
		// pixels.
		if (magazinScaledBitmap == null
				&& para_detail_type == 3) {
			sb = DravirexEngineCoreUtils.decodeSampledBitmapFromResource(
					getSherlockActivity(), R.drawable.nearby_article_bg,
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 500),
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 60));
			magazinScaledBitmap = Bitmap.createScaledBitmap(sb,
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 500),
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 60), false);
			// createScaledBitmap can return its source when the size already matches, so the
			// source is recycled only when it is a separate bitmap. Recycling the kept background
			// would break it.
			if (sb != magazinScaledBitmap) {
				sb.recycle();
			}
		}
		if (poiScaledBitmap == null && para_detail_type == 2) {
			sb = DravirexEngineCoreUtils.decodeSampledBitmapFromResource(
					getSherlockActivity(), R.drawable.nearby_poi_bg,
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 500),
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 60));
			poiScaledBitmap = Bitmap.createScaledBitmap(sb,
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 500),
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 60), false);
			if (sb != poiScaledBitmap) {
				sb.recycle();
			}
		}
		if (tourScaledBitmap == null && para_detail_type == 1) {
			sb = DravirexEngineCoreUtils.decodeSampledBitmapFromResource(
					getSherlockActivity(), R.drawable.nearby_tour_bg,
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 500),
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 60));
			tourScaledBitmap = Bitmap.createScaledBitmap(sb,
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 500),
					DravirexEngineCoreUtils.getPixelsFromDP(
							getSherlockActivity(), 60), false);
			if (sb != tourScaledBitmap) {
				sb.recycle();
			}
		}

	}

}
