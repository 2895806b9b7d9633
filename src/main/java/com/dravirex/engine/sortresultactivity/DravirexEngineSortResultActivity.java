/*
 * Builds an ordered list of sort orders, on/off filters, a radius setting and category filters,
 * shows it as hand-built rows, and saves each tap to preferences at once. onCreate reads the
 * intent extras and the saved sort and category keys, then fills a key-to-caption map whose
 * insertion order is the row order. The inner adapter copies the map's keys so each position maps
 * to a key, binds check state from preferences or fields in getView, and gives each row one click
 * listener that writes the matching preference and redraws the list. Leaving the screen returns
 * RESULT_OK with no data, so the caller must read the choices back from preferences.
 */
package com.dravirex.engine.sortresultactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.sentresbeans.DravirexEngineSubcategory;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Screen listing sort orders, on/off filters and category filters for tours or POIs. Every choice
 * is committed to the "dravirex" shared preferences on the spot, under keys that start with
 * settingsPrefix.
 */
public class DravirexEngineSortResultActivity extends SherlockActivity {

	/**
	 * Row keys in display order, mapped to captions: RESET, the headers TITLE1 and TITLE2, sort
	 * keys, AROUND_ME, WINTER_OPERATION, RADIUS and category_<id>. Putting a key that is already
	 * present replaces its caption but keeps its first position.
	 */
	private LinkedHashMap<String, String> sortItemsHashMap = new LinkedHashMap<String, String>();
	private SortListAdapter sortListAdapter;
	private ListView sortListView;
	/**
	 * The saved sort key, re-read from preferences at the start of every getView so that a click
	 * written by the listener shows on the next redraw.
	 */
	private String sortkey;
	/**
	 * Either "ALL" or a comma-separated list of category ids. It is read from preferences only in
	 * onCreate and then kept in step by the click listener, which is why the listener assigns it
	 * after each save.
	 */
	private String categoryKey;
	/**
	 * Prepended to every preference key, so lists opened with different prefixes keep separate
	 * settings; a missing extra becomes "" in onCreate.
	 */
	private String settingsPrefix = null;
	/**
	 * Stays null when the extra is absent, and is set to null when the cast fails, which skips the
	 * category section entirely.
	 */
	private ArrayList<DravirexEngineSubcategory> categoryFilter = null;
	private String sortFor, selectionType;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Routes the action-bar home button through onBackPressed so the same result is set before
		// finishing.
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.filter_action));

		// getExtras() and sortFor must be present: sortFor is dereferenced unconditionally below,
		// while selectionType is only read when radius filtering is enabled for tours or POIs.
		sortFor = this.getIntent().getExtras().getString("sortFor");
		selectionType = this.getIntent().getExtras().getString("selectionType");
		settingsPrefix = this.getIntent().getExtras().getString("settingsPrefix");
		if (settingsPrefix == null) {
			settingsPrefix = "";
		}
		try {
			// An absent extra yields null and the cast succeeds; an extra of another type throws
			// ClassCastException, which the catch turns into null.
			categoryFilter = (ArrayList<DravirexEngineSubcategory>) getIntent().getExtras().get("categoryFilter");
		} catch (Exception e) {
			e.printStackTrace();
			categoryFilter = null;
		}

		// With nothing saved, the list opens sorted by NAME_ASC with every category selected.
		sortkey = getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString(settingsPrefix + "sort_key", "NAME_ASC");
		categoryKey = getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString(settingsPrefix + "category_key", "ALL");

		// RESET and the sort header with the two name orders are added first, so they always
		// appear at the top.
		sortItemsHashMap.put("RESET", getString(R.string.RESET_FILTER));
		sortItemsHashMap.put("TITLE1", getString(R.string.sort));
		sortItemsHashMap.put("NAME_ASC", getString(R.string.NAME_ASC));
		sortItemsHashMap.put("NAME_DESC", getString(R.string.NAME_DESC));

		// Only tours get the ten extra sort orders, placed right after the two name orders.
		if (sortFor.equalsIgnoreCase("tours")) {
			sortItemsHashMap.put("TIME_REQUIRED_ASC", getString(R.string.TIME_REQUIRED_ASC));
			sortItemsHashMap.put("TIME_REQUIRED_DESC", getString(R.string.TIME_REQUIRED_DESC));
			sortItemsHashMap.put("DISTANCE_ASC", getString(R.string.DISTANCE_ASC));
			sortItemsHashMap.put("DISTANCE_DESC", getString(R.string.DISTANCE_DESC));
			sortItemsHashMap.put("HEIGHT_ASC", getString(R.string.HEIGHT_ASC));
			sortItemsHashMap.put("HEIGHT_DESC", getString(R.string.HEIGHT_DESC));
			sortItemsHashMap.put("ELEV_ASC", getString(R.string.ELEV_ASC));
			sortItemsHashMap.put("ELEV_DESC", getString(R.string.ELEV_DESC));
			sortItemsHashMap.put("DIFFICULTY_ASC", getString(R.string.DIFFICULTY_ASC));
			sortItemsHashMap.put("DIFFICULTY_DESC", getString(R.string.DIFFICULTY_DESC));
		}

		if (sortFor.equalsIgnoreCase("tours") || sortFor.equalsIgnoreCase("pois")) {
			// The filter section needs the global radius flag and a selection type other than
			// regions or subregions. The winter row is limited to POIs, and RADIUS always comes
			// last in this block.
			if (DravirexEngineCommon.activateRadiusForListViewFiltering && !selectionType.equals("regions") && !selectionType.equals("subregions")) {
				sortItemsHashMap.put("TITLE2", getString(R.string.filter_action));
				sortItemsHashMap.put("AROUND_ME", getString(R.string.ONLY_NEAR_ELEMENTS));

				if ((DravirexEngineCommon.SHOW_WINTER_OPERATION) && sortFor.equalsIgnoreCase("pois")) {
					sortItemsHashMap.put("WINTER_OPERATION", getString(R.string.ONLY_WINTER_OPEN));
				}

				sortItemsHashMap.put("RADIUS", getString(R.string.AROUND_ME_RADIUS));
			}
		}

		if (this.categoryFilter != null) {
			if (this.categoryFilter.size() > 0) {
				// If the radius block already added TITLE2, the categories continue under that
				// same header instead of getting a second one.
				if (!sortItemsHashMap.containsKey("TITLE2")) {
					sortItemsHashMap.put("TITLE2", getString(R.string.filter_action));
				}
				// category_ALL always precedes the individual categories. Two entries with the
				// same id collapse into one row showing the later name.
				sortItemsHashMap.put("category_ALL", getString(R.string.category_all));
				for (DravirexEngineSubcategory cat : this.categoryFilter) {
					String categoryName = cat.getCatName();
					sortItemsHashMap.put("category_" + cat.getCatID(), categoryName);
				}
			}
		}

		sortListView = new ListView(getApplicationContext());
		sortListView.setCacheColorHint(Color.argb(0, 0, 0, 0));
		sortListView.setBackgroundColor(Color.WHITE);
		sortListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A horizontal gradient from transparent through red to transparent, drawn 1 pixel high
		// between rows.
		sortListView.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, new int[] { 0, Color.RED, 0 }));
		sortListView.setDividerHeight(1);
		sortListView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// set adapter to container
		sortListAdapter = new SortListAdapter(getApplicationContext(), android.R.layout.simple_list_item_checked, sortItemsHashMap);
		sortListView.setAdapter(sortListAdapter);

		setContentView(sortListView);
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Ignores ArrayAdapter's own item list: getCount, keyList and the map drive every row, and
	 * getView builds each row in code.
	 */
	private class SortListAdapter extends ArrayAdapter<String> {
		private HashMap<String, String> sortItemsHashMap;
		/**
		 * A snapshot of the keys in map order. getCount uses the map's size, so the two agree only
		 * while the map is left unchanged after construction.
		 */
		private ArrayList<String> keyList = new ArrayList<String>();

		public SortListAdapter(Context context, int textViewResourceId, HashMap<String, String> sortItemsHashMap) {
			super(context, textViewResourceId);
			this.sortItemsHashMap = sortItemsHashMap;
			this.keyList.addAll(this.sortItemsHashMap.keySet());
		}

		@Override
		public int getCount() {
			return sortItemsHashMap.size();
		}

		@Override
		public int getViewTypeCount() {
			// Types are 0 for RESET, 1 for headers, 3 for RADIUS and 2 for everything else. This
			// keeps header rows, which get no checkbox or click listener, and the RADIUS row,
			// which gets no checkbox, from being recycled as checkbox rows.
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			// Matching is case-insensitive here; the binding code in getView compares some keys
			// case-sensitively.
			if (keyList.get(position).equalsIgnoreCase("RESET")) {
				return 0;
			} else if (keyList.get(position).equalsIgnoreCase("TITLE1") || keyList.get(position).equalsIgnoreCase("TITLE2")) {
				return 1;
			} else if (keyList.get(position).equalsIgnoreCase("RADIUS")) {
				return 3;
			} else {
				return 2;
			}
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			sortkey = getSharedPreferences("dravirex", Context.MODE_PRIVATE).getString(settingsPrefix + "sort_key", "NAME_ASC");
			Log.v("EngineSortResultActivity", "getView " + position + " " + convertView);
			// The list recycles a row only for the same view type, so a reused row already has the
			// right structure, with or without a checkbox.
			LinearLayout cellLinearLayout = (LinearLayout) convertView;

			// The row structure is built once per new view, while caption, check state and
			// listener are rebound below on every call.
			if (cellLinearLayout == null) {
				Log.v("EngineSortResultActivity", "Create view");

				cellLinearLayout = new LinearLayout(getApplicationContext());
				// The tag records the position at creation time and is not updated when the row is
				// recycled for another position.
				cellLinearLayout.setTag("cell_tag_" + position);
				cellLinearLayout.setMinimumHeight(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 50));
				cellLinearLayout.setMinimumWidth(parent.getWidth());

				// Only non-header rows get the pressed/selected background and padding; headers
				// stay plain white.
				if (!this.keyList.get(position).equalsIgnoreCase("TITLE1") && !this.keyList.get(position).equalsIgnoreCase("TITLE2")) {
					StateListDrawable cellSelectionStateList = new StateListDrawable();
					cellSelectionStateList.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
					cellSelectionStateList.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR));
					cellSelectionStateList.addState(new int[] { -android.R.attr.state_selected, -android.R.attr.state_focused, -android.R.attr.state_pressed }, new ColorDrawable(Color.WHITE));
					cellLinearLayout.setBackgroundDrawable(cellSelectionStateList);

					cellLinearLayout.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 5));
				}

				LinearLayout tmpLayout = new LinearLayout(getApplicationContext());
				if (!this.keyList.get(position).equalsIgnoreCase("TITLE1") && !this.keyList.get(position).equalsIgnoreCase("TITLE2")) {
					tmpLayout.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), 0, DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), 0);
				} else {
					tmpLayout.setPadding(DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 15), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), DravirexEngineCoreUtils.getPixelsFromDP(getContext(), 10), 0);
				}
				tmpLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				TextView cellCaptionTextView = new TextView(getApplicationContext());
				// Fixed ids 1 and 2 are how the binding code below finds the caption and the
				// checkbox inside the row.
				cellCaptionTextView.setId(1);
				cellCaptionTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				cellCaptionTextView.setTypeface(DravirexEngineTypefaces.get(getApplicationContext(), DravirexEngineCommon.SANS_OT_BOLD));
				cellCaptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
				cellCaptionTextView.setTextColor(Color.BLACK);
				cellCaptionTextView.setGravity(Gravity.CENTER_VERTICAL);
				cellCaptionTextView.setLines(2);
				cellCaptionTextView.setEllipsize(TextUtils.TruncateAt.END);

				CheckBox cellAccessoryView = new CheckBox(getApplicationContext());
				cellAccessoryView.setId(2);
				cellAccessoryView.setClickable(true);

				Log.v("EngineSortResultActivity", "sortkey " + sortkey + " keyList.get(position) " + keyList.get(position));

				// setClickListener clears and replaces the row's listener, so the call made after
				// binding below takes effect.
				if (!this.keyList.get(position).equalsIgnoreCase("TITLE1") && !this.keyList.get(position).equalsIgnoreCase("TITLE2")) {
					setClickListener(position, cellAccessoryView, cellLinearLayout);
				}

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				cellAccessoryView.setGravity(Gravity.CENTER_VERTICAL);
				cellAccessoryView.setLayoutParams(params);

				RelativeLayout cellAccessoryViewRelativeLayout = new RelativeLayout(getApplicationContext());
				cellAccessoryViewRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				cellAccessoryViewRelativeLayout.removeAllViews();

				// A checkbox goes only into rows that are not RADIUS, RESET or a header. Headers
				// are also drawn bold in the accent colour to set them apart as section titles.
				if (!this.keyList.get(position).equalsIgnoreCase("RADIUS")) {
					if (this.keyList.get(position).equalsIgnoreCase("RESET") || this.keyList.get(position).equalsIgnoreCase("TITLE1") || this.keyList.get(position).equalsIgnoreCase("TITLE2")) {
						if (!this.keyList.get(position).equalsIgnoreCase("RESET")) {
							cellAccessoryViewRelativeLayout.setClickable(false);
							cellCaptionTextView.setTextColor(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR);
							cellCaptionTextView.setTypeface(null, Typeface.BOLD);
						}
					} else {
						cellAccessoryViewRelativeLayout.addView(cellAccessoryView);
					}
				}

				cellAccessoryViewRelativeLayout.addView(cellCaptionTextView);
				tmpLayout.addView(cellAccessoryViewRelativeLayout);

				cellLinearLayout.addView(tmpLayout);
			}

			// the checkbox is only found when it was added to the row
			TextView cellCaptionTextView = (TextView) cellLinearLayout.findViewById(1);
			// The caption comes from the map by key. The RADIUS row appends the current radius, so
			// a radius of 5 shows as "<caption> 5 km".
			String text = sortItemsHashMap.get(this.keyList.get(position));
			if (this.keyList.get(position).equals("RADIUS")) {
				text += " " + DravirexEngineCommon.getAroundMeRadius(getApplicationContext()) + " km";
			}
			cellCaptionTextView.setText(text);

			CheckBox cellAccessoryView = (CheckBox) cellLinearLayout.findViewById(2);
			// AROUND_ME and WINTER_OPERATION read their booleans from preferences, category rows
			// test membership in categoryKey, and every other checkbox row is checked only if its
			// key equals the saved sort key. With categoryKey "3,7", category_7 is checked and
			// category_ALL is not.
			if (cellAccessoryView != null) {
				if (this.keyList.get(position).equals("AROUND_ME")) {
					cellAccessoryView.setChecked(getSharedPreferences("dravirex", Context.MODE_PRIVATE).getBoolean(settingsPrefix + "AROUND_ME_LISTVIEW", false));
				} else if (this.keyList.get(position).equals("WINTER_OPERATION")) {
					cellAccessoryView.setChecked(getSharedPreferences("dravirex", Context.MODE_PRIVATE).getBoolean(settingsPrefix + "WINTER_OPERATION", false));
				} else if (this.keyList.get(position).startsWith("category_")) {
					String[] split = categoryKey.split(",");
					String currentRowKey = this.keyList.get(position).replace("category_", "");
					boolean found = false;
					for (String s : split) {
						if (s.equals(currentRowKey)) {
							found = true;
						}
					}
					// The second test matches a stored single id that has surrounding spaces,
					// which the plain split comparison would miss.
					if (found || categoryKey.trim().equals(currentRowKey)) {
						cellAccessoryView.setChecked(true);
					} else {
						cellAccessoryView.setChecked(false);
					}
				} else {
					if (sortkey.trim().equals(this.keyList.get(position))) {
						cellAccessoryView.setChecked(true);
					} else {
						cellAccessoryView.setChecked(false);
					}
				}
			}

			// Rebinding on every call is needed because a recycled row's old listener captured the
			// position and checkbox it was first built for.
			if (!this.keyList.get(position).equalsIgnoreCase("TITLE1") && !this.keyList.get(position).equalsIgnoreCase("TITLE2")) {
				setClickListener(position, cellAccessoryView, cellLinearLayout);
			}
			return cellLinearLayout;
		}

		/**
		 * One listener serves both the row and its checkbox. A tap on the checkbox has already
		 * flipped its state before onClick runs, while a tap on the row has not, so each branch
		 * toggles by hand only when v is not a CheckBox.
		 */
		private void setClickListener(final int position, final CheckBox cellAccessoryView, LinearLayout row) {
			row.setOnClickListener(null);
			View.OnClickListener clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.v("EngineSortResultActivity", "v " + v + " keyList.get(position) " + keyList.get(position));
					Log.v("jj", keyList.get(position));

					if (keyList.get(position).equalsIgnoreCase("RESET")) {
						// Removing category_key makes the next load fall back to "ALL". commit
						// writes synchronously, so the caller sees the reset as soon as the screen
						// closes.
						getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().remove(settingsPrefix + "category_key").putString(settingsPrefix + "sort_key", "NAME_ASC").putBoolean(settingsPrefix + "AROUND_ME_LISTVIEW", false).putBoolean(settingsPrefix + "WINTER_OPERATION", false).commit();
						onBackPressed();
					} else if (keyList.get(position).equalsIgnoreCase("RADIUS")) {
						// The dialog does not block, so this redraw happens before the user
						// answers; the dialog's OK handler redraws again with the new radius.
						showArroundMeDialog();
						sortListAdapter.notifyDataSetChanged();
					} else if (keyList.get(position).equalsIgnoreCase("AROUND_ME")) {
						// Recovers the state before the tap: a checkbox tap has already inverted
						// it, so its current value is negated, while a row tap leaves it as it
						// was.
						boolean wasChecked = (v instanceof CheckBox) ? !cellAccessoryView.isChecked() : cellAccessoryView.isChecked();
						// Turning the filter on requires an updated GPS position. Without one, the
						// checkbox is set back to unchecked, a dialog offers OK or the location
						// settings, and nothing is saved. Turning it off is never blocked.
						if (!wasChecked && !DravirexEngineGPSModule.getInstance(getApplicationContext()).currentGPSLocationUpdated()) {
							if (v instanceof CheckBox) {
								cellAccessoryView.setChecked(false);
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(DravirexEngineSortResultActivity.this);
							builder.setMessage(R.string.no_gps_enabled).setCancelable(false).setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}).setPositiveButton(getString(R.string.gpssettings), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
							return;
						}
						if (!(v instanceof CheckBox)) {
							cellAccessoryView.setChecked(!cellAccessoryView.isChecked());
						}
						getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putBoolean(settingsPrefix + "AROUND_ME_LISTVIEW", cellAccessoryView.isChecked()).commit();
					} else if (keyList.get(position).equalsIgnoreCase("WINTER_OPERATION")) {
						if (!(v instanceof CheckBox)) {
							cellAccessoryView.setChecked(cellAccessoryView.isChecked() ? false : true);
						}
						getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putBoolean(settingsPrefix + "WINTER_OPERATION", cellAccessoryView.isChecked()).commit();
					} else if (keyList.get(position).startsWith("category_")) {
						if (!(v instanceof CheckBox)) {
							cellAccessoryView.setChecked(!cellAccessoryView.isChecked());
						}
						// "category_ALL" becomes "ALL", and "category_7" becomes "7".
						String currentKey = keyList.get(position).replace("category_", "");
						Log.v("breakdevSort", "click on " + currentKey + "; checked=" + cellAccessoryView.isChecked());
						String saveKey = "";
						if (cellAccessoryView.isChecked()) {
							// Checking ALL replaces any list with "ALL". Checking an id appends it
							// to the current list, starting empty when ALL is stored: from "ALL",
							// checking 7 gives "7", and then checking 3 gives "7,3".
							if (currentKey.equals("ALL")) {
								saveKey = "ALL";
							} else {
								String[] split = new String[0];
								List<String> itemList;
								if (!categoryKey.equals("ALL")) {
									split = categoryKey.split(",");
								}
								itemList = Arrays.asList(split);
								ArrayList<String> list = new ArrayList<String>(itemList);
								list.add(currentKey);
								// Joins the ids with commas and no trailing comma.
								for (int i = 0; i < list.size(); i++) {
									saveKey += list.get(i);
									if (i != list.size() - 1) {
										saveKey += ",";
									}
								}
							}
						} else {
							// ALL cannot be cleared while it is the stored value. The saved key
							// stays "ALL", so the redraw checks that row again from categoryKey.
							if (categoryKey.equals("ALL") && currentKey.equals("ALL")) {
								cellAccessoryView.setSelected(true);
								saveKey = "ALL";
							} else {
								// Removes the first matching id: from "7,3", unchecking 7 leaves
								// "3", and unchecking 3 then leaves "". Unchecking ALL while a
								// list is stored leaves the list unchanged.
								String[] split = new String[0];
								if (!categoryKey.equals("ALL")) {
									split = categoryKey.split(",");
								}
								List<String> itemList = Arrays.asList(split);
								ArrayList<String> list = new ArrayList<String>(itemList);
								list.remove(currentKey);
								for (int i = 0; i < list.size(); i++) {
									saveKey += list.get(i);
									if (i != list.size() - 1) {
										saveKey += ",";
									}
								}
							}
						}
						// An empty selection is stored as "ALL", so clearing every category means
						// showing all of them.
						if (saveKey.equals("")) {
							saveKey = "ALL";
						}
						Log.v("breakdevSort", "saveKey=" + saveKey);
						getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putString(settingsPrefix + "category_key", saveKey).commit();
						categoryKey = saveKey;
					} else {
						// A row tap always checks this sort. The redraw then sets every sort row
						// from the saved key, which also unchecks the previous choice.
						if (!(v instanceof CheckBox)) {
							cellAccessoryView.setChecked(true);
						}
						getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit().putString(settingsPrefix + "sort_key", keyList.get(position)).commit();
					}
					// Redraws all rows so that other rows in the same group, such as the previous
					// sort or ALL versus single ids, reflect the new state.
					notifyDataSetChanged();
				}
			};

			row.setOnClickListener(clickListener);
			// RESET and RADIUS rows have no checkbox, so only the row gets the listener, and their
			// branches never touch the checkbox.
			if (cellAccessoryView != null) {
				cellAccessoryView.setOnClickListener(clickListener);
			}
		}

		private void showArroundMeDialog() {

			AlertDialog.Builder alert = new AlertDialog.Builder(DravirexEngineSortResultActivity.this);
			alert.setTitle(getString(R.string.AROUND_ME_RADIUS_TITLE));

			final EditText input = new EditText(getApplicationContext());
			// Only digits can be typed. Empty input sets the radius to 5, and a number too large
			// for an int throws NumberFormatException, which is caught, leaving the radius
			// unchanged.
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setHint(R.string.AROUND_ME_RADIUS_HINT);
			input.setTextColor(Color.BLACK);

			alert.setView(input);

			alert.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					try {
						DravirexEngineCommon.setAroundMeRadius(getApplicationContext(), (value.length() == 0) ? 5 : Integer.parseInt(value));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					// Redraws so the RADIUS caption shows the new value.
					sortListAdapter.notifyDataSetChanged();
				}
			});

			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

			alert.show();
		}
	}
}
