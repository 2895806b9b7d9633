/*
 * Drives a start screen where a place ("where") and a topic ("what") are chosen and a search is
 * launched, keeping each choice in the "dravirex" shared preferences instead of in the fragment.
 * The region picker, category picker, QR scanner and login screen are started for a result, and
 * onActivityResult turns each result into preference writes. onResume may first replace an
 * around-me choice that has no GPS fix with the whole area, then copies the preferences into
 * fields with checkGlobalDravirexAppValues and redraws both button labels, which also writes label
 * text and search flags back to preferences. The static searchWhereAll and searchWhatAll flags
 * decide whether startSearch proceeds, while the action-bar search view switches tabs on its own.
 */
package com.dravirex.engine.wherewhat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.zxing.client.android.CaptureActivity;
import com.dravirex.engine.categoryactivity.DravirexEngineCategoryActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineDatabaseConnector;
import com.dravirex.engine.loginactivity.DravirexEngineLoginActivity;
import com.dravirex.engine.regionactivity.DravirexEngineRegionActivity;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineColoredButton;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineFragmentManager;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineWhereWhatButton;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import de.torderen.tourguide.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Start screen where the user picks a place ("where") and a topic ("what") and then starts a
 * search. Selections live in the "dravirex" preferences so other screens can read them. This
 * fragment reads them back in onResume and rewrites the button labels from them.
 */
public class DravirexEngineWhereWhatFragment extends SherlockFragment {

	/**
	 * Found in onActivityCreated and relabelled by updateButtonLabels; startSearch reads their
	 * current text to build the list title, so the label shown is also what the result list is
	 * named after.
	 */
	private DravirexEngineWhereWhatButton whereButton;
	private DravirexEngineWhereWhatButton whatButton;
	
	/**
	 * Set to null in onActivityCreated when the login feature is off, which is why
	 * updateButtonLabels checks for null before touching it.
	 */
	private DravirexEngineColoredButton loginButton;
	
	/**
	 * Static, so shared by every instance and kept across fragment re-creation while the process
	 * lives, but never stored in preferences. A true value means no specific choice on that side;
	 * startSearch refuses to run while both are true. onActivityCreated recomputes searchWhereAll
	 * from the saved where label, but searchWhatAll is left as it was.
	 */
	public static boolean searchWhereAll = true;
	public static boolean searchWhatAll = true;
	
	/**
	 * These fields mirror preference keys and are refreshed only by checkGlobalDravirexAppValues.
	 */
	private boolean selectedWholeTyrol;
	private boolean aroundMe;
	
	/**
	 * An empty string means nothing is selected, because checkGlobalDravirexAppValues reads every
	 * ID with a default of "", so the title lookups test the trimmed length.
	 */
	private String selectedRegionID;
	private String selectedSubRegionID;
	private String selectedCategoryID;
	private String selectedSubCategoryID;
	private String selectedPOIID;
	private String selectedSubPOIID;

	/**
	 * Taken from the menu item when it is selected, so the submit listener can clear its focus.
	 */
	private SearchView search;
	
