/*
 * Map overlay that recomputes the scale on every non-shadow draw and notifies the map fragment
 * only when the width or the label changes.
 */
package com.dravirex.engine.map.ovlerays;

import android.app.Activity;
import android.graphics.Canvas;

import com.dravirex.engine.map.DravirexEngineMapFragment;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/** Works out a round ground distance (1, 2 or 5 x 10^n m) of at most 100 dp and hands it to the map's scale bar. */
public class DravirexEngineScaleBar extends Overlay {

	private Activity activity;
	private int lastWidth = -1;
	private String lastText;

	public DravirexEngineScaleBar(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	@Override
	protected void draw(Canvas c, MapView mapView, boolean shadow) {
		float pixelsPerMeter = mapView.getProjection().metersToPixels(1000) / 1000f;
		if (shadow || pixelsPerMeter <= 0) {
			return;
		}
		double maxMeters = DravirexEngineCoreUtils.getPixelsFromDP(activity, 100) / pixelsPerMeter;
		// Takes the largest power of ten not above the limit, then raises it to 5x or 2x when that
		// still fits. With 340 m allowed, this gives 100; 500 is too long, so the result is 200 m.
		double meters = Math.pow(10, Math.floor(Math.log10(maxMeters)));
		if (meters * 5 <= maxMeters) {
			meters *= 5;
		} else if (meters * 2 <= maxMeters) {
			meters *= 2;
		}
		int width = (int) Math.round(meters * pixelsPerMeter);
		// Lengths of 1000 m or more are shown in whole kilometres, so 2000 gives "2 km".
		String text = meters >= 1000 ? Math.round(meters / 1000) + " km" : Math.round(meters) + " m";
		if (width != lastWidth || !text.equals(lastText)) {
			lastWidth = width;
			lastText = text;
			DravirexEngineMapFragment.updateScaleBar(width, text, this);
		}
	}
}
