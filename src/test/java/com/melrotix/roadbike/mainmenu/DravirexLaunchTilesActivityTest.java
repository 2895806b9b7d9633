/*
 * Robolectric test of the tile menu's ten tiles against a table of expected label, icon letter,
 * fragment, tag, selection type and categories. For each row it finds the tile in a grid of
 * two-tile rows and checks the icon glyph, its shared typeface and the label. It then taps the
 * tile and checks the extras of the intent it starts, without opening it, so the menu stays in
 * front for the next tile. A final back press must finish the menu without showing a new dialog.
 */
package com.melrotix.roadbike.mainmenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.emergency.DravirexEngineEmergencyFragment;
import com.dravirex.engine.impressum.DravirexEngineImpressumFragment;
import com.dravirex.engine.info.DravirexEngineInfoFragment;
import com.dravirex.engine.map.DravirexEngineMapFragment;
import com.dravirex.engine.settings.DravirexEngineSettingsFragment;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.weather.DravirexEngineWeatherFragment;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DravirexLaunchTilesActivityTest {

	@Test
	public void tenTilesShowTheirIconsAndLabelsOpenTheirScreensAndBackLeaves() {
		Activity menu = AppHost.startToMenu();
		// Short name for the info fragment that every list-type tile opens.
		Class<?> list = DravirexEngineInfoFragment.class;
		// label, icon letter, fragment, tag, selectionType, categories
		Object[][] tiles = {
				{ R.string.launchTiles_tours, "b", list, "tours", "tours", null },
				{ R.string.launchTiles_map, "h", DravirexEngineMapFragment.class, "map", "showAll", null },
				{ R.string.launchTiles_einkehr, "d", list, "pois", "pois", new int[] { 7 } },
				{ R.string.launchTiles_uebernachten, "f", list, "pois", "pois", new int[] { 6 } },
				{ R.string.launchTiles_shops, "t", list, "pois", "pois", new int[] { 11 } },
				{ R.string.launchTiles_attraktionen, "e", list, "pois", "pois", new int[] { 8, 9 } },
				{ R.string.weather, "i", DravirexEngineWeatherFragment.class, "weather", null, null },
				{ R.string.emergency, "j", DravirexEngineEmergencyFragment.class, "emergency", null, null },
				{ R.string.SETTINGS, "k", DravirexEngineSettingsFragment.class, "settings", null, null },
				{ R.string.impressum, "l", DravirexEngineImpressumFragment.class, "impressum", null, null } };

		ViewGroup scroll = menu.findViewById(R.id.scrollContainer);
		// The grid is the scroll container's last child; ten tiles two per row give the five rows
		// checked.
		ViewGroup grid = (ViewGroup) scroll.getChildAt(scroll.getChildCount() - 1);
		assertEquals(5, grid.getChildCount());
		for (int i = 0; i < tiles.length; i++) {
			// i / 2 picks the row and i % 2 the cell, e.g. i = 5 gives row 2, second cell, the
			// attractions tile.
			ViewGroup tile = (ViewGroup) ((ViewGroup) grid.getChildAt(i / 2)).getChildAt(i % 2);
			TextView icon = (TextView) tile.getChildAt(0);
			TextView label = (TextView) tile.getChildAt(1);
			assertEquals(tiles[i][1], icon.getText().toString());
			// An identity check: the typeface helper is expected to return the same cached
			// instance each time.
			assertSame(DravirexEngineTypefaces.get(menu, "dravirex-menu.ttf"), icon.getTypeface());
			assertEquals(menu.getString((Integer) tiles[i][0]), label.getText().toString());

			// Only the started intent is read; the screen is not opened, so later tiles are still
			// tapped on the menu.
			Intent intent = AppHost.tap(menu, label.getText().toString());
			assertEquals(DravirexEngineFragmentActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(((Class<?>) tiles[i][2]).getName(), intent.getStringExtra("fragmentClass"));
			assertEquals(label.getText().toString(), intent.getStringExtra("title"));
			assertEquals(tiles[i][3], intent.getStringExtra("tag"));
			// Tiles without a selection type expect null, which getStringExtra returns for a
			// missing extra.
			assertEquals(tiles[i][4], intent.getStringExtra("selectionType"));
			// assertArrayEquals treats two nulls as equal, which covers tiles that pass no
			// categories.
			assertArrayEquals((int[]) tiles[i][5], intent.getIntArrayExtra("categories"));
		}

		// Kept, possibly null, so the last assert can show that back opens no new dialog.
		Dialog shown = ShadowDialog.getLatestDialog();
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
		assertSame(shown, ShadowDialog.getLatestDialog());
	}
}
