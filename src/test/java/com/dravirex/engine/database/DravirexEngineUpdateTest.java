/*
 * Drives the app's database update flow end to end under Robolectric. It covers the automatic
 * check when the menu starts, the manual check from the settings screen, and what an accepted
 * update leaves on disk and in both databases. Dialog state is always read from the latest
 * shadowed alert dialog, so each wait or assertion sees only the most recent one. The helpers
 * close each database connector after reading it, and both tests compare the stored last-update
 * value before and after.
 */
package com.dravirex.engine.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.melrotix.roadbike.AppHost;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineUpdateTest {

	/**
	 * True only while the most recent alert dialog exists, is showing and carries exactly the
	 * given string resource as its message. It is polled by AppHost.waitFor, so it returns false
	 * instead of failing while the dialog has not appeared yet.
	 */
	private static boolean asks(Context c, int text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && c.getString(text).equals(String.valueOf(shadowOf(d).getMessage()));
	}

	/**
	 * Clicks a button of the latest alert dialog, then idles so that work posted by the click
	 * handler has run before the caller looks at the result.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppHost.idle();
	}

	/**
	 * Reads the stored last-update value from the connector singleton and closes the database
	 * again, so no read connection stays open between checks.
	 */
	private static String version() {
		String v = DravirexEngineDatabaseConnector.getInstance().getLastUpdate();
		DravirexEngineDatabaseConnector.getInstance().closeDB();
		return v;
	}

	/** Settings tile → the manual update row's button. */
	private static Activity manualUpdate(Activity menu) {
		// Opens the settings screen from its menu tile. The manual-update label's parent is its
		// row, and that row's settings_button starts the check. The settings activity is returned
		// so callers test dialogs against it.
		Activity settings = AppHost.open(AppHost.tap(menu, menu.getString(R.string.SETTINGS)));
		View row = (View) AppHost.find(settings.getWindow().getDecorView(), settings.getString(R.string.DRAVIREX_MANUAL_UPDATE)).getParent();
		row.findViewById(R.id.settings_button).performClick();
		return settings;
	}

	@Test
	public void theFirstMenuStartFindsTheNewerServerDbAndYesInstallsItWithPhotosTracksFontAndMarkers() {
		Activity menu = AppHost.startToMenu();
		// Starting to the menu runs the automatic check. Before the answer, the stored value is
		// still the one the app ships with.
		AppHost.waitFor(() -> asks(menu, R.string.UPDATE_ASK_DIALOG));
		assertEquals("20240501000000", version());
		// tour 103, downloaded before its photos and track last changed
		DravirexEngineTour tour = new DravirexEngineTour();
		tour.setId("103");
		DravirexEngineUserDatabaseConnector.getInstance().addTourPOIWhenDownloaded(tour);
		DravirexEngineUserDatabaseConnector.getInstance().addDateToDownloadedTourPOI("103", "Tour", "20240101000000");
		// tour 101, downloaded the same day, whose folder is gone: its files can't be stored
		tour.setId("101");
		DravirexEngineUserDatabaseConnector.getInstance().addTourPOIWhenDownloaded(tour);
		DravirexEngineUserDatabaseConnector.getInstance().addDateToDownloadedTourPOI("101", "Tour", "20240101000000");
		// Closes the user database before the update runs. Only tour 103 gets a folder; 101 has
		// none, so its refresh cannot complete.
		DravirexEngineUserDatabaseConnector.getInstance().closeDB();
		File folder = new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS, "103");
		folder.mkdirs();

		answer(AlertDialog.BUTTON_POSITIVE);
		// Captured right after the click, while the progress dialog is the latest one. The wait
		// then needs both the dialog to be gone and the font update to be recorded.
		Dialog progress = ShadowDialog.getLatestDialog();
		SharedPreferences prefs = menu.getSharedPreferences("dravirex", Context.MODE_PRIVATE);
		AppHost.waitFor(() -> !progress.isShowing() && prefs.getString("last_font_update", null) != null);
		assertEquals(menu.getString(R.string.updatingToursAndPOIs), ((TextView) progress.findViewById(android.R.id.message)).getText().toString());
		assertEquals("20240615000000", version());
		// Each photo is stored inside the tour's folder under the md5 of its landscape URL.
		for (DravirexEngineTourPOIPhotoBean photo : DravirexEngineDatabaseConnector.getInstance().getPhotosForTourPOI("103", "Tour")) {
			assertTrue(new File(folder, DravirexEngineCoreUtils.md5(photo.getLandscape_url())).isFile());
		}
		assertTrue(new File(folder, "103.json").isFile());
		// only the tour refreshed in full gets a new date; the other keeps its old one and is retried
		for (DravirexEngineTourPOIBean item : DravirexEngineUserDatabaseConnector.getInstance().getDownloadedToursPOIs()) {
			// Both sides are booleans: for 101 the date must still be the old one, and for every
			// other entry it must differ.
			assertEquals(item.getiD().equals("101"), item.getLastDownloaded().equals("20240101000000"));
		}
		DravirexEngineUserDatabaseConnector.getInstance().closeDB();
		assertTrue(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "sentrespoi-webfont.otf").isFile());
		assertTrue(new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, "marker/marker_category_7@2x.png").isFile());

		// The tours list showing a tour name from the new data proves that the screens read the
		// installed database.
		Activity tours = AppHost.open(AppHost.tap(menu, menu.getString(R.string.launchTiles_tours)));
		AppHost.waitFor(() -> AppHost.find(tours.getWindow().getDecorView(), "Kalterer-See-Runde") != null);

		Activity settings = manualUpdate(menu);
		AppHost.waitFor(() -> asks(settings, R.string.NO_UPDATES_AVAILABLE));
	}

	@Test
	public void theCheckWaitsAnHourOffWifiLaterKeepsTheOldDbAndOnlyTheManualCheckReportsADeadServer() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		// The last check was 3500 s ago, which is under an hour, so without wifi no dialog appears
		// at all on start.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("last_update_check", System.currentTimeMillis() / 1000L - 3500).commit();
		AppHost.startToMenu();
		assertNull(ShadowDialog.getLatestDialog());

		// With wifi active, the same recent check no longer holds the ask dialog back.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Activity menu = AppHost.startToMenu();
		AppHost.waitFor(() -> asks(menu, R.string.UPDATE_ASK_DIALOG));
		answer(AlertDialog.BUTTON_NEGATIVE);
		Activity settings = manualUpdate(menu);
		AppHost.waitFor(() -> asks(settings, R.string.UPDATE_ASK_DIALOG));
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("20240501000000", version());

		// The socket binds a free port and is closed at the end of the block, so nothing listens
		// there and every request to the server fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			DravirexEngineCommon.DRAVIREX_SERVER = "http://localhost:" + closed.getLocalPort();
		}
		Activity dead = manualUpdate(menu);
		AppHost.waitFor(() -> asks(dead, R.string.LOADING_ERROR));
		AppHost.startToMenu();
		// An automatic check against the dead server only shows its contacting dialog. assertSame
		// proves that no error dialog followed it, unlike the manual check above.
		Dialog contacting = ShadowDialog.getLatestDialog();
		AppHost.waitFor(() -> !contacting.isShowing());
		assertSame(contacting, ShadowDialog.getLatestDialog());
	}
}
