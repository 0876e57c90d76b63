package jp.co.quatefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.flickr.FlickrCore;
import jp.co.quatefen.util.QuatefenPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FlickrStandIn;

@RunWith(RobolectricTestRunner.class)
public class FlickrTest {
	/**
	 * This title is long enough to be cut: event titles keep its first 49 characters and add an
	 * ellipsis.
	 */
	static final String LONG_TITLE = "A very long title for a photo that goes on for sixty letters";
	final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	FlickrStandIn flickr;
	FlickrStandIn.User alice, bob, carol;

	/** A user with three photos and two contacts with two photos each. */
	@Before
	public void seed() throws Exception {
		flickr = FlickrStandIn.start();
		alice = flickr.user("alice", "Alice Liddell");
		carol = flickr.user("carol", "Carol Ann");
		bob = flickr.user("Bob", "Bob Builder");
		alice.contacts.addAll(Arrays.asList(carol, bob));
		// The timestamps are 100 s apart, so each photo has its own start time and ordering by
		// dtstart gives posting order.
		alice.photo("Tea party", "At the hatter's", 1400000000L);
		alice.photo(LONG_TITLE, "", 1400000100L);
		alice.photo("Croquet", "With flamingos", 1400000200L);
		for (FlickrStandIn.User contact : alice.contacts) {
			contact.photo("First", "one", 1400000300L);
			contact.photo("Second", "two", 1400000400L);
		}
	}

	/** Column values of the rows a query on the app's database gives. */
	static List<String> column(Cursor cursor, int index) {
		List<String> values = new ArrayList<String>();
		// A null cursor gives an empty list, and any cursor that was read is closed.
		while (cursor != null && cursor.moveToNext())
			values.add(cursor.getString(index));
		if (cursor != null)
			cursor.close();
		return values;
	}

	List<String> titles(String calendarId) {
		return column(app.getDBHelper().queryEventTable(new String[] { "title" }, "calendar_id = ?", new String[] { calendarId }, "dtstart"), 0);
	}

	@Test
	public void addsTheAccountWithItsIconAndSyncsItsPhotosThenOpensTheContacts() throws Exception {
		// Without a calendar app of at least version 1.5.15, HomeActivity starts no sign-in.
		HomeActivityTest.installCalendarApp("1.5.15");
		HomeActivity home = HomeActivityTest.start();
		HomeActivityTest.header(home, "Flickr").performClick();
		Intent signIn = shadowOf(home).getNextStartedActivity();
		assertEquals(FlickrLoginActivity.class.getName(), signIn.getComponent().getClassName());
		FlickrLoginActivity activity = Robolectric.buildActivity(FlickrLoginActivity.class, signIn).setup().get();
		WebView web = activity.findViewById(R.id.webView);
		Waits.until(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The browser's part: alice, signed in, allows on the authorize page, which leads to the callback.
		flickr.signedIn = alice;
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the Location header (the app's callback URL) can be
		// handed to the WebView client as the next page.
		page.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
		// On the callback, the login screen saves the account, syncs its photos and finishes.
		Waits.until(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		Cursor account = app.getDBHelper().getAccounts(null, "collection = ?", new String[] { alice.nsid }, null, null, null);
		assertTrue(account.moveToFirst());
		assertEquals(Arrays.asList("alice", "Alice Liddell", alice.icon(), "acc_owner", "Flickr"),
				Arrays.asList(account.getString(1), account.getString(3), account.getString(5), account.getString(6), account.getString(9)));
		assertEquals(Arrays.asList("I posted: Tea party", "I posted: " + LONG_TITLE.substring(0, 49) + "…", "I posted: Croquet"),
				titles(account.getString(10)));
		// The result goes back under the request code HomeActivity started the sign-in with.
		shadowOf(home).receiveResult(signIn, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
		assertEquals(FlickrContactsListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void syncAddsANewPhotoOnceAndNeedsTheNetwork() throws Exception {
		String[] token = flickr.grant(alice);
		QuatefenPreferences.setContext(app);
		QuatefenPreferences.setPreference("oauth_token_secret", token[1]);
		Account acc = new Account(app, "Carol Ann's posts", "alice", token[0], "https://api.flickr.com/services/rest",
				carol.icon(), "Carol Ann", carol.nsid, 0);
		FlickrCore core = new FlickrCore();
		// getCalendarId gives this account's calendar, and it is called before any sync.
		long calId = core.getCalendarId(acc, app);
		core.doSyncCalendar(acc, calId, app);
		String id = carol.photo("Sunset", "Red sky", 1400000500L);
		// Syncing again after one new photo must add only that photo.
		core.doSyncCalendar(acc, calId, app);
		String cal = String.valueOf(calId);
		assertEquals(Arrays.asList("Carol Ann posted: First", "Carol Ann posted: Second", "Carol Ann posted: Sunset"), titles(cal));
		Cursor sunset = app.getDBHelper().queryEventTable(new String[] { "_id", "description" }, "_sync_id = ?", new String[] { id }, null);
		assertTrue(sunset.moveToFirst());
		assertEquals("Posted: Red sky\nLink: https://www.flickr.com/photos/" + carol.nsid + "/" + id, sunset.getString(1));
		// Ordered by name, the extended properties hold the contact's icon and the photo's image
		// URL.
		assertEquals(Arrays.asList(carol.icon(), "https://farm1.staticflickr.com/2/" + id + "_x.jpg"), column(app.getDBHelper()
				.queryFromTables(new String[] { "value" }, "event_id = ?", new String[] { sunset.getString(0) }, "name", "ExtendedProperties"), 0));

		// With every network marked disconnected, the next sync must fail with
		// UnknownHostException rather than pass without error.
		for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		try {
			core.doSyncCalendar(acc, calId, app);
			fail();
		} catch (UnknownHostException expected) {
		}
	}
}
