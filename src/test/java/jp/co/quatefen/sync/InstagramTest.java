package jp.co.quatefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.instagram.InstagramCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.InstagramStandIn;

@RunWith(RobolectricTestRunner.class)
public class InstagramTest {
	static final String LONG_CAPTION = "A very long caption about the walk along the river this morning";
	final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	InstagramStandIn ig;

	/** A user with four posts (one video, one long caption) following three users over two pages. */
	static InstagramStandIn seed() throws Exception {
		InstagramStandIn ig = InstagramStandIn.start();
		ig.addUser("501", "hanako_ig", "Hanako Sato");
		ig.addUser("502", "taro_ig", "Taro Suzuki");
		ig.addUser("503", "jiro_ig", "Jiro Tanaka");
		ig.addUser("504", "ken_ig", "");
		ig.addPost("501", "p1", 1400000000L, "image", "Cherry blossoms");
		// This is a video post, which is described as a video rather than a photo.
		ig.addPost("501", "p2", 1400000100L, "video", "Fireworks");
		ig.addPost("501", "p3", 1400000200L, "image", LONG_CAPTION);
		// A post with no caption still becomes an event.
		ig.addPost("501", "p4", 1400000300L, "image", null);
		ig.addPost("502", "t1", 1400000400L, "image", "Mount Fuji");
		// User 501 follows 503, 502 and 504.
		ig.follow("501", "503", "502", "504");
		// With two per page, the three followees take two pages, and the app must follow on to the
		// second one.
		ig.pageSize = 2;
		return ig;
	}

	/** The Accounts row HomeActivity saves for a signed-in user. */
	static Account mainAccount(QuatefenSync app, String token) {
		ContentValues row = new ContentValues();
		row.put("username", "hanako_ig");
		row.put("password", token);
		row.put("calendarname", app.getString(R.string.myinstagramposts));
		row.put("host", "https://api.instagram.com/v1/");
		row.put("home", "users/self/media/recent");
		row.put("collection", "501");
		row.put("servicename", "Instagram");
		// This stays -1 until InstagramCore.getCalendarId creates the calendar and stores its id
		// here.
		row.put("calendarid", -1);
		app.getDBHelper().insertToTables(row, "Accounts");
		// The returned Account mirrors the row, with the access token passed as its password.
		return new Account(app, row.getAsString("calendarname"), "hanako_ig", token, row.getAsString("host"), null,
				row.getAsString("home"), "501", 0);
	}

	@Before
	public void setUp() throws Exception {
		ig = seed();
	}

