/*
 * Checks the height-profile tab of the tour detail screen. The tab asks for landscape, draws the
 * tour's elevation chart and profile image, and reads the height under a dragged finger. It also
 * marks the user's position and shows dialogs when data is missing or unreadable, or when the user
 * is far from the track. Legacy graphics mode lets the shadow canvas record every drawn text and
 * line, so the helpers redraw the chart onto an 800x200 bitmap and assert on that history. The de
 * qualifier fixes the language of the resources.
 */
package com.dravirex.engine.heightprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "de")
public class DravirexEngineHeightProfileFragmentTest {

	/** The tab turns the screen landscape, then shows the tour's chart and profile image; a long press and drag reads the height. */
	@Test
	public void landscapeTabShowsChartAndReadsHeightUnderFinger() {
		AppHost.startToMenu();
		// A controller rather than AppHost.open, so the test can apply the configuration change
		// the fragment asks for.
		ActivityController<DravirexEngineDetailFragmentManager> c = Robolectric.buildActivity(DravirexEngineDetailFragmentManager.class, detail("101")).setup().visible();
		// Tab index 2 is the third tab, the height profile.
		c.get().getSupportActionBar().selectTab(c.get().getSupportActionBar().getTabAt(2));
		AppHost.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, c.get().getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		// Applies the landscape configuration to the activity; a is read only afterwards, so it is
		// the current instance.
		c.configurationChange().visible();
		Activity a = c.get();
		DravirexEngineHeightProfileCanvasView chart = chart(a);
		assertEquals("Sellaronda", ((TextView) a.findViewById(R.id.hp_title)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.hp_length)).getText().toString().contains("53.5"));
		assertNotNull(((ImageView) a.findViewById(R.id.heightprofileimage)).getDrawable());
		// Axis labels for the height range and the distance range.
		assertTrue(texts(chart).containsAll(List.of("1500", "2300", "0", "50")));
		AppHost.idle();
		// Idling first lets layout give the chart its size; the size is printed if the check
		// fails.
		assertTrue(chart.getWidth() + "x" + chart.getHeight(), chart.getWidth() > 0 && chart.getHeight() > 0);

		// The long press starts the reading. A move at x 351 over the scroll view then makes the
		// chart draw the height at that point.
		a.findViewById(R.id.hp_layout).performLongClick();
		long t = SystemClock.uptimeMillis();
		a.findViewById(R.id.scrollview).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 351, 50, 0));
		assertTrue(texts(chart).contains("1650 m"));
	}

	/** Locate me near the track marks the position on the profile; a fix far away gives its dialog and stops tracking. */
	@Test
	public void locateMeMarksPositionNearTrackAndWarnsWhenFarAway() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A last known fix near the track, so locate me has a position straight away.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, AppHost.fix(46.552, 11.838, 0));
		AppHost.startToMenu();
		Activity a = profile("101");
		DravirexEngineHeightProfileCanvasView chart = chart(a);
		a.findViewById(R.id.hp_locateme).performClick();
		// Exactly one position mark, found by its paint colour.
		assertEquals(1, lines(chart).size());

		// Far from the track, with a negative altitude.
		shadowOf(lm).simulateLocation(AppHost.fix(48.2, 16.37, -1000));
		AppHost.idle();
		draw(chart);
		assertEquals(a.getString(R.string.HEIGHT_PROFILE_TOO_FAR_AWAY), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The flag is static, so clearing it stops tracking beyond this screen's instance.
		assertFalse(DravirexEngineHeightProfileFragment.showMyLocation);
	}

	/** A second tour shows its own chart, not the one loaded before; offline without a downloaded copy, or with one that can't be read → its dialog. */
	@Test
	public void eachTourShowsItsOwnChartAndOfflineWithoutDataShowsDialog() throws Exception {
		AppHost.startToMenu();
		assertTrue(texts(chart(profile("101"))).contains("2300"));
		// Loaded after 101, the second chart must show 103's range and none of 101's.
		List<String> second = texts(chart(profile("103")));
		assertTrue(second.toString(), second.contains("1300") && !second.contains("2300"));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, and 102 has no downloaded copy yet.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity a = profile("102");
		AppHost.waitFor(() -> a.getString(R.string.noProfile).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// The dialog offers a map button besides its message.
		assertNotNull(AppHost.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), a.getString(R.string.map)));

		File broken = new File(DravirexEngineCoreUtils.getDownloadTourFolderPath(), "102/102.json");
		broken.getParentFile().mkdirs();
		// A single brace is not valid JSON, so reading the downloaded copy fails with its own
		// dialog.
		Files.write(broken.toPath(), "{".getBytes());
		Activity b = profile("102");
		AppHost.waitFor(() -> b.getString(R.string.json_error_height_profile).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	private static Intent detail(String id) {
		// detail_type 1 is the value every tour in these tests is opened with.
		return new Intent(RuntimeEnvironment.getApplication(), DravirexEngineDetailFragmentManager.class).putExtra("id", id).putExtra("detail_type", 1);
	}

	/** The height-profile tab of a tour, on a screen already turned landscape. */
	private static Activity profile(String id) {
		// Setting landscape before opening means no orientation change follows, so the returned
		// activity is the one that stays.
		RuntimeEnvironment.setQualifiers("+land");
		DravirexEngineDetailFragmentManager a = (DravirexEngineDetailFragmentManager) AppHost.open(detail(id));
		a.getSupportActionBar().selectTab(a.getSupportActionBar().getTabAt(2));
		AppHost.idle();
		return a;
	}

	private static DravirexEngineHeightProfileCanvasView chart(Activity a) {
		// The chart appears as the first child of hp_layout; waiting for a child avoids reading an
		// empty layout.
		AppHost.waitFor(() -> ((android.view.ViewGroup) a.findViewById(R.id.hp_layout)).getChildCount() > 0);
		return (DravirexEngineHeightProfileCanvasView) ((android.view.ViewGroup) a.findViewById(R.id.hp_layout)).getChildAt(0);
	}

	private static ShadowLegacyCanvas draw(DravirexEngineHeightProfileCanvasView chart) {
		// A fresh bitmap canvas for each call, so the recorded history holds only this draw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		return (ShadowLegacyCanvas) shadowOf(canvas);
	}

	private static List<String> texts(DravirexEngineHeightProfileCanvasView chart) {
		ShadowLegacyCanvas canvas = draw(chart);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			texts.add(canvas.getDrawnTextEvent(i).text);
		}
		return texts;
	}

	/** x of the drawn position marks (the translucent blue lines). */
	private static List<Integer> lines(DravirexEngineHeightProfileCanvasView chart) {
		ShadowLegacyCanvas canvas = draw(chart);
		List<Integer> xs = new ArrayList<>();
		for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
			ShadowCanvas.LinePaintHistoryEvent line = canvas.getDrawnLine(i);
			// Keeps only lines drawn in the position-mark colour, with the start x truncated to
			// int.
			if (line.paint.getColor() == 0x889999FF) {
				xs.add((int) line.startX);
			}
		}
		return xs;
	}
}
