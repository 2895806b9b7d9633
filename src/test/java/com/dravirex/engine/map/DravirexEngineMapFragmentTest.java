/*
 * Covers the osmdroid map screen reached four ways: the main menu's map tile, a list's Map menu
 * item, a tour detail's Map tab, and the tour map with the server stopped. It also covers the
 * locate-me button. Each test opens its screen, and loadedMap waits until a MapView with the app's
 * marker overlay exists. Markers are then checked by id and visibility with ids(), and the tour
 * track by counting PathOverlay points with track(). State that depends on drawing is checked
 * after draw() renders the window into a bitmap. The "de" qualifier selects German resources, such
 * as the category name Kultur, and legacy graphics mode is used for that drawing.
 */
package com.dravirex.engine.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.map.ovlerays.DravirexEngineItemOverlayFocus;
import com.dravirex.engine.map.ovlerays.DravirexEngineOverlayItem;
import com.dravirex.engine.utils.DravirexEngineDownloadTourPOIUtil;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "de")
public class DravirexEngineMapFragmentTest {

	/** Map tile: server tiles inside the app's bounds, no marker until Filter ticks a category, round scale bar. */
	@Test
	public void overviewLoadsServerTilesAndShowsTickedCategory() {
		Activity menu = AppHost.startToMenu();
		Activity map = AppHost.open(AppHost.tap(menu, menu.getString(R.string.launchTiles_map)));
		MapView mv = loadedMap(map);
		DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem> markers = markers(mv);
		// With no category ticked, all 14 markers are hidden, so the list of visible ids is empty.
		assertEquals("[]", ids(markers, true));
		assertEquals(14, markers.size());

		// The window is drawn before the wait, so the map has rendered its visible area.
		draw(map);
		IGeoPoint c = mv.getMapCenter();
		// Converts the map center to world pixels at the current zoom. Dividing by the 256-pixel
		// tile size gives the tile indices, for example pixel x 70000 gives tile x 273.
		Point px = TileSystem.LatLongToPixelXY(c.getLatitude(), c.getLongitude(), mv.getZoomLevel(), null);
		MapTile tile = new MapTile(mv.getZoomLevel(), px.x / 256, px.y / 256);
		AppHost.waitFor(() -> mv.getTileProvider().getMapTile(tile) != null);
		// The fetched tile is cached as <zoom>/<x>/<y>.png.tile under roadbike_map in osmdroid's
		// tile base path.
		assertTrue(new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, "roadbike_map/" + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY() + ".png.tile").exists());
		mv.getController().setCenter(new GeoPoint(40.0, 5.0));
		// A center far outside the area must be held back, so the center ends up at or north of
		// the south bound and at or east of the west bound.
		assertTrue(mv.getMapCenter().getLatitude() >= DravirexEngineCommon.BOUND_south && mv.getMapCenter().getLongitude() >= DravirexEngineCommon.BOUND_west);

