/*
 * A list row for a tour, POI or article. It inflates one of three layouts chosen by global flags
 * in DravirexEngineCommon, caches the child views, and applies bold or normal typefaces to them.
 * Callers then fill the row through the text setters. They reach the image views through getters
 * and toggle the snow icon and difficulty badge. The difficulty views, the snow icon and the field
 * titles are null-checked because a layout may leave them out. The main text views are used
 * without checks.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;

import de.torderen.tourguide.R;

public class DravirexEngineListViewTourPOIItem extends LinearLayout {
	
	TextView duration;
	TextView distance;
	TextView height;
	TextView maxheight;
	TextView title;
	TextView description;
	TextView position;
	ImageView thumbnailView;
	ImageView markerView;
	ImageView downloadInfoImageView;
	ImageView schneeflocke;
	View difficultyLevelCircle;
	TextView difficultyLevelLabel;
	Context c;
	/**
	 * The background color for the pressed and selected states. The first two constructors default
	 * it to DRAVIREX_STANDARD_COLOR.
	 */
	int color;

	public DravirexEngineListViewTourPOIItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		c = context;
		color = DravirexEngineCommon.DRAVIREX_STANDARD_COLOR;
		
		initLayout();
	}
	
	public DravirexEngineListViewTourPOIItem(Context context) {
		super(context);
		
		c = context;
		color = DravirexEngineCommon.DRAVIREX_STANDARD_COLOR;
		
		initLayout();
	}
	
	/**
	 * Lets the caller choose the highlight color instead of the standard one.
	 */
	public DravirexEngineListViewTourPOIItem(Context context, int color) {
		super(context);
		
		c = context;
		this.color = color;
		
		initLayout();
	}
	
	/**
	 * Must run after c and color are assigned, as every constructor does. The background and the
	 * inflater both depend on them.
	 */
	private void initLayout() {
		/// setup list behaviour
		StateListDrawable cellSelectionStateList = new StateListDrawable();
		// StateListDrawable uses the first entry whose states match. A selected or pressed row
		// shows the highlight color, and a row that is not selected, focused or pressed shows
		// white.
		cellSelectionStateList.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
		cellSelectionStateList.addState(new int[]{android.R.attr.state_pressed},  new ColorDrawable(color));
		cellSelectionStateList.addState(new int[]{-android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed}, new ColorDrawable(0xffffffff));
		setBackgroundDrawable(cellSelectionStateList);

		LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ln;
		// The extra-large flag is tested first, so it wins when both layout flags are true.
		if (DravirexEngineCommon.useNewExtraLargeLayoutForListView) {
			// Inflating with a null parent means the root layout params from the XML are not
			// applied.
			ln = vi.inflate(R.layout.tour_poi_content_new_large, null);
		}
		else if (DravirexEngineCommon.useNewLayoutForListView) {
			ln = vi.inflate(R.layout.tour_poi_content_new, null);
		} 
		else {
			ln = vi.inflate(R.layout.tour_poi_content, null);
		}
	
		addView(ln);
		
		duration = (TextView)ln.findViewById(R.id.tour_poi_content_duration);
		distance = (TextView)ln.findViewById(R.id.tour_poi_content_distance);
		height = (TextView)ln.findViewById(R.id.tour_poi_content_height);
		maxheight = (TextView)ln.findViewById(R.id.tour_poi_content_maxheight);
		title = (TextView)ln.findViewById(R.id.tour_poi_content_title);
		description = (TextView)ln.findViewById(R.id.tour_poi_content_description);
		position = (TextView)ln.findViewById(R.id.tour_poi_content_position);
		thumbnailView = (ImageView)ln.findViewById(R.id.tour_poi_content_image);
		markerView = (ImageView)ln.findViewById(R.id.tour_poi_content_marker);
		
		downloadInfoImageView = (ImageView)ln.findViewById(R.id.tour_poi_content_download);
		
		schneeflocke = (ImageView)ln.findViewById(R.id.poi_schneeflocke);
	
		
		// The difficulty views are looked up without a check and may be null in layouts that lack
		// them. setDifficulty and setDifficultyHidden handle that case.
		difficultyLevelLabel = (TextView)ln.findViewById(R.id.difficultyLevelLabel);
		difficultyLevelCircle = ln.findViewById(R.id.difficultyLevelCircle);
		
		Typeface fontBold = DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT_BOLD); 
		Typeface fontNormal = DravirexEngineTypefaces.get(c, DravirexEngineCommon.SANS_OT);
		
		// These views are dereferenced without a null check, so each of the three layouts must
		// define them or initLayout throws a NullPointerException.
		title.setTypeface(fontBold);
		description.setTypeface(fontNormal);
		position.setTypeface(fontNormal);
		if (difficultyLevelLabel != null) {
			difficultyLevelLabel.setTypeface(fontNormal);
		}
		duration.setTypeface(fontBold);
		distance.setTypeface(fontBold);
		height.setTypeface(fontBold);
		maxheight.setTypeface(fontBold);
		
		// The field title labels are optional in the layouts, so each one is styled only if it was
		// found.
		TextView duration_title = (TextView)ln.findViewById(R.id.tour_poi_content_duration_title);
		TextView distance_title = (TextView)ln.findViewById(R.id.tour_poi_content_distance_title);
		TextView height_title = (TextView)ln.findViewById(R.id.tour_poi_content_height_title);
		TextView maxheight_title = (TextView)ln.findViewById(R.id.tour_poi_content_maxheight_title);
		
		if (duration_title != null) {
			duration_title.setTypeface(fontNormal);
		}
		if (distance_title != null) {
			distance_title.setTypeface(fontNormal);
		}
		if (height_title != null) {
			height_title.setTypeface(fontNormal);
		}
		if (maxheight_title != null) {
			maxheight_title.setTypeface(fontNormal);
		}
	}
	
	public void setDurationText(String text) {
		duration.setText(text);
	}
	
	/**
	 * Each resource-id setter resolves the string through the stored context.
	 */
	public void setDurationText(int resId) {
		duration.setText(c.getString(resId));
	}
	
	public void setDistanceText(String text) {
		distance.setText(text);
	}
	
	public void setDistanceText(int resId) {
		distance.setText(c.getString(resId));
	}
	
	public void setHeightText(String text) {
		height.setText(text);
	}
	
	public void setHeightText(int resId) {
		height.setText(c.getString(resId));
	}
	
	public void setMaxHeightText(String text) {
		maxheight.setText(text);
	}
	
	public void setMaxHeightText(int resId) {
		maxheight.setText(c.getString(resId));
	}
	
	public void setTitleText(String text) {
		title.setText(text);
	}
	
	public void setTitleText(int resId) {
		title.setText(c.getString(resId));
	}
	
	/**
	 * Exposes the cached image views so callers can load the thumbnail, the marker and the
	 * download indicator themselves.
	 */
	public ImageView getThumImageView() {
		return thumbnailView;
	}
	
	public ImageView getMarkerImageView() {
		return markerView;
	}
	
	public ImageView getInfoImageView() {
		return downloadInfoImageView;
	}
	
	public void setDescriptionText(String text) {
		description.setText(text);
	}
	
	public void setPositionText(String text) {
		position.setText(text);
	}
	
	/**
	 * true sets GONE so the icon takes no space, and false sets VISIBLE. The call does nothing
	 * when the layout has no snow icon.
	 */
	public void hideSchneeflocke(boolean hide) {
		if (schneeflocke != null) {
			if (hide) {
				schneeflocke.setVisibility(View.GONE);
			} else {
				schneeflocke.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Sets GONE on both difficulty views, skipping any that the layout does not contain.
	 */
	public void setDifficultyHidden() {
		if (difficultyLevelCircle != null) {
			difficultyLevelCircle.setVisibility(View.GONE);
		}
		if (difficultyLevelLabel != null) {
			difficultyLevelLabel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The parameter color shadows the field, so the row highlight is unchanged. A two-stop
	 * gradient with the same color at both ends draws a solid oval, for example 0xff00ff00 gives a
	 * plain green dot.
	 */
	public void setDifficulty(String difficulty, int color) {
		if (difficultyLevelCircle != null) {
			difficultyLevelCircle.setVisibility(View.VISIBLE);
		}
		if (difficultyLevelLabel != null) {
			difficultyLevelLabel.setVisibility(View.VISIBLE);
			difficultyLevelLabel.setText(difficulty);
		}
		if (difficultyLevelCircle != null) {
			GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { color, color });
			bg.setShape(GradientDrawable.OVAL);
			difficultyLevelCircle.setBackgroundDrawable(bg);
		}
	}
}
