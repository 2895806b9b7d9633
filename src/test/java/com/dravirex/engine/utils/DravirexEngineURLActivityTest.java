/*
 * Checks the link-handling activity and the QR tile. Dravirex qr links for a tour or POI open
 * their detail marked as coming from QR, while bad links show an error dialog whose OK finishes
 * the activity. The QR tile either warns when there is no camera, or starts the scanner and turns
 * its result into such a link. openLink checks that the view intent resolves to
 * DravirexEngineURLActivity before opening it.
 */
package com.dravirex.engine.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesActivity;
import com.dravirex.engine.mainmenu.DravirexEngineLaunchTilesModel;
import com.google.zxing.client.android.CaptureActivity;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineURLActivityTest {

	/** A tile menu as another app's settings build it, with the QR tile (tiles come in pairs). */
	public static class QrMenu extends DravirexEngineLaunchTilesActivity {
		@Override
		protected ArrayList<DravirexEngineLaunchTilesModel> getMenuItemList() {
			ArrayList<DravirexEngineLaunchTilesModel> tiles = new ArrayList<>();
			tiles.add(new DravirexEngineLaunchTilesModel("a", "QR", R.color.launchTiles_color1, "qrcode"));
			tiles.add(new DravirexEngineLaunchTilesModel("l", "Impressum", R.color.launchTiles_color2, "impressum"));
			return tiles;
		}
	}

	private static Activity openLink(String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Resolved through the package manager, so the manifest must route the link to the URL
		// activity.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		assertEquals(DravirexEngineURLActivity.class.getName(), target.activityInfo.name);
		Activity activity = AppHost.open(view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
		// Runs main looper tasks due within the next 10 ms, so the activity's reaction to the link
		// has happened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		return activity;
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void tourAndPoiLinksOpenTheirDetail() {
		AppHost.startToMenu();
		// Each entry holds the link type, the id and the expected detail type: 1 for tours, 2 for
		// POIs.
		for (String[] link : new String[][] { { "tour", "101", "1" }, { "poi", "201", "2" } }) {
			Intent detail = shadowOf(openLink("dravirex://qr/" + link[0] + "/" + link[1])).getNextStartedActivity();
			assertEquals(DravirexEngineDetailFragmentManager.class.getName(), detail.getComponent().getClassName());
			DravirexEngineDetailFragmentManager shown = (DravirexEngineDetailFragmentManager) AppHost.open(detail);
			assertEquals(Integer.parseInt(link[1]), shown.getID());
			assertEquals(Integer.parseInt(link[2]), shown.getDetailType());
			// The detail knows that it was opened from a QR link.
			assertTrue(shown.fromQR());
		}
	}

	@Test
	public void badLinkShowsItsDialogAndOkGoesBack() {
		// An unknown type, and a link without an id.
		for (String link : new String[] { "dravirex://qr/event/5", "dravirex://qr/tour" }) {
			Activity url = openLink(link);
			assertEquals(url.getString(R.string.ELEMENT_ERROR), message());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.idle();
			// OK finishes the activity without starting another one.
			assertTrue(url.isFinishing());
			assertNull(shadowOf(url).getNextStartedActivity());
		}
	}

	@Test
	public void qrTileWithoutCameraShowsItsDialogAndTheScannersResultIsHandedOn() {
		AppHost.startToMenu();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Activity menu = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), QrMenu.class));
		// The camera feature is switched off after the menu opened; the tap then starts nothing
		// and shows the no-camera dialog.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		assertNull(AppHost.tap(menu, "QR"));
		assertEquals(menu.getString(R.string.no_camera_qr), message());

		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Intent scan = AppHost.tap(menu, "QR");
		// With a camera, the tap gives the scanner intent in QR code mode.
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
		Activity scanner = AppHost.open(scan);
		// The scanner finishes at once here with RESULT_CANCELED; handing that result back starts
		// nothing.
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		shadowOf(menu).receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(menu).getNextStartedActivity());

		// A scanned web link ending in qr/poi/201 is handed on as a dravirex qr link with the same
		// path, which resolves to the URL activity.
		shadowOf(menu).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://www.company.example/qr/poi/201"));
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals("dravirex://qr/poi/201", open.getDataString());
		assertEquals(DravirexEngineURLActivity.class.getName(), pm.resolveActivity(open, 0).activityInfo.name);
		// Scanned text that is not a link shows the QR error dialog.
		shadowOf(menu).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Sellaronda"));
		assertEquals(menu.getString(R.string.QR_ERROR), message());
	}
}
