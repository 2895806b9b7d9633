/*
 * Downloads a tour, POI or article for offline use. Each download creates a folder named after the
 * item id. It reads image URLs from the content database and saves every image as a PNG named by
 * the MD5 of its URL. It then records the item in the user database. The three download methods
 * share the same flow and differ only in the folder root, the ITEM_TYPE filter and, for tours, an
 * extra GPX step. Work happens only when the item folder did not exist and could be created, so a
 * folder that is already present makes a call return without doing anything.
 */
package com.dravirex.engine.utils;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;

public class DravirexEngineDownloadTourPOIUtil {

	/**
	 * Runs the steps in a fixed order: landscape photos, the first thumbnail, then the GPX JSON
	 * and its image, and last the user-database record. An exception thrown by any download
	 * escapes before the record is added.
	 */
	public static void downloadTour(DravirexEngineBean selectedItem) throws Exception, MalformedURLException, IOException {
		/** create folder */
		String folderDir = DravirexEngineCoreUtils.getDownloadTourFolderPath() + "/" + selectedItem.getId();
		File selectedTourFile = new File(folderDir);
		boolean success = false;
		// success stays false both when the folder already exists and when mkdirs fails, and
		// either case skips everything below.
		if (!selectedTourFile.exists()) success = selectedTourFile.mkdirs();

		/** if creating folder successful */
		if (success) {
			Log.v("EngineDownloadTourAndPOIUtil", "Successful creation of '" + selectedItem.getId() + "' folder");

			/** download all landscape photos */
			String sql = "SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'Tour' AND ITEM_ID = ?";
			try {
				// Only column 0 (LANDSCAPE_URL) of each row is passed to download, and each file
				// lands in folderDir.
				Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[] { selectedItem.getId() });
				try {
					while (photoURLStmt.moveToNext()) {
						download(photoURLStmt.getString(0), folderDir);
					}
				} finally {
					photoURLStmt.close();
				}

				/** download the first thumbnail photo */
				sql = "SELECT THUMB_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'Tour' AND ITEM_ID = ? ORDER BY POSITION ASC LIMIT 1";
				// ORDER BY POSITION with LIMIT 1 yields at most one row, the lowest-position
				// thumbnail, so the loop body runs once or not at all.
				Cursor photoURLStmt2 = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[] { selectedItem.getId() });

				try {
					while (photoURLStmt2.moveToNext()) {
						String photo = photoURLStmt2.getString(0);
						if (DravirexEngineCommon.useNewExtraLargeLayoutForListView) {
							// Swaps the size path segment, for example ".../thumb_150/a.jpg"
							// becomes ".../thumb_large/a.jpg". URLs without "/thumb_150/" are left
							// unchanged.
							photo = photo.replace("/thumb_150/", "/thumb_large/");
						}

						download(photo, folderDir);
					}
				} finally {
					photoURLStmt2.close();
				}

				/** download json from gpx-url */
				sql = "SELECT URL, IMAGE_URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?";
				Cursor photoURLStmt3 = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[] { selectedItem.getId() });
				try {
					while (photoURLStmt3.moveToNext()) {
						// The JSON is stored as "<id>.json" inside the item folder. Column 1
						// (IMAGE_URL) is then saved as an MD5-named PNG next to it.
						DravirexEngineCoreUtils.downloadJSONFromServer(photoURLStmt3.getString(0), folderDir + "/" + selectedItem.getId() + ".json");

						download(photoURLStmt3.getString(1), folderDir);
					}
				} finally {
					photoURLStmt3.close();
				}