	/**
	 * Called because onCreate sets setHasOptionsMenu(true). The search view starts expanded (not
	 * iconified) yet without focus, and is installed as the action view of the menu item.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SearchView searchView = new SearchView(getSherlockActivity()
				.getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getSherlockActivity()
				.getString(R.string.search_hint));
		searchView.setIconified(false);
		searchView.clearFocus();
		// The item ID 1 must match the check in onOptionsItemSelected, which is where the submit
		// listener is attached.
		menu.add(Menu.NONE, 1, 1, de.torderen.tourguide.R.string.search)
				.setIcon(android.R.drawable.ic_menu_search)
				.setActionView(searchView)
				.setShowAsAction(1|8);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
		// The query listener is attached only once this item has been selected, and it is attached
		// again on every later selection.
		if (item.getItemId() == 1) {
			search = (SearchView) item.getActionView();
			search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				// Writes the list title as the localized search label plus the query, stores the
				// raw query under search_value and raises the search-clicked flag, all before the
				// tab switch. For the query "castle" the title is the search string followed by ":
				// castle". startSearch later removes search_value again, so the query only lasts
				// until a button-started search.
				public boolean onQueryTextSubmit(String query) {
					// The Query should be submitted
					Log.v("tourapp", "The Query should be submitted: " + query);
					getSherlockActivity()
							.getSharedPreferences("dravirex", 0)
							.edit()
							.putString("current_list",
									getString(R.string.search) + ": " + query)
							.commit();
					// Clearing focus and collapsing the item closes the search field once the
					// query has been taken.
					search.clearFocus();
					item.collapseActionView();
					getSherlockActivity()
							.getSharedPreferences("dravirex", 0).edit()
							.putString("search_value", query).commit();
					getSherlockActivity()
							.getSharedPreferences("dravirex", 0)
							.edit()
							.putBoolean("dravirex_search_button_clicked", true)
							.commit();
					// The cast fails if the hosting activity is not a
					// DravirexEngineFragmentManager. The exception is swallowed so the search still
					// continues to the tab switch.
					try{
					     ((DravirexEngineFragmentManager)getSherlockActivity()).setForceReloadMap();
					}catch(Exception e){}
					ActionBar ab = getSherlockActivity().getSupportActionBar();
					ab.selectTab(ab.getTabAt(1));
					// The raw query is appended to the tracked path as it is, without encoding.
					DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/where_what/search_android?query="+query);
					return true;
				}

				public boolean onQueryTextChange(String newText) {
					// Returning false leaves typing to the search view's default handling; only
					// submit does any work.
					return false;
				}

			});
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * Resets every where and what key in one pass: the whole-area and around-me booleans become
	 * false and the region, subregion, category, subcategory, POI, sub-POI and all-categories
	 * entries are removed, each with its own commit. It does not touch searchWhereAll or
	 * searchWhatAll, so callers set those themselves, and callers write their own true flag only
	 * after this returns, or it would be wiped.
	 */
	private void clearVars() {
		getSherlockActivity().getSharedPreferences("dravirex", 0).edit().putBoolean("select_whole_tyrol_from_where", false)
				.commit();
		getSherlockActivity().getSharedPreferences("dravirex", 0).edit().putBoolean("around_me", false).commit();
		getSherlockActivity().getSharedPreferences("dravirex", 0).edit().remove("select_region_for_subregion_view")
				.commit();
		getSherlockActivity().getSharedPreferences("dravirex", 0).edit().remove("selected_sub_region_id_where")
				.commit();
		getSherlockActivity().getSharedPreferences("dravirex", 0).edit().remove("selected_category_id_where")
				.commit();
		getSherlockActivity().getSharedPreferences("dravirex", 0).edit().remove("selected_subcategory_id_where")
				.commit();
		getSherlockActivity().getSharedPreferences("dravirex", 0).edit().remove("selected_poi_category_for_subcategory_view")
				.commit();
		getSherlockActivity().getSharedPreferences("dravirex", 0).edit().remove("selected_sub_poi_id")
				.commit();
		getSherlockActivity().getSharedPreferences("dravirex", 0).edit().remove("selecte_all_categories")
				.commit();
	}

	/**
	 * Dispatches on the request code passed to startActivityForResult: 0 is used for the QR
	 * scanner and for the login screen, 1 for the region picker and 2 for the category picker.
	 * Only RESULT_OK results change anything.
	 */
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.v("tourapp", "onActivityResult called on WhereWhatFragment");
		Log.d("EngineMoreActivity", "onActivityResult");
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				String result = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				Log.d("EngineMoreActivity", "result = " + result + " format = " + format);
				if (result.matches("^http://www.vendor.example/qr/(.*)"))
					result = "dravirex://qr/" + result.replaceFirst("http://www.vendor.example/qr/", "");
				else if (result.matches("^http://app2.vendor.example/qr/(.*)"))
					result = "dravirex://qr/" + result.replaceFirst("http://app2.vendor.example/qr/", "");
				else if (!result.matches("^http://(.*)")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
					builder.setMessage(R.string.QR_ERROR).setCancelable(false)
							.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
					return;
				}

