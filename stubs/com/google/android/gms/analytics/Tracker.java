// Stand-in for the Google Analytics tracker (com.google.android.gms.analytics.Tracker): logs each hit with its fields (android.util.Log) and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(String trackingId) {
		fields.put("trackingId", trackingId);
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		fields.put("advertisingIdCollection", String.valueOf(enabled));
	}

	public void setScreenName(String screenName) {
		fields.put("screenName", screenName);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> all = new HashMap<String, String>(fields);
		all.putAll(hit);
		Log.i("GoogleAnalytics", "hit (not sent): " + all);
	}
}
