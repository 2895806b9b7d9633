/*
 * Checks rating votes: a detail screen's counter shows the server's count, and a tap on it sends a
 * vote. DravirexEngineRatingQueueTask moves queued votes from ratingQueue into alreadyVoted in the
 * "rating" preferences, both comma-separated lists of entries like tours/102. Each test gets a
 * fresh device id first, and the static rating switches are reset afterwards.
 */
package com.dravirex.engine.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.TextView;

import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.detail.DravirexEngineDetailFragmentManager;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineRatingQueueTaskTest {

	private Context app;
	private SharedPreferences rating;

	/** The device's id, which the votes carry. */
	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		// Votes and the queue live in these preferences, which the tests read and write directly.
		rating = app.getSharedPreferences("rating", Context.MODE_PRIVATE);
		// A new id for each test from System.nanoTime, so that votes from earlier tests do not
		// count as this device's.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
	}

	@After
	public void counterOff() {
		// Static switches outlive a test; turning them off keeps later tests from showing the
		// counter.
		DravirexEngineCommon.ratingActive = false;
		DravirexEngineCommon.enableCustomActionBarForDetailView = false;
	}

	/** With the counter switched on, a detail shows the server's count and a tap on it sends the vote. */
	@Test
	public void detailShowsTheServersVoteCountAndATapVotes() {
		AppHost.startToMenu();
		// Switched on before the detail opens, so the detail builds its counter in the custom
		// action bar.
		DravirexEngineCommon.ratingActive = true;
		DravirexEngineCommon.enableCustomActionBarForDetailView = true;
		Activity d = openPoi207();
		TextView counter = d.findViewById(R.id.tv_ratingCounter);
		AppHost.waitFor(() -> counter.getText().length() > 0);
		int count = Integer.parseInt(counter.getText().toString());
		// The tap raises the shown count at once; the wait below ends only when pois/207 is stored
		// as voted.
		d.findViewById(R.id.ratingCounterLayout).performClick();
		assertEquals(String.valueOf(count + 1), counter.getText().toString());
		AppHost.waitFor(() -> "pois/207".equals(rating.getString("alreadyVoted", "")));
		// A second detail of the same POI reads the count again and must show the raised value.
		TextView again = openPoi207().findViewById(R.id.tv_ratingCounter);
		AppHost.waitFor(() -> again.getText().length() > 0);
		assertEquals(String.valueOf(count + 1), again.getText().toString());
	}

	@Test
	public void sentAndRefusedVotesMoveToVotedAndFailedOnesStayQueued() throws Exception {
		// Both queued votes are sent: they move in order to alreadyVoted, and the queue key is
		// removed.
		queue("tours/102,articles/302");
		assertEquals("tours/102,articles/302", rating.getString("alreadyVoted", ""));
		assertFalse(rating.contains("ratingQueue"));
		// the server refuses a second vote of this device (405): it counts as voted
		queue("tours/102");
		assertEquals("tours/102,articles/302,tours/102", rating.getString("alreadyVoted", ""));
		// a server that answers with an error keeps the votes queued
		String server = DravirexEngineCommon.DRAVIREX_SERVER;
		// Pointing the server path at /unavailable makes the requests fail; the finally block
		// restores it for later tests.
		DravirexEngineCommon.DRAVIREX_SERVER = server + "/unavailable";
		try {
			queue("tours/103,pois/204");
		} finally {
			DravirexEngineCommon.DRAVIREX_SERVER = server;
		}
		// Failed votes stay queued as given and nothing is added to alreadyVoted, although queue
		// still sees the task return true.
		assertEquals("tours/103,pois/204", rating.getString("ratingQueue", ""));
		assertEquals("tours/102,articles/302,tours/102", rating.getString("alreadyVoted", ""));
	}

	private Activity openPoi207() {
		Intent intent = new Intent(app, DravirexEngineDetailFragmentManager.class);
		return AppHost.open(intent.putExtra("id", "207").putExtra("detail_type", 2));
	}

	/**
	 * Stores the items as the queue, runs the task and blocks on get until it ends, expecting
	 * true.
	 */
	private void queue(String items) throws Exception {
		rating.edit().putString("ratingQueue", items).commit();
		assertTrue(new DravirexEngineRatingQueueTask(app).execute().get());
	}
}
