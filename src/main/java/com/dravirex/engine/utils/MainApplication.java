/*
 * Application subclass whose onCreate runs once per process before any activity, so the setup here
 * is ready for every screen.
 */
package com.dravirex.engine.utils;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** Starts the libraries the engine uses: image loader, analytics and the Facebook SDK. */
public class MainApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// These options cache images in memory and on disk, and they become the loader's default
		// for display calls.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build());
		DravirexEngineGoogleAnalyticsManager.initialize(this);
		FacebookSdk.sdkInitialize(getApplicationContext());
	}
}
