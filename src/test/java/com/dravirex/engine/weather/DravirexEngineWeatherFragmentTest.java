/*
 * Robolectric tests of the weather screen opened from the tile menu. Each test records a fresh
 * update check, starts the app to the menu, taps the weather tile and opens the activity it
 * starts. It then polls with AppHost.waitFor until the date field, texts and forecast rows match
 * what the server sent. Expected weekday names come from the device clock with whole 86400000 ms
 * day offsets, so they follow the date the test runs on. The third test changes the shared static
 * server address and restores it in finally.
 */
package com.dravirex.engine.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineWeatherFragmentTest {

	/**
	 * The tile menu activity that each test starts from; the weather screen is a separate activity
	 * opened from its tile.
	 */
	private Activity menu;

	/** The data were checked for updates a minute ago, so the menu asks nothing. */
	@Before
	public void startApp() {
		// Stored in seconds, not milliseconds, and written with commit so the value is on disk
		// before the menu starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("last_update_check", System.currentTimeMillis() / 1000).commit();
		menu = AppHost.startToMenu();
	}

	@Test
	public void tileShowsTodayFromTheServerAndTheMenuTogglesTomorrowAndBack() {
		// tap returns the intent the weather tile starts, and open builds that activity, so w is
		// the weather screen, not the menu.
		Activity w = AppHost.open(AppHost.tap(menu, menu.getString(R.string.weather)));
		// The expected header is "Heute", the weekday and " dd.MM.yyyy", whose leading space joins
		// the parts with single spaces; shown compares ignoring case.
		shown(w, "Heute " + day(0, Locale.GERMAN) + new SimpleDateFormat(" dd.MM.yyyy").format(new Date()));
		assertEquals("Am Vormittag sonnig, am Nachmittag bilden sich einzelne Quellwolken.\nTrocken, schwacher Wind aus Süd.\n"
				+ "Höchstwerte zwischen 18 und 25 Grad.", text(w, R.id.weather_condition_text));
		assertEquals("Gute Sicht auf den Bergen, am Nachmittag einzelne Wärmegewitter möglich.", text(w, R.id.weather_mountain_text));
		// Joins four fields with "|" so one assert checks snow line, zero-degree line and the 1000
		// m and 4000 m temperatures, including the two leading spaces each shows.
		assertEquals("  2900m|  3400m|  19°|  -2°", text(w, R.id.weather_snowline_text) + "|" + text(w, R.id.weather_zerodegree_text) + "|"
				+ text(w, R.id.weather_heighttemp_1000m) + "|" + text(w, R.id.weather_heighttemp_4000m));
		// Row n counts from the shown day, so on today's view row 1 is tomorrow and row 4 is four
		// days ahead; the letters are the icon glyphs of those rows.
		assertEquals(day(1, Locale.GERMAN) + " C 22° 10°", forecast(w, 1));
		assertEquals(day(4, Locale.GERMAN) + " A 26° 12°", forecast(w, 4));
		map("today-de");

		// The toggle changes the same activity in place: w stays the screen under test, and the
		// intent tap returns is not used.
		AppHost.tap(w, w.getString(R.string.tomorrow));
		shown(w, "Morgen " + day(1, Locale.GERMAN) + new SimpleDateFormat(" dd.MM.yyyy").format(new Date(System.currentTimeMillis() + 86400000L)));
		assertTrue(text(w, R.id.weather_condition_text).startsWith("Wechselnd bewölkt mit sonnigen Abschnitten."));
		// With tomorrow shown, row 1 is the day after tomorrow, so the rows shift with the shown
		// day.
		assertEquals(day(2, Locale.GERMAN) + " D 19° 9°", forecast(w, 1));
		map("tomorrow-de");

		AppHost.tap(w, w.getString(R.string.today));
		shown(w, "Heute " + day(0, Locale.GERMAN) + new SimpleDateFormat(" dd.MM.yyyy").format(new Date()));
	}

	@Test
	@Config(qualifiers = "it")
	public void textsFollowTheAppLanguage() {
		// The tile is found by its Italian label, so this tap also fails if the menu did not
		// switch language.
		Activity w = AppHost.open(AppHost.tap(menu, "Meteo"));
		shown(w, "Oggi " + day(0, Locale.ITALIAN) + new SimpleDateFormat(" dd.MM.yyyy").format(new Date()));
		assertTrue(text(w, R.id.weather_condition_text).startsWith("Al mattino soleggiato"));
		assertTrue(day(1, Locale.ITALIAN).equalsIgnoreCase(text(w, R.id.weather_forecast_day1_title)));
		map("today-it");
	}

	@Test
	public void replyTheParserCannotUseShowsTheErrorDialog() {
		String server = DravirexEngineCommon.DRAVIREX_SERVER;
		// The base address gets an extra path segment; the test then expects the loading-error
		// dialog instead of a forecast.
		DravirexEngineCommon.DRAVIREX_SERVER = server + "/unavailable";
		try {
			AppHost.open(AppHost.tap(menu, menu.getString(R.string.weather)));
			// getLatestAlertDialog is null until a dialog has been shown, hence the null check
			// before reading its message.
			AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& menu.getString(R.string.LOADING_ERROR).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		} finally {
			// Runs even when the wait throws, so the static address does not keep the changed
			// path.
			DravirexEngineCommon.DRAVIREX_SERVER = server;
		}
	}

	private static void shown(Activity w, String date) {
		// Polls because the header fills in only after the data arrive; fails after
		// AppHost.waitFor's 30 s limit.
		AppHost.waitFor(() -> date.equalsIgnoreCase(text(w, R.id.weather_dateField)));
	}

	private static String text(Activity w, int id) {
		return ((TextView) w.findViewById(id)).getText().toString();
	}

	/** Day name, icon glyph, highest and lowest temperature of forecast row n. */
	private static String forecast(Activity w, int n) {
		// Builds "title icon max min" with single spaces, e.g. row 1 gives the weekday, "C", "22°"
		// and "10°".
		StringBuilder b = new StringBuilder();
		for (String part : new String[] { "title", "icon", "max", "min" }) {
			// Looks ids up by name, e.g. n = 1 and "max" gives weather_forecast_day1_max; an
			// unknown name gives 0, and text then fails on the missing view.
			int id = w.getResources().getIdentifier("weather_forecast_day" + n + "_" + part, "id", w.getPackageName());
			// A space is added only before the second and later parts.
			b.append(b.length() > 0 ? " " : "").append(text(w, id));
		}
		return b.toString();
	}

	private static String day(int fromToday, Locale locale) {
		// fromToday times a long constant yields a long, so the offset is computed in long
		// arithmetic.
		return new SimpleDateFormat("EEEE", locale).format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
	}

	/** The weather map image of that day and language, fetched from the server into the image cache. */
	private static void map(String name) {
		// Built from the current server base, e.g. name "today-de" gives
		// /api/weather/today-de-original.png under it.
		String url = DravirexEngineCommon.DRAVIREX_SERVER + "/api/weather/" + name + "-original.png";
		// findInCache returns null until the image file is in the loader's disk cache.
		AppHost.waitFor(() -> DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache()) != null);
	}
}
