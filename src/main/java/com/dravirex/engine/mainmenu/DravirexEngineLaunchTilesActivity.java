/*
 * Builds the app's home screen: a background image slider, a search box, a login status bar and a
 * two-column grid of tiles built from the list returned by getMenuItemList. onCreate lays out the
 * views and wires their listeners. On a fresh start (no saved state) it also starts the backpack
 * sync, a throttled update check and a remote download of slider images. Tile taps go through
 * onClickButton, which opens a region picker, the QR scanner, the download manager or
 * DravirexEngineFragmentActivity. Results from those screens come back through onActivityResult
 * under three request codes. RemoteImageLoader stages downloads in a separate folder and swaps
 * them into the slider folder only when every image arrived, then reloads the slider through
 * setImagesForSlider.
 */
package com.dravirex.engine.mainmenu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.widget.SearchView;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.zxing.client.android.CaptureActivity;
import com.nirhart.parallaxscroll.views.ParallaxScrollView;
import com.sbstrm.appirater.Appirater;
import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.DravirexEngineStartupListener;
import com.dravirex.engine.backpack.DravirexEngineBackpackFragment;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.database.DravirexEngineCheckForUpdateTask;
import com.dravirex.engine.emergency.DravirexEngineEmergencyFragment;
import com.dravirex.engine.impressum.DravirexEngineImpressumFragment;
import com.dravirex.engine.info.DravirexEngineInfoFragment;
import com.dravirex.engine.loginactivity.DravirexEngineLoginActivity;
import com.dravirex.engine.map.DravirexEngineMapFragment;
import com.dravirex.engine.map.downloader.DravirexEngineDownloadManagerActivity;
import com.dravirex.engine.regionactivity.DravirexEngineRegionActivity;
import com.dravirex.engine.settings.DravirexEngineSettingsFragment;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineCoreUtils;
import com.dravirex.engine.utils.DravirexEngineGoogleAnalyticsManager;
import com.dravirex.engine.utils.DravirexEngineTypefaces;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;
import com.dravirex.engine.weather.DravirexEngineWeatherFragment;

import de.torderen.tourguide.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements DravirexEngineStartupListener so it can be handed to the update-check task as its
 * listener; the callback, importComplete, only logs.
 */
public class DravirexEngineLaunchTilesActivity extends SherlockActivity implements DravirexEngineStartupListener {
	/**
	 * The three request codes are told apart in onActivityResult, so each must stay distinct from
	 * the other two.
	 */
	int ACTIVITY_RESULT_QR = 1256;
	int ACTIVITY_RESULT_LOGIN = 1234;
	int ACTIVITY_RESULT_FRAGMENT = 2222;

