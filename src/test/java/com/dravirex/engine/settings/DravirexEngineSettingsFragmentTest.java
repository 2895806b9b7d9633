/*
 * Walks the settings screen reached from the tile menu: downloading and deleting all tours and
 * POIs, clearing picture and map caches, opening the offline map manager, switching the language
 * and moving the data folder. The helpers find a settings row by its title's resource text, press
 * its button, and read or confirm the latest dialog. They idle the main looper after each click so
 * its effects are in place before the assertions.
 */
package com.dravirex.engine.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.map.downloader.DravirexEngineDownloadManagerActivity;
import com.melrotix.roadbike.AppHost;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineSettingsFragmentTest {

	private Activity settings;

	/** Tile menu (its update check done within the hour) → the settings tile. */
	private void openSettings() {
		// Stored in seconds, not milliseconds.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("last_update_check", System.currentTimeMillis() / 1000L).commit();
		Activity menu = AppHost.startToMenu();
		settings = AppHost.open(AppHost.tap(menu, menu.getString(R.string.SETTINGS)));
	}

	/**
	 * Builds each row through the adapter, so rows outside the visible part of the list are found
	 * too. It matches the start of the title because some titles carry a suffix such as a size,
	 * and with no match it fails with the title text.
	 */
	private View row(int title) {
		ListView list = settings.findViewById(R.id.settings_listview);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.settings_title)).getText().toString().startsWith(settings.getString(title))) {
				return row;
			}
		}
		throw new AssertionError(settings.getString(title));
	}

	/**
	 * The row is rebuilt on each call, so this gives the current title, size included.
	 */
	private String title(int title) {
		return ((TextView) row(title).findViewById(R.id.settings_title)).getText().toString();
	}

	private void press(int title) {
		row(title).findViewById(R.id.settings_button).performClick();
		AppHost.idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		// String.valueOf turns a missing message into the text null instead of a null reference.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	@Test
	public void downloadAllFetchesEveryPublishedItemAndDeleteItemsRemovesThem() {
		openSettings();
		press(R.string.DRAVIREX_DOWNLOAD_ALL);
		// The first dialog is the warning; confirming it brings up a progress dialog, kept here.
		assertEquals(settings.getString(R.string.ALL_ITEM_DOWNLOAD_WARNING), message());
		ok(dialog());
		AlertDialog progress = dialog();
		// The latest dialog turns into the success dialog; by then the progress dialog is closed
		// and its last text ends with 13|14.
		AppHost.waitFor(() -> message().equals(settings.getString(R.string.DOWNLOAD_SUCCESS)));
		assertFalse(progress.isShowing());
		assertTrue(((TextView) progress.findViewById(android.R.id.message)).getText().toString().endsWith("  13|14"));

		// Four tour folders; tour 103 holds five files, its JSON among them. POIs 201 to 210 hold
		// three files each, and together with the four tours that makes 14 entries in the user
		// database.
		assertEquals(4, new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS).list().length);
		assertEquals(5, new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS, "103").list().length);
		assertTrue(new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS, "103/103.json").isFile());
		for (int id = 201; id <= 210; id++) {
			assertEquals(3, new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_POIS, "" + id).list().length);
		}
		assertEquals(14, DravirexEngineUserDatabaseConnector.getInstance().getDownloadedToursPOIs().size());
		// The title once nothing is stored: the label and a size of 0 with two decimals in MB.
		String empty = settings.getString(R.string.DELETE_ITEMS) + String.format(" (%.2fMB)", 0.0);

		// While items are stored, the title shows another size; confirming then empties both
		// folders and the database.
		press(R.string.DELETE_ITEMS);
		assertFalse(title(R.string.DELETE_ITEMS).equals(empty));
		ok(dialog());
		assertEquals(settings.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS).list().length);
		assertEquals(0, new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_POIS).list().length);
		assertEquals(0, DravirexEngineUserDatabaseConnector.getInstance().getDownloadedToursPOIs().size());
		assertEquals(empty, title(R.string.DELETE_ITEMS));

		// a server that does not answer: every item fails, its folder goes, and the error dialog shows
		StandInServer.stop();
		try {
			// Confirmed as before, the run ends with the error dialog instead of the success one.
			press(R.string.DRAVIREX_DOWNLOAD_ALL);
			ok(dialog());
			AppHost.waitFor(() -> message().equals(settings.getString(R.string.DOWNLOAD_ERROR)));
			assertEquals(0, new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_POIS).list().length);
		} finally {
			// Restarted even when an assertion fails, so later tests have the server again.
			StandInServer.start();
		}
	}

	@Test
	public void deletePicturesAndMapCacheEmptyTheirCachesAndOfflineMapOpensTheDownloadManager() throws IOException {
		openSettings();
		// One file in each of three caches: the app's picture cache, the image loader's disk cache
		// and the map tile folder; a bitmap also goes into the loader's memory cache.
		File picture = new File(DravirexEngineCommon.DRAVIREX_IMAGE_CACHE, "a.png");
		File disc = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "b.png");
		File tile = new File(OpenStreetMapTileProviderConstants.OSMDROID_PATH, "tiles/c.png");
		for (File f : new File[] { picture, disc, tile }) {
			FileUtils.writeStringToFile(f, "x");
		}
		ImageLoader.getInstance().getMemoryCache().put("d", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

		// Delete pictures empties both picture caches and the memory cache but leaves the map
		// tile.
		press(R.string.DELETE_PICTURES);
		ok(dialog());
		assertEquals(settings.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(picture.exists() || disc.exists());
		assertNull(ImageLoader.getInstance().getMemoryCache().get("d"));
		assertTrue(tile.exists());

		// Delete map then empties the whole tile folder; that makes two toasts in all, one per
		// deletion.
		press(R.string.DELETE_MAP);
		ok(dialog());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(0, OpenStreetMapTileProviderConstants.OSMDROID_PATH.list().length);

		// The offline map row starts the download manager instead of showing a dialog.
		press(R.string.OFFLINE_MAP);
		assertEquals(DravirexEngineDownloadManagerActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickingItalianAsksToRestartAndTheNextStartIsItalian() {
		openSettings();
		press(R.string.APP_LANGUAGE);
		AlertDialog pick = dialog();
		// The language dialog's view is a spinner; position 1 is Italian, named in German.
		Spinner spinner = (Spinner) shadowOf(pick).getView();
		assertEquals("Italienisch", spinner.getItemAtPosition(1));
		spinner.setSelection(1);
		ok(pick);
		assertEquals(settings.getString(R.string.DRAVIREX_LANGUAGE_CHANGED), message());

		// the restart: the new process starts the application again
		RuntimeEnvironment.getApplication().onCreate();
		Activity menu = AppHost.startToMenu();
		Activity tours = AppHost.open(AppHost.tap(menu, "Tour"));
		// An Italian tour title in the tours list shows that the new language took effect.
		AppHost.waitFor(() -> AppHost.find(tours.getWindow().getDecorView(), "Giro del Renon") != null);
	}

	@Test
	public void dataStoreMovesTheDataToThePickedFolderOrToastsItsError() {
		// the data lie on a card folder, moved there before the last start
		Context app = RuntimeEnvironment.getApplication();
		// A card folder beside the app's external files folder, with the trailing separator that
		// app_basic_dir holds.
		String card = new File(app.getExternalFilesDir(null).getParentFile(), "card").getPath() + File.separator;
		new File(card).mkdirs();
		app.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putString("app_basic_dir", card).commit();
		// Running onCreate again lets the application pick up the stored folder before the menu
		// starts.
		RuntimeEnvironment.getApplication().onCreate();
		openSettings();
		String appdata = app.getExternalFilesDir("appdata").getPath() + File.separator;
		// Before any move, the database sits in the card folder.
		assertTrue(new File(card, "dravirex.sqlite").isFile());

		press(R.string.DRAVIREX_DATA_STORE);
		Spinner spinner = (Spinner) shadowOf(dialog()).getView();
		// Position 0 is the app's appdata folder, and the current card folder is preselected.
		assertEquals(appdata, spinner.getItemAtPosition(0));
		assertEquals(card, spinner.getSelectedItem());
		// a folder where the DB file must go: the copy fails
		assertTrue(new File(appdata, "dravirex.sqlite").mkdirs());
		spinner.setSelection(0);
		ok(dialog());
		AppHost.waitFor(() -> settings.getString(R.string.DRAVIREX_DATA_CHANGE_ERROR).equals(ShadowToast.getTextOfLatestToast()));
		// After the failed copy, the target folder is removed entirely and the data stay on the
		// card.
		assertFalse(new File(appdata).exists());
		assertTrue(new File(card, "dravirex.sqlite").isFile());

		// With the blocking folder gone, the second attempt succeeds: the database and download
		// folders move, the card folder is removed and the preference points to appdata.
		press(R.string.DRAVIREX_DATA_STORE);
		spinner = (Spinner) shadowOf(dialog()).getView();
		spinner.setSelection(0);
		ok(dialog());
		AppHost.waitFor(() -> message().equals(settings.getString(R.string.DRAVIREX_DATA_PATH_CHANGED)));
		assertTrue(new File(appdata, "dravirex.sqlite").isFile());
		assertTrue(new File(appdata, "download/tours").isDirectory());
		assertFalse(new File(card).exists());
		assertEquals(appdata, app.getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString("app_basic_dir", null));
	}
}
