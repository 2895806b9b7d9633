package com.dravirex.engine.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import com.actionbarsherlock.app.SherlockFragment;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.info.DravirexEngineArticle;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineDialogDismissInterface;
import com.dravirex.engine.utils.DravirexEngineDownloadTourAndPOITask;
import com.dravirex.engine.utils.DravirexEngineRatingCountInterface;

import de.torderen.tourguide.R;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class DravirexEngineDetailFragment extends SherlockFragment implements
		DravirexEngineDialogDismissInterface, DravirexEngineStartupListener,
		DravirexEngineRatingCountInterface {
	protected ProgressDialog dialog;
	/**
	 * -10 marks an id and type that have not been assigned yet.
	 */
	protected int detail_id = -10;
	protected int detail_type = -10;
	/**
	 * Holds nearby items by key ("Magazin", "POI"), each mapping a section title to a header bean
	 * followed by its items.
	 */
	protected HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>> nearbyItems = new HashMap<String, TreeMap<String, ArrayList<DravirexEngineBean>>>();

	/*
	 * Shows whether the tour, POI or article is stored offline and lets the
	 * user remove the stored copy or start the download.
	 */
	protected void setOnClickOnAccessoryView(final DravirexEngineBean bean,
			final ImageView cellAccessoryView) {
		// The old listener is removed while the state is read, so a reused view cannot run a
		// listener bound to a previous bean.
		cellAccessoryView.setOnClickListener(null);
		// Final so the click handlers can read it. It stays empty for a bean that is none of the
		// three classes.
		final StringBuffer type = new StringBuffer();
		if (bean.getClass().equals(DravirexEngineTour.class)) {
			type.append("Tour");
			String folderDir = DravirexEngineCoreUtils.getDownloadTourFolderPath()
					+ "/" + bean.getId();
			File selectedTourFile = new File(folderDir);
			// Counts as stored only if both the folder and the database record exist; either one
			// alone shows the download icon.
			if (selectedTourFile.exists()
					&& DravirexEngineUserDatabaseConnector.getInstance()
							.isTourPoiDownloaded(1, bean.getId())) {
				cellAccessoryView.setImageResource(R.drawable.download_icon_done);
				cellAccessoryView.setTag("downloaded");
			} else {
				cellAccessoryView.setImageResource(R.drawable.download_icon);
				cellAccessoryView.setTag("to_downloaded");
			}
		} else if (bean.getClass().equals(DravirexEnginePOI.class)) {
			type.append("POI");
			String folderDir = DravirexEngineCoreUtils.getDownloadPOIFolderPath()
					+ "/" + bean.getId();
			File selectedTourFile = new File(folderDir);
			if (selectedTourFile.exists()
					&& DravirexEngineUserDatabaseConnector.getInstance()
							.isTourPoiDownloaded(2, bean.getId())) {
				cellAccessoryView.setImageResource(R.drawable.download_icon_done);
				cellAccessoryView.setTag("downloaded");
			} else {
				cellAccessoryView.setImageResource(R.drawable.download_icon);
				cellAccessoryView.setTag("to_downloaded");
			}
		} else if (bean.getClass().equals(DravirexEngineArticle.class)) {
			type.append("Article");
			String folderDir = DravirexEngineCoreUtils.getDownloadArticleFolderPath()
					+ "/" + bean.getId();
			File selectedArticleFile = new File(folderDir);
			if (selectedArticleFile.exists()
					&& DravirexEngineUserDatabaseConnector.getInstance()
							.isTourPoiDownloaded(3, bean.getId())) {
				cellAccessoryView.setImageResource(R.drawable.download_icon_done);
				cellAccessoryView.setTag("downloaded");
			} else {
				cellAccessoryView.setImageResource(R.drawable.download_icon);
				cellAccessoryView.setTag("to_downloaded");
			}
		}
		// Closes the shared user database opened by the checks above.
		DravirexEngineUserDatabaseConnector.getInstance().closeDB();

		cellAccessoryView.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// The tag selects the action. It is set only for the three known bean classes, so
				// for any other bean it holds whatever the view carried before.
				String action = (String) cellAccessoryView.getTag();
				if (action.equals("downloaded")) {
					// Ask before deleting the stored files
					AlertDialog.Builder builder = new AlertDialog.Builder(
							DravirexEngineDetailFragment.this.getSherlockActivity());
					// Example: a tour gives "Gespeicherte Tour entfernen ?".
					builder.setMessage("Gespeicherte " + type.toString() + " entfernen ?")
							.setCancelable(false)
							.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									if (bean.getClass().equals(DravirexEngineTour.class)) {
										String folderDir = DravirexEngineCoreUtils.getDownloadTourFolderPath()
												+ "/" + bean.getId();
										File selectedTourFile = new File(folderDir);
										// Rechecked on confirmation because the state may have
										// changed while the dialog was open.
										if (selectedTourFile.exists()
												&& DravirexEngineUserDatabaseConnector.getInstance()
														.isTourPoiDownloaded(1, bean.getId())) {
											// Only direct children are deleted. The folder delete
											// returns false if subdirectories remain, but the
											// database record is removed regardless.
											for (File file : selectedTourFile.listFiles()) {
												file.delete();
											}
											selectedTourFile.delete();
											DravirexEngineUserDatabaseConnector.getInstance()
													.deleteDownloadedTourPOI(bean.getId(), 1);
											cellAccessoryView.setImageResource(R.drawable.download_icon);
											cellAccessoryView.setTag("to_downloaded");
										}
									} else if (bean.getClass().equals(DravirexEnginePOI.class)) {
										String folderDir = DravirexEngineCoreUtils.getDownloadPOIFolderPath()
												+ "/" + bean.getId();
										File selectedTourFile = new File(folderDir);
										if (selectedTourFile.exists()
												&& DravirexEngineUserDatabaseConnector.getInstance()
														.isTourPoiDownloaded(2, bean.getId())) {
											for (File file : selectedTourFile.listFiles()) {
												file.delete();
											}
											selectedTourFile.delete();
											DravirexEngineUserDatabaseConnector.getInstance()
													.deleteDownloadedTourPOI(bean.getId(), 2);
											cellAccessoryView.setImageResource(R.drawable.download_icon);
											cellAccessoryView.setTag("to_downloaded");
										}
									} else if (bean.getClass().equals(DravirexEngineArticle.class)) {
										String folderDir = DravirexEngineCoreUtils.getDownloadArticleFolderPath()
												+ "/" + bean.getId();
										File selectedArticleFile = new File(folderDir);
										if (selectedArticleFile.exists()
												&& DravirexEngineUserDatabaseConnector.getInstance()
														.isTourPoiDownloaded(3, bean.getId())) {
											for (File file : selectedArticleFile.listFiles()) {
												file.delete();
											}
											selectedArticleFile.delete();
											DravirexEngineUserDatabaseConnector.getInstance()
													.deleteDownloadedTourPOI(bean.getId(), 3);
											cellAccessoryView.setImageResource(R.drawable.download_icon);
											cellAccessoryView.setTag("to_downloaded");
										}
									}
									// Closes the user database after the checks and deletes in
									// this handler.
									DravirexEngineUserDatabaseConnector.getInstance().closeDB();
								}
							})
							.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					builder.create().show();
				} else if (action.equals("to_downloaded")) {
					// Any bean that is neither tour nor POI gets dialog 3.
					if (bean.getClass().equals(DravirexEngineTour.class)) {
						DravirexEngineDetailFragment.this.showDialog(1);
					} else if (bean.getClass().equals(DravirexEnginePOI.class)) {
						DravirexEngineDetailFragment.this.showDialog(2);
					} else {
						DravirexEngineDetailFragment.this.showDialog(3);
					}
					// Run downloads in parallel where the API allows it
					if (Build.VERSION.SDK_INT >= 11) {
						new DravirexEngineDownloadTourAndPOITask(
								DravirexEngineDetailFragment.this, cellAccessoryView)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new DravirexEngineBean[] { bean });
					} else {
						new DravirexEngineDownloadTourAndPOITask(
								DravirexEngineDetailFragment.this, cellAccessoryView)
								.execute(new DravirexEngineBean[] { bean });
					}
				}
			}
		});
	}

	protected void fetchNearbyMagazin() {
		try {
			// SQL statement for nearby articles
			String nearbyMagazinSQL = "SELECT DISTINCT SAT.TITLE AS TITLE, SA.ID, SAT.TEASER_STRING, '' AS CAT , '', '', '' , "
					+ "SP.THUMB_URL, 'ARTICLE' AS TYPE, 0,0,0 "
					+ "FROM DRAVIREX_ARTICLES SA "
					+ "JOIN DRAVIREX_ARTICLE_TRANSLATIONS SAT ON SAT.ID = SA.ID "
					+ "JOIN DRAVIREX_PUBLISH_STATE SPT ON SPT.ID = SA.ID "
					+ "JOIN DRAVIREX_PHOTOS SP ON SA.ID = SP.ITEM_ID ";
			String whereStringNearby = null;

			if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.POI
					.getCode()) {
				// POI detail view --> via article_pois
				nearbyMagazinSQL += "JOIN DRAVIREX_ARTICLES_POIS SAP ON SA.ID=SAP.ARTICLE_ID ";
				whereStringNearby = " AND SAP.POI_ID=? ";
			} else {
				// Tour detail view --> via articles_tours
				nearbyMagazinSQL += "JOIN DRAVIREX_ARTICLES_TOURS SAP ON SA.ID=SAP.ARTICLE_ID ";
				whereStringNearby = " AND SAP.TOUR_ID=? ";
			}
			// Only the photo at position 1 is joined, so together with DISTINCT each article
			// yields one row.
			nearbyMagazinSQL += "WHERE "
					+ "SP.ITEM_TYPE = 'Article' AND SP.position=1 "
					+ "AND SAT.LANG = ? "
					+ "AND SPT.ITEM_TYPE = 'Article' AND SPT.LANG = ? "
					+ "AND SPT.PUBLISHED = 1 "
					+ "AND SA.ARTICLE_TYPE = ? "
					+ whereStringNearby
					+ " "
					+ " ORDER BY "
					+ DravirexEngineCoreUtils.getSqliteSortName("SAT.TITLE")
					+ " ASC";

			Log.v("EngineDetailActivity", "SQL " + nearbyMagazinSQL);
			// The id must stay the last query argument, because the relation filter from
			// whereStringNearby is the last placeholder in the statement.
			String id = new StringBuilder(String.valueOf(detail_id)).toString();
			String lang = DravirexEngineCoreUtils.getSupportedLanguages();

			// Execute Query
			Cursor stmt = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(nearbyMagazinSQL,
							new String[] { lang, lang, lang, id });

			HashMap<String, ArrayList<DravirexEngineBean>> articleMap = new HashMap<String, ArrayList<DravirexEngineBean>>();
			// Parse the Cursor
			while (stmt.moveToNext()) {
				DravirexEngineArticle article = new DravirexEngineArticle();
				article.setId(stmt.getString(1));
				article.setTile(stmt.getString(0));
				article.setImageURL(stmt.getString(7));
				article.setDescription(stmt.getString(2));

				String section = getString(R.string.article);

				if (DravirexEngineCommon.disableSectionGroupForNearbyElements) {
					if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.POI
							.getCode()) {
						section = getString(R.string.LOC_NEARBY_poi_article);
					} else if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.TOUR
							.getCode()) {
						section = getString(R.string.LOC_NEARBY_tour_article);
					}

				}

				// The first article of a section adds a header bean ahead of it. Without the flag,
				// every article shares the one R.string.article section.
				ArrayList<DravirexEngineBean> list = articleMap.get(section);
				if (list == null) {
					list = new ArrayList<DravirexEngineBean>();
					articleMap.put(section, list);
					DravirexEngineBean bean_header = new DravirexEngineBean(
							section, true);
					list.add(bean_header);
				}
				list.add(article);
			}

			stmt.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			// HashMap.get returns null when the "Magazin" key is absent; the NullPointerException
			// is caught below and the fetched articles are dropped, so the key must be added to
			// nearbyItems before this runs.
			this.nearbyItems.get("Magazin").clear();
			this.nearbyItems.get("Magazin").putAll(articleMap);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void fetchNearbyPOIS(boolean fromPOI) {
		try {
			// SQL statement for nearby POIs depending on the caller
			String nearByPOISSQLString;
			if (!fromPOI) {
				// TOUR
				nearByPOISSQLString = "SELECT DISTINCT SP.ID,SPT.TITLE,SCT.TITLE AS CAT ,SPHOTO.THUMB_URL, SP.ID, "
						+ "SPOIS.SUBCATEGORY_ID AS 'SUBCAT', SCSREL.CATEGORY_ID AS 'CAT', "
						+ "S_SRT.TITLE, SP.ALTITUDE, SPT.TEASER_STRING "
						+ "FROM DRAVIREX_POIS SP "
						+ "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID "
						+ "JOIN DRAVIREX_TOURS_POIS STP ON STP.POI_ID = SP.ID "
						+ "JOIN DRAVIREX_POIS_TRANSLATION SPT ON SP.ID = SPT.ID "
						+ "JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID "
						+ "JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID "
						+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCSREL ON SPOIS.SUBCATEGORY_ID = SCSREL.SUBCATEGORY_ID "
						+ "JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "
						+ "JOIN DRAVIREX_SUBREGION_TRANSLATION S_SRT ON S_SRT.ID = SP.SUBREGION_ID "
						+ "JOIN DRAVIREX_PHOTOS SPHOTO ON SP.ID = SPHOTO.ITEM_ID "
						+ "WHERE SPHOTO.ITEM_TYPE = 'POI' AND SCT.LANG = ? "
						+ "AND SPT.LANG = ? AND SPS.LANG = ? AND "
						+ "S_SRT.LANG = ? AND SPS.ITEM_TYPE = 'POI' AND "
						+ "SPS.PUBLISHED = 1 AND SPOIS.PRIMARY_SUB_CATEGORY = 1 "
						+ " AND STP.TOUR_ID = ? AND SPHOTO.position=1 ";
			} else {
				// POI
				nearByPOISSQLString = "SELECT DISTINCT SP.ID,SPT.TITLE,SCT.TITLE AS CAT ,SPHOTO.THUMB_URL, SP.ID, "
						+ "SPOIS.SUBCATEGORY_ID AS 'SUBCAT', SCSREL.CATEGORY_ID AS 'CAT', "
						+ "S_SRT.TITLE, SP.ALTITUDE, SPT.TEASER_STRING "
						+ "FROM DRAVIREX_POIS SP "
						+ "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID "
						+ "JOIN DRAVIREX_POIS_POIS SPP ON SPP.POI_ID_2 = SP.ID "
						+ " JOIN DRAVIREX_POIS_TRANSLATION SPT ON SP.ID = SPT.ID "
						+ "JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID "
						+ "JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID "
						+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCSREL ON SPOIS.SUBCATEGORY_ID = SCSREL.SUBCATEGORY_ID "
						+ "JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "
						+ "JOIN DRAVIREX_SUBREGION_TRANSLATION S_SRT ON S_SRT.ID = SP.SUBREGION_ID "
						+ "JOIN DRAVIREX_PHOTOS SPHOTO ON SP.ID = SPHOTO.ITEM_ID "
						+ "WHERE SPHOTO.ITEM_TYPE = 'POI' AND SCT.LANG = ? "
						+ "AND SPT.LANG = ? AND SPS.LANG = ? AND "
						+ "S_SRT.LANG = ? AND SPS.ITEM_TYPE = 'POI' AND "
						+ "SPS.PUBLISHED = 1 AND SPOIS.PRIMARY_SUB_CATEGORY = 1 "
						+ " AND SPP.POI_ID_1 = ? AND SPHOTO.position=1";
			}
			// For an article detail view this replaces whichever statement fromPOI selected, so
			// fromPOI has no effect there.
			if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN
					.getCode()) {
				// Article detail view: nearby POIs come from the article-POI relation
				nearByPOISSQLString = "SELECT DISTINCT SP.ID,SPT.TITLE,SCT.TITLE AS CAT ,SPHOTO.THUMB_URL, SP.ID, "
						+ "SPOIS.SUBCATEGORY_ID AS 'SUBCAT', SCSREL.CATEGORY_ID AS 'CAT', "
						+ "S_SRT.TITLE, SP.ALTITUDE, SPT.TEASER_STRING "
						+ "FROM DRAVIREX_POIS SP "
						+ "JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID = SP.ID "
						+ "JOIN DRAVIREX_ARTICLES_POIS STP ON STP.POI_ID = SP.ID "
						+ "JOIN DRAVIREX_POIS_TRANSLATION SPT ON SP.ID = SPT.ID "
						+ "JOIN  DRAVIREX_POI_SUBCATEGORY SPOIS ON SPOIS.POI_ID = SP.ID "
						+ "JOIN DRAVIREX_SUBCATEGORY SS ON SS.ID =  SPOIS.SUBCATEGORY_ID "
						+ "JOIN DRAVIREX_CATEGORY_SUBCATEGORY SCSREL ON SPOIS.SUBCATEGORY_ID = SCSREL.SUBCATEGORY_ID "
						+ "JOIN  DRAVIREX_SUBCATEGORY_TRANSLATION SCT ON SCT.ID = SS.ID "
						+ "JOIN DRAVIREX_SUBREGION_TRANSLATION S_SRT ON S_SRT.ID = SP.SUBREGION_ID "
						+ "JOIN DRAVIREX_PHOTOS SPHOTO ON SP.ID = SPHOTO.ITEM_ID "
						+ "WHERE SPHOTO.ITEM_TYPE = 'POI' AND SCT.LANG = ? "
						+ "AND SPT.LANG = ? AND SPS.LANG = ? AND "
						+ "S_SRT.LANG = ? AND SPS.ITEM_TYPE = 'POI' AND "
						+ "SPS.PUBLISHED = 1 AND SPOIS.PRIMARY_SUB_CATEGORY = 1 "
						+ " AND STP.ARTICLE_ID = ? AND SPHOTO.position=1";
			}

			// Appended after the variant is chosen, so every variant sorts by subcategory title
			// first and then by POI title.
			nearByPOISSQLString += " ORDER BY SCT.TITLE , "
					+ DravirexEngineCoreUtils.getSqliteSortName("SPT.TITLE");

			Log.v("EngineDetailActivity", "SQL " + nearByPOISSQLString);
			// All three query variants end with the id filter as their fifth placeholder, after
			// four language placeholders, so the argument order must match.
			String id = new StringBuilder(String.valueOf(detail_id)).toString();
			String lang = DravirexEngineCoreUtils.getSupportedLanguages();

			// Execute Query
			Cursor stmt = DravirexEngineDatabaseConnector.getInstance()
					.executeRawQuery(nearByPOISSQLString,
							new String[] { lang, lang, lang, lang, id });

			HashMap<String, ArrayList<DravirexEngineBean>> poiMap = new HashMap<String, ArrayList<DravirexEngineBean>>();
			// Parse the Cursor
			while (stmt.moveToNext()) {

				DravirexEnginePOI poi = new DravirexEnginePOI();
				poi.setId(stmt.getString(0));
				poi.setTile(stmt.getString(1));
				poi.setImageURL(stmt.getString(3));
				poi.setSubCategory(stmt.getString(5));
				poi.setCategory(stmt.getString(6));
				poi.setPosition(stmt.getString(7));
				String altitude = stmt.getString(8);
				// Expects a non-null altitude; a NULL column makes trim() throw, and the catch
				// discards every POI of this fetch. Example: "Ortsteil" and "1200" give "Ortsteil
				// (1200)".
				if (altitude.trim().length() > 0) {
					poi.setPosition(poi.getPosition() + " (" + altitude + ")");
				}

				poi.setDescription(stmt.getString(9));

				// By default POIs are grouped by subcategory title. With the flag set, article and
				// tour views use one fixed section, while a POI view keeps the subcategory
				// grouping.
				String section = stmt.getString(2);

				if (DravirexEngineCommon.disableSectionGroupForNearbyElements) {
					if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.MAGAZIN
							.getCode()) {
						section = getString(R.string.LOC_NEARBY_article_poi);
					} else if (detail_type == DravirexEngineCommon.DetailViewTypeEnum.TOUR
							.getCode()) {
						section = getString(R.string.LOC_NEARBY_tour_poi);
					}

				}

				// The first POI of each section also inserts a header bean, so every list starts
				// with its header. HashMap keeps no section order.
				ArrayList<DravirexEngineBean> list = poiMap.get(section);
				if (list == null) {
					list = new ArrayList<DravirexEngineBean>();
					poiMap.put(section, list);
					DravirexEngineBean bean_header = new DravirexEngineBean(section,
							true);
					list.add(bean_header);
				}
				list.add(poi);

			}

			stmt.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();

			// The "POI" key must already be in nearbyItems; otherwise get returns null, the
			// exception is caught below and the fetched POIs are dropped.
			this.nearbyItems.get("POI").clear();
			this.nearbyItems.get("POI").putAll(poiMap);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