	/**
	 * Stays null until generateLoginStaus or updateLoginStateText looks up the login_status view.
	 */
	TextView loginStatus = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// ZXing QR Code
		if (requestCode == ACTIVITY_RESULT_QR) {
			if (resultCode == RESULT_OK) {
				// Handle successful scan
				String result = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				Log.d("EngineMoreActivity", "result = " + result + " format = " + format);

				// matches needs the whole string to fit the pattern, and its dots match any
				// character; replaceFirst also reads the prefix as a regex, so it strips exactly
				// what matched.
				if (result.matches("^http://www.company.example/qr/(.*)")) {
					result = "dravirex://qr/" + result.replaceFirst("http://www.company.example/qr/", "");
				} else if (result.matches("^http://museum.company.example/qr/(.*)")) {
					result = "dravirex://qr/" + result.replaceFirst("http://museum.company.example/qr/", "");
				} else if (!result.matches("^http://(.*)")) {
					// qr code is probably not valid

					AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
					// The dialog can be closed only by its button; the return skips opening a view
					// intent for the unusable text.
					builder2.setMessage(R.string.QR_ERROR).setCancelable(false)
						.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
							}
						});
					AlertDialog alert = builder2.create();
					alert.show();
					return;
				}

				// Both rewritten and plain http results go out as ACTION_VIEW, so whichever
				// activity handles that scheme or link receives them.
				Uri url = Uri.parse(result);
				Intent openIntent = new Intent(Intent.ACTION_VIEW, url);
				startActivity(openIntent);

			}
		} else if (requestCode == ACTIVITY_RESULT_LOGIN) {
			// update login status
			updateLoginStateText();
		} else if (requestCode == ACTIVITY_RESULT_FRAGMENT) {
			// catch RESTART variable
			if (resultCode == RESULT_OK) {
				// A RESTART extra set by the fragment screen makes this activity finish and
				// relaunch the package's launch intent with CLEAR_TOP, which rebuilds the home
				// screen from scratch.
				boolean restart = intent.getBooleanExtra("RESTART", false);
				if ( restart ) {
					Log.v("top21","Doing restart");
					finish();
					Intent i = getBaseContext().getPackageManager()
							.getLaunchIntentForPackage( getBaseContext().getPackageName() );
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// The global showExitConfirmDialog flag decides whether Back needs confirming. YES runs
		// the normal Back handling and finishes; NO just lets the dialog close.
		if (DravirexEngineCommon.showExitConfirmDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.EXIT_TITLE);
			builder.setMessage(R.string.EXIT_DIALOG);
			builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DravirexEngineLaunchTilesActivity.super.onBackPressed();
					DravirexEngineLaunchTilesActivity.this.finish();
				}
			});

			builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.create().show();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Runs its check only once per install, guarded by offline_map_update_verified. It reads keys
	 * "9" through "16" from the tile-download preferences for the current locale language and
	 * removes each key. It shows a notice if any of them was true. For example, a device with key
	 * "12" true in the file for its language gets the notice once, and all eight keys are deleted.
	 */
	void offlineMapAlert() {
		// update of offlinemaps information text
		SharedPreferences settingsshared = getSharedPreferences("dravirex", MODE_PRIVATE);
		if (!settingsshared.getBoolean("offline_map_update_verified", false)) {

			Boolean hadOffline = false;
			// The bounds are inclusive, giving eight keys; each key is removed whether or not it
			// was set.
			for (int i = 9; i <= 16; i++) {
				Boolean b = getSharedPreferences("tiledownload_" + Locale.getDefault().getLanguage(), MODE_PRIVATE).getBoolean(
					String.valueOf(i), false);
				if (b)
					hadOffline = true;
				getSharedPreferences("tiledownload_" + Locale.getDefault().getLanguage(), MODE_PRIVATE).edit().remove(String.valueOf(i)).commit();
			}

			if (hadOffline) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(getString(R.string.update_offline_map_alert)).setCancelable(false)

				.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
					}

				});

				builder.create().show();
			}

			// The flag is written even when no notice was shown, so the scan never runs again.
			getSharedPreferences("dravirex", MODE_PRIVATE).edit().putBoolean("offline_map_update_verified", true).commit();

		}
	}

	/**
	 * Detaches the location listener so GPS updates do not keep arriving while the screen is not
	 * visible; the try block only logs.
	 */
	@Override
	protected void onPause() {
		Log.v("top21", "onPause");
		// stop gps
		DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(this);
		gps.removeListener(locListener);

		try {
			Log.v("top21", "manual dispatch done");

		} catch (Exception e) {
			Log.v("top21", "error dispatching");
		}

		super.onPause();
	}

	/**
	 * App event logging is activated only when the facebook_app_id resource is non-empty. The
	 * login text is refreshed so a login or logout done on another screen shows on return. Any
	 * failure while collapsing the search bar is only printed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!getString(R.string.facebook_app_id).equals(""))
			AppEventsLogger.activateApp(getApplicationContext(), getString(R.string.facebook_app_id));

		updateLoginStateText();

		try {
			hideSearchBar();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The layout may lack a search view, hence the null check; collapsing also drops the keyboard
	 * focus.
	 */
	public void hideSearchBar() {
		SearchView searchView = (SearchView) findViewById(R.id.searchView);
		if (searchView != null) {
			searchView.clearFocus();
			searchView.onActionViewCollapsed();
		}
	}

	/**
	 * Subclasses supply the tiles; onCreate hands whatever this returns straight to
	 * generateLayout.
	 */
	protected ArrayList<DravirexEngineLaunchTilesModel> getMenuItemList() {
		return null;
	}

	/**
	 * setContentView must run before any findViewById below, and generateLoginStaus needs the
	 * inflated login_status view.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is only logged here; its presence is also checked further down to skip all
		// first-launch work when the activity is recreated.
		if (savedInstanceState != null) {
			// this is the situation when the activity was destroyed and
			// recreated for example because the app was forced into background
			Log.v("top21", "onCreate, savedInstance: " + savedInstanceState.toString());
		}

		setContentView(R.layout.launch_tiles);
		generateLoginStaus();

		// The scroll view, the heading and the slider are each optional in the layout; a missing
		// one is simply skipped.
		ParallaxScrollView scrollView = (ParallaxScrollView) findViewById(R.id.parallaxScrollView);
		if (scrollView != null) {
			scrollView.setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
			scrollView.setDrawingCacheBackgroundColor(0xFFFFFFFF);
			scrollView.setSmoothScrollingEnabled(true);

			TextView exploreTheArea = (TextView) findViewById(R.id.exploreTheArea);
			if (exploreTheArea != null) {
				Typeface sansOTBold = DravirexEngineTypefaces.get(this, DravirexEngineCommon.SANS_OT_BOLD);
				exploreTheArea.setTypeface(sansOTBold);

			}

			SliderLayout backgroundImageView = (SliderLayout) findViewById(R.id.backgroundImageView);
			if (backgroundImageView != null) {
				backgroundImageView.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
				backgroundImageView.setPresetTransformer(SliderLayout.Transformer.Fade);
				// Both the fade transition and the time each slide is shown are 4000 ms.
				backgroundImageView.setSliderTransformDuration(4000, null);
				backgroundImageView.setDuration(4000);
				backgroundImageView.setEnabled(false);

				setImagesForSlider();
			}

		}

		// On submit, the query is read, then the box is cleared and collapsed. Non-blank text
		// opens the info fragment with selectionType "search" and the trimmed text, and the search
		// is tracked. For example, "  castle " is sent as "castle". Returning true marks the
		// submission as handled.
		final SearchView searchView = (SearchView) findViewById(R.id.searchView);
		if (searchView != null) {
			searchView.setQueryHint(getString(R.string.search));
			searchView.setGravity(Gravity.CENTER);

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					Log.v("breakdev", "Start Search: " + searchView.getQuery());
					// Copies the query into a String before setQuery clears it, so the text
					// survives the reset.
					String searchText = "" + searchView.getQuery();
					searchView.setQuery("", false);
					searchView.clearFocus();
					searchView.onActionViewCollapsed();

					if (searchText != null && !searchText.trim().equals("")) {
						Intent i = new Intent(DravirexEngineLaunchTilesActivity.this, DravirexEngineFragmentActivity.class);

						i.putExtra("fragmentClass", DravirexEngineInfoFragment.class.getName());
						i.putExtra("title", getString(R.string.search));
						i.putExtra("selectionType", "search");
						i.putExtra("searchText", searchText.trim());

						startActivity(i);

						DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/where_what/search_android?query=" + searchText.trim());

					}
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning false leaves text changes to the view's default handling.
					return false;
				}
			});

			// Tapping the collapsed icon expands the search view, unless it already has focus.
			searchView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!searchView.isFocused() && searchView.isIconified()) {
						Log.v("breakdev", "open searchView");
						searchView.setIconified(false);
					}
				}
			});
		}

		// scrollContainer has no null check, so the launch_tiles layout must provide it.
		final ArrayList<DravirexEngineLaunchTilesModel> items = getMenuItemList();

		LinearLayout container = generateLayout(items);

		LinearLayout scrollContainer = (LinearLayout) findViewById(R.id.scrollContainer);

		scrollContainer.addView(container);

		// Sync, analytics, update checks and app rating run only on a fresh creation, not when the
		// system recreates the activity from saved state.
		if (savedInstanceState == null) {

			if (DravirexEngineCommon.backpackActive == true) {

				try {
					// From API 11 the thread-pool executor lets this task run in parallel with the
					// other background tasks instead of queuing behind them on the serial default.
					if (Build.VERSION.SDK_INT >= 11) {

						new DravirexEngineBackpackFragment.BackpackBackgroundPortalSyncTask(this.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					} else {
						new DravirexEngineBackpackFragment.BackpackBackgroundPortalSyncTask(this.getApplicationContext()).execute();
					}
				} catch (Exception e) {
					// background portal sync task not possible
					e.printStackTrace();
				}
			}

			DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/app_launched_android");

			// check for updates
			long unixTime = System.currentTimeMillis() / 1000L;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			long lastUpdateCheck = preferences.getLong("last_update_check", 0);

			Log.v("top21", "lastUpdateCheck: " + lastUpdateCheck);

			// isWifi stays false when there is no active network or it is not Wi-Fi. For example,
			// with the last check at 1000 and now 4000, the gap of 3000 is under 3600, so the
			// check runs only on Wi-Fi.
			boolean isWifi = false;
			ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo == null) {
				// Handle no Internet Connection
			} else {
				if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					isWifi = true;
				}
			}

			// check every 60minutes or when wifi is available!
			if (unixTime - lastUpdateCheck >= 3600 || isWifi) {
				Log.v("top21", "We need to check for updates: " + (unixTime - lastUpdateCheck) + " isWifi: " + isWifi);

				// The timestamp is stored before the tasks start, so even a failed check counts as
				// a check for the next hour off Wi-Fi.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("last_update_check", unixTime);
				editor.commit();

				if (Build.VERSION.SDK_INT >= 11) {
					// The activity is passed twice, once as the Context and once as the
					// DravirexEngineStartupListener.
					new DravirexEngineCheckForUpdateTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new DravirexEngineCheckForUpdateTask(this, this).execute();
				}

				// check for remote image update!
				if (DravirexEngineCommon.topImageSliderActive) {
					// Remote slider images are fetched only when the slider feature is on, and
					// only under the same hourly or Wi-Fi throttle.
					if (Build.VERSION.SDK_INT >= 11) {
						new RemoteImageLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new RemoteImageLoader().execute();
					}
				}
			}

			// Appirater counts launches only on fresh creations.
			if (DravirexEngineCommon.enableAppRating)
				Appirater.appLaunched(this);

		}

		// start gps
		DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(this);
		// The listener is added only while the GPS module lacks an updated location; it removes
		// itself once one arrives, and onPause removes it too.
		if (!gps.currentGPSLocationUpdated())
			gps.addListener(this, locListener);

		// Called on every creation, but its preference flag means it acts only once.
		offlineMapAlert();
	}

	/**
	 * Exists only to keep GPS active until the module reports an updated location; the provider
	 * and status callbacks do nothing.
	 */
	LocationListener locListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(DravirexEngineLaunchTilesActivity.this);
			if (gps.currentGPSLocationUpdated())
				gps.removeListener(locListener);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Pairs items into rows of two in list order, holding each odd item in left until its partner
	 * arrives. For example, five items give rows (1,2), (3,4) and (5), and the last tile alone
	 * takes half the width.
	 */
	private LinearLayout generateLayout(final ArrayList<DravirexEngineLaunchTilesModel> items) {
		int dp_5 = (int) DravirexEngineCoreUtils.dpToPixelConverter(this, 5);

		LinearLayout container = new LinearLayout(this);
		LinearLayout.LayoutParams container_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

		// A 5 dp top padding and a 5 dp bottom margin frame the whole grid.
		container_params.setMargins(0, 0, 0, dp_5);
		container.setPadding(0, dp_5, 0, 0);
		container.setLayoutParams(container_params);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setClickable(false);
		container.setBackgroundColor(0x00000000);

		LinearLayout left = null;

		for (final DravirexEngineLaunchTilesModel m : items) {
			if (left == null) {
				left = createSingleColumn(m, true);
				continue;
			} else {
				LinearLayout right = createSingleColumn(m, false);

				addTileRow(container, left, right);

				left = null;
			}
		}

		if (left != null) {
			addTileRow(container, left, null);
		}

		return container;
	}

	/** Adds a row of two tile columns; without a right column the left one takes half the width. */
	private void addTileRow(LinearLayout container, LinearLayout left, LinearLayout right) {
		// weightSum 2, with weight 1 on each column, gives every column half the row even when the
		// right one is missing. Baseline alignment is off so columns with text and columns with
		// images are not shifted against each other. Every row is at least 100 dp tall.
		LinearLayout row = new LinearLayout(this);
		LinearLayout.LayoutParams row_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(row_params);
		row.setBaselineAligned(false);
		row.setWeightSum(2);

		row.addView(left);
		if (right != null) {
			row.addView(right);
		}

		row.setClickable(false);

		// set minimum height
		int minHeight = (int) DravirexEngineCoreUtils.dpToPixelConverter(this, 100);
		row.setMinimumHeight(minHeight);

		container.addView(row);
	}

	/**
	 * item.backgroundColor holds a color resource id; the first setBackgroundColor gets the raw id
	 * and is replaced by the resolved color right after.
	 */
	private LinearLayout createSingleColumn(final DravirexEngineLaunchTilesModel item, boolean left) {
		int dp_5 = (int) DravirexEngineCoreUtils.dpToPixelConverter(this, 5);
		int dp_10 = (int) DravirexEngineCoreUtils.dpToPixelConverter(this, 10);
		int dp_15 = (int) DravirexEngineCoreUtils.dpToPixelConverter(this, 15);

		final int backgroundColorRes = item.backgroundColor;

		LinearLayout column = new LinearLayout(this);
		column.setBackgroundColor(backgroundColorRes);

		int backgroundColor = getResources().getColor(backgroundColorRes);
		column.setBackgroundColor(backgroundColor);

		// Width 0 with weight 1 lets the row split its width. The outer edges get 10 dp and the
		// inner edges 5 dp, so two paired tiles sit 5 + 5 = 10 dp apart, matching the outer
		// margin.
		LinearLayout.LayoutParams columnTop_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);

		if (left) {
			columnTop_params.setMargins(dp_10, dp_5, dp_5, dp_5);
		} else {
			columnTop_params.setMargins(dp_5, dp_5, dp_10, dp_5);
		}
		columnTop_params.weight = 1;
		column.setLayoutParams(columnTop_params);

		column.setOrientation(LinearLayout.VERTICAL);

		// Two fonts are used: LAUNCH_MENU_FONT for the title, and dravirex-menu.ttf, whose
		// characters draw the icon letter as a glyph.
		Typeface sansOTBold = DravirexEngineTypefaces.get(this, DravirexEngineCommon.LAUNCH_MENU_FONT);

		Typeface menuFont = DravirexEngineTypefaces.get(this, "dravirex-menu.ttf");

		// no drawable: icon letter from the menu font plus title text
		if (item.iconDrawableRes < 0) {
			// A negative iconDrawableRes means the tile has no image. It shows iconLetter at 35 sp
			// in the menu font above iconTitle at 18 sp, and both share the column height by
			// weight 1.
			String iconText = item.iconLetter;
			String titleText = item.iconTitle;
			// image
			TextView topIcon = new TextView(this);
			LinearLayout.LayoutParams topIcon_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

			// margins are in pixels
			topIcon_params.setMargins(dp_10, dp_15, dp_10, dp_5);
			topIcon.setLayoutParams(topIcon_params);

			topIcon.setGravity(Gravity.CENTER);
			topIcon.setText(iconText);
			topIcon.setTextColor(getResources().getColor(R.color.launchTiles_tilesTextColor));
			topIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35.0f);
			topIcon.setTypeface(menuFont);

			column.addView(topIcon);

			// bottom
			TextView bottomText = new TextView(this);
			LinearLayout.LayoutParams bottomText_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

			bottomText_params.setMargins(dp_10, 0, dp_10, dp_10);
			bottomText.setLayoutParams(bottomText_params);

			bottomText.setGravity(Gravity.CENTER);
			bottomText.setText(titleText);
			bottomText.setTextColor(getResources().getColor(R.color.launchTiles_tilesTextColor));
			bottomText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			bottomText.setTypeface(sansOTBold);

			column.addView(bottomText);
		} else {

			// Tiles with a drawable show only the image, with no title. setMaxHeight of 80 dp
			// takes effect only because adjustViewBounds is enabled.
			ImageView iconImage = new ImageView(this);
			LinearLayout.LayoutParams iconImage_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			iconImage_params.setMargins(dp_10, dp_5, dp_10, dp_5);
			iconImage.setLayoutParams(iconImage_params);
			int maxHeight = (int) DravirexEngineCoreUtils.dpToPixelConverter(this, 80);
			iconImage.setMaxHeight(maxHeight);
			iconImage.setImageResource(item.iconDrawableRes);
			iconImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			iconImage.setAdjustViewBounds(true);
			// The image is not clickable, so taps fall through to the column's listener.
			iconImage.setClickable(false);
			column.setGravity(Gravity.CENTER);
			column.addView(iconImage);
		}

		// The whole column is the tap target; onClickButton is protected, so subclasses can change
		// what a tap does.
		column.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DravirexEngineLaunchTilesActivity.this.onClickButton(item);
			}
		});

		return column;
	}

	/**
	 * A positive appCategory wins over any tag and opens region selection. Otherwise the tag picks
	 * the action. An unknown tag leaves fragmentClass null and does nothing, as does a null tag
	 * with appCategory of 0 or less.
	 */
	protected void onClickButton(DravirexEngineLaunchTilesModel item) {
		Log.v("top21", "Clicked on item: " + item.iconTitle);

		if (item.appCategory > 0) {
			// start Activity so select one region
			Intent go_region = new Intent(this, DravirexEngineRegionActivity.class);
			go_region.putExtra("appCategory", item.appCategory);
			startActivity(go_region);
		} else if (item.tag != null) {
			Log.v("top21", "open item with tag=" + item.tag);
			if (item.tag.equals("qrcode")) {

				// QRCodeScanner
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					DravirexEngineGoogleAnalyticsManager.getInstance().trackView("/qr_reader_android");
					Intent intent = new Intent(this, CaptureActivity.class);
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					startActivityForResult(intent, ACTIVITY_RESULT_QR);
				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.DRAVIREX_SOUTH).setMessage(R.string.no_camera_qr).setCancelable(false)
						.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.dismiss();
							}
						});
					AlertDialog alert = builder.create();
					alert.show();

				}

			} else if (item.tag.equals("offlinemaps")) {
				Intent i = new Intent(this, DravirexEngineDownloadManagerActivity.class);
				startActivity(i);
			} else if (item.tag.equals("adsponsor")) {

			} else {

				Class<?> fragmentClass = null;
				String selectionType = null;

				if (item.tag.equals("impressum"))
					fragmentClass = DravirexEngineImpressumFragment.class;
				else if (item.tag.equals("settings"))
					fragmentClass = DravirexEngineSettingsFragment.class;
				else if (item.tag.equals("emergency"))
					fragmentClass = DravirexEngineEmergencyFragment.class;
				else if (item.tag.equals("weather"))
					fragmentClass = DravirexEngineWeatherFragment.class;
				else if (item.tag.equals("backpack"))
					fragmentClass = DravirexEngineBackpackFragment.class;
				else if (item.tag.equals("map")) {
					fragmentClass = DravirexEngineMapFragment.class;
					selectionType = "showAll";
				} else if (item.tag.equals("aroundme")) {
					// gps activated?
					DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(this);
					// "aroundme" needs GPS switched on. Otherwise the dialog offers the location
					// settings and the method returns without opening anything.
					if (!gps.isGPSEnabled()) {

						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setMessage(R.string.no_gps_enabled).setCancelable(false)
							.setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.dismiss();
								}
							}).setPositiveButton(getString(R.string.gpssettings), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							});
						AlertDialog alert = builder.create();
						alert.show();
						return;
					}
					fragmentClass = DravirexEngineInfoFragment.class;
					selectionType = "aroundMe";
				} else if (item.tag.equals("regions")) {
					fragmentClass = DravirexEngineInfoFragment.class;
					selectionType = "regions";
				} else if (item.tag.equals("subregions")) {
					fragmentClass = DravirexEngineInfoFragment.class;
					selectionType = "subregions";
				} else if (item.tag.equals("tours")) {
					fragmentClass = DravirexEngineInfoFragment.class;
					selectionType = "tours";
				} else if (item.tag.equals("pois")) {
					fragmentClass = DravirexEngineInfoFragment.class;
					selectionType = "pois";
				} else if (item.tag.equals("magazin")) {
					fragmentClass = DravirexEngineInfoFragment.class;
					selectionType = "magazin";
				}

				// The fragment class goes by name, along with the title and tag. objectType and
				// selectionType are added only when set, and the three arrays only when non-empty,
				// so they must never be null. The screen is started for a result so a RESTART flag
				// can come back.
				if (fragmentClass != null) {
					Intent i = new Intent(this, DravirexEngineFragmentActivity.class);

					i.putExtra("fragmentClass", fragmentClass.getName());
					i.putExtra("title", item.iconTitle);

					// additional objects
					i.putExtra("tag", item.tag);

					if (item.objectType != null)
						i.putExtra("selectionObjectType", item.objectType);
					if (selectionType != null)
						i.putExtra("selectionType", selectionType);

					if (item.categories.length > 0)
						i.putExtra("categories", item.categories);
					if (item.subcategories.length > 0)
						i.putExtra("subcategories", item.subcategories);

					if (item.bookIDs.length > 0)
						i.putExtra("bookIDs", item.bookIDs);

					startActivityForResult(i, ACTIVITY_RESULT_FRAGMENT);
					return;
				}
			}
		}
	}

	/**
	 * The update-check task calls this when its import finishes; nothing else reacts.
	 */
	@Override
	public void importComplete() {
		Log.v("top21", "importComplete StartupListener");
	}

	/**
	 * Clears the slider, then loads every file in startscreen_img sorted by path. Names start with
	 * the download index, so order follows that index compared as text; for example, 10_ comes
	 * before 2_. If the folder is missing or empty, it loads the four bundled images instead. It
	 * runs from onCreate and again from onPostExecute.
	 */
	private void setImagesForSlider() {
		// get Image File location
		String folderOKDir = DravirexEngineCommon.DRAVIREX_BASIC_DIR + "startscreen_img/";
		File folderOKDirFile = new File(folderOKDir);

		SliderLayout backgroundImageView = (SliderLayout) findViewById(R.id.backgroundImageView);

		// Clearing first keeps a reload from duplicating slides.
		backgroundImageView.removeAllSliders();

		boolean slideradded = false;
		if (folderOKDirFile.exists() && folderOKDirFile.listFiles().length > 0) {
			// add slides from remote
			Log.v("breakdevImages", "add slides from remote");

			File[] files = folderOKDirFile.listFiles();
			Arrays.sort(files);

			for (File child : files) {
				Log.v("breakdevImages", "add slides with path: " + child.getAbsolutePath());

				DefaultSliderView slide = new DefaultSliderView(this);
				slide.image(child).setScaleType(BaseSliderView.ScaleType.CenterCrop);
				backgroundImageView.addSlider(slide);
				slideradded = true;

			}
		}

		if (!slideradded) {
			// add default slides
			Log.v("breakdevImages", "add default slides, no remote slides found");

			DefaultSliderView slide1 = new DefaultSliderView(this);
			slide1.image(R.drawable.home_top1).setScaleType(BaseSliderView.ScaleType.CenterCrop);
			backgroundImageView.addSlider(slide1);

			DefaultSliderView slide2 = new DefaultSliderView(this);
			slide2.image(R.drawable.home_top2).setScaleType(BaseSliderView.ScaleType.CenterCrop);
			backgroundImageView.addSlider(slide2);

			DefaultSliderView slide3 = new DefaultSliderView(this);
			slide3.image(R.drawable.home_top3).setScaleType(BaseSliderView.ScaleType.CenterCrop);
			backgroundImageView.addSlider(slide3);

			DefaultSliderView slide4 = new DefaultSliderView(this);
			slide4.image(R.drawable.home_top4).setScaleType(BaseSliderView.ScaleType.CenterCrop);
			backgroundImageView.addSlider(slide4);
		}

	}

	/**
	 * Runs only when login is enabled, and then needs the login_status view to exist. Tapping the
	 * bar starts a logout or a login, depending on the stored token.
	 */
	private void generateLoginStaus() {
		if (DravirexEngineCommon.enableLoginFunction) {
			loginStatus = (TextView) findViewById(R.id.login_status);
			loginStatus.setTextColor(0xFFFFFFFF);
			loginStatus.setTypeface(DravirexEngineTypefaces.get(this, DravirexEngineCommon.SANS_OT));
			loginStatus.setBackgroundColor(DravirexEngineCommon.DRAVIREX_STANDARD_COLOR);

			loginStatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A stored token longer than two characters counts as logged in; anything
					// shorter, including the empty default, counts as logged out.
					if (getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").length() > 2) {
						// logged in, logout?
						AlertDialog.Builder builder = new AlertDialog.Builder(DravirexEngineLaunchTilesActivity.this);
						builder.setMessage(getString(R.string.really_logout));
						builder.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clears every key in the token preferences, including the
								// username, and logs out of the social login before the text is
								// refreshed.
								getSharedPreferences("token", Context.MODE_PRIVATE).edit().clear().commit();
								LoginManager.getInstance().logOut();

								updateLoginStateText();
							}
						});
						builder.create().show();
					} else {
						Intent intent = new Intent(DravirexEngineLaunchTilesActivity.this, DravirexEngineLoginActivity.class);

						// Started for a result so onActivityResult refreshes the bar when the
						// login screen closes.
						DravirexEngineLaunchTilesActivity.this.startActivityForResult(intent, ACTIVITY_RESULT_LOGIN);
					}
				}
			});

			// generate login status
			updateLoginStateText();
		}
	}

	/**
	 * With login disabled, the view is looked up lazily and hidden. With login enabled, it shows
	 * "logged in", or "logged in as: name" when token_username is non-empty, and hides the bar
	 * otherwise.
	 */
	private void updateLoginStateText() {

		if (!DravirexEngineCommon.enableLoginFunction) {
			if (loginStatus == null) {
				loginStatus = (TextView) findViewById(R.id.login_status);
			}

			if (loginStatus != null)
				loginStatus.setVisibility(View.GONE);
		} else {
			if (getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").length() > 2) {
				String text = getString(R.string.logged_in);

				// get the username if it is set!
				String loginUsername = getSharedPreferences("token", Context.MODE_PRIVATE).getString("token_username", null);
				if (loginUsername != null && loginUsername.length() > 0) {
					text = getString(R.string.logged_in_as) + ": " + loginUsername;
				}

				// Text is set only when it differs, avoiding a needless relayout on every resume.
				if (!loginStatus.getText().equals(text))
					loginStatus.setText(text);

				loginStatus.setVisibility(View.VISIBLE);
			} else {
				getString(R.string.not_logged_in);

				loginStatus.setVisibility(View.GONE);
			}
		}

	}

	// download remote images from server for startscreen!
	private class RemoteImageLoader extends AsyncTask<Integer, Integer, Integer>

	{

		/**
		 * Runs on a background thread. doInBackground returns 1 only when a full new image set was
		 * installed, and onPostExecute uses that to reload the slider.
		 */
		public RemoteImageLoader() {
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			// setup to call the REST api
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(DravirexEngineCommon.DRAVIREX_USERNAME, DravirexEngineCommon.DRAVIREX_PASSWORD);
			// The credentials are offered for any host and port, so they apply to the JSON request
			// and to every image URL fetched later with this same client.
			DefaultHttpClient client = new DefaultHttpClient();
			client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);

			// Define Timeouts for Connections
			HttpParams httpParameters = client.getParams();
			// The 3000 ms connect and read timeouts cover every request made through this client,
			// the image downloads included.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);

			// updated_after carries the last stored update time in yyyyMMddHHmm form, the format
			// written after a successful swap; a fixed default is used before any update.
			String updateDate = DravirexEngineLaunchTilesActivity.this.getSharedPreferences("dravirex", Context.MODE_PRIVATE)
				.getString("startscreen_update_date", "201403271820");
			HttpGet httpGet = new HttpGet(String.format(DravirexEngineCommon.DRAVIREX_SERVER + "/api/v3/startscreen-update.json?updated_after=%s", updateDate));

			StringBuilder builder = new StringBuilder();
			JSONObject json = null;

			try {
				HttpResponse response = client.execute(httpGet);
				int statusCode = response.getStatusLine().getStatusCode();
				// A non-200 status or any exception leaves json null, which the next block only
				// logs.
				if (statusCode == 200) {
					InputStream content = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					json = new JSONObject(builder.toString());
				} else {
					Log.v("breakdevImages", "Failedet JSON object");
				}
			} catch (Exception e) {
				e.printStackTrace();
				json = null;
			}

			try {
				if (json == null) {
					Log.e(DravirexEngineLaunchTilesActivity.class.toString(), "Issue for JSON Object");
				} else {
					Log.v(DravirexEngineLaunchTilesActivity.class.toString(), "JSON String: " + json.toString());

					// check if key updated is true
					if (json.getBoolean("updated")) {
						// A missing "updated" or "startscreen_urls" key throws, which the outer
						// catch turns into a return of 0.
						Log.v("breakdevImages", "There ARE Updates for the Startscreen Images");

						JSONArray images = json.getJSONArray("startscreen_urls");

						// Images go to a staging folder first, so a partial download never
						// replaces the set the slider is showing.
						String folderDir = DravirexEngineCommon.DRAVIREX_BASIC_DIR + "startscreen_img_new/";
						File folderDirFile = new File(folderDir);
						if (!folderDirFile.exists()) {
							folderDirFile.mkdir();
						}

						// Counts images still outstanding and drops by one per saved file; the
						// swap happens only when it reaches zero.
						int itemsToDo = images.length();

						for (int i = 0; i < images.length(); i++) {
							String url = images.getString(i);

							// The name is the index, an underscore, the URL's md5 and the text
							// after the URL's last dot. For example, index 2 with a URL ending in
							// top.jpg gives "2_" plus the hash plus ".jpg".
							String filename = i + "_" + DravirexEngineCoreUtils.md5(url);
							String[] filenameArray = url.split("\\.");
							String extension = filenameArray[filenameArray.length - 1];
							filename += "." + extension;

							File imageFile = new File(folderDir, filename);
							// The canonical-path check keeps each file inside the staging folder;
							// a skipped URL is never counted down, so it also blocks the swap.
							if (!imageFile.getCanonicalPath().startsWith(folderDirFile.getCanonicalPath() + File.separator)) {
								Log.v("breakdevImages", "skip image with URL: " + url);
								continue;
							}
							Log.v("breakdevImages", "load image with URL: " + url + "; save to: " + imageFile.getAbsolutePath());
							FileOutputStream fileOutputStream = null;
							InputStream input = null;
							try {
								// The output file is opened before the request. A non-200 response
								// throws, so the catch deletes the partial file; closeQuietly in
								// finally handles streams that are null or already closed.
								fileOutputStream = new FileOutputStream(imageFile);
								HttpGet httpGetImage = new HttpGet(url);

								HttpResponse imageResponse = client.execute(httpGetImage);
								input = imageResponse.getEntity().getContent();
								int imageStatusCode = imageResponse.getStatusLine().getStatusCode();
								if (imageStatusCode != 200) {
									throw new IOException("Unexpected status " + imageStatusCode + " for image " + url);
								}

								byte[] buffer = new byte[1024];
								int length;

								// read returns -1 at end of stream, which ends the loop.
								while ((length = input.read(buffer)) > 0) {
									fileOutputStream.write(buffer, 0, length);
								}

								fileOutputStream.close();
								if (imageFile.exists()) {
									itemsToDo--;
								} else {
									imageFile.delete();
								}

							} catch (Exception e) {
								e.printStackTrace();
								imageFile.delete();
							} finally {
								IOUtils.closeQuietly(fileOutputStream);
								IOUtils.closeQuietly(input);
							}
						}

						Log.v("breakdevImages", "itemsToDo: " + itemsToDo);
						// put it all to the correct place!
						if (itemsToDo <= 0) {
							String folderOKDir = DravirexEngineCommon.DRAVIREX_BASIC_DIR + "startscreen_img/";
							File folderOKDirFile = new File(folderOKDir);
							Log.v("breakdevImages", "all was ok, so put it all on the right place: " + folderOKDirFile.getAbsolutePath());
							// delete old folder
							if (folderOKDirFile.exists() && folderOKDirFile.isDirectory()) {
								for (File f : folderOKDirFile.listFiles()) {
									f.delete();
								}
								folderOKDirFile.delete();
							}

							// Only a successful rename records the new update time and returns 1.
							// A failed rename returns 0 and leaves the staged files where they
							// are.
							if (folderDirFile.renameTo(folderOKDirFile)) {
								Log.v("breakdevImages", "folder renamed");
								// remember when the last update occurred:
								String lastUpdate = new SimpleDateFormat("yyyyMMddHHmm", Locale.GERMAN).format(new Date());
								Log.v("breakdevImages", "set last startscreen update date to=" + lastUpdate);
								DravirexEngineLaunchTilesActivity.this.getSharedPreferences("dravirex", Context.MODE_PRIVATE).edit()
									.putString("startscreen_update_date", lastUpdate).commit();

								return 1;
							} else {
								Log.v("breakdevImages", "issue renaming");
							}
						}

					} else {
						Log.v("breakdevImages", "There are no Updates for the Startscreen");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return 0;
		}

		/**
		 * Runs on the UI thread, so the slider can be rebuilt here; a result of 0 keeps the
		 * current slides.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (result == 1) {
				// there was an update, reload the slider
				Log.v("breakdevImages", "There was an update, reload the slider on the ui thread");
				setImagesForSlider();
			}

		}

	}
}