				/** add new downloadTourPOI to DB */
				DravirexEngineUserDatabaseConnector.getInstance().addTourPOIWhenDownloaded(selectedItem);
				DravirexEngineUserDatabaseConnector.getInstance().closeDB();
			} finally {
				// Closes the content connection on every exit from the block, including exceptions
				// from cursors or downloads.
				DravirexEngineDatabaseConnector.getInstance().closeDB();
			}
		}
	}

	/**
	 * Same flow as downloadTour, with ITEM_TYPE 'POI', the POI folder root and no GPX step.
	 */
	public static void downloadPOI(DravirexEngineBean selectedItem) throws Exception, MalformedURLException, IOException {
		/** create folder */
		String folderDir = DravirexEngineCoreUtils.getDownloadPOIFolderPath() + "/" + selectedItem.getId();
		File selectedPOIFile = new File(folderDir);
		boolean success = false;
		if (!selectedPOIFile.exists()) success = selectedPOIFile.mkdirs();

		/** if creating folder successful */
		if (success) {
			Log.v("EngineDownloadTourPOIUtil", "Successful creation of '"+ selectedItem.getId() + "' folder");

			/** download all landscape photos */
			String sql = "SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='POI' AND ITEM_ID = ?";
			try {
				Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[] { selectedItem.getId() });
				try {
					while (photoURLStmt.moveToNext()) {
						download(photoURLStmt.getString(0), folderDir);
					}
				} finally {
					photoURLStmt.close();
				}

				/** download the first thumbnail photo */
				sql = "SELECT THUMB_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'POI' AND ITEM_ID = ? ORDER BY POSITION ASC LIMIT 1";
				Cursor photoURLStmt2 = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[] { selectedItem.getId() });

				try {
					while (photoURLStmt2.moveToNext()) {
						String photo = photoURLStmt2.getString(0);
						if (DravirexEngineCommon.useNewExtraLargeLayoutForListView) {
							photo = photo.replace("/thumb_150/", "/thumb_large/");
						}

						download(photo, folderDir);
					}
				} finally {
					photoURLStmt2.close();
				}

				/** add new downloadTourPOI to DB */
				DravirexEngineUserDatabaseConnector.getInstance().addTourPOIWhenDownloaded(selectedItem);
				DravirexEngineUserDatabaseConnector.getInstance().closeDB();
			} finally {
				DravirexEngineDatabaseConnector.getInstance().closeDB();
			}
		}
	}

	/**
	 * Same flow as downloadPOI, with ITEM_TYPE 'Article' and the article folder root. The item is
	 * still recorded through addTourPOIWhenDownloaded.
	 */
	public static void downloadArticle(DravirexEngineBean selectedItem) throws Exception, MalformedURLException, IOException {
		/** create folder */
		String folderDir = DravirexEngineCoreUtils.getDownloadArticleFolderPath() + "/" + selectedItem.getId();
		File selectedArticleFile = new File(folderDir);
		boolean success = false;
		if (!selectedArticleFile.exists()) success = selectedArticleFile.mkdirs();

		/** if creating folder successful */
		if (success) {
			Log.v("EngineDownloadTourPOIUtil", "Successful creation of '"+ selectedItem.getId() + "' folder");

			/** download all landscape photos */
			String sql = "SELECT LANDSCAPE_URL,RETINA_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE='Article' AND ITEM_ID = ?";
			try {
				Cursor photoURLStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[] { selectedItem.getId() });
				try {
					while (photoURLStmt.moveToNext()) {
						download(photoURLStmt.getString(0), folderDir);
					}
				} finally {
					photoURLStmt.close();
				}

				/** download the first thumbnail photo */
				sql = "SELECT THUMB_URL FROM DRAVIREX_PHOTOS WHERE ITEM_TYPE = 'Article' AND ITEM_ID = ? ORDER BY POSITION ASC LIMIT 1";
				Cursor photoURLStmt2 = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql,new String[] { selectedItem.getId() });

				try {
					while (photoURLStmt2.moveToNext()) {
						String photo = photoURLStmt2.getString(0);
						if (DravirexEngineCommon.useNewExtraLargeLayoutForListView) {
							photo = photo.replace("/thumb_150/", "/thumb_large/");
						}

						download(photo, folderDir);
					}
				} finally {
					photoURLStmt2.close();
				}

				/** add new downloadTourPOI to DB */
				DravirexEngineUserDatabaseConnector.getInstance().addTourPOIWhenDownloaded(selectedItem);
				DravirexEngineUserDatabaseConnector.getInstance().closeDB();
			} finally {
				DravirexEngineDatabaseConnector.getInstance().closeDB();
			}
		}
	}

	/**
	 * Decodes the URL into a Bitmap and re-encodes it as PNG at folderDir/md5(url). Downloading
	 * the same URL again overwrites the same file. A blank URL returns true at once, and a null
	 * URL throws at trim(). When downloadBitmap returns null, no file is written. Every path that
	 * does not throw returns true.
	 */
	@SuppressWarnings("resource")
	public static boolean download(String url, String folderDir) throws MalformedURLException, IOException {
		if (url.trim().length() == 0) return true;
		// Concatenating with "" turns whatever md5 returns into a String for use as the file name.
		String filename = DravirexEngineCoreUtils.md5(url) + "";

		Log.v("EngineDownloadTourPOIUtil", "--- download url " + url);

		Log.v("EngineDownloadTourPOIUtil", "--- download url md5 " + filename);

		FileOutputStream out = null;
		File f = new File(folderDir, filename);
		if (f != null) {
			Bitmap bitmap = DravirexEngineCoreUtils.downloadBitmap(url);
			if (bitmap != null) {
				out = new FileOutputStream(f);
				// PNG is lossless, so Bitmap.compress ignores the quality value 80 for this
				// format.
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
				if (out != null) out.close();
			}
		}
		return true;
	}

	/**
	 * Returns the URL of the first DRAVIREX_GPX row for id, or null when there is no row or any
	 * exception occurs. Closes the shared connection afterwards.
	 */
	public static String getUrlFromDB(int id) {
		String adresse = null;
		try {
			/** Database Actions */
			String checkQuery = "SELECT URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?";
			Cursor checkStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(checkQuery,id);

			if (checkStmt.moveToNext()) {
				adresse = checkStmt.getString(0);
			}
			checkStmt.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		} catch (Exception e) {
			Log.e("EngineDownloadTourPOIUtil", "DB Error");
			e.printStackTrace();
			adresse = null;
		}
		return adresse;
	}

	/**
	 * Works like getUrlFromDB but reads the IMAGE_URL column. It returns null when there is no row
	 * or any exception occurs.
	 */
	public static String getImageUrlFromDB(int id) {
		String adresse = null;
		try {
			/** Database Actions */
			String checkQuery = "SELECT IMAGE_URL FROM DRAVIREX_GPX WHERE ITEM_ID = ?";
			Cursor checkStmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(checkQuery, id);

			if (checkStmt.moveToNext()) {
				adresse = checkStmt.getString(0);
			}
			checkStmt.close();
			DravirexEngineDatabaseConnector.getInstance().closeDB();
		} catch (Exception e) {
			Log.e("EngineDownloadTourPOIUtil", "DB Error");
			e.printStackTrace();
			adresse = null;
		}
		return adresse;
	}
}
