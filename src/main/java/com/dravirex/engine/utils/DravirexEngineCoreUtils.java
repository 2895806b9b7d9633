package com.dravirex.engine.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.facebook.login.LoginManager;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;

import de.torderen.tourguide.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.util.ByteArrayBuffer;

@SuppressWarnings("unused")
public class DravirexEngineCoreUtils extends Activity {

	/**
	 * Binary multiples: 1 KB = 1024 B.
	 */
	private final static long T = 1024L * 1024L * 1024L * 1024L;
	private final static long G = 1024L * 1024L * 1024L;
	private final static long M = 1024L * 1024L;
	private final static long K = 1024L;

	/**
	 * 
	 * @param localColumnName
	 * @return
	 */
	public static String getSqliteSortName(String localColumnName) {
		// Builds an SQL expression that replaces ö, ä, ü and Ö, Ä, Ü with oe, ae, ue, OE, AE, UE,
		// so that ORDER BY sorts umlauts as their two-letter forms. The argument is pasted into
		// the SQL verbatim, so pass only a column name or expression.
		return ("REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE("
				+ localColumnName + ",'ö','oe'),'Ä','AE'),'Ö','OE'),'ä','ae'),'ü','ue'),'Ü','UE')");
	}

	/**
	 * Adjust a certain color by a factor
	 * @param color - Color
	 * @param factor - MaxValue = 1
	 * @return
	 */
	public static int adjustColorAlpha(int color, float factor) {
		// Only alpha is scaled. For example, alpha 255 with factor 0.5 gives round(127.5) = 128.
		// Keep the factor within 0..1 so alpha stays in 0..255.
		int alpha = Math.round(Color.alpha(color) * factor);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(alpha, red, green, blue);
	}
	
	public static int randInt(int min, int max) {
		Random rand = new Random();
		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		int randomNum = rand.nextInt((max - min) + 1) + min;
		return randomNum;
	}

	/**
	 * Load the right marker image based on the subcategory and category id
	 * @param activity
	 * @param category_id
	 * @param subcategory_id
	 * @return
	 */
	public static Drawable getDravirexMarker(Activity activity, int category_id,
			int subcategory_id) {
		// Uses an empty prefix, so names are "marker_category_<id>" and "marker_subcategory_<id>".
		return (getDravirexMarker(activity, category_id, subcategory_id, ""));
	}

	/**
	 * Load the right marker image based on the subcategory and category id
	 * and take into consideration the prefix of the file before
	 * 
	 * @param context
	 * @param category_id
	 * @param subcategory_id
	 * @param prefix
	 * @return
	 */
	public static Drawable getDravirexMarker(Context context, int category_id,
			int subcategory_id, String prefix) {
		// Lookup order: assets override for the subcategory, then for the category, then the @2x
		// files under the basic dir (subcategory first), then the bundled assets (subcategory
		// first), then the packaged fallback. Any failure moves on to the next source silently.
		try {
			String subcategory = prefix + "marker_subcategory_"
					+ subcategory_id;
			String category = prefix + "marker_category_" + category_id;

			// every developer has the possibility to replace the marker image
			try {
				if (Arrays.asList(context.getAssets().list("override_marker"))
						.contains(subcategory + ".png")) {
					InputStream is = context.getAssets().open(
							"override_marker/" + subcategory + ".png");
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// Tells BitmapFactory the image was authored at 320 dpi, so it is scaled to
					// the screen's density.
					opts.inDensity = 320;
					return createMarkerDrawable(context, is, subcategory, opts);
				}
			} catch (Exception e) {
			}

			// every developer has the possibility to replace the marker image
			try {
				if (Arrays.asList(context.getAssets().list("override_marker"))
						.contains(category + ".png")) {
					InputStream is = context.getAssets().open(
							"override_marker/" + category + ".png");
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inDensity = 320;
					return createMarkerDrawable(context, is, subcategory, opts);
				}
			} catch (Exception e) {
			}

			// try to load from sdcard as marker.png_id_name
			try {
				Log.v("top21", "marker external subcat: " + subcategory);
				String filename = DravirexEngineCommon.DRAVIREX_BASIC_DIR
						+ File.separator + "marker" + File.separator
						+ subcategory + "@2x.png";
				if (new File(filename).exists() == false) {

					// try the cat location
					Log.v("top21", "marker external cat: " + category);
					filename = DravirexEngineCommon.DRAVIREX_BASIC_DIR
							+ File.separator + "marker" + File.separator
							+ category + "@2x.png";
					if (new File(filename).exists() == false) {
						throw new Exception(
								"File on sdcard doesn't exist, to reduce memory we get immideately the one on the assets dir");
					}
				}
				Drawable d = loadImageFromFilesystem(context, filename, 320);
				if (d == null)
					throw new Exception("We are not able to get a image");
				else
					return d;
			} catch (Exception e) {
			}

			// try to load from assets as marker.png_id_name
			try {
				Log.v("top21", "marker asset subcat: " + subcategory);
				InputStream is = context.getAssets().open(
						"marker/" + subcategory + ".png");
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDensity = 320;
				return createMarkerDrawable(context, is, subcategory, opts);

			} catch (Exception e1) {

				// try to load from assets as marker.png_name
				try {
					Log.v("top21", "marker asset cat: " + category);
					InputStream is = context.getAssets().open(
							"marker/" + category + ".png");
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inDensity = 320;
					return createMarkerDrawable(context, is, category, opts);

				} catch (Exception e) {
					// nothing was found
				}

			}

		} catch (Exception e) {
		}

		// just return default if everything fails
		Log.v("top21", "market asset fallback can't load drawable marker, load default one");
		int resourceID = R.drawable.marker_fallback;

		// Only the exact prefix "list" picks the list fallback. Any other prefix, including "",
		// gets the map fallback.
		if (prefix != null && prefix.equals("list")) {
			resourceID = R.drawable.listmarker_fallback;
		}

		Drawable dw = context.getResources().getDrawable(resourceID);

		if (dw == null) {
			Log.v("top21", "market asset fallback can't load fallback marker - its null");
		}

		return dw;
	}

