/*
 * An activity base class that holds one flag telling screens whether the map should be reloaded.
 * setForceReloadMap and delForceReloadMap set and clear the flag, and getForceReloadMap reads it.
 * All three log at verbose level.
 */
package com.dravirex.engine.utils;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class DravirexEngineFragmentManager extends SherlockFragmentActivity {

	/**
	 * A boxed Boolean that starts as false. Subclasses can also read or write it directly, since
	 * it is protected.
	 */
	protected Boolean forceReloadMap = false;
			
	//#####################################################################
	// Setter functions
	//#####################################################################
	
	public void setForceReloadMap() {
		Log.v("breakdevMAP", "setForceReloadMap");
		this.forceReloadMap = true;
	}
	
	public void delForceReloadMap() {
		Log.v("breakdevMAP", "delForceReloadMap");
		this.forceReloadMap = false;
	}
	
	//#####################################################################
	// Getter functions
	//#####################################################################
	
	public Boolean getForceReloadMap() {
		Log.v("breakdevMAP", "getForceReloadMap=" + forceReloadMap);
		return this.forceReloadMap;
	}
}