				// ACTION_VIEW leaves the choice of handler to the system, for the rewritten
				// dravirex scheme as well as for plain web addresses.
				Uri url = Uri.parse(result);
				Intent openIntent = new Intent(android.content.Intent.ACTION_VIEW, url);
				startActivity(openIntent);
			}
		} else if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle info = intent.getExtras();
				String click = info.getString("click");

				// Whole area: all keys are cleared and only the whole-area flag is set. Both
				// static flags become true, so startSearch shows the choose dialog until a topic
				// is picked, and the what button reads CHOOSE.
				if (click.equals("whole_south_tyrol")) {
					Log.v("tourapp", "DravirexEngineWhereWhatFragment: Whole South Tyrol Clicked");

					clearVars();

					getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
							.putBoolean("select_whole_tyrol_from_where", true).commit();

					searchWhatAll = true;
					searchWhereAll = true;
				} else if (click.equals("around_me")) {
					Log.v("tourapp", "DravirexEngineWhereWhatFragment: Around Me Clicked");

					clearVars();

					getSherlockActivity().getSharedPreferences("dravirex", 0).edit().putBoolean("around_me", true)
							.commit();

					searchWhatAll = true;
					searchWhereAll = false;
				} else if (click.equals("selectSubregion")) {
					String regionID = info.getString("regionID");
					String subRegionID = info.getString("subRegionID");

					getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
							.remove("select_region_for_subregion_view").commit();
					getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
							.remove("selected_sub_region_id_where").commit();

					if (subRegionID == null) {
						Log.v("tourapp",
								"DravirexEngineWhereWhatFragment: Selected the whole Region with id=" + regionID);
						getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
								.putString("select_region_for_subregion_view", regionID).commit();
					}
					else {
						Log.v("tourapp", "DravirexEngineWhereWhatFragment: Selected the Region id=" + regionID
								+ " and SubRegion id=" + subRegionID);
						
						getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
								.putString("selected_sub_region_id_where", subRegionID).commit();
					}
					
					// Picking a region cancels whole-area and around-me and also drops the
					// category and subcategory choices, while the POI keys and searchWhatAll stay
					// as they were.
					getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
							.putBoolean("select_whole_tyrol_from_where", false).commit();
					getSherlockActivity().getSharedPreferences("dravirex", 0).edit().putBoolean("around_me", false)
							.commit();
					getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
							.remove("selected_category_id_where").commit();
					getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
							.remove("selected_subcategory_id_where").commit();
					searchWhereAll = false;
				}
			}

		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle info = intent.getExtras();
				String click = info.getString("click");

				// The category result always starts by clearing every what key, so the new choice
				// replaces the old one completely.
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.remove("selected_subcategory_id_where").commit();
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.remove("selected_poi_category_for_subcategory_view").commit();
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.remove("selected_sub_poi_id").commit();
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.remove("selected_category_id_where").commit();
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.remove("selected_sub_poi_id").commit();
				
				// Defaults to a specific selection; only all_cats sets it back to true. Any click
				// value other than the two handled here leaves all keys cleared with the flag
				// false, which updateButtonLabels then shows as "all".
				searchWhatAll = false;
				if (click.equals("all_cats")) {
					Log.v("tourapp", "DravirexEngineWhereWhatFragment: All Cats clicked...");
					searchWhatAll = true;
				}

				else if (click.equals("selectSubCategory")) {
					// At most one ID is stored, the first non-null in the order category,
					// subcategory, POI, sub-POI; extras with both poiID and subPoiID keep only
					// poiID.
					String categoryID = info.getString("categoryID");
					String subCategoryID = info.getString("subCategoryID");
					String poiID = info.getString("poiID");
					String subPoiID = info.getString("subPoiID");

					if (categoryID != null) {
						getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
								.putString("selected_category_id_where", categoryID).commit();
					}
					else if (subCategoryID != null) {
						getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
								.putString("selected_subcategory_id_where", subCategoryID).commit();
					}
					else if (poiID != null) {
						getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
								.putString("selected_poi_category_for_subcategory_view", poiID).commit();
					}
					else if (subPoiID != null) {
						getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
								.putString("selected_sub_poi_id", subPoiID).commit();
					}
				}
			}
		}
	}

	/**
	 * Only inflates the layout; the buttons are looked up and wired in onActivityCreated, once
	 * getView returns this view.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wherewhat_activity, container, false);
	}

	
	/**
	 * The order matters: the GPS fallback may rewrite preferences, checkGlobalDravirexAppValues
	 * then loads them into fields, and updateButtonLabels draws from those fields.
	 */
	public void onResume() {
		DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/where_what_android");

		super.onResume();
		
		// If around-me is saved but the GPS module has no updated location, the choice falls back
		// to the whole area with both static flags true, just like picking the whole area by hand.
		DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(getSherlockActivity());
		if(!gps.currentGPSLocationUpdated() &&
				getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean("around_me", false))  {
			clearVars();

			getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
					.putBoolean("select_whole_tyrol_from_where", true).commit();
			searchWhatAll = true;
			searchWhereAll = true;
		}
		
		// Must run before updateButtonLabels, which reads only the fields, never the preferences
		// directly.
		checkGlobalDravirexAppValues();

		updateButtonLabels();
	}

	/**
	 * A missing whole-area key reads as true and every ID as "", so with no saved choices the
	 * where button shows the whole-area label. The static flags are only logged here, not read
	 * from preferences.
	 */
	private void checkGlobalDravirexAppValues() {
		selectedWholeTyrol = getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean(
				"select_whole_tyrol_from_where", true);
		aroundMe = getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean("around_me", false);
		selectedRegionID = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(
				"select_region_for_subregion_view", "");
		selectedSubRegionID = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(
				"selected_sub_region_id_where", "");
		selectedCategoryID = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(
				"selected_category_id_where", "");
		selectedSubCategoryID = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(
				"selected_subcategory_id_where", "");
		selectedPOIID = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(
				"selected_poi_category_for_subcategory_view", "");
		selectedSubPOIID = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(
				"selected_sub_poi_id", "");
		
		Log.v("tourapp", "EngineWhereWhatActivity: selectedWholeTyrol '" + selectedWholeTyrol 
				+ "' aroundMe '" + aroundMe
				+ "' selectedRegionID '" + selectedRegionID 
				+ "'  selectedSubRegionID '" +  selectedSubRegionID 
				+ "'selectedCategoryID '" + selectedCategoryID 
				+ "' selectedSubCategoryID '" + selectedSubCategoryID 
				+ "' selectedPOIID '" + selectedPOIID 
				+ "' selectedSubPOIID '" + selectedSubPOIID 
				+ "' searchWhereAll '" + DravirexEngineWhereWhatFragment.searchWhereAll 
				+ "' searchWhatAll '" +DravirexEngineWhereWhatFragment.searchWhatAll
				 + "'");
	}

	/**
	 * Returns the translated title for the saved region, or for the subregion when no region ID is
	 * set, in the language from getSupportedLanguages. It returns "" when nothing is selected,
	 * when no row matches or when any exception is thrown.
	 */
	private String getRegionOrSubRegionTitle() {

		String regionOrSubRegionTitle = "";

		try {
			if (selectedSubRegionID.trim().length() == 0 && selectedRegionID.trim().length() == 0)
				return regionOrSubRegionTitle;

			Cursor stmt = null;
			ArrayList<Object> params = new ArrayList<Object>();

			String sqlSelectQuery = "";

			if (selectedRegionID.trim().length() != 0) {
				sqlSelectQuery = "SELECT SRT.TITLE FROM "
								+ "DRAVIREX_REGION SR JOIN DRAVIREX_REGION_TRANSLATION SRT "
								+ "ON SR.ID =SRT.ID " + "WHERE SR.ID =? "
								+ "AND SRT.LANG =?";

				// The ID goes to index 0 and the language to index 1, in the order of the two
				// placeholders. The early return makes sure one branch has filled index 0 before
				// the add at index 1.
				params.add(0, selectedRegionID);

			} else if (selectedSubRegionID.trim().length() != 0) {
				sqlSelectQuery = "SELECT SBRT.TITLE FROM "
								+ "DRAVIREX_SUBREGION SBR JOIN DRAVIREX_SUBREGION_TRANSLATION SBRT "
								+ "ON SBR.ID =SBRT.ID " + "WHERE SBR.ID =? "
								+ "AND SBRT.LANG =?";

				params.add(0, selectedSubRegionID);
			}

			params.add(1, DravirexEngineCoreUtils.getSupportedLanguages());

			stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlSelectQuery, params.toArray());

			// If several rows match, the title from the last one is kept.
			while (stmt.moveToNext()) {
				regionOrSubRegionTitle = stmt.getString(0);
			}

			stmt.close();

			// updateButtonLabels can make two such lookups in one pass, one for where and one for
			// what, and each ends by closing the cursor and then the database.
			DravirexEngineDatabaseConnector.getInstance().closeDB();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return regionOrSubRegionTitle;
	}

	/**
	 * Same pattern as the region lookup: the POI ID is matched against
	 * DRAVIREX_CATEGORY_TRANSLATION and the sub-POI ID against DRAVIREX_SUBCATEGORY_TRANSLATION,
	 * the same tables the category lookup uses. The POI ID wins when both are set, and the result
	 * is "" when neither is set, when no row matches or when an exception is thrown.
	 */
	private String getPoiOrSubPoiTitle() {

		String poiOrSubPoiTitle = "";

		try {
			if (selectedPOIID.trim().length() == 0 && selectedSubPOIID.trim().length() == 0)
				return poiOrSubPoiTitle;

			Cursor stmt = null;
			ArrayList<Object> params = new ArrayList<Object>();

			String sqlSelectQuery = "";

			if (selectedPOIID.trim().length() != 0) {
				sqlSelectQuery = "SELECT SCT.TITLE FROM "
								+ "DRAVIREX_CATEGORY_TRANSLATION SCT "
								+ "WHERE SCT.ID =? "
								+ "AND SCT.LANG = ?";

				params.add(0, selectedPOIID);

			} else if (selectedSubPOIID.trim().length() != 0) {
				sqlSelectQuery = "SELECT SSCT.TITLE FROM "
								+ "DRAVIREX_SUBCATEGORY_TRANSLATION SSCT "
								+ "WHERE SSCT.ID =? "
								+ "AND SSCT.LANG = ?";

				params.add(0, selectedSubPOIID);
			}

			params.add(1, DravirexEngineCoreUtils.getSupportedLanguages());

			stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlSelectQuery, params.toArray());

			while (stmt.moveToNext()) {
				poiOrSubPoiTitle = stmt.getString(0);
			}

			stmt.close();

			DravirexEngineDatabaseConnector.getInstance().closeDB();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return poiOrSubPoiTitle;
	}

	/**
	 * Matches the category ID, or the subcategory ID when the category ID is empty, against the
	 * translation tables, keeping the last matching title and returning "" in the same cases as
	 * the other lookups.
	 */
	private String getCategoryOrSubCategoryTitle() {

		String categoryOrSubCategoryTitle = "";

		try {
			if (selectedCategoryID.trim().length() == 0 && selectedSubCategoryID.trim().length() == 0)
				return categoryOrSubCategoryTitle;

			Cursor stmt = null;
			ArrayList<Object> params = new ArrayList<Object>();

			String sqlSelectQuery = "";

			if (selectedCategoryID.trim().length() != 0) {
				sqlSelectQuery = "SELECT SCT.TITLE FROM "
								+ "DRAVIREX_CATEGORY_TRANSLATION SCT "
								+ "WHERE SCT.ID =? "
								+ "AND SCT.LANG = ?";

				params.add(0, selectedCategoryID);

			} else if (selectedSubCategoryID.trim().length() != 0) {
				sqlSelectQuery = "SELECT SSCT.TITLE FROM "
								+ "DRAVIREX_SUBCATEGORY_TRANSLATION SSCT "
								+ "WHERE SSCT.ID =? "
								+ "AND SSCT.LANG = ?";

				params.add(0, selectedSubCategoryID);
			}

			params.add(1, DravirexEngineCoreUtils.getSupportedLanguages());

			stmt = DravirexEngineDatabaseConnector.getInstance().executeRawQuery(sqlSelectQuery, params.toArray());

			while (stmt.moveToNext()) {
				categoryOrSubCategoryTitle = stmt.getString(0);
			}

			stmt.close();

			DravirexEngineDatabaseConnector.getInstance().closeDB();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return categoryOrSubCategoryTitle;
	}

	/**
	 * Redraws the login, where and what labels from the fields and the static flags. Each branch
	 * also saves its label text (whereButtonText, whatButtonText) and some search-type flags to
	 * preferences, and onActivityCreated restores the labels from that saved text.
	 */
	private void updateButtonLabels() {

		// A stored token shorter than two characters, "" for example, counts as logged out and
		// shows the login label.
		if (DravirexEngineCommon.enableLoginFunction && loginButton != null) {
			if (getSherlockActivity().getSharedPreferences("token", 0).getString("token", "")
					.length() < 2) {
				loginButton.setText(getString(R.string.login));
			} else {
				loginButton.setText(getString(R.string.logout));
			}
		}

		String regionOrSubRegionTitle;

		// The where label takes the first that applies: whole area, around me, the looked-up
		// region or subregion title, and otherwise the whole area again. For example, around_me
		// true with a saved region ID shows HereKey, because the flag is tested before the title.
		if (selectedSubRegionID != null) {
			regionOrSubRegionTitle = getRegionOrSubRegionTitle();

			if (selectedWholeTyrol) {
				whereButton.setButtonText(R.string.WholeSouthTyrolKey);
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.putString("whereButtonText", getString(R.string.WholeSouthTyrolKey))
						.commit();
				
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.putBoolean("select_whole_tyrol_from_where", true)
						.commit();
				
			} else if (aroundMe) {
				whereButton.setButtonText(R.string.HereKey);
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.putString("whereButtonText", getString(R.string.HereKey)).commit();
			} else if (regionOrSubRegionTitle.trim().length() != 0) {
				whereButton.setButtonText(regionOrSubRegionTitle);
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.putString("whereButtonText", regionOrSubRegionTitle).commit();
			} else {
				whereButton.setButtonText(R.string.WholeSouthTyrolKey);
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.putString("whereButtonText", getString(R.string.WholeSouthTyrolKey))
						.commit();
				
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.putBoolean("select_whole_tyrol_from_where", true)
						.commit();
				
			}
		}

		String categoryOrSubcategoryTitle;
		String poiOrSubPoiTitle;

		// With a specific topic, a category or subcategory takes precedence over a POI or sub-POI.
		// The category path sets selected_tour_search and removes selected_poi_search, the POI
		// path does the reverse, and the empty case shows "all" and sets selecte_all_categories.
		if (searchWhatAll == false) {
			if (selectedCategoryID != null) {
				if (selectedCategoryID.trim().length() == 0 && selectedSubCategoryID.trim().length() == 0) {
					if (selectedPOIID.trim().length() == 0 && selectedSubPOIID.trim().length() == 0) {
						whatButton.setButtonText(R.string.all);
						getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
								.putString("whatButtonText", getString(R.string.all)).commit();
						
						getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.putBoolean("selecte_all_categories", true)
						.commit();
					}
					else {
						poiOrSubPoiTitle = getPoiOrSubPoiTitle();
						whatButton.setButtonText(poiOrSubPoiTitle);
						getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
								.putString("whatButtonText", poiOrSubPoiTitle).commit();
					
						getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.remove("selecte_all_categories").commit();
						
						getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.remove("selected_tour_search").commit();
						
						getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.putBoolean("selected_poi_search", true).commit();
					}
				} else {
					categoryOrSubcategoryTitle = getCategoryOrSubCategoryTitle();
					whatButton.setButtonText(categoryOrSubcategoryTitle);
					getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
							.putString("whatButtonText", categoryOrSubcategoryTitle).commit();

					getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
					.remove("selecte_all_categories").commit();
					
					getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
					.remove("selected_poi_search").commit();
					
					getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
					.putBoolean("selected_tour_search", true).commit();
				}
			}
		}
		else {
			// With all topics, the label reads CHOOSE while the place is also the whole area,
			// which is the case startSearch refuses. Otherwise it reads "all" and every topic key
			// is cleared.
			if (searchWhereAll == true) {
				whatButton.setButtonText(R.string.CHOOSE);
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.putString("whatButtonText", getString(R.string.CHOOSE)).commit();	
			}
			else {
				whatButton.setButtonText(R.string.all);

				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.remove("selected_subcategory_id_where").commit();
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.remove("selected_poi_category_for_subcategory_view").commit();
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.remove("selected_sub_poi_id").commit();
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.remove("selected_category_id_where").commit();
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.remove("selected_sub_poi_id").commit();
				
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
				.putBoolean("selecte_all_categories", true).commit();
				getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
						.putString("whatButtonText", getString(R.string.all)).commit();

			}
		}
	}
	
	/**
	 * The view exists by now, so the buttons are looked up here. The labels start from the text
	 * saved by the last updateButtonLabels run, and onResume, which comes after this, redraws them
	 * from the preferences.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getView().setId(1);
		setRetainInstance(true);
		whereButton = (DravirexEngineWhereWhatButton) getView().findViewById(R.id.whereButtonLayout);
		whereButton.setArrowText(R.string.where);
		whereButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openRegionActivity(v);
			}
		});

		whereButton.setButtonText(getSherlockActivity().getSharedPreferences("dravirex", 0).getString(
				"whereButtonText", getString(R.string.WholeSouthTyrolKey)));
		// searchWhereAll is derived by comparing the saved where label with the whole-area string:
		// a saved HereKey or region title gives false, and a missing entry defaults to the
		// whole-area string and gives true.
		if (getSherlockActivity().getSharedPreferences("dravirex", 0).getString("whereButtonText",
				getString(R.string.WholeSouthTyrolKey)).equals(getString(R.string.WholeSouthTyrolKey)))
			searchWhereAll = true;
		else
			searchWhereAll = false;

		whatButton = (DravirexEngineWhereWhatButton) getView().findViewById(R.id.whatButtonLayout);
		whatButton.setArrowText(R.string.what);
		whatButton.setButtonText(getSherlockActivity().getSharedPreferences("dravirex", 0).getString("whatButtonText",
				getString(R.string.CHOOSE)));
		whatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openCategoryActivity(v);
			}
		});

        // Sets a 20 dp bottom margin under the what button, converted to pixels for the current
        // screen density.
        LinearLayout.LayoutParams ln = (LinearLayout.LayoutParams) whatButton.getLayoutParams();
        ln.setMargins(0, 0, 0, DravirexEngineCoreUtils.getPixelsFromDP(getSherlockActivity(), 20));
        whatButton.setLayoutParams(ln);
		
		loginButton = (DravirexEngineColoredButton) getView().findViewById(R.id.wherewhat_activity_loginButton);
		// When login is disabled the button is hidden and the field is set to null, so later code
		// skips it.
		if (DravirexEngineCommon.enableLoginFunction) {
			loginButton.setVisibility(View.VISIBLE);
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same token rule as updateButtonLabels: under two characters starts the login
					// screen with request code 0. Otherwise the whole "token" preferences file is
					// cleared and LoginManager.logOut runs whether or not a Facebook access token
					// exists, so the two branches differ only in their log text, and a
					// confirmation dialog follows.
					if (getSherlockActivity().getSharedPreferences("token", 0).getString("token", "").length() < 2) {
						Intent intent = new Intent(getSherlockActivity(), DravirexEngineLoginActivity.class);
						startActivityForResult(intent, 0);
					} else {
						loginButton.setText(getString(R.string.login));
						getSherlockActivity().getSharedPreferences("token", 0).edit().clear().commit();
	
						if (AccessToken.getCurrentAccessToken() != null) {
							Log.v("tourapp", "WhereWhat: Cleared Facebook Active Session...");
							LoginManager.getInstance().logOut();
						} else {
							Log.v("tourapp", "WhereWhat: There is no active Facebook Session...");
							LoginManager.getInstance().logOut();
						}
	
						Log.i("tourapp", "logged out");
	
						AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
						builder.setMessage(getString(R.string.loggedout));
						builder.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
	
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			});
		} else {
			loginButton.setVisibility(View.GONE);
			loginButton = null;
		}
		
		// The QR button is hidden when the reader is off; otherwise a tap checks for a camera
		// first.
		if (!DravirexEngineCommon.enableQRReader) {
			ImageButton ib = (ImageButton) getView().findViewById(R.id.wherewhat_activity_qrButton);
			ib.setVisibility(View.GONE);
		}
		else {
			ImageButton ib = (ImageButton) getView().findViewById(R.id.wherewhat_activity_qrButton);
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The scanner starts with request code 0 and SCAN_MODE set to QR_CODE_MODE;
					// devices without a camera get the no_camera_qr dialog.
					if (getSherlockActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
						DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/qr_reader_android");
						Intent intent = new Intent(getSherlockActivity().getApplicationContext(), CaptureActivity.class);
						intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
						startActivityForResult(intent, 0);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
						builder.setTitle(R.string.DRAVIREX_SOUTH).setMessage(R.string.no_camera_qr)
								.setCancelable(false).setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			});
		}

		DravirexEngineColoredButton searchButton = (DravirexEngineColoredButton) getView().findViewById(R.id.startSearchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSearch(v);
			}
		});

		//create a .nomedia file to prevent the photo gallery from
		//showing images within the app's base directory
		File photo = new File(DravirexEngineCommon.DRAVIREX_BASIC_DIR, ".nomedia");
		System.out.println("nomedia File: " + photo.getAbsolutePath().toString());
		try {
			// A directory with the .nomedia name would stand in the way of the file, so it is
			// deleted first. File.delete removes only an empty directory, and if it stays,
			// exists() remains true and no file is created.
			if (photo.isDirectory() && photo.exists())
				photo.delete();

			if (!photo.exists()) {
				photo.createNewFile();
			}
			System.out.println(".nomedia File created...");
		}
		catch (IOException ioex) {
			ioex.printStackTrace();
		}
	}

	/**
	 * Request code 1 routes the picker's result to the region branch of onActivityResult.
	 */
	public void openRegionActivity(View v) {
		Intent intent = new Intent(getSherlockActivity(), DravirexEngineRegionActivity.class);
		startActivityForResult(intent, 1);

	}

	/**
	 * Passes the current where choice to the category picker as extras and starts it with request
	 * code 2. If no place is chosen at all, meaning no whole-area flag, no around-me flag, no
	 * region and no subregion, the whole area is assumed and saved, so the picker never gets an
	 * empty choice.
	 */
	public void openCategoryActivity(View v) {

		Intent intent = new Intent(getSherlockActivity(), DravirexEngineCategoryActivity.class);
		Boolean selectedWholeTyrol_ = getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean(
				"select_whole_tyrol_from_where", false);
		Boolean aroundMe_ = getSherlockActivity().getSharedPreferences("dravirex", 0).getBoolean("around_me",
				false);
		String selectedRegionID_ = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(
				"select_region_for_subregion_view", "");
		String selectedSubRegionID_ = getSherlockActivity().getSharedPreferences("dravirex", 0).getString(
				"selected_sub_region_id_where", "");

		if (selectedWholeTyrol_ == false && selectedRegionID_.trim().length() == 0
				&& selectedSubRegionID_.trim().length() == 0 && aroundMe_ == false) {
			selectedWholeTyrol_ = true;
			getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
					.putBoolean("select_whole_tyrol_from_where", true).commit();
		}

		intent.putExtra("selectedWholeTyrol", selectedWholeTyrol_);
		intent.putExtra("aroundMe", aroundMe_);
		intent.putExtra("selectedRegionID", selectedRegionID_);
		intent.putExtra("selectedSubRegionID", selectedSubRegionID_);

		startActivityForResult(intent, 2);

	}

	/**
	 * Before any check, this resets the sort to NAME_ASC and removes the cached tour and POI ID
	 * lists and force_reload from the "tab_change" preferences. These resets happen even when
	 * startSearch then shows the choose dialog.
	 */
	public void startSearch(View v) {
		
		// reset sort order and cached list state before searching
		
		getSherlockActivity().getSharedPreferences("dravirex", 0).edit().putString("sort_key", "NAME_ASC").commit();
		Log.e("wherewhat", "sort_key");
		getSherlockActivity().getSharedPreferences("tab_change", 0).edit().remove("list_tour_ids").commit();
		Log.e("wherewhat", "tab_change");
		getSherlockActivity().getSharedPreferences("tab_change", 0).edit().remove("list_poi_ids").commit();
		Log.e("wherewhat", "list_poi_ids");
		getSherlockActivity().getSharedPreferences("tab_change", 0).edit().remove("force_reload").commit();
		Log.e("wherewhat", "force_reload");
		
		
		startSearch();
	}

	/**
	 * Refuses with the CHOOSE_DIALOG alert only when both static flags are true, meaning neither a
	 * place nor a topic was picked; any one specific choice is enough to search.
	 */
	private void startSearch() {
		if (DravirexEngineWhereWhatFragment.searchWhereAll && DravirexEngineWhereWhatFragment.searchWhatAll) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
			builder.setTitle(R.string.DRAVIREX_SOUTH).setMessage(R.string.CHOOSE_DIALOG)
					.setCancelable(false).setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// The list title is built from the visible labels, so a region titled "Valley" with a
			// topic titled "Museums" gives "Valley: Museums".
			String what = whatButton.getButtonText();
			String where = whereButton.getButtonText();

			getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
					.putString("current_list", where + ": " + what).commit();
			DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/where_what/search_android?where=" + where
					+ "&what=" + what);

			// Removes any earlier text query so the list comes from the buttons, and raises the
			// same search-clicked flag the search view sets.
			getSherlockActivity().getSharedPreferences("dravirex", 0).edit().remove("search_value")
					.commit();
			getSherlockActivity().getSharedPreferences("dravirex", 0).edit()
					.putBoolean("dravirex_search_button_clicked", true).commit();
			// The cast throws if the hosting activity is not a DravirexEngineFragmentManager; the
			// exception is swallowed so the tab switch below still happens.
			try{
			     ((DravirexEngineFragmentManager)getSherlockActivity()).setForceReloadMap();
			}catch(Exception e){}
			ActionBar ab = getSherlockActivity().getSupportActionBar();
			// Navigation item 1 is the same tab the search view selects after a query.
			ab.setSelectedNavigationItem(1);
		}
	}
}
