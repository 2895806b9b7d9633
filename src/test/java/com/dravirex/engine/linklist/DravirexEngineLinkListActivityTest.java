/*
 * Starts the link list with two link models and a title in its intent. It checks that the rows
 * show Bahn before Verkehr, the reverse of the order given, and that a click opens that row's URL
 * through a view intent.
 */
package com.dravirex.engine.linklist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineLinkListActivityTest {

	/**
	 * Builds a link by setting the model's text and url fields directly.
	 */
	private static DravirexEngineLinkListModel link(String text, String url) {
		DravirexEngineLinkListModel m = new DravirexEngineLinkListModel();
		m.text = text;
		m.url = url;
		return m;
	}

	@Test
	public void listsTheGivenLinksByTextAndOpensOneInTheBrowser() {
		ArrayList<DravirexEngineLinkListModel> items = new ArrayList<>();
		items.add(link("Verkehr", "http://localhost/verkehr"));
		items.add(link("Bahn", "http://localhost/bahn"));
		Intent start = new Intent(RuntimeEnvironment.getApplication(), DravirexEngineLinkListActivity.class)
				.putExtra("items", items).putExtra("title", "Links");
		Activity links = AppHost.open(start);

		ListView list = links.findViewById(R.id.list);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		assertEquals("Bahn", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Verkehr", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

		// Position 1 holds the Verkehr row, so its URL must open. This shows that the click
		// follows the shown order, not the order in the intent.
		shadowOf(list).performItemClick(1);
		Intent browser = shadowOf(links).getNextStartedActivity();
		// The browser intent is ACTION_VIEW with the URL as its data.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/verkehr", browser.getDataString());
	}
}
