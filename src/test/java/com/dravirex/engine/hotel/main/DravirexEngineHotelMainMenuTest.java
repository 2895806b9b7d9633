/*
 * Drives a hotel-type app under Robolectric from its splash screen to the hotel menu, then through
 * each menu row. Static settings in DravirexEngineCommon pick the hotel mode, its POI and the main
 * screen class before the splash is built. The @After method puts them back, so later tests in the
 * same JVM see the normal values again. The one test follows a single chain: the splash starts the
 * menu, and the menu's rows start the detail, topics and tabbed activities. The topics activity is
 * then opened so its list can be checked as well.
 */
package com.dravirex.engine.hotel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.hotel.fragmentmanager.DravirexEngineHotelMainFragmentManager;
import com.dravirex.engine.hotel.splash.DravirexEngineHotelAppSplash;
import com.dravirex.engine.info.DravirexEngineInfoFragment;
import com.dravirex.engine.maintopics.DravirexEngineMainTopicsActivity;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineHotelMainMenuTest {

	/**
	 * Runs after each test, even a failed one, and resets every static field the test writes.
	 * Without it the hotel settings would carry over into later tests, because they live in static
	 * fields.
	 */
	@After
	public void resetHotelSettings() {
		DravirexEngineCommon.appType = "normal";
		DravirexEngineCommon.currentPOI = -1;
		DravirexEngineCommon.mainApplicationClassName = null;
		DravirexEngineCommon.filterActive = 0;
	}

	@Test
	public void splashOpensTheMenuWhoseRowsOpenTheHotelItsTopicsAndTheTabs() {
		// A hotel app's settings: its POI and its tabbed main screen.
		DravirexEngineCommon.appType = "hotel";
		// The hotel row's intent must carry this id as the string "201", so this value and that
		// assertion have to match.
		DravirexEngineCommon.currentPOI = 201;
		DravirexEngineCommon.mainApplicationClassName = DravirexEngineHotelMainFragmentManager.class;
		// Checked for updates a moment ago, so no update check shares the database with the screens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("last_update_check", System.currentTimeMillis() / 1000L).commit();

		// setup() drives the splash through create, start and resume; the test then calls
		// afterOnCreate itself.
		DravirexEngineHotelAppSplash splash = Robolectric.buildActivity(DravirexEngineHotelAppSplash.class).setup().get();
		splash.afterOnCreate();
		// The menu intent is not queued at once, so the test waits for it. peek leaves the intent
		// queued, so getNextStartedActivity below still returns it.
		AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Activity menu = AppHost.open(shadowOf(splash).getNextStartedActivity());
		// The splash must be finishing once it has started the menu.
		assertTrue(splash.isFinishing());

		ListView rows = menu.findViewById(R.id.hotel_list_view);
		// populateItems turns the adapter's rows into child views, so AppHost.find can match the
		// labels among them.
		shadowOf(rows).populateItems();
		String[] labels = { menu.getString(R.string.the_hotel), menu.getString(R.string.romms_and_kitchen),
				menu.getString(R.string.recreation), menu.getString(R.string.discover_the_region) };
		for (String label : labels) {
			assertNotNull(label, AppHost.find(rows, label));
		}

		// Positions 1 to 4 lead in turn to the hotel detail, rooms and kitchen, recreation and the
		// region. getNextStartedActivity removes each intent it returns, so every read gets the
		// intent of the click just made.
		shadowOf(rows).performItemClick(1);
		Intent hotel = shadowOf(menu).getNextStartedActivity();
		assertEquals(DravirexEngineDetailFragmentManager.class.getName(), hotel.getComponent().getClassName());
		assertEquals("201", hotel.getStringExtra("id"));
		// The -1 default makes a missing detail_type extra fail against the POI type code.
		assertEquals(DravirexEngineCommon.DetailViewTypeEnum.POI.getCode(), hotel.getIntExtra("detail_type", -1));

		shadowOf(rows).performItemClick(2);
		Intent rooms = shadowOf(menu).getNextStartedActivity();
		assertEquals(DravirexEngineMainTopicsActivity.class.getName(), rooms.getComponent().getClassName());
		// The topic rows differ only in the type extra, which is spelled rooms_and_kitchen here.
		assertEquals("rooms_and_kitchen", rooms.getStringExtra("type"));
		shadowOf(rows).performItemClick(3);
		assertEquals("recreation", shadowOf(menu).getNextStartedActivity().getStringExtra("type"));

		// The POI's topics of that type: each description page reports its height, then the list shows.
		Activity topics = AppHost.open(rooms);
		ListView topicList = topics.findViewById(R.id.listView);
		AppHost.waitFor(() -> topicList.getAdapter() != null);
		// For this POI and type, six topic rows are loaded.
		assertEquals(6, topicList.getAdapter().getCount());
		shadowOf(topicList).populateItems();
		// i takes the values 2 and 5 only, so just those two rows' description pages report their
		// height.
		for (int i = 2; i < 6; i += 3) {
			WebView page = (WebView) topicList.getChildAt(i).findViewById(R.id.descriptionWV);
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ready://120");
		}
		// Moves the main looper clock on by 200 ms, so delayed posts run before the visibility
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, topicList.getVisibility());
		shadowOf(topicList).populateItems();
		assertNotNull(AppHost.find(topicList, "Zimmer"));
		assertNotNull(AppHost.find(topicList, "Küche"));

		shadowOf(rows).performItemClick(4);
		Intent region = shadowOf(menu).getNextStartedActivity();
		// The region row has already set the shared filter to 2 when its intent is read; the
		// @After method resets it to 0.
		assertEquals(2, DravirexEngineCommon.filterActive);
		SherlockFragmentActivity tabs = (SherlockFragmentActivity) AppHost.open(region);
		// The tabbed screen has seven tabs, with POIs first and tours second. The POI tab's
		// fragment is looked up by the tag "pois".
		assertEquals(7, tabs.getSupportActionBar().getTabCount());
		assertEquals(menu.getString(R.string.POIS_PLURAL), tabs.getSupportActionBar().getTabAt(0).getText());
		assertEquals(menu.getString(R.string.tours), tabs.getSupportActionBar().getTabAt(1).getText());
		assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("pois") instanceof DravirexEngineInfoFragment);
	}
}
