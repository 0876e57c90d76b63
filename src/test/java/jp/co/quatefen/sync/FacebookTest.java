/*
 * Robolectric tests for the Facebook client and its sync into the calendar database, run against a
 * fake Graph server. seed gives user 1001 four posts one minute apart, friends 1002 and 1003, and
 * one post by 1002. account writes a matching Accounts row and builds the Account the sync code
 * takes. authorize opens the sign-in dialog, and the tests feed its WebView client redirect URLs
 * or load errors, recording listener callbacks in events to compare their order. The sync tests
 * run FacebookCore directly and read the stored events and extended properties through SQL.
 */
package jp.co.quatefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.facebook.DialogError;
import jp.co.quatefen.facebook.Facebook;
import jp.co.quatefen.facebook.FacebookCore;
import jp.co.quatefen.facebook.FacebookError;
import jp.co.quatefen.facebook.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.FacebookStandIn;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Longer than 49 characters, so its event title is cut and gets an ellipsis.
	 */
	static final String LONG_STATUS = "Spent the whole afternoon in the library reading about old castles";
	/**
	 * Base post time in epoch milliseconds. Each later post is offset from it by whole minutes.
	 */
	static final long T = 1400000000000L;
	final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	/**
	 * Callback names in arrival order. The dialog tests compare the whole list as a string.
	 */
	final List<String> events = new ArrayList<String>();
	FacebookStandIn fb;
	WebView webView;

	/** A user with statuses, a photo and a link, and two friends (one of whom posted). */
	static FacebookStandIn seed() throws Exception {
		FacebookStandIn fb = FacebookStandIn.start();
		fb.addUser("1001", "Hanako Sato");
		fb.addUser("1002", "Taro Suzuki");
		fb.addUser("1003", "Jiro Tanaka");
		fb.befriend("1001", "1003");
		fb.befriend("1001", "1002");
		fb.addStatus("1001", "s1", T, "Hello from Tokyo");
		fb.addStatus("1001", "s2", T + 60000, LONG_STATUS);
		fb.addPhoto("1001", "ph1", T + 120000, "Sunset");
		fb.addLink("1001", "l1", T + 180000, "https://example.org/news", "Worth reading");
		fb.addStatus("1002", "s3", T + 240000, "Taro here");
		return fb;
	}

	/** An Accounts row as HomeActivity (home "me?fields=statuses") or the friends screen saves it. */
	static Account account(QuatefenSync app, String name, String token, String home, String id) {
		ContentValues row = new ContentValues();
		row.put("username", "Hanako Sato");
		row.put("password", token);
		row.put("calendarname", name);
		row.put("host", "https://graph.facebook.com/");
		row.put("home", home);
		row.put("collection", id);
		row.put("servicename", "Facebook");
		row.put("calendarid", -1);
		app.getDBHelper().insertToTables(row, "Accounts");
		return new Account(app, name, "Hanako Sato", token, "https://graph.facebook.com/", null, home, id, 0);
	}

	@Before
	public void setUp() throws Exception {
		fb = seed();
	}

	/** Starts authorize on a screen and returns the client of the dialog's WebView; callbacks go to events. */
	private WebViewClient authorize() {
		// A blank activity set up on the spot hosts the dialog. The four permission names are
		// passed to the dialog request.
		facebook.authorize(Robolectric.buildActivity(Activity.class).setup().get(),
				new String[] { "offline_access", "user_photos", "user_friends", "user_status" }, new Facebook.DialogListener() {
					public void onComplete(Bundle values) {
						events.add("complete " + values.getString("access_token"));
					}

					public void onFacebookError(FacebookError e) {
						events.add("facebook error");
					}

					public void onError(DialogError e) {
						events.add("error");
					}

					public void onCancel() {
						events.add("cancel");
					}
				});
		return dialogClient();
	}

	/** The client of the WebView in the sign-in dialog last shown. */
	private WebViewClient dialogClient() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's WebView is the first child of its content view. Its client is what the
		// tests drive in place of real page loads.
		webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(webView).getWebViewClient();
	}

	@Test
	public void dialogRedirectCompletesAuthorizeAndMeGivesIdAndName() throws Exception {
		WebViewClient client = authorize();
		// The fake server turns the dialog URL the WebView last loaded into a success redirect for
		// user 1001. Returning true means the client handled the redirect itself.
		assertTrue(client.shouldOverrideUrlLoading(webView, fb.authorize(shadowOf(webView).getLastLoadedUrl(), "1001")));
		assertEquals("[complete " + facebook.getAccessToken() + "]", events.toString());
		assertTrue(facebook.isSessionValid());
		// Completing sign-in closes the dialog, and the saved token then works for a /me request.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		JSONObject me = Util.parseJson(facebook.request("/me", new Bundle(), "GET"));
		assertEquals("1001", me.optString("id"));
		assertEquals("Hanako Sato", me.optString("name"));
	}

	@Test
	public void addFromTheAccountScreenSavesSyncsAndOpensTheFriendsScreen() throws Exception {
		HomeActivityTest.installCalendarApp("1.5.15");
		HomeActivity home = HomeActivityTest.start();
		// Argument 5 starts Facebook sign-in from the home screen's add-account list.
		home.launchAddAccountsProcedure(5);
		dialogClient().shouldOverrideUrlLoading(webView, fb.authorize(shadowOf(webView).getLastLoadedUrl(), "1001"));
		// Saving and syncing run in the background before the friends screen opens, so the test
		// waits for the start.
		Waits.until(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(FacebookFriendsListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList("Hanako Sato", "1001", "me?fields=statuses", "Facebook"),
				Arrays.asList(Waits.rows("SELECT username, collection, home, servicename FROM Accounts").get(0)));
		// The four events are the statuses, photo and link of user 1001. The friend's post is not
		// in this calendar.
		assertEquals(4, Waits.rows("SELECT _id FROM Events").size());
	}

	@Test
	public void deniedFailedOrRefusedSignInCompletesNothing() throws Exception {
		// The three attempts map in order to cancel (access_denied), facebook error (another error
		// parameter) and error (a WebView load failure). None of them leaves a valid session.
		authorize().shouldOverrideUrlLoading(webView, "fbconnect://success?error=access_denied");
		authorize().shouldOverrideUrlLoading(webView, "fbconnect://success?error=server_error");
		authorize().onReceivedError(webView, -2, "host lookup", "https://m.facebook.com/dialog/oauth");
		assertEquals("[cancel, facebook error, error]", events.toString());
		assertFalse(facebook.isSessionValid());

		// With the token the fake server rejects, parsing the response must raise FacebookError
		// rather than return data.
		facebook.setAccessToken("refused");
		try {
			Util.parseJson(facebook.request("me", new Bundle()));
			fail("a refused token must fail");
		} catch (FacebookError expected) {
		}
	}

	@Test
	public void syncTurnsStatusesPhotosAndLinksIntoEvents() throws Exception {
		String token = fb.token("1001");
		FacebookCore core = new FacebookCore();
		Account me = account(app, app.getString(R.string.myposts), token, "me?fields=statuses", "1001");
		// The second sync must not duplicate anything, so the count below stays at four.
		long calId = core.getCalendarId(me, app);
		core.doSyncCalendar(me, calId, app);
		core.doSyncCalendar(me, calId, app);

		List<String[]> events = Waits.rows("SELECT _sync_id, title, description, dtstart, _id FROM Events WHERE calendar_id=? ORDER BY dtstart",
				String.valueOf(calId));
		assertEquals(4, events.size());
		assertEquals("I posted: Hello from Tokyo", events.get(0)[1]);
		assertEquals(String.valueOf(T), events.get(0)[3]);
		// The first 49 characters of the status are kept, followed by "…".
		assertEquals("I posted: " + LONG_STATUS.substring(0, 49) + "…", events.get(1)[1]);
		assertEquals("I posted: Sunset", events.get(2)[1]);
		// The description ends with the post's facebook.com link. The photo line has a space
		// before its newline, where the link post puts its URL.
		assertEquals("Posted: Sunset \nLink: http://www.facebook.com/ph1", events.get(2)[2]);
		assertEquals("Posted: Worth reading https://example.org/news\nLink: http://www.facebook.com/l1", events.get(3)[2]);
		// Ordered by name, the first property holds the user's picture and the second holds the
		// photo's. Both are resolved to the fake server's image address.
		List<String[]> props = Waits.rows("SELECT name, value FROM ExtendedProperties WHERE event_id=? ORDER BY name", events.get(2)[4]);
		// The icon URL is resolved to the picture's own address.
		assertEquals("https://graph.facebook.com/pictures/1001.gif", props.get(0)[1]);
		assertEquals("https://graph.facebook.com/pictures/ph1.gif", props.get(1)[1]);

		// Same token with collection 1002 and home "?fields=statuses", so the titles are prefixed
		// with the friend's name.
		Account friend = account(app, "Taro Suzuki" + app.getString(R.string.posts), token, "?fields=statuses", "1002");
		long friendCal = core.getCalendarId(friend, app);
		core.doSyncCalendar(friend, friendCal, app);
		assertEquals("Taro Suzuki posted: Taro here",
				Waits.rows("SELECT title FROM Events WHERE calendar_id=?", String.valueOf(friendCal)).get(0)[0]);

		// Changing the stored Account's token to one the server rejects makes doSyncCalendar throw
		// instead of completing silently.
		me.setPassword("refused");
		try {
			core.doSyncCalendar(me, calId, app);
			fail("a refused token must fail the sync");
		} catch (Exception expected) {
		}
	}
}
