/*
 * Tests the Moves daily-summary sync end to end under Robolectric. seed() starts a Moves server
 * through MovesStandIn with the login activity's client id and secret, and adds five activities
 * over the last three days. The first test signs in through HomeActivity and MovesLoginActivity.
 * The second test stores the Accounts row itself with addAccount and then runs sync(), which reads
 * that row back and drives MovesCore as the app does. Results are checked in the Events and
 * Accounts tables and in the server's refreshGrants counter.
 */
package jp.co.quatefen.sync;

import static jp.co.quatefen.sync.FitbitTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.moves.MovesCore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.MovesStandIn;

@RunWith(RobolectricTestRunner.class)
public class MovesTest {
	/**
	 * Serves as the server's user, and as the stored account's username and collection.
	 */
	private static final String USER = "23138311640030064";
	private final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	private MovesStandIn moves;

	/**
	 * Gives the date `back` days before today as yyyyMMdd; the assertions look up each day's event
	 * by this string as its _sync_id.
	 */
	private static String day(int back) {
		return LocalDate.now().minusDays(back).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	@Before
	public void seed() throws Exception {
		// A fresh server for each test, set up with the app's own client id and secret so that its
		// sign-in and refresh requests are accepted.
		moves = MovesStandIn.start(MovesLoginActivity.mClientID, MovesLoginActivity.mClientSecret, Long.parseLong(USER));
		// The expected texts show the numbers as seconds, metres and steps: 1200 s, 4000 m and
		// 3600 steps for day 0's run, shown as 2.49mi because 4000 / 1609.344 ≈ 2.485.
		moves.addActivity(day(0), "walking", 754, 2500, 3200);
		moves.addActivity(day(0), "running", 1200, 4000, 3600);
		moves.addActivity(day(1), "walking", 600, 1000, 1400);
		// Zero steps, and the expected day-1 description has no Steps line for cycling.
		moves.addActivity(day(1), "cycling", 1800, 9000, 0);
		moves.addActivity(day(2), "walking", 300, 500, 700);
	}

	/** The row HomeActivity's addMovesAccount stores once its unit dialog is answered. */
	private void addAccount(String userName, String token, String userId, String unit) {
		ContentValues values = new ContentValues();
		values.put("username", userName);
		values.put("password", token);
		values.put("calendarname", app.getString(R.string.moves_mymoves));
		values.put("host", "https://api.moves-app.com/api/1.1");
		values.put("home", "/user/summary/daily");
		values.put("collection", userId);
		values.put("protocol", unit);
		values.put("servicename", "Moves");
		// sync() resolves the real local calendar through getCalendarId before syncing, so no
		// calendar needs to exist yet.
		values.put("calendarid", -1);
		app.getDBHelper().insertToTables(values, "Accounts");
	}

	/** Syncs the stored Moves row as HomeActivity and SyncSchedulerService do. */
	private void sync() throws Exception {
		// Reads the first Moves row by column position, so the indices depend on the Accounts
		// table's column order.
		Cursor c = app.getDBHelper().getAccounts(null, "servicename=?", new String[] { "Moves" }, null, null, null);
		c.moveToFirst();
		Account acc = new Account(app, c.getString(3), c.getString(1), c.getString(2), c.getString(4), c.getString(5),
				c.getString(6), c.getString(7), c.getInt(8));
		acc.setCalendarId(c.getLong(10));
		c.close();
		MovesCore core = new MovesCore();
		// getCalendarId runs first, and its result is the calendar that doSyncCalendar fills.
		core.doSyncCalendar(acc, core.getCalendarId(acc, app), app);
	}

	@Test
	public void signInFromItsRowThenTheUnitSavesTheAccountAndSyncsTheDailySummaries() throws Exception {
		// A fourth day with zero distance, for the last assertion.
		moves.addActivity(day(3), "walking", 605, 0, 800);
		HomeActivityTest.installCalendarApp("1.5.15");
		HomeActivity home = HomeActivityTest.start();
		HomeActivityTest.header(home, "Moves").performClick();
		Intent signIn = shadowOf(home).getNextStartedActivity();
		assertEquals(MovesLoginActivity.class.getName(), signIn.getComponent().getClassName());
		MovesLoginActivity login = Robolectric.buildActivity(MovesLoginActivity.class, signIn).setup().get();
		WebView webView = login.findViewById(R.id.webView);
		// The browser's part: the user allows, and the page redirects to the callback with a code.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		// With redirects off, the 302's Location header, which is the callback carrying the code,
		// can be handed to the WebView client the way a real page load would.
		page.setInstanceFollowRedirects(false);
		shadowOf(webView).getWebViewClient().onPageStarted(webView, page.getHeaderField("Location"), null);
		// The code exchange finishes the activity later; Waits keeps running the main looper until
		// it does.
		Waits.until(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		// A fresh sign-in stores a new expiry, so no refresh is due yet.
		assertFalse(MovesCore.isRefreshTokenNeeded(app));

		// The result goes back under the request code HomeActivity started the sign-in with; miles are chosen.
		shadowOf(home).receiveResult(signIn, Activity.RESULT_OK, result);
		AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the unit that the stored row below must show as "mi".
		shadowOf(units).clickOnItem(1);
		units.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// There is one event per day, so days 0 to 3 give four events.
		Waits.until(() -> Waits.rows("SELECT _id FROM Events").size() == 4);
		assertEquals(Arrays.asList(USER, result.getStringExtra("access_token"), USER, "mi", "Moves"),
				Arrays.asList(Waits.rows("SELECT username, password, collection, protocol, servicename FROM Accounts").get(0)));
		// Running's 4000 m becomes 2.49mi and walking's 2500 m becomes 1.55mi; Run is listed first
		// even though walking was added first.
		assertEquals("Run 3600 steps 2.49mi/Walk 3200 steps 1.55mi", query("SELECT title FROM Events WHERE _sync_id=?", day(0)));
		// Cycling's 1800 s becomes 30.00 min and its 9000 m becomes 5.59mi; walking's 600 s
		// becomes 10.00 min and its 1000 m becomes 0.62mi.
		assertEquals("Cycling\nDistance: 5.59mi\nDuration: 30.00 min\n\nWalking\nSteps: 1400 steps\nDistance: 0.62mi\nDuration: 10.00 min\n\n",
				query("SELECT description FROM Events WHERE _sync_id=?", day(1)));
		// A summary without a distance shows none.
		assertEquals(Arrays.asList("Walk 800 steps ", "Walking\nSteps: 800 steps\nDuration: 10.05 min\n\n"),
				Arrays.asList(Waits.rows("SELECT title, description FROM Events WHERE _sync_id=?", day(3)).get(0)));
	}

	@Test
	public void anExpiredTokenIsRefreshedNearItsExpiryAndKeptForTheNextSync() throws Exception {
		// Judging by the test's name and the 401 comment below, this grant's access token is
		// already expired on the server.
		JSONObject old = moves.grant(-60);
		addAccount(USER, old.getString("access_token"), USER, "km");
		// Stores 172800 seconds (2 × 24 × 3600) as the expiry, with the refresh token, where
		// MovesCore reads them.
		MovesCore.setAccessExpiryInPreference(String.valueOf(2 * 24 * 3600), old.getString("refresh_token"), app);
		sync();
		// The first sync refreshes once and writes days 0 to 2, which is three events.
		assertEquals(1, moves.refreshGrants.get());
		assertEquals("3", query("SELECT count(*) FROM Events"));
		// The refreshed access token replaces the row's password.
		assertNotEquals(old.getString("access_token"), query("SELECT password FROM Accounts"));

		sync();
		// The second sync reuses the stored token, so no new grant is made.
		assertEquals(1, moves.refreshGrants.get());

		// With its expiry stored as far off, the server's 401 refreshes the token all the same.
		ContentValues expired = new ContentValues();
		// Swaps in another expired token directly in the row, leaving the stored expiry untouched.
		expired.put("password", moves.grant(-60).getString("access_token"));
		app.getDBHelper().updateTables(expired, "servicename=?", new String[] { "Moves" }, "Accounts");
		sync();
		// The refresh count rises to 2 only because the server rejected the token.
		assertEquals(2, moves.refreshGrants.get());
	}
}