	private static Drawable createMarkerDrawable(Context context,
			InputStream is, String srcName, BitmapFactory.Options opts) {
		try {
			return Drawable.createFromResourceStream(
					context.getResources(), null, is, srcName, opts);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Load an image from a given filesystem and scale it
	 * 
	 * @param context
	 * @param path
	 *            - location of the file to load
	 * @param density
	 *            of the bitmap
	 * @return
	 */
	public static Drawable loadImageFromFilesystem(Context context,
			String path, int density) {
		// Returns null when the file is missing or cannot be decoded. The caller above treats null
		// as "try the next source".
		InputStream in = null;
		Drawable d = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDensity = density;
		try {
			Bitmap bm = BitmapFactory.decodeFile(path, opts);
			if (bm != null) {
				// Setting the density on the bitmap lets BitmapDrawable scale it to the screen
				// relative to the given density.
				bm.setDensity(density);
				d = new BitmapDrawable(context.getResources(), bm);
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable ignore) {
				}
			}
		}

		return d;
	}

	/**
	 * Set OSM-Language TODO: Not implemented yet
	 */
	public static void setOSMLanguage() {
		// not implemented
	}

	/**
	 * 
	 * @param stringKey
	 * @param context
	 * @return
	 */
	public static ArrayList<String> getSavedIDsFromSharedPreference(
			String stringKey, Context context) {

		// get a comma seperated list of ids
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"tab_change", Context.MODE_PRIVATE);
		String iDList = sharedPrefs.getString(stringKey, "");

		// create ArrayList out of comma seperated list
		ArrayList<String> idList = new ArrayList<String>();
		// An empty or whitespace-only value yields an empty list. Ids are not trimmed, and
		// String.split drops trailing empty pieces, so "1,2," gives ["1","2"].
		if (iDList.trim().length() > 0) {
			for (String id : iDList.split(",")) {
				idList.add(id);
			}
			return idList;
		} else {
			return idList;
		}

	}

	/**
	 * 
	 * @param idList
	 * @return String comma separated list of ids
	 */
	public static String createCommaSeparatedListOfIds(ArrayList<String> idList) {
		// Inverse of getSavedIDsFromSharedPreference: ["3","7"] becomes "3,7" and an empty list
		// becomes "". An id containing a comma would come back as two ids.
		int iDListLengthInt = idList.size();
		String idString = "";
		for (int i = 0; i < iDListLengthInt; i++) {
			if (i != iDListLengthInt - 1) {
				idString += idList.get(i) + ",";

			} else {
				idString += idList.get(i);
			}
		}

		return idString;

	}

	/**
	 * Delete a file with the java interface
	 * 
	 * @param path
	 */
	public static void deleteFileWithRuntimeCommand(String path) {
		Log.v("EngineCoreUtils", "deletion of file: " + path);
		File dbFile = new File(path);
		dbFile.delete();
	}

	/**
	 * Delete a folder with its content
	 * 
	 * @param path
	 */
	public static void deleteFolderWithRuntimeCommand(String path) {
		Log.v("EngineCoreUtils", "deletion of folder: " + path);
		try {
			// commons-io does the recursive delete. If it throws IOException, the manual recursion
			// below is tried.
			FileUtils.deleteDirectory(new File(path));
		} catch (IOException e) {
			e.printStackTrace();
			try {
				deleteFolderWithContent(new File(path));
			} catch (Exception e2) {
				Log.e("CoreUtils", "Could not delete Folder");
				e2.printStackTrace();
			}
		}

	}

