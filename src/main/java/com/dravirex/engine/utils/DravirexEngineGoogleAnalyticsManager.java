/*
 * A process-wide holder for a single Google Analytics tracker that sends screen views and events.
 * initialize must run before getInstance, because until then getInstance returns null. Each call
 * to initialize replaces the instance with a new tracker built from the ga_trackingId string
 * resource.
 */
package com.dravirex.engine.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.torderen.tourguide.R;

public class DravirexEngineGoogleAnalyticsManager {

	private static DravirexEngineGoogleAnalyticsManager instance;

	private GoogleAnalytics googleAnalytics;
	private Tracker tracker;

	public static void initialize(Context c) {
		instance = new DravirexEngineGoogleAnalyticsManager(c);
	}

	public static DravirexEngineGoogleAnalyticsManager getInstance() {
		return instance;
	}

	private DravirexEngineGoogleAnalyticsManager(Context c) {
		googleAnalytics = GoogleAnalytics.getInstance(c);
		tracker = googleAnalytics.newTracker(c.getString(R.string.ga_trackingId));
		// Turns on advertising ID collection for every hit this tracker sends.
		tracker.enableAdvertisingIdCollection(true);
	}

	public void trackView(String s) {
		Log.v("GoogleAnalytics", "trackView: " + s);
		// The screen name is set on the tracker itself, so it stays in effect for later hits until
		// trackView is called again.
		tracker.setScreenName(s);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void trackEvent(String category, String action, String label) {
		Log.v("GoogleAnalytics", "sendEvent: category=" + category + "; action=" + action + "; label=" + label);
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}
}
