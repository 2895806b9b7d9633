package com.melrotix.roadbike;

import android.os.Environment;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.utils.gps.DravirexEngineGPSModule;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The host's part under Robolectric: a device without Play services (refuses the advertising-id bind),
 * a mounted card, no route to other hosts, and the settings pointed at the server replacement.
 */
public class TestDravirexApplication extends DravirexApplication {

	@Override
	public void onCreate() {
		Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a machine that reaches no other host: HTTP(S) to anything but this machine meets a closed port
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", "9");
		}
		System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1");
		// each test's application is a new process: no GPS module left over from an earlier test
		ReflectionHelpers.setStaticField(DravirexEngineGPSModule.class, "singletonInstance", null);
		super.onCreate();
		String base = StandInServer.start().baseUrl();
		DravirexEngineCommon.DRAVIREX_SERVER = base;
		DravirexEngineCommon.DRAVIREX_DB_URL = base + "/api/v3/dravirex-db.zip";
		DravirexEngineCommon.TILESERVER = new String[] { base + "/tiles/terrain/" };
		DravirexEngineCommon.override_mapdownload.get(0).url = base + "/maps/rennrad.mbtiles";
	}
}
