/*
 * Checks the lists that the main menu's tiles open: the rows each tile loads, where a tapped row
 * leads, and what the list's Map menu item passes on. It also covers the long-press download and
 * delete menu and the search flow. Each test starts from AppHost.startToMenu and opens a list
 * through openList. Rows are compared as AppHost.loadedRows returns them: entries starting with #
 * are the subcategory names, and the ids after each one belong to it. The dialog helpers at the
 * end read the latest AlertDialog that Robolectric recorded, so every check looks at the dialog
 * shown last.
 */
package com.dravirex.engine.info;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;

import com.actionbarsherlock.widget.SearchView;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.map.DravirexEngineMapFragment;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineInfoFragmentTest {

	@Test
	public void toursTileListsTheToursBySubcategoryARowOpensItsDetailAndMapShowsTheList() {
		Activity list = openList(AppHost.startToMenu(), R.string.launchTiles_tours);
		assertEquals(asList("#Genussrunden", "103", "#Klassiker", "102", "101", "#Passhöhen", "104"), AppHost.loadedRows(list));
		// A tour row opens the detail with type 1, while the POI row below gives type 2.
		assertDetail(AppHost.tap(list, "Sellaronda"), "101", 1);
		// Tours go into tourList and poiList stays empty. The id order 102,103,101,104 differs
		// from the row order above.
		assertMap(list, "102,103,101,104", "");
	}

	@Test
	public void eachPoiTileListsThePoisOfItsCategories() {
		Activity menu = AppHost.startToMenu();
		// One menu activity serves all four tiles, so the lists are opened one after another from
		// it.
		assertEquals(asList("#Bars", "204", "#Restaurants", "203"), AppHost.loadedRows(openList(menu, R.string.launchTiles_einkehr)));
		assertEquals(asList("#Hotels", "201", "#Pensionen", "202"), AppHost.loadedRows(openList(menu, R.string.launchTiles_uebernachten)));
		// One category gives one heading followed by its ids, here 210 before 209.
		assertEquals(asList("#Radgeschäfte", "210", "209"), AppHost.loadedRows(openList(menu, R.string.launchTiles_shops)));
		Activity list = openList(menu, R.string.launchTiles_attraktionen);
		assertEquals(asList("#Burgen und Schlösser", "207", "208", "#Naturdenkmäler", "205", "206"), AppHost.loadedRows(list));
		assertDetail(AppHost.tap(list, "Schloss Runkelstein"), "207", 2);
		assertMap(list, "", "205,206,207,208");
	}

	@Test
	public void longPressDownloadsTheItemFromTheServerAndDeletesIt() {
		Activity list = openList(AppHost.startToMenu(), R.string.launchTiles_tours);
		// The download for tour 103 goes into a folder named after the id, under the tours
		// download directory.
		File folder = new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS, "103");
		contextMenu(list, "Rittner Runde", list.getString(R.string.DOWNLOAD_ITEM));
		// The test learns that the download has finished only from the success dialog's message,
		// so it waits for that before looking at the folder.
		AppHost.waitFor(() -> list.getString(R.string.DOWNLOAD_SUCCESS).equals(message()));
		// two photos, the first thumb, the track and the profile image
		assertEquals(5, folder.list().length);
		// The item's JSON is saved as <id>.json and must not be empty.
		assertTrue(new File(folder, "103.json").length() > 0);

		contextMenu(list, "Rittner Runde", list.getString(R.string.DELETE_ITEM));
		assertFalse(folder.exists());
		// A null entry clicks nothing and leaves the menu open for entries() to read: after a
		// delete, only the download entry is offered.
		contextMenu(list, "Rittner Runde", null);
		assertEquals(asList(list.getString(R.string.DOWNLOAD_ITEM)), entries());
	}

	@Test
	public void searchListsTheItemsThatMatchTheQuery() {
		Activity menu = AppHost.startToMenu();
		Activity found = AppHost.open(search(menu, "Rittner"));
		assertEquals(asList("#Genussrunden", "103"), AppHost.loadedRows(found));

		Activity none = AppHost.open(search(menu, "Zugspitze"));
		AppHost.waitFor(() -> menu.getString(R.string.EMPTY_NORESULT_LIST).equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		// Pressing the no-result dialog's negative button must finish the empty result list. The
		// check comes after AppHost.idle, so the click's effects have run.
		assertTrue(none.isFinishing());
	}

	/**
	 * Taps the tile whose label is the given string resource, opens the list it starts and loads
	 * its rows before returning it.
	 */
	static Activity openList(Activity menu, int tile) {
		Activity list = AppHost.open(AppHost.tap(menu, menu.getString(tile)));
		AppHost.loadedRows(list);
		return list;
	}

	private static void assertDetail(Intent intent, String id, int type) {
		assertEquals(DravirexEngineDetailFragmentManager.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("id"));
		assertEquals(type, intent.getIntExtra("detail_type", -1));
	}

	/**
	 * Menu item id 2 is the list's Map action. Its intent names the map fragment class and carries
	 * comma-joined tour and POI id lists, each an empty string when there are none.
	 */
	private static void assertMap(Activity list, String tours, String pois) {
		shadowOf(list).clickMenuItem(2);
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(DravirexEngineMapFragment.class.getName(), map.getStringExtra("fragmentClass"));
		assertEquals(tours, map.getStringExtra("tourList"));
		assertEquals(pois, map.getStringExtra("poiList"));
	}

	private static Intent search(Activity menu, String query) {
		((SearchView) menu.findViewById(R.id.searchView)).setQuery(query, true);
		// setQuery with submit set to true submits the query, and the results screen arrives as
		// the next started activity.
		return shadowOf(menu).getNextStartedActivity();
	}

	/** Long-presses the row and picks the given entry of its context menu (none if null). */
	private static void contextMenu(Activity list, String row, String entry) {
		View cell = AppHost.find(list.getWindow().getDecorView(), row);
		// The view matched by its text is not always the long-clickable row itself, so the loop
		// climbs the parents until it reaches one that is.
		while (!cell.isLongClickable()) {
			cell = (View) cell.getParent();
		}
		cell.performLongClick();
		AppHost.idle();
		if (entry != null) {
			// The entry is picked by its index among the dialog's labels, so the labels of one
			// menu must differ from each other.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entries().indexOf(entry));
			AppHost.idle();
		}
	}

	/** The entries of the context menu on screen. */
	private static List<String> entries() {
		// Each label is the toString of an adapter item, taken in adapter order.
		Adapter adapter = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			entries.add(adapter.getItem(i).toString());
		}
		return entries;
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null while no dialog exists. The waitFor conditions call equals on a resource
		// string, so they stay false until a dialog shows up.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