		// Menu item 2 opens a grid of 6 categories. Clicking Kultur ticks that category and makes
		// 207 and 208 visible.
		shadowOf(map).clickMenuItem(2);
		GridView grid = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), GridView.class);
		AppHost.idle();
		assertEquals(6, grid.getChildCount());
		for (int i = 0; i < grid.getChildCount(); i++) {
			if ("Kultur".contentEquals(((TextView) grid.getChildAt(i).findViewById(R.id.grid_item_text)).getText())) {
				grid.getChildAt(i).performClick();
			}
		}
		assertEquals("[207, 208]", ids(markers, true));

		draw(map);
		// The scale bar is found by view id 42. Its text is the second child of the bar's parent.
		View bar = map.findViewById(42);
		String units = ((TextView) ((ViewGroup) bar.getParent()).getChildAt(1)).getText().toString();
		// The text must be a round length: 1, 2 or 5, then any zeros, then m or km, such as 200 m
		// or 5 km. The bar must also have a positive width.
		assertTrue(units, units.matches("[125]0* k?m"));
		assertTrue(bar.getLayoutParams().width > 0);
	}

	/** A list's menu Map shows exactly the listed items, all of them. */
	@Test
	public void listMapShowsExactlyTheListedItems() {
		Activity menu = AppHost.startToMenu();
		Activity list = AppHost.open(AppHost.tap(menu, menu.getString(R.string.launchTiles_einkehr)));
		AppHost.waitFor(() -> AppHost.rows(list).size() > 0);
		shadowOf(list).clickMenuItem(2);
		Activity map = AppHost.open(shadowOf(list).getNextStartedActivity());
		// The map shows only the list's two items, and both are visible.
		assertEquals("[203, 204]", ids(markers(loadedMap(map)), true));
	}

	/** A tour's Map tab: its marker, the nearby POIs and its track, zoomed to the track; span; chooser → info → Details. */
	@Test
	public void tourMapShowsTrackAndNearbyItemsAndOpensAChosenMarker() {
		AppHost.startToMenu();
		// 245 minutes must show as 4:05 later, since 4 × 60 + 5 = 245.
		AppHost.setTourMinutes("101", 245);
		Activity detail = tourMap("101");
		MapView mv = loadedMap(detail);
		DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem> markers = markers(mv);
		// Tour 101's own marker comes first and is the main marker, followed by the POIs near it.
		assertEquals("[101, 201, 202, 203, 209]", ids(markers, true));
		assertTrue(markers.getItem(0).isMainMarker());
		// The track has 60 points.
		assertEquals(60, track(mv));
		AppHost.idle();
		BoundingBoxE6 shown = mv.getBoundingBox();
		assertTrue(shown.toString(), shown.contains(new GeoPoint(46.48747, 11.75884)) && shown.contains(new GeoPoint(46.556, 11.87482)));
		// After idling, the view must contain both given points and span less than 4 × 68530 in
		// microdegrees of latitude.
		assertTrue(shown.toString(), shown.getLatitudeSpanE6() < 4 * 68530);

		mv.getController().setCenter(new GeoPoint(46.3, 11.3));
		View span = ((ViewGroup) mv.getParent()).getChildAt(2);
		// The third child beside the map recenters it, to about 46.5535, 11.816 within 0.002°.
		span.performClick();
		assertEquals(46.5535, mv.getMapCenter().getLatitude(), 0.002);
		assertEquals(11.816, mv.getMapCenter().getLongitude(), 0.002);

		// At zoom 12 centered on the tour marker, and after a draw, the tap reaches three markers,
		// so a chooser lists them.
		mv.getController().setZoom(12);
		mv.getController().setCenter(markers.getItem(0).getPoint());
		draw(detail);
		tap(mv, markers.getItem(0).getPoint());
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detail.getString(R.string.chooseMarker), shadowOf(chooser).getTitle());
		ListView rows = find(chooser.getWindow().getDecorView(), ListView.class);
		assertEquals(3, rows.getAdapter().getCount());
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Picks the row holding item 101 by passing a real row view to performItemClick.
			if (((DravirexEngineOverlayItem) rows.getAdapter().getItem(i)).getId() == 101) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
			}
		}
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Klassiker", shadowOf(info).getTitle());
		// The info dialog shows the tour name, distance 53.5 and duration 4:05, each with its
		// unit.
		for (String data : new String[] { "Sellaronda", "53.5" + detail.getString(R.string.tour_distance_unit), "4:05" + detail.getString(R.string.tour_duration_unit) }) {
			assertNotNull(data, AppHost.find(info.getWindow().getDecorView(), data));
		}
		AppHost.find(info.getWindow().getDecorView(), detail.getString(R.string.details)).performClick();
		Intent opened = shadowOf(detail).getNextStartedActivity();
		assertEquals(DravirexEngineDetailFragmentManager.class.getName(), opened.getComponent().getClassName());
		assertEquals("101", opened.getStringExtra("id"));
		// Details opens the tour's detail with type 1.
		assertEquals(1, opened.getIntExtra("detail_type", 0));
	}

	/** Without the server: a downloaded tour draws its track from its downloaded copy, any other tour gives its dialog. */
	@Test
	public void offlineTrackComesFromTheDownloadedCopy() throws Exception {
		AppHost.startToMenu();
		DravirexEngineTour tour = new DravirexEngineTour();
		tour.setId("101");
		// The tour is downloaded while the server still runs. The server is then stopped, so only
		// the saved copy can supply 101's track.
		DravirexEngineDownloadTourPOIUtil.downloadTour(tour);
		StandInServer.stop();
		assertEquals(60, track(loadedMap(tourMap("101"))));
		Activity other = tourMap("103");
		// Tour 103 has no saved copy, so it draws no track points and shows the json_error_map
		// message.
		assertEquals(0, track(loadedMap(other)));
		assertEquals(other.getString(R.string.json_error_map), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Locate me: GPS off → its dialog; GPS on → the first fix moves the map to it and shows its coordinates. */
	@Test
	public void locateMeMovesToTheFixAndShowsItsCoordinates() {
		Activity menu = AppHost.startToMenu();
		Activity map = AppHost.open(AppHost.tap(menu, menu.getString(R.string.launchTiles_map)));
		MapView mv = loadedMap(map);
		// The locate-me group is the first child of the map parent's second child. Its child 0 is
		// the button and its child 1 the coordinate text.
		ViewGroup myPos = (ViewGroup) ((ViewGroup) ((ViewGroup) mv.getParent()).getChildAt(1)).getChildAt(0);
		LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		// With GPS turned off, a click only shows the no_gps_enabled message.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		myPos.getChildAt(0).performClick();
		assertEquals(map.getString(R.string.no_gps_enabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		myPos.getChildAt(0).performClick();
		shadowOf(lm).simulateLocation(AppHost.fix(46.5, 11.25, 0));
		AppHost.idle();
		String coords = ((TextView) myPos.getChildAt(1)).getText().toString();
		// 46.5 and 11.25 in degrees, minutes and seconds: 0.5° = 30', 0.25° = 15'.
		assertTrue(coords, coords.contains("46°30'0''") && coords.contains("11°15'0''"));
		// Each poll moves the looper on 100 ms and redraws until the center is within 0.01° of the
		// fix in both axes.
		AppHost.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			draw(map);
			return Math.abs(mv.getMapCenter().getLatitude() - 46.5) < 0.01 && Math.abs(mv.getMapCenter().getLongitude() - 11.25) < 0.01;
		});
		// South and west of 0°: whole degrees, not rounded down below the value
		shadowOf(lm).simulateLocation(AppHost.fix(-0.5, -1.25, 0));
		AppHost.idle();
		coords = ((TextView) myPos.getChildAt(1)).getText().toString();
		// The sign turns into the south or west word, and the numbers come from the absolute
		// value: -1.25 reads as west 1°15'0''.
		assertTrue(coords, coords.contains(map.getString(R.string.south) + " 0°30'0''") && coords.contains(map.getString(R.string.west) + " 1°15'0''"));
	}

	/** The Map tab of a tour's detail, as a list row opens the detail. */
	static Activity tourMap(String id) {
		// detail_type 1 is the tour type, and tab 1 is the one selected as the Map tab.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DravirexEngineDetailFragmentManager.class).putExtra("id", id).putExtra("detail_type", 1);
		SherlockFragmentActivity detail = (SherlockFragmentActivity) AppHost.open(intent);
		detail.getSupportActionBar().selectTab(detail.getSupportActionBar().getTabAt(1));
		return detail;
	}

	/**
	 * Adds up the points of every PathOverlay, so 0 means no track and several paths add together.
	 */
	static int track(MapView mv) {
		int points = 0;
		for (Overlay o : mv.getOverlays()) {
			points += o instanceof PathOverlay ? ((PathOverlay) o).getNumberOfPoints() : 0;
		}
		return points;
	}

	/**
	 * Idles 100 ms first, then waits until the window holds a MapView with a marker overlay.
	 * Returns the first MapView found depth-first.
	 */
	public static MapView loadedMap(Activity a) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AppHost.waitFor(() -> find(a.getWindow().getDecorView(), MapView.class) != null
				&& markers(find(a.getWindow().getDecorView(), MapView.class)) != null);
		return find(a.getWindow().getDecorView(), MapView.class);
	}

	@SuppressWarnings("unchecked")
	static DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem> markers(MapView mv) {
		for (Overlay o : mv.getOverlays()) {
			if (o instanceof DravirexEngineItemOverlayFocus) {
				return (DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem>) o;
			}
		}
		return null;
	}

	/**
	 * Collects, in marker order, the ids of the markers whose visibility matches the flag, as a
	 * string like [207, 208] for direct comparison.
	 */
	static String ids(DravirexEngineItemOverlayFocus<DravirexEngineOverlayItem> markers, boolean visible) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < markers.size(); i++) {
			if (markers.getItem(i).isVisible() == visible) {
				ids.add(markers.getItem(i).getId());
			}
		}
		return ids.toString();
	}

	static void tap(MapView mv, IGeoPoint at) {
		Point p = mv.getProjection().toPixels(at, null);
		long t = SystemClock.uptimeMillis();
		// The tap is 8 pixels above the projected point, with the up event 50 ms after the down.
		// Then 500 ms of main-looper time pass.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 8, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 8, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static void draw(Activity a) {
		AppHost.idle();
		View root = a.getWindow().getDecorView();
		// Draws the whole decor view into a bitmap of the same size. The window must be laid out,
		// because createBitmap throws on a zero width or height.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Depth-first: returns the view itself if it matches, otherwise the first match among its
	 * children in index order, otherwise null.
	 */
	public static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), type);
			if (t != null) {
				return t;
			}
		}
		return null;
	}
}
