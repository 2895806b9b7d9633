/*
 * Exercises the detail screen for several kinds of items. It covers the action-bar tabs, the HTML
 * template the screen fills and loads into a WebView, and the nearby-items list under the page. It
 * also covers the links the page hands to its WebViewClient, downloading and deleting a tour's
 * files, recovery when an id is missing from the device data, and a photo upload after login.
 * Every test first starts the app to its menu. The helpers then find views by walking the window,
 * wait on the shadowed WebView's last loaded data, and read intents and dialogs from Robolectric's
 * shadows.
 */
package com.dravirex.engine.detail;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dravirex.engine.common.DravirexEngineCommon;
import com.dravirex.engine.loginactivity.DravirexEngineLoginActivity;
import com.dravirex.engine.sentresbeans.DravirexEngineBean;
import com.dravirex.engine.utils.DravirexGalleryViewPager;
import com.facebook.FacebookActivity;
import com.melrotix.roadbike.AppHost;
import com.melrotix.roadbike.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DravirexEngineDetailFragmentTest {

	private Activity menu;

	/** Data checked for updates a minute ago. */
	@Before
	public void startApp() {
		// Recording a check as just done keeps the startup update dialog from appearing over the
		// screens under test.
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("last_update_check", System.currentTimeMillis() / 1000).commit();
		menu = AppHost.startToMenu();
	}

	@Test
	public void tourRowOpensTabsPageGalleryAndNearbyItems() {
		// 245 minutes is what the page must render as 4:05h.
		AppHost.setTourMinutes("101", 245);
		Activity list = AppHost.open(AppHost.tap(menu, menu.getString(R.string.launchTiles_tours)));
		AppHost.waitFor(() -> !AppHost.rows(list).isEmpty());
		SherlockFragmentActivity d = (SherlockFragmentActivity) AppHost.open(AppHost.tap(list, "Sellaronda"));
		assertEquals(asList("Details", "Karte", "Höhenprofil"), tabs(d));
		String page = page(d);
		assertTrue(page, page.contains("<h1>Sellaronda</h1>") && page.contains("53.5km") && page.contains("4:05h") && page.contains("Anna Pichler, Verlag Bergstraße"));
		// No template placeholder may be left unreplaced in the finished page.
		assertFalse(page, page.matches("(?s).*\\b(TITLE|DESCRIPTION|DURATION|BOOK)\\b.*"));
		// The list holding the WebView row stays invisible until the page signals readiness
		// through the ready link.
		ListView content = (ListView) webView(d).getParent().getParent();
		assertEquals(View.INVISIBLE, content.getVisibility());
		link(d, "ready://ready");
		assertEquals(View.VISIBLE, content.getVisibility());
		assertEquals(2, ((DravirexGalleryViewPager) first(d.getWindow().getDecorView(), DravirexGalleryViewPager.class)).getAdapter().getCount());
		List<String> nearby = new ArrayList<>();
		// Starts at 1, past the first row. Section headers are recorded as # plus their title, and
		// items by their id.
		for (int i = 1; i < content.getAdapter().getCount(); i++) {
			DravirexEngineBean bean = (DravirexEngineBean) content.getAdapter().getItem(i);
			nearby.add(bean.isSectionHeader() ? "#" + bean.getTile() : bean.getId());
		}
		assertEquals(asList("#Hotels", "201", "#Pensionen", "202", "#Radgeschäfte", "209", "#Restaurants", "203", "#Artikel", "301"), nearby);
		// Position 2 is the first hotel, 201, which opens its own detail screen with detail type
		// 2.
		content.performItemClick(null, 2, 0);
		Intent next = shadowOf(d).getNextStartedActivity();
		assertEquals("201", next.getStringExtra("id"));
		assertEquals(2, next.getIntExtra("detail_type", -1));
	}

	@Test
	public void eachKindOfItemGetsItsTabsAndFilledTemplate() {
		// Each row holds an id, a detail type, text the page must contain, and the expected tabs.
		// The id is the assertion message, so a failing row is named.
		Object[][] items = { { "202", 2, "Pension Pralongià", asList("Details", "Karte") },
				{ "201", 2, "+39 0471 000201", asList("Details", "Karte") }, { "301", 5, "Ein Tag an der Sella", asList("Details") },
				{ "1", 0, "Dolomiten", asList("Details") }, { "21", 6, "Gröden", asList("Details") },
				{ "104", 1, "Würzjoch", asList("Details", "Karte") } };
		for (Object[] item : items) {
			SherlockFragmentActivity d = open((String) item[0], (Integer) item[1]);
			String page = page(d);
			assertEquals((String) item[0], item[3], tabs(d));
			assertTrue(page, page.contains((String) item[2]));
			assertFalse(page, page.matches("(?s).*\\b(TITLE|DESCRIPTION|SUBCATEGORY|TEL_BUTTON|EMAIL_BUTTON)\\b.*"));
		}
	}

	@Test
	public void pageLinksStartTheirIntents() {
		// A fix must exist before the route link, which uses it as the start address next to the
		// item's coordinates.
		shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(AppHost.fix(46.498, 11.354, 0));
		SherlockFragmentActivity d = open("201", 2);
		page(d);
		assertEquals(Intent.ACTION_DIAL + " tel:+39 0471 000201", action(link(d, "call")));
		assertEquals(Intent.ACTION_DIAL + " tel:+39 333 0000201", action(link(d, "mobilecall")));
		assertEquals("info@sellablick.example", link(d, "mail_to").getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(Intent.ACTION_VIEW + " http://localhost:18080/files/pages/poi_201.html", action(link(d, "homepage")));
		assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?saddr=46.498,11.354&daddr=46.5575,11.758", action(link(d, "show_route")));
		// the install-time grant of the manifest's INTERNET permission, which the Facebook SDK checks
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		assertEquals(FacebookActivity.class.getName(), link(d, "facebook_share").getComponent().getClassName());
		assertTrue(link(d, "twitter_share").getDataString().startsWith("https://twitter.com/intent/tweet?text=Hotel+Sellablick+-+http"));
		assertEquals("http://localhost:18080/files/pages/poi_201.html", link(d, "mail_share").getStringExtra(Intent.EXTRA_TEXT));

		SherlockFragmentActivity plain = open("202", 2);
		page(plain);
		// Item 202 has no e-mail address, so mail_to starts nothing and shows a warning instead.
		link(plain, "mail_to");
		assertEquals(plain.getString(R.string.DETAIL_NO_EMAIL_WARNING), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void menuDownloadsPhotosAndTrackAndDeleteRemovesThem() {
		SherlockFragmentActivity d = open("101", 1);
		page(d);
		File folder = new File(DravirexEngineCommon.DRAVIREX_DOWNLOAD_TOURS, "101");
		// The download action asks first; the wait ends once the action bar offers delete instead.
		clickAction(d, d.getString(R.string.DOWNLOAD_ITEM));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> actionView(d, d.getString(R.string.DELETE_ITEM)) != null);
		// two photos, the first thumb, the track and the profile image
		assertEquals(5, folder.list().length);
		clickAction(d, d.getString(R.string.DELETE_ITEM));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// Deleting removes the whole tour folder and swaps the action back to download.
		assertFalse(folder.exists());
		assertTrue(actionView(d, d.getString(R.string.DOWNLOAD_ITEM)) != null);
	}

	@Test
	public void idMissingInTheDeviceDataAsksUpdatesAndRetries() {
		// Id 105 is missing from the device data. Declining the first dialog leads to the update
		// question, and accepting that installs data containing the item, after which the page
		// loads.
		SherlockFragmentActivity d = open("105", 1);
		AppHost.waitFor(() -> d.getString(R.string.qrcode_db_too_old).equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor(() -> d.getString(R.string.UPDATE_ASK_DIALOG).equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(page(d).contains("<h1>Kalterer-See-Runde</h1>"));
	}

	@Test
	public void uploadPhotoAsksForLoginThenSendsThePictureWithItsComment() throws Exception {
		SherlockFragmentActivity d = open("101", 1);
		page(d);
		// Without a login token, the first upload attempt only asks the user to log in.
		link(d, "file:///upload_photo");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.PLEASE_LOGIN), shadowOf(prompt).getMessage());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		Activity login = AppHost.open(shadowOf(d).getNextStartedActivity());
		assertEquals(DravirexEngineLoginActivity.class, login.getClass());
		((TextView) login.findViewById(R.id.login_activity_login_field)).setText("rider");
		TextView password = login.findViewById(R.id.login_activity_password_field);
		password.setText("secret");
		// IME_ACTION_DONE on the password field submits the form; the wait ends once a token is
		// stored under the token preferences.
		password.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		AppHost.waitFor(() -> !d.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").isEmpty());

		File picture = new File(d.getCacheDir(), "picture.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A real 40x30 JPEG, so the uploaded file decodes as an image.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Uri uri = Uri.parse("content://gallery/image/7");
		// Resolves the content URI to the picture's path for any column, so the upload reads the
		// file just written.
		shadowOf(d.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public String getString(int column) {
				return picture.getPath();
			}
		});
		// Counts the comments already stored for tour 101, so the check holds whatever earlier
		// tests uploaded.
		int before = StandInServer.start().uploadComments("101").size();
		Intent chooser = link(d, "file:///upload_photo");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Returning the chooser result with the URI opens the upload dialog, whose text field
		// takes the comment.
		shadowOf(d).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		Dialog upload = ShadowDialog.getLatestDialog();
		((EditText) first(upload.getWindow().getDecorView(), EditText.class)).setText("Kehre 7 über dem Ratschingstal");
		AppHost.find(upload.getWindow().getDecorView(), d.getString(R.string.okay)).performClick();
		AppHost.waitFor(() -> d.getString(R.string.PHOTO_UPLOAD_SUCCESS).equals(message()));
		List<String> comments = StandInServer.start().uploadComments("101");
		assertEquals(before + 1, comments.size());
		// The new comment is appended after the earlier ones, at index before.
		assertEquals("Kehre 7 über dem Ratschingstal", comments.get(before));
	}

	/**
	 * The id and detail_type extras are what the screen reads to choose its item.
	 */
	private static SherlockFragmentActivity open(String id, int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DravirexEngineDetailFragmentManager.class);
		return (SherlockFragmentActivity) AppHost.open(intent.putExtra("id", id).putExtra("detail_type", type));
	}

	/**
	 * Tab titles, in action-bar order.
	 */
	private static List<String> tabs(SherlockFragmentActivity d) {
		ActionBar bar = d.getSupportActionBar();
		List<String> tabs = new ArrayList<>();
		for (int i = 0; i < bar.getTabCount(); i++) {
			tabs.add(bar.getTabAt(i).getText().toString());
		}
		return tabs;
	}

	/** The filled template once the fragment has loaded it. */
	private static String page(Activity d) {
		// The wait needs both the WebView and a loadDataWithBaseURL call, because the template is
		// loaded only after the view exists.
		AppHost.waitFor(() -> webView(d) != null && shadowOf(webView(d)).getLastLoadDataWithBaseURL() != null);
		return shadowOf(webView(d)).getLastLoadDataWithBaseURL().data;
	}

	/** Hands a page link to the fragment's WebViewClient, as the page would, and returns the intent it starts. */
	private static Intent link(Activity d, String url) {
		// The assertion requires the client to claim the URL. getNextStartedActivity then returns
		// null when the link started no activity, as with a warning dialog.
		assertTrue(shadowOf(webView(d)).getWebViewClient().shouldOverrideUrlLoading(webView(d), url));
		AppHost.idle();
		return shadowOf(d).getNextStartedActivity();
	}

	private static String action(Intent intent) {
		// Joins the action and the data URI with a space, for example ACTION_DIAL followed by the
		// tel: number.
		return intent.getAction() + " " + intent.getData();
	}

	private static WebView webView(Activity d) {
		return (WebView) first(d.getWindow().getDecorView(), WebView.class);
	}

	/**
	 * Depth-first search in child order. It returns the view itself if it matches, otherwise the
	 * first match among its descendants, otherwise null.
	 */
	private static View first(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = first(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The action-bar icon with the given title. */
	private static View actionView(Activity d, String title) {
		ArrayList<View> views = new ArrayList<>();
		// Matches on content description, which is where the action-bar icons carry their titles;
		// returns the first match, or null.
		d.getWindow().getDecorView().findViewsWithText(views, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return views.isEmpty() ? null : views.get(0);
	}

	private static void clickAction(Activity d, String title) {
		actionView(d, title).performClick();
		AppHost.idle();
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert dialog is showing, which is why callers write
		// expected.equals(message()).
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