	private InstagramLoginActivity playSignIn(String redirect) throws Exception {
		InstagramLoginActivity activity = Robolectric.buildActivity(InstagramLoginActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		if (redirect == null)
			redirect = ig.authorize(shadowOf(webView).getLastLoadedUrl(), "501");
		// Passing the callback URL to onPageStarted is how the login screen sees the result and
		// finishes.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
		Waits.until(activity::isFinishing);
		return activity;
	}

	@Test
	public void signInReturnsTokenNameAndId() throws Exception {
		InstagramLoginActivity activity = playSignIn(null);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals("hanako_ig", data.getStringExtra("user_name"));
		assertEquals("501", data.getStringExtra("user_id"));
		// The returned token is one the service accepts.
		assertEquals(3, new InstagramCore().getFriendsList(data.getStringExtra("access_tocken"), null).size());
	}

	@Test
	public void deniedOrRefusedSignInReturnsNothing() throws Exception {
		// A callback carrying an error cancels the sign-in.
		InstagramLoginActivity denied = playSignIn(InstagramLoginActivity.mCallbackURL + "?error=access_denied");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());

		InstagramLoginActivity refused = playSignIn(InstagramLoginActivity.mCallbackURL + "?code=not-issued");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
		assertEquals(app.getString(R.string.error_occured_pleasetryagain), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addFromTheAccountScreenSavesSyncsAndOpensTheFolloweesScreen() throws Exception {
		HomeActivityTest.installCalendarApp("1.5.15");
		HomeActivity home = HomeActivityTest.start();
		home.launchAddAccountsProcedure(6);
		Intent signIn = shadowOf(home).getNextStartedActivity();
		assertEquals(InstagramLoginActivity.class.getName(), signIn.getComponent().getClassName());
		// The result goes back under the request code HomeActivity started the sign-in with.
		shadowOf(home).receiveResult(signIn, Activity.RESULT_OK, shadowOf(playSignIn(null)).getResultIntent());
		Waits.until(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(InstagramFollowersListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// After a good sign-in, HomeActivity saves the account, syncs its four posts and opens the
		// followee picker.
		assertEquals(Arrays.asList("hanako_ig", "501", "Instagram"), Arrays.asList(Waits.rows("SELECT username, collection, servicename FROM Accounts").get(0)));
		assertEquals(4, Waits.rows("SELECT _id FROM Events").size());

		// A token the service refuses: the sync fails with Instagram's own message.
		shadowOf(home).receiveResult(signIn, Activity.RESULT_OK,
				new Intent().putExtra("access_tocken", "refused").putExtra("user_name", "hanako_ig").putExtra("user_id", "501"));
		// With the refused token, an activity is still started, and the sync error toast follows.
		Waits.until(() -> shadowOf(home).peekNextStartedActivity() != null);
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.instagram_sync_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncTurnsRecentMediaIntoEvents() throws Exception {
		Account acc = mainAccount(app, ig.token("501"));
		InstagramCore core = new InstagramCore();
		long calId = core.getCalendarId(acc, app);
		// getCalendarId stores the new calendar's id in the account row.
		assertEquals(String.valueOf(calId), Waits.rows("SELECT calendarid FROM Accounts WHERE collection='501'").get(0)[0]);
		core.doSyncCalendar(acc, calId, app);
		// The second sync finds the same four posts and adds none.
		core.doSyncCalendar(acc, calId, app);

		List<String[]> events = Waits.rows("SELECT _sync_id, title, description, dtstart, _id FROM Events WHERE calendar_id=? ORDER BY _sync_id",
				String.valueOf(calId));
		assertEquals(4, events.size());
		assertEquals("I posted: Cherry blossoms", events.get(0)[1]);
		assertEquals("Posted a photo: Cherry blossoms\nLink: https://instagram.com/p/p1/", events.get(0)[2]);
		// dtstart is the post's time in seconds times 1000, here 1400000000 → 1400000000000.
		assertEquals("1400000000000", events.get(0)[3]);
		assertEquals("Posted a video: Fireworks\nLink: https://instagram.com/p/p2/", events.get(1)[2]);
		assertEquals("I posted: " + LONG_CAPTION.substring(0, 49) + "…", events.get(2)[1]);
		assertTrue(events.get(2)[2].contains(LONG_CAPTION));
		// The post with no caption gets only the bare prefix.
		assertEquals("I posted: ", events.get(3)[1]);
		List<String[]> props = Waits.rows("SELECT name, value FROM ExtendedProperties WHERE event_id=? ORDER BY name", events.get(1)[4]);
		assertEquals(2, props.size());
		// Ordered by name, the video's properties are the owner's picture and the post's own
		// picture.
		assertEquals("https://api.instagram.com/pictures/501.gif", props.get(0)[1]);
		assertEquals("https://api.instagram.com/pictures/p2.gif", props.get(1)[1]);

		acc.setPassword("refused");
		try {
			core.doSyncCalendar(acc, calId, app);
			fail("a refused token must fail the sync");
		} catch (Exception expected) {
		}
		// The failed sync leaves the earlier four events in place.
		assertEquals(4, Waits.rows("SELECT _id FROM Events WHERE calendar_id=?", String.valueOf(calId)).size());
	}
}
