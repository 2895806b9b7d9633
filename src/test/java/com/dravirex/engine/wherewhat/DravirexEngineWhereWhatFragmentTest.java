/*
 * One Robolectric test walks the where/what picker hosted in the fragment activity. Every screen
 * the app starts for a result is opened separately with AppHost.open. Rows are tapped through the
 * list's shadow, and each result is passed back by hand, one level at a time, with giveBack. The
 * Where half checks the region list, the whole-area item list and one region's areas. The What
 * half checks that the chosen area's id reaches the category picker, and that both final choices
 * become the button texts.
 */
package com.dravirex.engine.wherewhat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dravirex.engine.DravirexEngineFragmentActivity;
import com.dravirex.engine.categoryactivity.DravirexEngineCategoryActivity;
import com.dravirex.engine.info.DravirexEngineInfoFragment;
import com.dravirex.engine.regionactivity.DravirexEngineRegionActivity;
import com.dravirex.engine.subcategoryactivity.DravirexEngineSubCategoryActivity;
import com.dravirex.engine.subregionactivity.DravirexEngineSubRegionActivity;
import com.dravirex.engine.utils.DravirexEngineWhereWhatButton;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineWhereWhatFragmentTest {

	/** Taps the list row that shows the text. */
	private static void tapRow(ListView list, String text) {
		// Lays out the rows so getChildAt can see them; without it the list can have no children
		// yet.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppHost.find(list.getChildAt(i), text) != null) {
				// Child views exist only for visible rows, so the adapter position is the first
				// visible position plus the child index.
				shadowOf(list).performItemClick(list.getFirstVisiblePosition() + i);
				return;
			}
		}
		// A missing row fails the test and names the text it looked for.
		throw new AssertionError("no row " + text);
	}

	/** Hands the picker's result back to the activity that started it, as the system does. */
	private static void giveBack(Activity caller, IntentForResult started, Activity picker) {
		// Takes the request intent from the caller's startActivityForResult record, and the result
		// code and data the picker set with setResult.
		shadowOf(caller).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void whereAndWhatPickAnAreaAndAnActivityAndTheWholeAreaListsItsItems() {
		// Checked for updates a moment ago, so the menu asks nothing while the screens load.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("last_update_check", System.currentTimeMillis() / 1000L).commit();
		Activity menu = AppHost.startToMenu();
		// The fragmentClass extra makes the fragment activity host the where/what fragment; setup
		// runs create, start and resume.
		ActivityController<DravirexEngineFragmentActivity> host = Robolectric.buildActivity(DravirexEngineFragmentActivity.class,
				new Intent(menu, DravirexEngineFragmentActivity.class).putExtra("fragmentClass", DravirexEngineWhereWhatFragment.class.getName()))
				.setup().visible();
		DravirexEngineWhereWhatButton where = (DravirexEngineWhereWhatButton) host.get().findViewById(R.id.whereButtonLayout);
		DravirexEngineWhereWhatButton what = (DravirexEngineWhereWhatButton) host.get().findViewById(R.id.whatButtonLayout);
		// Before any choice, Where shows the whole-area label and What shows the CHOOSE prompt.
		assertEquals(menu.getString(R.string.WholeSouthTyrolKey), where.getButtonText());
		assertEquals(menu.getString(R.string.CHOOSE), what.getButtonText());

		// Where: the regions with their areas, or the whole area's list.
		where.performClick();
		// Consumes the start record; it is kept so giveBack can later match the result to this
		// request.
		IntentForResult pickRegion = shadowOf(host.get()).getNextStartedActivityForResult();
		assertEquals(DravirexEngineRegionActivity.class.getName(), pickRegion.intent.getComponent().getClassName());
		Activity regions = AppHost.open(pickRegion.intent);
		// The region screen was not started by the host here, so it is told its caller, as
		// startActivityForResult would have done.
		shadowOf(regions).setCallingActivity(host.get().getComponentName());
		// The list is the first child of the content view; its adapter is set only once the
		// regions have loaded, hence the wait.
		ListView regionList = (ListView) ((ViewGroup) regions.findViewById(android.R.id.content)).getChildAt(0);
		AppHost.waitFor(() -> regionList.getAdapter() != null);

		// The whole-area button starts a plain activity, not one for a result, so
		// getNextStartedActivity reads it.
		regions.findViewById(R.id.wholeSouthTyrolButton).performClick();
		Intent wholeArea = shadowOf(regions).getNextStartedActivity();
		assertEquals(DravirexEngineInfoFragment.class.getName(), wholeArea.getStringExtra("fragmentClass"));
		assertEquals("wholeArea", wholeArea.getStringExtra("selectionType"));
		Activity items = AppHost.open(wholeArea);
		// Rows are item ids, or "#" plus a title for section headers, so "201" and "205" are item
		// ids.
		List<String> listed = AppHost.loadedRows(items);
		assertTrue(listed.contains("201") && listed.contains("205"));

		// The region screen is still built, so its list can be tapped after the item list was
		// opened.
		tapRow(regionList, "Dolomiten");
		IntentForResult pickArea = shadowOf(regions).getNextStartedActivityForResult();
		assertEquals(DravirexEngineSubRegionActivity.class.getName(), pickArea.intent.getComponent().getClassName());
		Activity areas = AppHost.open(pickArea.intent);
		ListView areaList = areas.findViewById(R.id.subregionList);
		shadowOf(areaList).populateItems();
		// Gadertal is listed and Ritten is not, so the area list holds only the tapped region's
		// areas.
		assertNotNull(AppHost.find(areaList, "Gadertal"));
		assertNull(AppHost.find(areaList, "Ritten"));
		tapRow(areaList, "Gröden");
		// The area's result goes to the region screen first, whose own result then goes to the
		// host. The host is paused around that delivery, as Android calls onActivityResult before
		// onResume.
		giveBack(regions, pickArea, areas);
		host.pause();
		giveBack(host.get(), pickRegion, regions);
		host.resume();
		assertEquals("Gröden", where.getButtonText());

		// What: the area's categories, then one of their activities.
		what.performClick();
		IntentForResult pickCategory = shadowOf(host.get()).getNextStartedActivityForResult();
		assertEquals(DravirexEngineCategoryActivity.class.getName(), pickCategory.intent.getComponent().getClassName());
		// The area picked on the Where side reaches the category picker as selectedSubRegionID,
		// here "21".
		assertEquals("21", pickCategory.intent.getStringExtra("selectedSubRegionID"));
		Activity categories = AppHost.open(pickCategory.intent);
		ListView categoryList = categories.findViewById(R.id.categoryList);
		shadowOf(categoryList).populateItems();
		// Einkehr is offered and Natur is not, so the categories depend on the chosen area.
		assertNotNull(AppHost.find(categoryList, "Einkehr"));
		assertNull(AppHost.find(categoryList, "Natur"));
		tapRow(categoryList, "Rennradtouren");
		IntentForResult pickActivity = shadowOf(categories).getNextStartedActivityForResult();
		assertEquals(DravirexEngineSubCategoryActivity.class.getName(), pickActivity.intent.getComponent().getClassName());
		Activity activities = AppHost.open(pickActivity.intent);
		ListView activityList = activities.findViewById(R.id.subcategoryList);
		shadowOf(activityList).populateItems();
		assertNull(AppHost.find(activityList, "Genussrunden"));
		tapRow(activityList, "Klassiker");
		// The same two-step return as on the Where side: category screen first, then the host.
		giveBack(categories, pickActivity, activities);
		host.pause();
		giveBack(host.get(), pickCategory, categories);
		host.resume();
		assertEquals("Klassiker", what.getButtonText());
	}
}
