/*
 * A Dialog laid out entirely in code and obtained only through Builder.create. The private
 * constructor stacks the message, a four-row table and a button in a vertical layout. The table's
 * value views are kept in fields so that the setters can fill them after creation. The button
 * passes its click to the builder's listener as BUTTON_POSITIVE, with the dialog itself as the
 * source.
 */
package com.dravirex.engine.map.ovlerays;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dravirex.engine.utils.DravirexEngineCoreUtils;

import de.torderen.tourguide.R;

/** Info popup of a map marker: name, tour data table and a Details button. */
public class DravirexEnginePoiDialog extends Dialog {

	private TableLayout table;
	private TextView altitude;
	private TextView elevation;
	private TextView track;
	private TextView duration;

	private DravirexEnginePoiDialog(Context context, String title, String message, String buttonText,
			final DialogInterface.OnClickListener listener) {
		super(context);
		setTitle(title);
		// 10 dp converted to pixels, reused for the outer padding and for the gap after each
		// label.
		int pad = (int) DravirexEngineCoreUtils.dpToPixelConverter(context, 10);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(pad, pad, pad, pad);
		TextView messageView = new TextView(context);
		messageView.setText(message);
		content.addView(messageView);
		// Must exist before the addRow calls, which add their rows to it. The rows appear in the
		// order distance, duration, altitude, maximum elevation.
		table = new TableLayout(context);
		track = addRow(R.string.DISTANCE_TITLE, pad);
		duration = addRow(R.string.DURATION_TITLE, pad);
		altitude = addRow(R.string.ALTITUDE_TITLE, pad);
		elevation = addRow(R.string.ELEVATION_MAX_TITLE, pad);
		content.addView(table);
		Button button = new Button(context);
		button.setText(buttonText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called without a null check, so setPositiveButton must have been
				// called before create.
				listener.onClick(DravirexEnginePoiDialog.this, DialogInterface.BUTTON_POSITIVE);
			}
		});
		content.addView(button);
		setContentView(content);
	}

	/**
	 * Adds a label cell padded on its right and an empty value cell, then returns the value cell
	 * so text can be set later.
	 */
	private TextView addRow(int label, int pad) {
		TableRow row = new TableRow(getContext());
		TextView labelView = new TextView(getContext());
		labelView.setText(label);
		labelView.setPadding(0, 0, pad, 0);
		TextView valueView = new TextView(getContext());
		row.addView(labelView);
		row.addView(valueView);
		table.addView(row);
		return valueView;
	}

	public void dismissTable() {
		// GONE removes the table from the layout, so it takes no space.
		table.setVisibility(View.GONE);
	}

	public void setAltitude(String altitude) {
		this.altitude.setText(altitude);
	}

	public void setElevation(String elevation) {
		this.elevation.setText(elevation);
	}

	public void setTrack(String track) {
		this.track.setText(track);
	}

	public void setDuration(String duration) {
		this.duration.setText(duration);
	}

	public static class Builder {

		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private DialogInterface.OnClickListener positiveButtonListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonListener = listener;
			return this;
		}

		/**
		 * Passes the builder's fields as they are; any field that was never set stays null.
		 */
		public DravirexEnginePoiDialog create() {
			return new DravirexEnginePoiDialog(context, title, message, positiveButtonText, positiveButtonListener);
		}
	}
}
