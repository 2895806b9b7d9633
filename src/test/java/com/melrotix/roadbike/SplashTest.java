/*
 * Robolectric tests of the start through Splash. They check that it unpacks both databases,
 * creates its folders and a .nomedia marker, and moves a folder left in the external storage root
 * into the app's folder. They also check that without mounted storage it shows a dialog whose Yes
 * button only closes Splash. The last test checks that an English device still gets German
 * resources and defaults.
 */
package com.melrotix.roadbike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.melrotix.roadbike.mainmenu.DravirexLaunchTilesActivity;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void splashUnpacksTheDatabasesCreatesItsFoldersAndOpensTheTileMenu() {
		// startToMenu returns only after Splash has started the next activity, so the checks below
		// expect the unpacking to be done by then.
		Activity menu = AppHost.startToMenu();
		assertTrue(menu instanceof DravirexLaunchTilesActivity);
		for (String path : new String[] { DravirexCommon.DRAVIREX_DB, DravirexCommon.DRAVIREX_USER_DB }) {
			// File.length gives 0 for a missing file, so this one check covers both a missing and
			// an empty database.
			assertTrue(path, new File(path).length() > 0);
		}
		for (String path : new String[] { DravirexCommon.JSON_LOCAL_PATH, DravirexCommon.DRAVIREX_DOWNLOAD_TOURS,
				DravirexCommon.DRAVIREX_DOWNLOAD_POIS, DravirexCommon.DRAVIREX_DOWNLOAD_ARTICLE }) {
			assertTrue(path, new File(path).isDirectory());
		}
		assertTrue(new File(DravirexCommon.DRAVIREX_BASIC_DIR, ".nomedia").isFile());
	}

	@Test
	public void theLegacyFolderMovesIntoTheAppsFolder() throws Exception {
		File legacy = new File(Environment.getExternalStorageDirectory(), ".dravirex/download/tours/5/5.json");
		legacy.getParentFile().mkdirs();
		// createNewFile returns false if the file already exists, so this guards that the test
		// starts from a fresh file.
		assertTrue(legacy.createNewFile());
		AppHost.startToMenu();
		// The same relative path 5/5.json must appear under the tours download folder, and the old
		// file must be gone.
		assertTrue(new File(DravirexCommon.DRAVIREX_DOWNLOAD_TOURS, "5/5.json").isFile());
		assertFalse(legacy.exists());
	}

	@Test
	public void withoutStorageSplashShowsItsDialogAndYesClosesIt() {
		// Set inside the test, after the application's onCreate has marked the card mounted, so
		// Splash sees it unmounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Built directly rather than through startToMenu, since Splash is not expected to hand
		// over here.
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.noSDCardAvailable), shadowOf(dialog).getMessage());
		// Not cancelable, so only the dialog's button can close it.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(splash.isFinishing());
		// Yes finishes Splash without starting any activity.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "en")
	public void aDeviceInAnotherLanguageGetsTheAppsFallbackGerman() {
		// Checks the default locale, the supported-language result and the resource locale, each
		// expected to be "de" despite the "en" qualifier.
		assertEquals("de", Locale.getDefault().getLanguage());
		assertEquals("de", DravirexEngineCoreUtils.getSupportedLanguages());
		assertEquals("de", RuntimeEnvironment.getApplication().getResources().getConfiguration().locale.getLanguage());
	}
}
