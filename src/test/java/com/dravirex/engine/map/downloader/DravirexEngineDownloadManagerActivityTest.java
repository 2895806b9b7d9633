/*
 * Drives the offline-map download screen end to end under Robolectric: the map's menu opens the
 * manager, and tapping its first row downloads region 0. The tests check the progress
 * notifications, the finished file, resuming from a partial file, deleting, Download all,
 * cancelling and the no-network dialog. Each test reaches the manager through AppHost and starts
 * work with tapRow. It then waits for the toast text that ready builds, while map gives the file
 * path every test inspects.
 */
package com.dravirex.engine.map.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.map.DravirexEngineMapFragmentTest;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The "de" qualifier makes the expected dialog and toast texts come from German resources, and the
 * size text in the Download all test is expected with a decimal comma.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "de")
public class DravirexEngineDownloadManagerActivityTest {

	/**
	 * Application context shared by the tests for system services such as notifications and
	 * connectivity.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Map menu → manager: "Roadbike" downloads with progress, is a valid MBTiles file and then gives the map its tiles offline. */
	@Test
	public void mapMenuDownloadShowsProgressAndThenServesTilesOffline() throws Exception {
		// The map is reached from the tile menu so that a real map screen opens the manager for a
		// result and can later receive that result.
		Activity menu = AppHost.startToMenu();
		Activity map = AppHost.open(AppHost.tap(menu, menu.getString(R.string.launchTiles_map)));
		MapView mv = DravirexEngineMapFragmentTest.loadedMap(map);
		// Menu item 1 of the map starts the manager for a result; the intent is kept so it can be
		// matched again when the result is handed back.
		shadowOf(map).clickMenuItem(1);
		IntentForResult opened = shadowOf(map).getNextStartedActivityForResult();
		Activity manager = AppHost.open(opened.intent);
		// The list must already hold the Roadbike region before any row is tapped.
		assertNotNull(AppHost.find(manager.getWindow().getDecorView(), "Roadbike"));

		tapRow(manager);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Holds one sample per loop pass: the text of notification 1, or null while no
		// notification is posted.
		List<String> progress = new ArrayList<>();
		// Steps the main looper one task at a time so that intermediate notification texts are
		// seen, for at most 5000 passes. When the looper is idle it sleeps 10 ms so the download
		// thread can post more work, and it stops as soon as the ready toast shows.
		for (int i = 0; i < 5000 && !ready(manager).equals(ShadowToast.getTextOfLatestToast()); i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			Notification n = shadowOf(nm).getNotification(1);
			progress.add(n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		// Both ends of the progress must have been seen; on failure the samples are printed.
		assertTrue(progress.toString(), progress.contains("0%") && progress.contains("100%"));
		assertEquals(ready(manager), ShadowToast.getTextOfLatestToast());
		// The finished file is opened read-only as an SQLite database and must have at least one
		// row in its tiles table.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(map(0).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertTrue(db.rawQuery("SELECT * FROM tiles", null).getCount() > 0);
		db.close();

		// Back closes the manager; its result intent is then delivered to the map together with
		// the intent that started it.
		manager.onBackPressed();
		assertTrue(manager.isFinishing());
		shadowOf(map).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(manager).getResultIntent());
		// Clearing the active network makes the map work offline, so the tile can only come from
		// the downloaded file.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The pixel of 46.5 N, 11.35 E at zoom 9, divided by 256 pixels per tile, gives the tile's
		// column and row.
		Point px = TileSystem.LatLongToPixelXY(46.5, 11.35, 9, null);
		MapTile tile = new MapTile(9, px.x / 256, px.y / 256);
		// Passes once the map's tile provider returns something for that tile.
		AppHost.waitFor(() -> mv.getTileProvider().getMapTile(tile) != null);
	}

	/** A download interrupted earlier resumes from its partial file with a Range request. */
	@Test
	public void interruptedDownloadResumes() throws Exception {
		AppHost.startToMenu();
		// The complete reference file is read so that its first 30000 bytes can serve as an
		// interrupted download and the result can be compared byte for byte.
		byte[] whole = Files.readAllBytes(new File("stubs/standin/data/rennrad.mbtiles").toPath());
		map(0).getParentFile().mkdirs();
		// The partial file sits next to the target with a .download suffix; the assertions below
		// require it to be gone and the target to equal the whole file.
		Files.write(new File(map(0).getPath() + ".download").toPath(), Arrays.copyOf(whole, 30000));
		Activity manager = AppHost.open(new Intent(app, DravirexEngineDownloadManagerActivity.class));
		tapRow(manager);
		AppHost.waitFor(() -> ready(manager).equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(whole, Files.readAllBytes(map(0).toPath()));
		assertFalse(new File(map(0).getPath() + ".download").exists());
	}

	/** Tapping a downloaded map asks, then deletes it; Download all asks with the total size, then loads it again. */
	@Test
	public void downloadedRowDeletesAndDownloadAllLoadsAgain() {
		AppHost.startToMenu();
		Activity manager = AppHost.open(new Intent(app, DravirexEngineDownloadManagerActivity.class));
		// A first tap downloads region 0 so the row counts as downloaded.
		tapRow(manager);
		AppHost.waitFor(() -> ready(manager).equals(ShadowToast.getTextOfLatestToast()));

		// Tapping the now downloaded row asks before deleting, with the region name between two
		// strings.
		tapRow(manager);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(manager.getString(R.string.DELETE_ZIPS1) + " Roadbike " + manager.getString(R.string.DELETE_ZIPS2), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming removes the file and toasts the region's delete text.
		AppHost.waitFor(() -> (manager.getString(R.string.region) + " Roadbike " + manager.getString(R.string.rgDelete)).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(map(0).exists());

		// Menu item 0 is Download all; its dialog states the total size, here 209,2 MB.
		shadowOf(manager).clickMenuItem(0);
		AlertDialog all = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(manager.getString(R.string.offlinemaps_download_all_space), "209,2 MB"), shadowOf(all).getMessage());
		all.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming downloads again; the wait needs both the ready toast and the file.
		AppHost.waitFor(() -> ready(manager).equals(ShadowToast.getTextOfLatestToast()) && map(0).exists());
	}

	/** Back while loading → the wait dialog; its Cancel stops the download and leaves no file. No network → its dialog. */
	@Test
	public void backDuringDownloadCancelsAndNoNetworkWarns() {
		AppHost.startToMenu();
		Activity manager = AppHost.open(new Intent(app, DravirexEngineDownloadManagerActivity.class));
		// Collects the download's AsyncTask work instead of running it, so Back is pressed while
		// the download is still pending.
		List<Runnable> download = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(download::add);
		tapRow(manager);
		// Back during a download does not leave the screen but shows the wait dialog, whose
		// negative button cancels.
		manager.onBackPressed();
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(manager.getString(R.string.waitforDLComplete), shadowOf(wait).getMessage());
		assertEquals(manager.getString(R.string.cancel_download), wait.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		wait.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The held work runs on its own thread only after the cancel, and notification 1
		// disappearing marks that it has ended.
		new Thread(download.get(0)).start();
		AppHost.waitFor(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1) == null);
		// No ready toast may appear, and neither the target nor its partial file may remain.
		assertFalse(ready(manager).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(map(0).exists() || new File(map(0).getPath() + ".download").exists());

		// With no active network, a tap shows the no-internet dialog instead of downloading.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tapRow(manager);
		assertEquals(manager.getString(R.string.NO_INTERNET_WARN2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Idles first so the list has its rows, then clicks position 0, the Roadbike row in these
	 * tests.
	 */
	private static void tapRow(Activity manager) {
		AppHost.idle();
		ListView rows = manager.findViewById(R.id.map_download_listview);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
	}

	/**
	 * The toast text shown once a region has finished downloading.
	 */
	private static String ready(Activity manager) {
		return manager.getString(R.string.region) + " Roadbike " + manager.getString(R.string.rgReady);
	}

	/**
	 * Path of a region's MBTiles file under the data directory; region 0 gives
	 * map/region_0.mbtiles.
	 */
	private static File map(int region) {
		return new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "map/region_" + region + ".mbtiles");
	}
}
