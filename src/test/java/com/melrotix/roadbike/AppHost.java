package com.melrotix.roadbike;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The host's part shared by the start and the tests: launching, tapping and waiting as a device would. */
public final class AppHost {

	private AppHost() {
	}

	/** Starts the manifest's launcher activity and returns the activity it hands over to (the tile menu). */
	public static Activity startToMenu() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = open(launch);
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return open(shadowOf(splash).getNextStartedActivity());
	}

	/** Builds, starts and shows the activity that an intent names. */
	public static Activity open(Intent intent) {
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, intent).setup().visible().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Taps the tile (or any view) that shows the given text and returns the intent it starts. */
	public static Intent tap(Activity activity, String text) {
		View v = find(activity.getWindow().getDecorView(), text);
		while (v != null && !v.hasOnClickListeners()) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		v.performClick();
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The first TextView that shows the given text. */
	public static TextView find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Waits until the list on screen has loaded (its progress dialog closed, rows shown) and returns its rows. */
	public static List<String> loadedRows(Activity activity) {
		waitFor(() -> (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) && !rows(activity).isEmpty());
		return rows(activity);
	}

	/** The rows of the first list on screen: "#" + title for a section header, the item's id for an item. */
	public static List<String> rows(Activity activity) {
		ListAdapter adapter = listView(activity.getWindow().getDecorView()).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			DravirexEngineBean bean = (DravirexEngineBean) adapter.getItem(i);
			rows.add(bean.isSectionHeader() ? "#" + bean.getTile() : bean.getId());
		}
		return rows;
	}

	private static ListView listView(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = listView(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds, letting background tasks work (at most 30 s). */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not met in time");
		}
	}

	/** A GPS fix at the given place, taken ageMillis ago (negative: that much later), 10 m accurate. */
	public static Location fix(double lat, double lon, long ageMillis) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis() - ageMillis);
		return fix;
	}

	/** Gives a tour other required minutes in the unpacked content DB, as an item of one's own would have. */
	public static void setTourMinutes(String id, int minutes) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DravirexEngineCommon.DRAVIREX_DB, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE DRAVIREX_TOURS SET TIME_REQUIRED = ? WHERE ID = ?", new Object[] { minutes, id });
		db.close();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
