/*
 * Checks two things about the launch tiles main menu. First, the rate-the-app prompt is absent on
 * an earlier launch and shows on the third. Second, with the image slider on, its built-in slides
 * are replaced by images fetched from the server and saved to disk. Both tests switch static flags
 * in DravirexEngineCommon and turn them off again, one in @After and the other in finally, because
 * static state lasts from one test to the next.
 */
package com.dravirex.engine.mainmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.mainmenu.DravirexLaunchTilesActivity;

import de.torderen.tourguide.R;

import java.io.File;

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
		// startToMenu is the first launch and this open the second, so no dialog may exist yet.
		// The next open, the third launch, must show the prompt.
		Activity menu = AppHost.startToMenu();
		menu = AppHost.open(new Intent(menu, DravirexLaunchTilesActivity.class));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AppHost.open(new Intent(menu, DravirexLaunchTilesActivity.class));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
	}

	@Test
	public void theMenuFetchesTheServersStartScreenImagesIntoTheSlider() {
		DravirexEngineCommon.topImageSliderActive = true;
		try {
			Activity menu = AppHost.startToMenu();
			ViewPagerEx pager = (ViewPagerEx) menu.findViewById(R.id.backgroundImageView)
					.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
			// the 4 built-in slides give way to the server's 3 images
			AppHost.waitFor(() -> ((InfinitePagerAdapter) pager.getAdapter()).getRealCount() == 3);
			// The three images are stored one file each under startscreen_img in the app's base
			// directory.
			assertEquals(3, new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR + "startscreen_img/").list().length);
		} finally {
			// Clears the flag even when an assertion fails, so later tests start with the slider
			// off.
			DravirexEngineCommon.topImageSliderActive = false;
		}
	}
}
