/*
 * Starts the splash screen, waits until it launches the next activity and finishes itself, then
 * opens that activity and checks the tile menu's last row.
 */
package com.dravirex.engine.splashactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineSplashActivityTest {

	@Test
	public void opensTheMenuWithTheAppsTiles() throws PackageManager.NameNotFoundException {
		Activity splash = Robolectric.buildActivity(DravirexEngineSplashActivity.class).setup().get();
		// Waits until the splash has started an activity, then takes that intent.
		AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertTrue(splash.isFinishing());

		// The system resolves the engine's menu name through the manifest to the activity behind it.
		String target = splash.getPackageManager().getActivityInfo(next.getComponent(), 0).targetActivity;
		Activity menu = AppHost.open(next.setComponent(new ComponentName(splash, target)));
		ViewGroup scroll = menu.findViewById(R.id.scrollContainer);
		// Counts the children of the last view in the scroll container; five are expected.
		assertEquals(5, ((ViewGroup) scroll.getChildAt(scroll.getChildCount() - 1)).getChildCount());
	}
}
