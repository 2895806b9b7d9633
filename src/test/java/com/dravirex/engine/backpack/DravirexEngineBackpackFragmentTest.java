/*
 * Robolectric tests of the backpack screen, driven through AppHost. The first test adds tour 101
 * and POI 201 to the user backpack and opens the fragment. It checks the rows, with section
 * headers marked "#" before their items, and checks that tapping each title starts the detail
 * activity with its id and type code. The second test logs in to get a token, enables
 * backpackActive and syncs through the tile menu. It then changes the local backpack, syncs again
 * and expects the server's merged contents.
 */
package com.dravirex.engine.backpack;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineUserDatabaseConnector;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.dravirex.engine.info.DravirexEnginePOI;
import com.dravirex.engine.info.DravirexEngineTour;
import com.dravirex.engine.loginactivity.DravirexEngineLoginActivity;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;
import com.melrotix.roadbike.mainmenu.DravirexLaunchTilesActivity;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineBackpackFragmentTest {

	/**
	 * Fixed ids for the two beans. JUnit creates a new instance for each test, so the initializer
	 * sets them every time.
	 */
	private final DravirexEngineBean tour = new DravirexEngineTour(), poi = new DravirexEnginePOI();

	{
		tour.setId("101");
		poi.setId("201");
	}

	@After
	public void switchOff() {
		// backpackActive is static, so it is reset to keep the sync from reaching other tests.
		DravirexEngineCommon.backpackActive = false;
	}

	/**
	 * Hosts the fragment in DravirexEngineFragmentActivity, which receives the fragment's class
	 * name in the extras.
	 */
	private Activity openBackpack() {
		return AppHost.open(new Intent(RuntimeEnvironment.getApplication(), DravirexEngineFragmentActivity.class).putExtra("fragmentClass", DravirexEngineBackpackFragment.class.getName())
				.putExtra("tag", "backpack").putExtra("title", "Rucksack"));
	}

	private static void assertDetail(Intent intent, String id, int type) {
		assertEquals(DravirexEngineDetailFragmentManager.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("id"));
		// A missing detail_type reads as 0 and so fails the check.
		assertEquals(type, intent.getIntExtra("detail_type", 0));
	}

	/** Starts the tile menu again, as the app does, and waits for its background sync to end. */
	private void menuSync() {
		// Cleared first, so the wait ends only after the sync task sets it again and no pool
		// thread is still running.
		DravirexEngineBackpackFragment.firstRun = false;
		AppHost.open(new Intent(RuntimeEnvironment.getApplication(), DravirexLaunchTilesActivity.class));
		AppHost.waitFor(() -> DravirexEngineBackpackFragment.firstRun && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
	}

	@Test
	public void listsTheBackpackItemsAndOpensThem() {
		AppHost.startToMenu();
		DravirexEngineUserDatabaseConnector.getInstance().addToBackpack(tour);
		DravirexEngineUserDatabaseConnector.getInstance().addToBackpack(poi);
		Activity backpack = openBackpack();
		assertEquals(asList("#Klassiker", "101", "#Hotels", "201"), AppHost.rows(backpack));
		assertDetail(AppHost.tap(backpack, "Sellaronda"), "101", 1);
		assertDetail(AppHost.tap(backpack, "Hotel Sellablick"), "201", 2);
	}

	@Test
	public void menuSyncExchangesTheBackpackWithTheServerWhenBackpackActive() {
		AppHost.startToMenu();
		Activity login = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), DravirexEngineLoginActivity.class));
		((TextView) login.findViewById(R.id.login_activity_login_field)).setText("rider");
		((TextView) login.findViewById(R.id.login_activity_password_field)).setText("secret");
		((DravirexEngineLoginActivity) login).normalLogin(null);
		// The sync task needs a stored token, so the test waits until login has saved one.
		AppHost.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("token", Context.MODE_PRIVATE).contains("token"));

		DravirexEngineUserDatabaseConnector.getInstance().addToBackpack(tour);
		DravirexEngineCommon.backpackActive = true;
		menuSync();
		// the backpack on this device changes to the POI alone; the server still keeps the tour
		DravirexEngineUserDatabaseConnector.getInstance().deleteFromBackpack(tour);
		DravirexEngineUserDatabaseConnector.getInstance().addToBackpack(poi);
		menuSync();
		// 101 comes back because store inserts each server id that is missing locally, and 201 was
		// sent in the local list.
		assertEquals(asList("#Klassiker", "101", "#Hotels", "201"), AppHost.rows(openBackpack()));
	}
}