	/**
	 * Delete a file or a folder recursively
	 * 
	 * @param dir
	 *            File to delete
	 * @return boolen if deleted or not
	 */
	public static boolean deleteFolderWithContent(File dir) {
		try {
			// Stops at the first child that cannot be deleted and returns false, leaving the rest
			// in place. A plain file is deleted directly. If list() returns null, the exception is
			// caught and false is returned.
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteFolderWithContent(new File(dir,
							children[i]));
					if (!success) {
						return false;
					}
				}
			}
			// The directory is now empty so delete it
			return dir.delete();
		} catch (Exception e) {
			Log.e("CoreUtils", "Could not delete Folder");
			e.printStackTrace();
		}
		return false;
	}


	public static String getDateInZweitagFormat(Date date) {
		// A fixed-width 14-digit UTC timestamp that sorts lexically in time order and does not
		// depend on the device time zone.
		String utcFormat = "yyyyMMddHHmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(utcFormat, Locale.GERMAN);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	/**
	 * 
	 * @return Only supported i18n preferences
	 */
	public static String getSupportedLanguages() {
		// set platform language by using supported languages from the
		// configuration

		String local = Locale.getDefault().getLanguage();

		// override the lang setup?!
		String override_lang = DravirexEngineCommon.appContext.getSharedPreferences(
				"dravirex", Context.MODE_PRIVATE).getString("app_override_lang",
				null);
		// A non-empty "app_override_lang" preference wins over the device locale.
		if (override_lang != null && override_lang.length() > 0) {
			local = override_lang;
		}

		String language = null;
		// only transmit supported languages
		for (String lang : DravirexEngineCommon.SUPPORTED_LANGUAGES) {
			// check for language
			if (lang.equalsIgnoreCase(local)) {
				language = local;
				break;
			}
		}

		// do we have a valid language/fallback language
		if (language == null) {
			language = DravirexEngineCommon.FALLBACK_LANGUAGE;
		}

		// return the right language for the backend
		return language;
	}

	/**
	 * Decompress a zip file
	 * 
	 * @param inputStream
	 *            of the zip file
	 * @param targetFilePath
	 *            - where the uncompressed files are located
	 */
	public static void decompressZipArchive(InputStream inputStream,
			String targetFilePath) {
		ZipInputStream zin = null;
		try {
			byte[] buffer;
			// get a stream of the file
			zin = new ZipInputStream(inputStream);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("EngineCoreUtils", "Unzipping " + ze.getName());
				// Entry names are appended to targetFilePath as is, so the target needs a trailing
				// separator for entries to land inside that directory.
				File entryFile = new File(targetFilePath + ze.getName());
				if (!isInsideTargetPath(targetFilePath, entryFile)) {
					Log.e("EngineCoreUtils", "Skipping entry outside target path: " + ze.getName());
					continue;
				}
				// if entry is a directory create directory
				if (ze.isDirectory()) {
					File f = entryFile;
					if (!f.isDirectory()) {
						f.mkdirs();
					}
				}
				// if entry is not a directory write file
				else {
					// Parent directories are created only by directory entries that come earlier
					// in the archive. A file entry whose folder does not exist yet makes
					// FileOutputStream throw, and that ends the whole extraction.
					buffer = new byte[2048];
					FileOutputStream outStream = new FileOutputStream(
							entryFile);
					BufferedOutputStream bufferOut = new BufferedOutputStream(
							outStream, buffer.length);
					try {
						int size;
						while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
							bufferOut.write(buffer, 0, size);
						}
						bufferOut.flush();
					} finally {
						bufferOut.close();
					}
				}
			}
			zin.close();
		} catch (Exception e) {
			Log.e("EngineCoreUtils", "Error during unzip of db");
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(zin);
		}
	}

	/**
	 * Decides whether an entry lies under the extraction target. Entry paths are built by plain
	 * concatenation, so when targetFilePath does not end with a separator the entry name is glued
	 * onto its last component, and the base is that path's parent. For example, "/data/db" plus
	 * "a.sqlite" gives "/data/dba.sqlite", checked against "/data". An empty target means the
	 * current directory.
	 */
	private static boolean isInsideTargetPath(String targetFilePath, File entryFile)
			throws IOException {
		File baseDir;
		if (targetFilePath.length() == 0) {
			baseDir = new File(".");
		} else if (targetFilePath.endsWith("/")
				|| targetFilePath.endsWith(File.separator)) {
			baseDir = new File(targetFilePath);
		} else {
			baseDir = new File(targetFilePath).getAbsoluteFile().getParentFile();
			if (baseDir == null) {
				baseDir = new File(targetFilePath).getAbsoluteFile();
			}
		}
		// Canonical paths resolve ".." segments and symbolic links before comparing, so an entry
		// named "../x" falls outside the base and is rejected.
		String basePath = baseDir.getCanonicalPath();
		String entryPath = entryFile.getCanonicalPath();
		// The base is compared with a trailing separator so that "/data/db2/x" does not count as
		// inside "/data/db". A path equal to the base itself is accepted.
		return entryPath.equals(basePath)
				|| entryPath.startsWith(basePath.endsWith(File.separator) ? basePath
						: basePath + File.separator);
	}

	/**
	 * Similar to {@link #decompressZipArchive(InputStream, String)} but with a
	 * given filename
	 * 
	 * @param inputStream
	 *            - of the zip file
	 * @param targetFilePath
	 *            - of the file location
	 * @param fileName
	 *            - of the file
	 */
	public static void decompressZipArchive(InputStream inputStream,
			String targetFilePath, String fileName) {
		try {
			byte[] buffer;
			ZipInputStream zin = new ZipInputStream(inputStream);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				Log.e("EngineCoreUtils", "Unzipping " + ze.getName());
				// every entry is written to the same target file
				buffer = new byte[2048];
				// Each entry reopens and truncates the same file, so with several entries only the
				// last one's bytes remain.
				FileOutputStream outStream = new FileOutputStream(
						targetFilePath + fileName);
				// Debug
				Log.v("EngineCoreUtils", "Saving as:  " + targetFilePath
						+ fileName);
				BufferedOutputStream bufferOut = new BufferedOutputStream(
						outStream, buffer.length);
				int size;
				while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
					bufferOut.write(buffer, 0, size);
				}
				bufferOut.flush();
				bufferOut.close();
			}
			zin.close();
		} catch (Exception e) {
			Log.v("EngineCoreUtils", "Error during unzip of db");
			e.printStackTrace();
		}
	}

	/**
	 * Create vertical Spacer
	 * 
	 * @param context
	 * @param size
	 */
	public static LinearLayout createVerticalSpacer(Context context, int size) {
		LinearLayout spacing = new LinearLayout(context);
		spacing.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, size));
		return spacing;
	}

	/**
	 * Create horizontal spacer
	 * 
	 * @param context
	 * @param size
	 */
	public static LinearLayout createHorizontalSpacer(Context context, int size) {
		LinearLayout spacing = new LinearLayout(context);
		spacing.setLayoutParams(new ViewGroup.LayoutParams(size,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return spacing;
	}

	public static boolean checkNetworkState(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A connection that is still being set up counts as available.
		return (ni != null && ni.isConnectedOrConnecting());

	}

	/**
	 * 
	 * @param context
	 * @param button
	 */
	public static void createDravirexButtonNoRoundCorner(Context context,
			Button button) {
		// Default Button
		GradientDrawable dravirexBlueCellBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.WHITE, Color.WHITE });
		dravirexBlueCellBackground.setCornerRadius(0);

		// Grey button
		GradientDrawable dravirexBlueSelectedCellBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#e4e4e4"),
						Color.parseColor("#e4e4e4") });
		dravirexBlueSelectedCellBackground.setCornerRadius(0);
		dravirexBlueSelectedCellBackground.setStroke(
				getPixelsFromDP(context, 2),
				DravirexEngineCommon.DRAVIREX_STANDARD_COLOR);

		// Grey button
		GradientDrawable dravirexBlueSelectedCellBackground2 = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.parseColor("#e4e4e4"),
						Color.parseColor("#e4e4e4") });
		dravirexBlueSelectedCellBackground2.setCornerRadius(0);

		// StateListDrawable uses the first matching entry, so this order decides the look:
		// selected but not pressed is plain grey, pressed is grey with a 2dp border, and
		// everything else is white.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_selected,
				-android.R.attr.state_pressed },
				dravirexBlueSelectedCellBackground2);
		states.addState(new int[] { android.R.attr.state_pressed },
				dravirexBlueSelectedCellBackground);
		states.addState(new int[] { -android.R.attr.state_focused,
				-android.R.attr.state_pressed }, dravirexBlueCellBackground);

		button.setBackgroundDrawable(states);
		button.setTextColor(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR);

		// use the same font as for filterlistview
		if (DravirexEngineCommon.FILTER_LISTVIEW_FONT != null) {
			Typeface tf = DravirexEngineTypefaces.get(context,
					DravirexEngineCommon.FILTER_LISTVIEW_FONT);
			button.setTypeface(tf);
		} else {
			button.setTypeface(DravirexEngineTypefaces.get(context,
					DravirexEngineCommon.SANS_OT_BOLD));
		}
	}

	/**
	 * Create ActionBarButtons based on attributes
	 * 
	 * @param button
	 */
	public static void createDravirexButton(Button button) {
		// Default Button
		button.setTextColor(Color.WHITE);
		button.setBackgroundDrawable(DravirexEngineCoreUtils.getStates());
	}

	/**
	 * Create ActionBarButtons based on attributes
	 * 
	 * @param button
	 */
	public static void createDravirexButton(ImageButton button) {
		// Default Button
		button.setBackgroundDrawable(DravirexEngineCoreUtils.getStates());
	}

	/**
	 * ActionBar styling drawables
	 * 
	 * @return
	 */
	public static StateListDrawable getStates() {

		// Default Button
		GradientDrawable dravirexBlueCellBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						DravirexEngineCommon.DRAVIREX_STANDARD_COLOR,
						DravirexEngineCommon.DRAVIREX_STANDARD_COLOR });
		// Radius and stroke here are raw pixels, not dp. A new StateListDrawable is built on every
		// call.
		dravirexBlueCellBackground.setCornerRadius(10);

		// Pressed Button
		GradientDrawable dravirexBlueSelectedCellBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						DravirexEngineCommon.DRAVIREX_STANDARD_COLOR,
						DravirexEngineCommon.DRAVIREX_STANDARD_COLOR });
		dravirexBlueSelectedCellBackground.setCornerRadius(10);
		dravirexBlueSelectedCellBackground.setStroke(2, Color.WHITE);

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_selected },
				dravirexBlueCellBackground);
		states.addState(new int[] { android.R.attr.state_pressed },
				dravirexBlueSelectedCellBackground);
		states.addState(new int[] { -android.R.attr.state_selected,
				-android.R.attr.state_focused,
				-android.R.attr.state_pressed }, dravirexBlueCellBackground);

		// return the list of states
		return states;

	}

	/**
	 * Create EditText styling
	 * 
	 * @param editText
	 */
	public static void createDravirexEditText(EditText editText) {
		// Default Button
		GradientDrawable defaultEditTextBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.WHITE, Color.WHITE });
		defaultEditTextBackground.setCornerRadius(10);
		defaultEditTextBackground.setStroke(2, Color.BLACK);

		// Default Button
		GradientDrawable defaultSelectedEditTextBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { Color.WHITE, Color.WHITE });
		defaultSelectedEditTextBackground.setCornerRadius(10);
		defaultSelectedEditTextBackground.setStroke(5,
				Color.rgb(255, 250, 0));

		// Selected, pressed and focused all show the yellow 5px border. Only the idle state uses
		// the thin black one.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_selected },
				defaultSelectedEditTextBackground);
		states.addState(new int[] { android.R.attr.state_pressed },
				defaultSelectedEditTextBackground);
		states.addState(new int[] { android.R.attr.state_focused },
				defaultSelectedEditTextBackground);
		states.addState(new int[] { -android.R.attr.state_selected,
				-android.R.attr.state_focused,
				-android.R.attr.state_pressed }, defaultEditTextBackground);

		editText.setBackgroundDrawable(states);

	}

	/**
	 * Convert Location to Deg Min Sec e.g. 123°13'??''
	 * 
	 * @param location
	 *            {@link Location}
	 * @param context
	 *            {@link Context}
	 * @return
	 */
	public static String locationToDMS(Location location, Context context) {

		String position_lon = "";
		String position_lat = "";

		if (location != null) {
			// Current Location
			double lon = location.getLongitude();
			double lat = location.getLatitude();

			// Floor splits off whole degrees, then minutes, and seconds are truncated. For
			// example, 13.5125 gives 13°30'45'' (0.5125*60 = 30.75, 0.75*60 = 45).
			double degree_lon = Math.floor(Math.abs(lon));
			double minute_lon = (Math.abs(lon) - degree_lon) * 60;
			double second_lon = (minute_lon - Math.floor(minute_lon)) * 60;
			minute_lon = Math.floor(minute_lon);
			second_lon = Math.floor(second_lon);

			double degree_lat = Math.floor(Math.abs(lat));
			double minute_lat = (Math.abs(lat) - degree_lat) * 60;
			double second_lat = (minute_lat - Math.floor(minute_lat)) * 60;
			minute_lat = Math.floor(minute_lat);
			second_lat = Math.floor(second_lat);

			String h_lon;
			// A value of exactly 0 degrees is labelled west or south.
			if (lon > 0) {
				h_lon = context.getString(R.string.east);
			} else {
				h_lon = context.getString(R.string.west);
			}

			String h_lat;
			if (lat > 0) {
				h_lat = context.getString(R.string.north);
			} else {
				h_lat = context.getString(R.string.south);
			}

			position_lon = ((int) degree_lon + "°" + (int) minute_lon + "'" + (int) second_lon + "''");
			position_lat = ((int) degree_lat + "°" + (int) minute_lat + "'" + (int) second_lat + "''");

			// add altitude
			int altitude = (int) location.getAltitude();
			String altitude_text = "";
			// Altitude is appended only when above 0 m, truncated to whole metres.
			if (altitude > 0) {
				altitude_text = " (" + altitude + "m)";
			}

			// string representation of the location
			String ret = "";
			ret = h_lat + " " + position_lat + DravirexEngineCommon.COORDS_SEPARATOR + h_lon + " " + position_lon + altitude_text;
			return ret;
		} else {
			return "";
		}
	}

	/**
	 * @return folder path for downloaded tours
	 */
	public static String getDownloadTourFolderPath() {
		return (DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS);
	}

	/**
	 * @return folder path for downloaded pois
	 */
	public static String getDownloadPOIFolderPath() {
		return (DravirexEngineCommon.DRAVIREX_DOWNLOAD_POIS);
	}

	/**
	 * @return folder path for downloaded articles
	 */
	public static String getDownloadArticleFolderPath() {
		return (DravirexEngineCommon.DRAVIREX_DOWNLOAD_ARTICLE);
	}

	/**
	 * Decodes the image at the URL and closes the connection's stream. Returns null when the
	 * response does not decode as an image.
	 */
	public static Bitmap downloadBitmap(String url) throws IOException {
		InputStream is = new URL(url).openConnection().getInputStream();
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Download a JSON from the server and save to local storage
	 * 
	 * @param adresse
	 *            as complete adress with all params
	 * @param local
	 *            file adress including filename
	 * @return
	 */
	public static boolean downloadJSONFromServer(String adresse, String local) {

		boolean ret = false;
		Log.v("breakdev", "downloadJSON=" + adresse);
		File file = null;
		try {
			file = new File(local);
			// The parent directory must already exist. On any failure the local file is deleted,
			// so no partial file remains, and false is returned.
			file.createNewFile();
			URL url = new URL(adresse);
			URLConnection ucon = url.openConnection();

			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 8192);

			ByteArrayBuffer baf = new ByteArrayBuffer(8192);
			int current = 0;
			// The whole response is held in memory before anything is written to disk.
			try {
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}

			// write the bytes read to the local file
			FileOutputStream fos = new FileOutputStream(file);

			try {
				fos.write(baf.toByteArray());
			} finally {
				fos.close();
			}
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null) {
				file.delete();
				file = null;
			}
		}

		return ret;
	}

	/**
	 * Get Localized Date
	 * 
	 * @param last_modify
	 *            Date
	 * @return Date in Format 31.12.2013 / 12/31/2013
	 */
	public static String getLocalizedDateFromString(String last_modify) {
		String formatedDate = null;

		// parse String -> Date
		SimpleDateFormat curFormater = new SimpleDateFormat(
				"dd-MM-yyyy hh:mm:ss", Locale.GERMAN);

		try {
			Date dateObj = curFormater.parse(last_modify);
			// convert the date into the format of the default locale
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

			formatedDate = df.format(dateObj);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return formatedDate;
	}

	/**
	 * generate a unique id based on a string - using md5
	 * 
	 * @param s
	 *            {@link String}
	 */
	public final static String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			// getBytes uses the platform default charset, so hashes of non-ASCII input depend on
			// it.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Each byte becomes two lowercase hex digits, with 0x0A giving "0a", so the result
				// is always 32 characters. Returns "" only if MD5 is unavailable.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Pixels to SP
	 * 
	 * @param context
	 *            , size
	 */
	public static float pixelsToSp(Context context, float px) {
		float scaledDensity = context.getResources().getDisplayMetrics().density;
		return (int) (px * scaledDensity);
	}

	/**
	 * 
	 * int to px
	 * 
	 * @param context
	 * @param Dpvalue
	 * @return
	 */
	public final static int getPixelsFromDP(Context context, int Dpvalue) {
		// need to do scale pixel and density
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel for non-negative values. For example, 3dp at
		// density 1.5 is 4.5 + 0.5 = 5 px.
		int pixels = (int) (Dpvalue * scale + 0.5f);
		return (pixels);
	}

	public final static double computeDistanceInKMBetweenTwoPoints(double dlat1,
			double dlon1, double dlat2, double dlon2) {

		final double M_PI = 3.14159265358979323846;

		double dc = 1.852; // conversion factor KM to NM

		double lat1 = M_PI / 180 * dlat1;
		double lat2 = M_PI / 180 * dlat2;

		double lon1 = M_PI / 180 * dlon1;
		double lon2 = M_PI / 180 * dlon2;

		// Spherical law of cosines: d is the central angle in radians between the two points, and
		// all inputs are in degrees.
		double tmp = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1)
				* Math.cos(lat2) * Math.cos(lon1 - lon2);
		double d = Math.acos(Math.min(1.0, Math.max(-1.0, tmp)));

		// Central angle in degrees times 60 gives arcminutes, which equal nautical miles, and
		// times 1.852 gives km. For example, one degree of latitude is 60 NM = 111.12 km.
		d = 180 / M_PI * d * 60 * dc;

		return d;
	}

	/**
	 * Compute the destination point from a start point, a course and a distance
	 * 
	 * @param dlat1
	 *            latitude of the start point in degrees
	 * @param dlon1
	 *            longitude of the start point in degrees
	 * @param course
	 *            in degrees 0<=course<360
	 * @param dist
	 *            in KM
	 * @return
	 */
	public final static double[] computeDestinationGivenCourseAndDistance(
			double dlat1, double dlon1, double course, double dist) {
		final double M_PI = 3.14159265358979323846;

		double dc = 1.852; // conversion factor KM to NM

		double lat1 = M_PI / 180 * dlat1;
		// The formula works with west-positive longitudes, so the sign is flipped here and flipped
		// back when building the result.
		double lon1 = -1 * (M_PI / 180) * dlon1;

		double d12 = dist;
		double d12deg = d12 / dc;

		double course12 = course * M_PI / 180;
		// The distance in nautical miles is turned into radians: 10800 arcminutes make pi radians
		// and one nautical mile is one arcminute. For example, 60 NM gives 60 * pi / 10800 = pi /
		// 180, which is one degree.
		double d12rad = d12deg / (10800 / M_PI); // finds arc distance
		double lat = Math.asin(Math.sin(lat1) * Math.cos(d12rad)
				+ Math.cos(lat1) * Math.sin(d12rad) * Math.cos(course12));

		double dlon = Math.atan2(
				Math.sin(course12) * Math.sin(d12rad) * Math.cos(lat1),
				Math.cos(d12rad) - Math.sin(lat1) * Math.sin(lat));

		// This wraps the longitude into the range [-pi, pi), so results near the antimeridian stay
		// in range.
		double lon = mod(
				lon1 - dlon + M_PI, 2 * M_PI)
				- M_PI;

		lat *= 180 / M_PI;
		lon *= 180 / M_PI;

		double[] ret = { lat, -1 * lon };
		return ret;
	}

	/**
	 * A floor-based modulo whose result takes the sign of y, unlike Java's %. For example, mod(-1,
	 * 360) = 359.
	 */
	private final static double mod(double x, double y) {
		return x - Math.floor(x / y) * y;
	}

	/**
	 * Convert dp value to pixels
	 * 
	 * @param c
	 * @param input
	 * @return
	 */
	public static float dpToPixelConverter(Context c, int input) {
		float scale = c.getResources().getDisplayMetrics().density;
		// Same rounding as getPixelsFromDP, returned as float.
		int dpAsPixels = (int) (input * scale + 0.5f);
		return dpAsPixels;
	}

	/**
	 * Convert pixels to inteded dp value
	 * 
	 * @param c
	 * @param input
	 * @return
	 */
	public static float pixelToDpConverter(Context c, int input) {
		// Get the screen's density scale
		float scale = c.getResources().getDisplayMetrics().density;
		// Convert the pixels to dps, based on density scale
		int dpAsPixels = (int) ((input - 0.5f) / scale);
		return dpAsPixels;

	}

	/**
	 * Size of Pixels from dp by textSize
	 * 
	 * @param c
	 * @param input
	 * @return
	 */
	public static float dpToPixel(Context c, int input) {
		float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				input, c.getResources().getDisplayMetrics());
		return pixel;

	}

	/**
	 * Closes both streams when done, so neither can be reused by the caller.
	 */
	public static void copyFile(InputStream in, OutputStream out)
			throws IOException {

		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();

		// write the output file (You have now copied the file)
		out.flush();
		out.close();

	}

	public static boolean isSDCardMounted() {
		// Only a read-write mount counts. A read-only mount returns false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Check if asset exists
	 * 
	 * @param context
	 * @param assetName
	 * @return
	 */
	public static boolean assetExists(Context context, String assetName) {
		boolean bAssetOK = false;
		try {
			// Existence is tested by opening the asset. Any IOException means false.
			InputStream stream = context.getAssets().open(assetName);
			stream.close();
			bAssetOK = true;
		} catch (FileNotFoundException e) {
			Log.v("IOUtilities", "assetExists failed: " + e.toString());
		} catch (IOException e) {
			Log.v("IOUtilities", "assetExists failed: " + e.toString());
		}
		return bAssetOK;
	}

	/**
	 * Calculate according to be in memory/sample size
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return inSampleSize
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Needs outWidth and outHeight from a bounds-only decode. The result is a power of two
		// that keeps both sampled sides at or above the request. For example, 4000x3000 with a
		// request of 1000x750 gives 2, so the bitmap decodes at 2000x1500.
		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
	                inSampleSize *= 2;
	        }
		}

		return inSampleSize;
	}

	/**
	 * Compress bitmap to fit screen size
	 * 
	 * @param activity
	 * @param resId
	 * @param reqWidth
	 * @param reqHeight
	 * @return smaller bitmap which fits the screen size
	 */
	public static Bitmap decodeSampledBitmapFromResource(
		    Activity activity,	
			int resId, int reqWidth, int reqHeight) {
		
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		

		final Resources res = activity.getResources();
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = DravirexEngineCoreUtils.calculateInSampleSize(
				options, reqWidth, reqHeight);
		
		// Decode bitmap with inSampleSize set
		options.inPurgeable = true;
		options.inTempStorage = new byte[32 * 1024]; 
		// RGB_565 uses 2 bytes per pixel and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inInputShareable = true; 
		options.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeResource(res, resId, options);
		
		return b;
	}

	/**
	 * Convert bytes to human readable labels
	 * @return
	 */
	public static String convertByteToHumanReadable(long bytes) {
		long[] dividers = new long[] { T, G, M, K, 1 };
		String[] units = new String[] { "TB", "GB", "MB", "KB", "B" };

		// Zero and negative sizes throw. For example, 1536 gives "1.5 KB" and 1048576 gives "1
		// MB", with separators from the default locale.
		if (bytes < 1) {
			throw new IllegalArgumentException("Invalid file size: " + bytes);
		}

		String result = null;
		for (int i = 0; i < dividers.length; i++) {
			final long divider = dividers[i];
			if (bytes >= divider) {
				result = format(bytes, divider, units[i]);
				break;
			}
		}
		return result;
	}

	private static String format(long value, long divider, String unit) {
		// Divider 1 means plain bytes, so no division is done.
		final double result = divider > 1 ? (double) value / (double) divider
				: (double) value;
		return new DecimalFormat("#,##0.##").format(result) + " " + unit;
	}
	
	/**
	 * return the ids of the published subcategories in a given application category
	 * @param appCategory
	 * @return
	 */
	public static ArrayList<Integer> getSubcategoryArrayForAppCategoryWithID(int appCategory){
		
		String sql = "SELECT SSC.ID FROM DRAVIREX_SUBCATEGORY SSC " +
				"JOIN DRAVIREX_PUBLISH_STATE SPS ON SPS.ID=SSC.ID WHERE SPS.LANG=? AND SPS.ITEM_TYPE='Subregion' AND SPS.PUBLISHED=1 AND SSC.MOBILE_CATEGORY_ID=?" +
				" ORDER BY SSC.ID ASC";
		
		// search for subcategories assigned to the given category
		Cursor c = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sql, DravirexEngineCoreUtils.getSupportedLanguages(), appCategory);
		
		ArrayList<Integer> ret = new ArrayList<Integer>();
		// Ids of subcategories published in the current language, in ascending order. Returns an
		// empty list if there are none. The shared connection is closed afterwards.
		while(c.moveToNext()){
			Integer _id =c.getInt(0);
			ret.add(_id);
		}
		c.close();
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		
		return(ret);		
	}

	/**
	 * get the id of string resources based on resource name
	 * @param c
	 * @param string_name - e.g. launchTiles_appCategory1
	 * @return resource identitfier
	 */
    public static int getStringIdentifier(Context c, String string_name){
		// Returns 0 when no string resource has that name.
		return c.getResources().getIdentifier(string_name, "string", c.getPackageName()); 
	}
    
	/**
	 * get a readable name for an AppCategory
	 * 
	 * @param c
	 *            {@link Context}
	 * @param appCategory
	 *            id
	 * @return
	 */
	public static String getNameForCategory(Context c, int appCategory) {
		String name = "";
		try {
			// An unknown category gives id 0, which getString rejects, so the result becomes
			// "ERR".
			name = c.getString(getStringIdentifier(c, "launchTiles_appCategory" + appCategory));
		} catch (Exception e) {
			e.printStackTrace();
			name = "ERR";
		}

		return name;
	}
	
	/**
	 * get a random number
	 * 
	 * @param min
	 * @param max
	 * @return random number
	 */
	public static int randomNumberBeween(int min, int max) {
		Random rand = new Random();
		int randomNum = rand.nextInt((max - min) + 1) + min;

		return randomNum;
	}
	
	/**
	 * get two random items
	 * 
	 * @param array
	 * @return two random items from the array
	 */
	public static ArrayList<?> getTwoRandomItemsFromArray(ArrayList<?> array) {
		ArrayList<?> sponsorItems;
		// A null list or one with at most two items is returned as the same instance. Otherwise a
		// clone is used, so the caller's list is not modified.
		if (array != null && (array.size() > 2)) {
			sponsorItems = (ArrayList<?>) array.clone();
		} else {
			return array;
		}

		
		
		//add two randomized items to the sponsor list
		if(sponsorItems.size() > 2) {
			ArrayList<Object> tmp = new ArrayList<Object>();
			int index  = randomNumberBeween(0, sponsorItems.size() - 1);			
			tmp.add(sponsorItems.get(index));
			// Removing the first pick before drawing again keeps the two picks at different
			// positions.
			sponsorItems.remove(index);
			
			index  = randomNumberBeween(0, sponsorItems.size() - 1);
			tmp.add(sponsorItems.get(index));
			
			sponsorItems = (ArrayList<?>) tmp.clone();
			tmp.clear();
		}	
		
		return sponsorItems;
	}
	
	
	/**
	 * get current month number
	 * 
	 * @return month number 1 = January, 12 = December
	 */
	public static int getCurrentMonthNumber() {
		TimeZone tz;
		// Berlin time, so near a month boundary the result can differ from the device's time zone.
		// Calendar.MONTH is zero-based.
		tz = TimeZone.getTimeZone("Europe/Berlin");
		Calendar calendar = Calendar.getInstance(tz);

		int monthID = calendar.get(Calendar.MONTH);

		return monthID + 1;
	}
	
	/**
	 * get current month name
	 * 
	 * @return month name
	 */
	public static String getCurrentMonthName() {
		int monthID = getCurrentMonthNumber();

		String month = null;

		// Upper-case English names. The null branch is reached only for numbers outside 1..12.
		month = (monthID == 1) ? "JANUARY"
				: (monthID == 2) ? "FEBRUARY"
						: (monthID == 3) ? "MARCH"
								: (monthID == 4) ? "APRIL"
										: (monthID == 5) ? "MAY"
												: (monthID == 6) ? "JUNE"
														: (monthID == 7) ? "JULY"
																: (monthID == 8) ? "AUGUST"
																		: (monthID == 9) ? "SEPTEMBER"
																				: (monthID == 10) ? "OCTOBER"
																						: (monthID == 11) ? "NOVEMBER"
																								: (monthID == 12) ? "DECEMBER"
																										: null;

		return month;
	}
	
	/**
	 * logout action
	 * 
	 * @param c        
	 * @param withAskDialog instead of directly logout
	 */
	public static void logoutAction(final Context c, boolean withAskDialog) {
		
		if(!withAskDialog) {
			// commit() writes the "token" preferences synchronously before the Facebook session is
			// logged out.
			c.getSharedPreferences("token", Context.MODE_PRIVATE).edit().clear().commit();
			LoginManager.getInstance().logOut();
			return;
		}
		
		// Showing the dialog needs a context that can host a window, such as an Activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(c.getString(R.string.really_logout));
		builder.setNegativeButton(c.getString(R.string.NO),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(c.getString(R.string.YES),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						c.getSharedPreferences("token", Context.MODE_PRIVATE).edit().clear().commit();
						
						LoginManager.getInstance().logOut();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@SuppressLint("NewApi")
	public static void doRestart(Context c) {
		try {
			// kill the application
			android.os.Process.killProcess(android.os.Process
					.myPid());
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("top21", "Was not able to restart application");
		}
	}

}
