/*
 * Checks the filter screen opened from the tours list: each sort order, ticked subcategories,
 * reset, and the nearby filter with its radius dialog and GPS check. The tours activity is driven
 * through its controller. openFilter starts the filter from menu item 1 and pauses the list. back
 * hands the filter's result to the list, resumes it and returns its rows, with category headers
 * marked by # and tours given by id.
 */
package com.dravirex.engine.sortresultactivity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** From the tours list through its menu "Filter" and back; a tall screen shows every row of the filter screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DravirexEngineSortResultActivityTest {

	/**
	 * Controller of the tours list, kept so the list can be paused while the filter is open and
	 * resumed afterwards.
	 */
	private ActivityController<DravirexEngineFragmentActivity> tours;
	/**
	 * The intent that started the filter, needed to deliver its result back.
	 */
	private Intent filter;

	@Test
	public void eachSortOrderReordersTheList() {
		// No GPS fix is needed for sorting.
		openTours(null);
		int[] orders = { R.string.NAME_ASC, R.string.NAME_DESC, R.string.TIME_REQUIRED_ASC, R.string.TIME_REQUIRED_DESC,
				R.string.DISTANCE_ASC, R.string.DISTANCE_DESC, R.string.HEIGHT_ASC, R.string.HEIGHT_DESC, R.string.ELEV_ASC,
				R.string.ELEV_DESC, R.string.DIFFICULTY_ASC, R.string.DIFFICULTY_DESC };
		for (int i = 0; i < orders.length; i++) {
			// Each order gets a fresh filter screen; tapping an order may close it, which back
			// allows for.
			Activity sort = openFilter();
			AppHost.tap(sort, sort.getString(orders[i]));
			// ascending orders are even: within "Klassiker" Mendelpass (102) is shorter, lower and easier than Sellaronda (101)
			List<String> klassiker = i % 2 == 0 ? asList("102", "101") : asList("101", "102");
			// Categories keep their order and one-tour categories cannot change, so only the two
			// Klassiker tours swap.
			assertEquals(sort.getString(orders[i]), asList("#Genussrunden", "103", "#Klassiker", klassiker.get(0), klassiker.get(1), "#Passhöhen", "104"),
					back(sort));
		}
	}

	@Test
	public void tickedSubcategoriesFilterTheListAndResetRestoresNameOrder() {
		openTours(null);
		Activity sort = openFilter();
		// Descending by name puts Sellaronda (101) before Mendelpass (102), as the first assertion
		// expects.
		AppHost.tap(sort, sort.getString(R.string.NAME_DESC));
		// Ticking Klassiker leaves only that category.
		AppHost.tap(sort, "Klassiker");
		assertEquals(asList("#Klassiker", "101", "102"), back(sort));
		sort = openFilter();
		// A second tick adds Passhöhen to the shown categories.
		AppHost.tap(sort, "Passhöhen");
		assertEquals(asList("#Klassiker", "101", "102", "#Passhöhen", "104"), back(sort));
		sort = openFilter();
		// Reset shows every category again in ascending name order, Mendelpass before Sellaronda.
		AppHost.tap(sort, sort.getString(R.string.RESET_FILTER));
		assertEquals(asList("#Genussrunden", "103", "#Klassiker", "102", "101", "#Passhöhen", "104"), back(sort));
	}

	@Test
	public void onlyNearbyWithAFreshFixKeepsTheItemsNearItAndEmptyRadiusGivesFive() {
		// The last known GPS location is set before the app starts, with 0 as the last argument;
		// the no-fix test passes 3 * 60 * 1000 = 180000 there instead.
		openTours(AppHost.fix(46.498, 11.354, 0));
		Activity sort = openFilter();
		AppHost.tap(sort, sort.getString(R.string.ONLY_NEAR_ELEMENTS));
		// The radius row shows 10 km before; confirming its dialog without entering a number
		// stores 5.
		AppHost.tap(sort, sort.getString(R.string.AROUND_ME_RADIUS) + " 10 km");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(5, DravirexEngineCommon.getAroundMeRadius(sort));
		// the row shows the new radius; a number past int keeps it
		AppHost.tap(sort, sort.getString(R.string.AROUND_ME_RADIUS) + " 5 km");
		AlertDialog radius = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(radius).getView()).setText("99999999999");
		// 99999999999 is above Integer.MAX_VALUE, 2147483647, so it cannot be read as an int and 5
		// remains.
		radius.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(5, DravirexEngineCommon.getAroundMeRadius(sort));
		// only the Ritten round's box meets the square around Bozen
		assertEquals(asList("#Genussrunden", "103"), back(sort));
		// The list's title line names the radius filter and the sort order, NAME_ASC since no
		// order was picked.
		assertNotNull(AppHost.find(tours.get().getWindow().getDecorView(), sort.getString(R.string.filterTitle) + ": "
				+ sort.getString(R.string.AROUND_ME_RADIUS) + " 5km / " + sort.getString(R.string.NAME_ASC)));
	}

	@Test
	public void onlyNearbyWithoutAFreshFixShowsItsDialog() {
		openTours(AppHost.fix(46.498, 11.354, 3 * 60 * 1000));
		Activity sort = openFilter();
		AppHost.tap(sort, sort.getString(R.string.ONLY_NEAR_ELEMENTS));
		// Without a fresh fix, the nearby filter shows the no-GPS dialog and its preference stays
		// off.
		assertEquals(sort.getString(R.string.no_gps_enabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(sort.getSharedPreferences("dravirex", Context.MODE_PRIVATE).getBoolean("toursAROUND_ME_LISTVIEW", false));
	}

	/** The device's last fix is known before the app starts. */
	private void openTours(Location fix) {
		// The location is set only when a fix is given.
		if (fix != null) {
			LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		}
		Activity menu = AppHost.startToMenu();
		// Built through a controller from the intent the tours tile gives, so the test can pause
		// and resume it later.
		tours = Robolectric.buildActivity(DravirexEngineFragmentActivity.class, AppHost.tap(menu, menu.getString(R.string.launchTiles_tours)));
		tours.setup().visible();
		// Waits for the list's rows before the test goes on.
		AppHost.loadedRows(tours.get());
	}

	/** The list's menu "Filter". */
	private Activity openFilter() {
		// Menu item 1 starts the filter; the list is paused as it would be while the filter covers
		// it.
		shadowOf(tours.get()).clickMenuItem(1);
		filter = shadowOf(tours.get()).getNextStartedActivity();
		tours.pause();
		return AppHost.open(filter);
	}

	/** Leaves the filter screen (Back unless it closed itself) and returns the reloaded list. */
	private List<String> back(Activity sort) {
		if (!sort.isFinishing()) {
			sort.onBackPressed();
		}
		// Delivered with the filter's own result code and intent, as on a return from that screen.
		shadowOf(tours.get()).receiveResult(filter, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
		tours.resume();
		return AppHost.loadedRows(tours.get());
	}
}
