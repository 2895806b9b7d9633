package com.dravirex.engine.utils.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * GPS-Modul mittels Singleton. Zuerst getInstance aufrufen; der LocationListener wird mit dem ersten Listener gestartet.
 * Mit addListener können die GPS-Werte geholt werden
 *
 */
public class DravirexEngineGPSModule {
	/**
	 * Created only when DravirexEngineCommon.gpsActive is true; otherwise this and the other
	 * manager-backed fields stay null.
	 */
	private LocationManager mlocManager;
	private ArrayList<Location> locs;

	/**
	 * Created by the first getInstance call, and only that call's context is used.
	 */
	private static DravirexEngineGPSModule singletonInstance;
	/**
	 * A set, so registering the same listener twice counts once. Its size decides when updates
	 * start and stop.
	 */
	private HashSet<LocationListener> listeners = new HashSet<LocationListener>();
	
	private boolean started = false; // ist der listener running?
	/**
	 * Holds the last status forwarded to listeners, so they hear only changes between available
	 * and unavailable.
	 */
	private boolean isAvailable = false;
	private LocationListener mlocListener;
	/**
	 * Best fix so far. It is seeded from the providers' cached fixes and replaced only when
	 * isBetterLocation accepts a new one.
	 */
	private Location lastKnownLocation = null;
	private List<String> availableProviderList;
	
