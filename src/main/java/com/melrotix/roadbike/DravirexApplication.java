/*
 * Runs once at process start. After the base class setup it starts crash reporting and sets the
 * engine's shared application context. It then applies the app's static settings, updates the
 * language and the main folder, cancels notification id 1 and resets the stored list preferences.
 */
package com.melrotix.roadbike;

import android.app.NotificationManager;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.Log;
import com.dravirex.engine.utils.MainApplication;

import io.fabric.sdk.android.Fabric;

public class DravirexApplication extends MainApplication{
	
	@Override
	public void onCreate() {
		super.onCreate();
        Fabric.with(this, new Crashlytics());

        Log.v("top21", "DravirexApplication: onCreate");
		
		/**
		 * set base context
		 */
		DravirexEngineCommon.appContext = getApplicationContext();
		
		// Engine-wide static settings are overwritten here, ahead of the language and folder calls
		// below.
		DravirexCommon.initValuesWhenOverride(this);
		
		DravirexCommon.updateLanguage();
		
		DravirexCommon.renameMainFolder();
		
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
		
		// Every launch forces the sort order to NAME_ASC and drops current_list; Splash.initialize
		// writes the same sort default only when the key is blank.
		getSharedPreferences("dravirex", MODE_PRIVATE).edit().putString("sort_key", "NAME_ASC").commit();
		getSharedPreferences("dravirex", MODE_PRIVATE).edit().remove("current_list").commit();

	}
}
