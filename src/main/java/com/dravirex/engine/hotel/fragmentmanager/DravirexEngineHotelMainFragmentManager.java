/*
 * Hosts the hotel main screen as action-bar tabs, each backed by a fragment placed in
 * android.R.id.content. onCreate builds seven tabs, restores the tab index saved by
 * onSaveInstanceState, and registers a GPS listener while no current fix exists. Both Back and the
 * home button finish this activity and start the hotel main menu with fromBack set to true.
 * GeneralTabListener adds, attaches and detaches fragments by tag, so fragments restored after
 * recreation are reused rather than added twice. onPause unregisters the GPS listener.
 */
package com.dravirex.engine.hotel.fragmentmanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.sbstrm.appirater.Appirater;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.emergency.DravirexEngineEmergencyFragment;
import com.dravirex.engine.hotel.main.DravirexEngineHotelMainMenu;
import com.dravirex.engine.impressum.DravirexEngineImpressumFragment;
import com.dravirex.engine.info.DravirexEngineInfoFragment;
import com.dravirex.engine.map.DravirexEngineMapFragment;
import com.dravirex.engine.settings.DravirexEngineSettingsFragment;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.DravirexEngineFragmentManager;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;
import com.dravirex.engine.weather.DravirexEngineWeatherFragment;

import de.torderen.tourguide.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DravirexEngineHotelMainFragmentManager extends DravirexEngineFragmentManager {
	
	@Override
	public void onBackPressed() {
		
		// Finishing first means this screen is not left under the menu that is started next.
		finish();
		
		Intent i = new Intent(this, DravirexEngineHotelMainMenu.class);
		
		Bundle b = new Bundle();
		b.putBoolean("fromBack", true);
		i.putExtras(b);
		
		startActivity(i);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home is handled like Back, but the item is still passed to super, and super's result is
		// returned.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			Log.v("top21", "onCreate, savedInstance: " + savedInstanceState.toString());
		}
		
		// Appirater is told of a launch only on a fresh start, so a recreation such as a rotation
		// is not counted again.
		if (savedInstanceState == null)
			if (DravirexEngineCommon.enableAppRating)
				Appirater.appLaunched(this);
		
		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ab.setTitle(R.string.app_name);
		
		// Shows the up affordance whose clicks arrive as android.R.id.home in
		// onOptionsItemSelected.
		ab.setDisplayHomeAsUpEnabled(true);
		
		ActionBar.Tab tab;
		
		// Tab tags are also fragment tags and are passed to the fragment as its "tag" argument.
		// pois and tours_season share DravirexEngineInfoFragment, so only the tag tells them apart.
		tab = ab.newTab().setText(getString(R.string.POIS_PLURAL)).setTabListener(new GeneralTabListener<DravirexEngineInfoFragment>(this, "pois", DravirexEngineInfoFragment.class));
		tab.setTag("pois");
		ab.addTab(tab);
		
		tab = ab.newTab().setText(getString(R.string.tours)).setTabListener(new GeneralTabListener<DravirexEngineInfoFragment>(this, "tours_season", DravirexEngineInfoFragment.class));
		tab.setTag("tours_season");
		ab.addTab(tab);
		
		// From here on, tabs get no tab tag. Their listener still gives the fragment its tag.
		tab = ab.newTab().setText(getString(R.string.map)).setTabListener(new GeneralTabListener<DravirexEngineMapFragment>(this, "karte", DravirexEngineMapFragment.class));
		ab.addTab(tab);
		
		tab = ab.newTab().setText(getString(R.string.weather)).setTabListener(new GeneralTabListener<DravirexEngineWeatherFragment>(this, "wetter", DravirexEngineWeatherFragment.class));
		ab.addTab(tab);
		
		tab = ab.newTab().setText(getString(R.string.emergency)).setTabListener(new GeneralTabListener<DravirexEngineEmergencyFragment>(this, "emergency", DravirexEngineEmergencyFragment.class));
		ab.addTab(tab);
		
		tab = ab.newTab().setText(getString(R.string.SETTINGS)).setTabListener(new GeneralTabListener<DravirexEngineSettingsFragment>(this, "settings", DravirexEngineSettingsFragment.class));
		ab.addTab(tab);
		
		tab = ab.newTab().setText(getString(R.string.impressum)).setTabListener(new GeneralTabListener<DravirexEngineImpressumFragment>(this, "impressum", DravirexEngineImpressumFragment.class));
		ab.addTab(tab);
		
		// Adding the first tab already selects it. On recreation, the saved index then switches to
		// the tab that was shown, defaulting to 0.
		if (savedInstanceState != null)
			ab.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
		
		DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(this);
		
		// The listener is needed only until the GPS module has a current fix, and it removes
		// itself in onLocationChanged.
		if (!gps.currentGPSLocationUpdated()) {
			gps.addListener(this, locListener);
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onCreate to reselect the same tab after recreation.
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
		
	}
	
	/**
	 * One instance per tab. mFragment caches that tab's fragment so later selections attach the
	 * same instance instead of creating a new one.
	 */
	private class GeneralTabListener<T extends Fragment> implements ActionBar.TabListener {
		private final SherlockFragmentActivity	mActivity;
		private final String					mTag;
		private final Class<T>					mClass;
		private Fragment						mFragment;
		
		public GeneralTabListener(SherlockFragmentActivity activity, String tag, Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			
			// After recreation the fragment manager brings back earlier fragments. A restored
			// fragment that is still attached is detached here, so that only the selected tab's
			// fragment becomes visible when onTabSelected attaches it.
			mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
			if (mFragment != null && !mFragment.isDetached()) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.detach(mFragment);
				ft.commit();
			}
		}
		
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			
			getSupportActionBar().setTitle(R.string.app_name);
			
			if (mFragment == null) {
				Log.v("top21", mTag + ": Fragment Add");
				
				// A fragment restored under this tag may exist even though mFragment is still
				// null, so it is looked up before a new one is created.
				mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
				
				if (mFragment == null) {
					mFragment = Fragment.instantiate(mActivity, mClass.getName());
					
					Bundle bundle = new Bundle();
					// The fragment reads its tag from these arguments. This is how the two
					// DravirexEngineInfoFragment tabs show different content.
					bundle.putString("tag", mTag);
					mFragment.setArguments(bundle);
					
					ft.add(android.R.id.content, mFragment, mTag);
				} else {
					Log.v("top21", "Fragment Restored and Attached");
					ft.attach(mFragment);
				}
				
			} else {
				Log.v("top21", mTag + ": Fragment Attach");
				ft.attach(mFragment);
			}
			
			int position = tab.getPosition();
			// Moves the tab spinner, if the bar shows one, to the position of the selected tab.
			selectInSpinnerIfPresent(position, true);
		}
		
		private void selectInSpinnerIfPresent(int position, boolean animate) {
			try {
				// ActionBarSherlock's own bar view is tried first, and the platform's action_bar
				// id is used if that view is absent.
				View actionBarView = findViewById(R.id.abs__action_bar);
				if (actionBarView == null) {
					int actionBarId = getResources().getIdentifier("action_bar", "id", "android");
					actionBarView = findViewById(actionBarId);
				}
				
				// Reads private fields by reflection. If a field or method is missing, the
				// exception is printed and nothing changes.
				Field mTabScrollViewField = actionBarView.getClass().getDeclaredField("mTabScrollView");
				mTabScrollViewField.setAccessible(true);
				Object mTabScrollView = mTabScrollViewField.get(actionBarView);
				if (mTabScrollView != null) {
					Field mTabSpinnerField = mTabScrollView.getClass().getDeclaredField("mTabSpinner");
					mTabSpinnerField.setAccessible(true);
					Object mTabSpinner = mTabSpinnerField.get(mTabScrollView);
					if (mTabSpinner != null) {
						// getDeclaredMethod sees only methods the class itself declares, so
						// setSelection(int, boolean) is looked up on the spinner's superclass.
						Method setSelectionMethod = mTabSpinner.getClass().getSuperclass().getDeclaredMethod("setSelection", new Class[] { int.class, boolean.class });
						setSelectionMethod.invoke(mTabSpinner, position, animate);
						
						// Requests a layout pass so the spinner shows its new selection.
						Method requestLayoutMethod = mTabSpinner.getClass().getSuperclass().getDeclaredMethod("requestLayout");
						requestLayoutMethod.invoke(mTabSpinner);
					}
				}
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Log.v("top21", mTag + ": OnTabUnselected");
			if (mFragment != null) {
				Log.v("top21", mTag + ": Fragment Detach");
				// Detaching removes only the view. The fragment stays in the manager under its
				// tag, so onTabSelected can attach the same instance again.
				ft.detach(mFragment);
			}
		}
		
		/**
		 * Selecting the tab that is already selected does nothing.
		 */
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Only onLocationChanged does any work. The other callbacks are empty.
	 */
	LocationListener	locListener	= new LocationListener() {
										@Override
										public void onStatusChanged(String provider, int status, Bundle extras) {
											
										}
										
										@Override
										public void onProviderEnabled(String provider) {
										}
										
										@Override
										public void onProviderDisabled(String provider) {
										}
										
										@Override
										public void onLocationChanged(Location location) {
											DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(DravirexEngineHotelMainFragmentManager.this);
											// Unregisters itself once the GPS module reports an
											// updated fix. Until then it keeps receiving updates.
											if (gps.currentGPSLocationUpdated())
												gps.removeListener(locListener);
											
										}
									};
	@Override
	protected void onPause() {
		Log.v("top21", "onPause");
		
		DravirexEngineGPSModule gps = DravirexEngineGPSModule.getInstance(this);
		// The listener is always removed when the activity pauses. It is registered only in
		// onCreate.
		gps.removeListener(locListener);
		
		try {
			Log.v("top21", "manual dispatch done");
		} catch (Exception e) {
			Log.v("top21", "error dispatching");
		}
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Log.v("top21", "onDestroy");
		
		super.onDestroy();
	}
	
}
