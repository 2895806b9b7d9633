// Stand-in for Google Analytics' hit builders (com.google.android.gms.analytics.HitBuilders): build the field maps that Tracker.send logs.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class HitBuilder {
		protected final Map<String, String> hit = new HashMap<String, String>();

		HitBuilder(String hitType) {
			// Plain key names here, unlike the library's builders, which use Measurement Protocol
			// keys such as &t.
			hit.put("hitType", hitType);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}

	public static class EventBuilder extends HitBuilder {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("label", label);
			return this;
		}
	}
}
