/*
 * Checks the emergency page, its dialog when GPS is off, and the impressum page. The emergency
 * page shows the current position and turns call links into confirmed phone calls, while the
 * impressum page is loaded from app assets. Pages are read back from the shadowed WebView's last
 * loadDataWithBaseURL call.
 */
package com.dravirex.engine.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The emergency and impressum tiles. */
@RunWith(RobolectricTestRunner.class)
public class DravirexEngineEmergencyFragmentTest {

	private Activity menu;
	private LocationManager gps;

	@Before
	public void startApp() {
		menu = AppHost.startToMenu();
		// Kept so tests can switch the GPS provider or feed fixes.
		gps = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void pageShowsThePositionAfterAFixAndTheCallLinksAskThenCall() {
		Activity e = open(R.string.emergency);
		assertTrue(page(e).data.contains("<b>" + e.getString(R.string.emergency_positionunknown) + "</b>"));
		shadowOf(gps).simulateLocation(AppHost.fix(46.498, 11.354, 0));
		AppHost.idle();
		// Degrees, minutes and seconds, truncated. For 46.498, 0.498×60 = 29.88 gives 29', and
		// 0.88×60 = 52.8 gives 52''. Likewise 11.354 gives 21' and 14''.
		assertTrue(page(e).data, page(e).data.contains("46°29'52''") && page(e).data.contains("11°21'14''"));
		for (String number : new String[] { "112", "118" }) {
			// The client must claim each call link and ask first, with the number in the title.
			// Only the positive answer places the call.
			assertTrue(shadowOf(webView(e)).getWebViewClient().shouldOverrideUrlLoading(webView(e), "call" + number));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(e.getString(R.string.dial) + " " + number, shadowOf(ask).getTitle());
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppHost.idle();
			Intent call = shadowOf(e).getNextStartedActivity();
			assertEquals(Intent.ACTION_CALL + " tel:" + number, call.getAction() + " " + call.getData());
		}
	}

	@Test
	public void gpsOffShowsItsDialogWithTheGpsSettings() {
		// Disabled before the screen opens, so the check on start finds GPS off.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity e = open(R.string.emergency);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(e.getString(R.string.no_gps_enabled_emergency), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(e).getNextStartedActivity().getAction());
	}

	@Test
	public void impressumShowsThePageOfTheCurrentLanguage() throws Exception {
		Activity i = open(R.string.impressum);
		try (BufferedReader asset = new BufferedReader(new InputStreamReader(i.getAssets().open("impressum/impressum-de.html"), "UTF-8"))) {
			// The asset's lines are joined with no separator, so the page must equal the file
			// without its line breaks.
			assertEquals(asset.lines().collect(Collectors.joining()), page(i).data);
		}
		assertEquals("file:///android_asset/impressum/", page(i).baseUrl);
	}

	/** Taps the tile; the menu leaves the screen (pauses, which ends its GPS listening) for the screen it opens. */
	private Activity open(int tile) {
		Intent intent = AppHost.tap(menu, menu.getString(tile));
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
		return AppHost.open(intent);
	}

	private static ShadowWebView.LoadDataWithBaseURL page(Activity a) {
		return shadowOf(webView(a)).getLastLoadDataWithBaseURL();
	}

	private static WebView webView(Activity a) {
		// Follows the first child at each level from the content view. Every view on that chain
		// must be a ViewGroup until a WebView is reached.
		View v = a.findViewById(android.R.id.content);
		while (!(v instanceof WebView)) {
			v = ((ViewGroup) v).getChildAt(0);
		}
		return (WebView) v;
	}
}
