package com.dravirex.engine.mainmenu;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.mainmenu.DravirexLaunchTilesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineLaunchTilesActivityTest {

	@After
	public void resetRating() {
		DravirexEngineCommon.enableAppRating = false;
	}

	@Test
	public void theThirdLaunchAsksToRateTheApp() {
		DravirexEngineCommon.enableAppRating = true;
		// The data were checked for updates a moment ago, so no launch asks to update.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("last_update_check", System.currentTimeMillis() / 1000L).commit();
		Activity menu = AppHost.startToMenu();
		menu = AppHost.open(new Intent(menu, DravirexLaunchTilesActivity.class));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AppHost.open(new Intent(menu, DravirexLaunchTilesActivity.class));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
	}
}