	private DravirexEngineGPSModule(Context c){
		if(DravirexEngineCommon.gpsActive) {
			mlocManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);

			// Passing false returns every provider, enabled or not, so updates are requested from
			// disabled providers too.
			availableProviderList = mlocManager.getProviders(false);
			mlocListener = new GPSLocationListener();

			// Walks from the end of the list and keeps the first non-null cached fix. The fixes'
			// times are not compared.
			for(int i = availableProviderList.size() - 1; i >= 0; i--){
				lastKnownLocation = mlocManager.getLastKnownLocation(availableProviderList.get(i));
				if(lastKnownLocation != null)
					break;
			}
			locs = new ArrayList<Location>();
		}
	}

	public Boolean isGPSEnabled(){
		if(mlocManager != null && mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			return true;
		}else{
			return false;
		}

	}

	/**
	 * singleton, get the GPS instance.
	 * @return GPS instance
	 */
	public static DravirexEngineGPSModule getInstance(Context c){
		if(singletonInstance==null){
			singletonInstance = new DravirexEngineGPSModule(c);
		}
		return singletonInstance;
	}
	
	/**
	 * start the GPS listener
	 */
	private void startGPS(Context c){
		if(DravirexEngineCommon.gpsActive) {
			if(!started){
				for(int i = availableProviderList.size() - 1; i >= 0; i--){
					// A minimum time of 0 and a distance of 0 ask for every fix. All providers
					// report into the one shared listener.
					mlocManager.requestLocationUpdates(availableProviderList.get(i), 0L, 0.0F, mlocListener);
				}
				started = true;
			}
		}

	}
	
	/**
	 * stop the GPS listener
	 */
	private void stopGPS() {
		if(started){
			mlocManager.removeUpdates(mlocListener);
			started = false;
			
			// inform external services that the gps is now off.
			mlocListener.onStatusChanged(null, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
		}
	}

	/**
	 * get the status from the gps listener
	 * @return gps listener status (running/stopped)
	 */
	public boolean isRunning(){
		return started;
	}
	
	/**
	 * can we receive (unmocked) GPS locations?
	 * @return always true
	 */
	public boolean currentGPSLocationAvailable(){
		return true;
	}
	
	/**
	 * @return true if the last known location was updated within the last 2min, else false
	 */
	public boolean currentGPSLocationUpdated(){
		boolean locationUpdated = false;
		
		if(lastKnownLocation != null){
			// Age of the best fix in ms. For example, a fix 90 000 ms old counts as updated and
			// one 130 000 ms old does not. A fix time ahead of the device clock gives a negative
			// age, which also counts as updated.
			long locationUpdatedBeforeMS = System.currentTimeMillis() - lastKnownLocation.getTime();
			Log.v("top21", "GPSModule: lastKnownLocation was before: " + locationUpdatedBeforeMS/1000 + "sek, at " + new Date(lastKnownLocation.getTime()).toGMTString());
			
			// was the location update not before 2min = 120000ms
			if(locationUpdatedBeforeMS <= 120000){
				locationUpdated = true;
			}
		}
	
		return locationUpdated;
	}
	
	public Location getLastKnownLocation(){
		return lastKnownLocation;
	}
	
	/**
	 * register a listener; GPS is started with the first one
	 * @param listener
	 */
	public void addListener(Context c,LocationListener listener){
		if(DravirexEngineCommon.gpsActive) {
			if(!listeners.contains(listener)){
				listeners.add(listener);
				
				// start GPS, when we have ONE listener
				if(listeners.size()==1){
					// Only the first new listener starts updates; later ones join the running
					// stream.
					startGPS(c);
				}
			}
		}

	}
	
	/**
	 * stop using the current listener 
	 * @param listener
	 */
	public void removeListener(LocationListener listener){
		listeners.remove(listener);
		// Also reached when removing an unknown listener from an empty set. stopGPS then does
		// nothing unless updates are running.
		if(listeners.size() == 0){
			stopGPS();
		}
	}
	
	public Boolean isAvailable(){
		return isAvailable;
	}
	
	public ArrayList<Location> getTenLastLocations(){
		// Returns the live list, not a copy, so callers see later additions.
		return locs;
	}
	
	public void addToTenLastLocations(Location mLoc){
		// Caps the history at 10 entries, dropping the oldest at index 0. The 11th add removes one
		// entry first and leaves 10.
		if(locs.size() >= 10){
			locs.remove(0);
		}
		locs.add(mLoc);
	}
	
	/**
	 * The one listener registered with every provider. It filters fixes and fans events out to the
	 * registered listeners.
	 */
	private class GPSLocationListener implements LocationListener {

		// Determines whether one Location reading is better than the current Location fix
		  protected boolean isBetterLocation(Location location, Location currentBestLocation) {
			// A new location is always better than no location
			boolean betterLocationFound = false;
			
			if (currentBestLocation == null) {
				betterLocationFound = true;
		    } else {
		    	
				boolean isSignificantlyNewer = false;
				boolean isSignificantlyOlder = false;
				long locationTimeTwoMin = 2 * 60 * 1000;
				long locationTimeDelta = location.getTime() - currentBestLocation.getTime();
			
				// Check whether the new location fix is newer or older.
				// If it is delayed for more than two minutes, it must be a significantly newer/older location fix 
				// than the one that is set
				isSignificantlyNewer = locationTimeDelta > locationTimeTwoMin;
				isSignificantlyOlder = locationTimeDelta < -locationTimeTwoMin;
				boolean isNewer = locationTimeDelta > 0;
			    
				// if new location is more than 2 minutes newer then set it
				if (isSignificantlyNewer) {
					betterLocationFound = true;
				
				// if new location is more than to minutes older ignore it
			    } else if (isSignificantlyOlder) {
			    	betterLocationFound = false;
			    
			    // if just some time is gone, check the accuracy of the new/old location
			    } else {
			    	
			    	// Check whether the new location fix is more or less accurate in meters
			    	int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			    	// A newer fix from the same provider is still accepted when it is up to 200 m
			    	// less accurate. For example, 30 s newer and 150 m worse is accepted from the
			    	// same provider and rejected from another.
			    	boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			    	boolean isLessAccurate = accuracyDelta > 0;  
			    	boolean isMoreAccurate = accuracyDelta < 0;
			    	
			    	// Check if the old and new location are from the same provider
			    	boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

			    	// Determine location quality using a combination of timeliness and accuracy
			    	if (isMoreAccurate) {
			    		betterLocationFound = true;
			        } else if (isNewer && !isLessAccurate) {
			        	betterLocationFound = true;
			        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			        	betterLocationFound = true;
			        }
			    }
		    }
		    
		    return betterLocationFound;
		}
		
		/** Checks whether two providers are the same */
		private boolean isSameProvider(String provider1, String provider2) {
			// Two null providers count as the same.
			if (provider1 == null) {
			     return provider2 == null;
			}
			
			return provider1.equals(provider2);
		}

		@Override
		public void onLocationChanged(Location location) {
			// Every fix marks the source available, but listeners hear about it only on a change
			// from unavailable.
			onStatusChanged(location.getProvider(), LocationProvider.AVAILABLE, null); // when there is a valid update, the gps is avaiable
			
			// Listeners receive the best fix, not the raw one, so a rejected fix repeats the
			// previous best.
			if(isBetterLocation(location, lastKnownLocation)){
				lastKnownLocation = location;
			}
			
			// Listeners must not add or remove listeners inside these callbacks, because the set
			// is being iterated.
			for(LocationListener l : listeners){
				l.onLocationChanged(lastKnownLocation);
			}
			
			// The history stores every raw fix, including rejected ones.
			addToTenLastLocations(location);

		}
		@Override
		public void onProviderDisabled(String provider) {
			for(LocationListener l : listeners){
				l.onProviderDisabled(provider);
			}
		}
		@Override
		public void onProviderEnabled(String provider) {
			for(LocationListener l : listeners){
				l.onProviderEnabled(provider);
			}
		}
		
		// is fired when the gps signal went away or available.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Every status other than AVAILABLE counts as unavailable. The flag changes after
			// forwarding, so isAvailable() still returns the old value inside the callbacks.
			if(status == LocationProvider.AVAILABLE){
				if (!isAvailable){
					for(LocationListener l : listeners){
						l.onStatusChanged(provider, status, extras);
					}
					isAvailable = true;
				}
			}else{
				if (isAvailable){
					for(LocationListener l : listeners){
						l.onStatusChanged(provider, status, extras);
					}
					isAvailable = false;
				}
			}
		}
	}
}
