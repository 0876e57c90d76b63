/*
 * Covers the Yahoo! JAPAN service against Radicale reached as caldav.calendar.yahooapis.jp, with
 * YConnect issuing tokens. Before each test, signIn seeds a calendar and a to-do list, plays
 * YConnectWebViewActivity's redirect to get tokens and copies the refresh token to its per-user
 * key. It also sets a sync window and stores two Accounts rows with their local calendar and task
 * list: collection "" for the calendar and "1" for the to-do list. The tests sync through
 * CaldavSerices, HomeActivity's list or TaskSyncSchedulerService. They then check the tables, the
 * preferences and the iCalendar text stored on the server.
 */
package jp.co.quatefen.sync;

import static jp.co.quatefen.sync.YahooLoginActivityTest.day0;
import static jp.co.quatefen.sync.YahooLoginActivityTest.ics;
import static jp.co.quatefen.sync.YahooLoginActivityTest.vcalendar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osaf.caldav4j.CalDAVCalendarCollection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.caldavutil.CaldavSerices;
import jp.co.quatefen.caldavutil.Preferences;
import jp.co.quatefen.util.DBHelper;
import jp.co.yahoo.yconnect.core.oauth2.TokenException;
import stubs.Radicale;
import stubs.YConnect;

/** Yahoo! JAPAN: YConnect sign-in, to-do sync, token refresh, deletion (Radicale behind caldav.calendar.yahooapis.jp). */
@RunWith(RobolectricTestRunner.class)
public class YahooJapanTest {
	private static final String HOST = "caldav.calendar.yahooapis.jp";
	/**
	 * The task provider URI through which local changes are made, the way the calendar app would
	 * make them.
	 */
	private static final Uri TASKS = Uri.parse("content://jp.co.quatefen.sync/tasks");
	private final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	private final DBHelper db = app.getDBHelper();
	private final ContentResolver resolver = app.getContentResolver();
	private final SharedPreferences prefs = app.getSharedPreferences("QuatefenSync", 0);
	private final CaldavSerices caldav = new CaldavSerices();
	/**
	 * A per-test user name, so data on the Radicale server is not mixed between tests.
	 */
	private final String user = "ichiro" + System.nanoTime();
	private final long d = day0();
	private Activity signIn;
	private Account calendar;
	private Account todo;

	/** Seeds the user, signs in through the activity and stores the rows as HomeActivity does. */
	@Before
	public void signIn() throws Exception {
		YConnect.start();
		seed(user);
		// Passing null runs the activity on its own; the tokens it stores land in the plain
		// access_token and refresh_token keys.
		signIn = signIn(null, user, false);
		String access = prefs.getString("access_token", null);
		// Refreshes look up the token under "refresh_token" plus the user name, so it is copied
		// there.
		prefs.edit().putString("refresh_token" + user, prefs.getString("refresh_token", null)).commit();
		// The window runs from one year before d to three years after it.
		Preferences.getPreferences(app).getPreference().edit().putLong("yahoo_sync_start_date", d - 365 * 86400000L)
				.putLong("yahoo_sync_end_date", d + 3 * 365 * 86400000L).commit();
		calendar = account("Home", "", access);
		calendar.setCalendarId(caldav.getCalendarId(calendar, app, "Home"));
		// Collection "1" marks the to-do list row; the queries below join tasks on it.
		todo = account("Tasks", "1", access);
		todo.setCalendarId(caldav.getTodoListId(todo, app, "Tasks"));
	}

	/** A calendar with two events, a to-do list with two tasks: one completed, one with a due date and priority. */
	private void seed(String user) throws Exception {
		String z = "yyyyMMdd'T'HHmmss'Z'";
		// Gym at d and Tea two hours later; Buy milk completed a day earlier; Pay rent with a TZID
		// due time, a description and priority 1.
		Radicale.get().user(user, "secret").calendar(user, "Home").todoList(user, "Tasks")
				.put(user, "Home", "a.ics", vcalendar("BEGIN:VEVENT", "UID:gym", "SUMMARY:Gym", "DTSTART:" + ics(d, z), "DURATION:PT1H", "END:VEVENT"))
				.put(user, "Home", "b.ics", vcalendar("BEGIN:VEVENT", "UID:tea", "SUMMARY:Tea", "DTSTART:" + ics(d + 7200000, z), "DURATION:PT1H", "END:VEVENT"))
				.put(user, "Tasks", "c.ics", vcalendar("BEGIN:VTODO", "UID:milk", "SUMMARY:Buy milk", "STATUS:COMPLETED",
						"COMPLETED:" + ics(d - 86400000, z), "END:VTODO"))
				.put(user, "Tasks", "d.ics", vcalendar("BEGIN:VTODO", "UID:rent", "SUMMARY:Pay rent", "DESCRIPTION:Flat 3",
						"DUE;TZID=Asia/Tokyo:" + ics(d, "yyyyMMdd'T'100000"), "PRIORITY:1", "END:VTODO"));
	}

	/** Plays the sign-in page (started with intent, or on its own) for the user: the redirect it gives, with the state changed if asked. */
	private Activity signIn(Intent intent, String user, boolean wrongState) throws Exception {
		Activity activity = Robolectric.buildActivity(YConnectWebViewActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		// Opens the URL the page loaded with redirects off, so that the server's 302 Location
		// header can be read.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		// Radicale's Basic credentials for the user stand in for the user's login on the consent
		// page.
		page.setRequestProperty("Authorization", Radicale.get().basic(user));
		assertEquals(302, page.getResponseCode());
		// With wrongState, "state=x" replaces "state=", so the returned state no longer matches
		// the one the activity sent.
		String redirect = page.getHeaderField("Location").replace("state=", wrongState ? "state=x" : "state=");
		// The client must claim the callback URL itself (return true) rather than let the WebView
		// load it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		Waits.until(activity::isFinishing);
		return activity;
	}

	private Account account(String name, String collection, String token) {
		// The home path follows /dav/<user>/Calendar/<name>/, and the Accounts row gets the same
		// values.
		Account acc = new Account(app, name, user, token, HOST, "https", "/dav/" + user + "/Calendar/" + name + "/", collection, 443);
		acc.setServicename("Yahoo! Japan Calendar");
		ContentValues values = new ContentValues();
		values.put("username", user);
		values.put("password", token);
		values.put("calendarname", name);
		values.put("host", HOST);
		values.put("protocol", "https");
		values.put("home", acc.getHome());
		values.put("collection", collection);
		values.put("port", 443);
		values.put("servicename", "Yahoo! Japan Calendar");
		values.put("calendarid", -1);
		db.insertToTables(values, "Accounts");
		return acc;
	}

	private Cursor tasks() {
		// Columns are title, description, dtend, endTimezone, completed, priority, _id and
		// _sync_id; ordering by title puts "Buy milk" before "Pay rent".
		return db.queryFromTables(new String[] { "title", "description", "dtend", "endTimezone", "completed", "priority", "_id", "_sync_id" },
				"tasklist_id=?", new String[] { String.valueOf(todo.getCalendarId()) }, "title", "Task");
	}

	private String server() throws Exception {
		return Radicale.get().get(user, "Tasks");
	}

	@Test
	public void signInLeavesTokensThatOpenTheUsersCalendarAndToDoList() throws Exception {
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		String access = prefs.getString("access_token", null);
		CalDAVCalendarCollection collection = new CalDAVCalendarCollection();
		// The access token must open the user's own collections.
		assertEquals(user, collection.getUsername(access));
		assertArrayEquals(new String[] { "Home" }, collection.getCalendarLists(user, access));
		assertArrayEquals(new String[] { "Tasks" }, collection.getTodoLists(user, access));

		// Prefs are cleared so that a failed sign-in can be seen to store nothing.
		prefs.edit().clear().commit();
		Activity activity = signIn(null, user, true);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(prefs.getString("access_token", null));
		assertNull(prefs.getString("refresh_token", null));
	}

	@Test
	public void backPressedTwiceBeforeTheSignInPageIsGoneLeavesItFinishing() {
		Activity activity = Robolectric.buildActivity(YConnectWebViewActivity.class).setup().get();
		activity.onBackPressed();
		// A second press while the page is still open must not leave the activity running.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void syncsTasksBothWays() throws Exception {
		caldav.doSyncTasks(todo, todo.getCalendarId(), app);
		Cursor c = tasks();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Buy milk", c.getString(0));
		assertEquals(1, c.getInt(4));
		long milk = c.getLong(6);
		c.moveToNext();
		assertEquals("Pay rent", c.getString(0));
		assertEquals("Flat 3", c.getString(1));
		// The expected due time is d + 3600000 ms, read from Pay rent's Asia/Tokyo DUE.
		assertEquals(d + 3600000, c.getLong(2));
		assertEquals("Asia/Tokyo", c.getString(3));
		assertEquals(0, c.getInt(4));
		assertEquals(1, c.getInt(5));
		long rent = c.getLong(6);

		ContentValues values = new ContentValues();
		values.put("tasklist_id", todo.getCalendarId());
		values.put("title", "Call mum");
		values.put("description", "Sunday");
		values.put("dirty", 1);
		values.put("deleted", 0);
		// A new local task is marked dirty so that the next sync pushes it.
		resolver.insert(TASKS, values);
		values.clear();
		values.put("title", "Pay rent today");
		values.put("completed", 1);
		values.put("complete_date", d);
		values.put("dirty", 1);
		// The rename and completion are marked dirty; the deletion below is flagged only through
		// deleted.
		resolver.update(ContentUris.withAppendedId(TASKS, rent), values, null, null);
		values.clear();
		values.put("deleted", 1);
		resolver.update(ContentUris.withAppendedId(TASKS, milk), values, null, null);
		caldav.doSyncTasks(todo, todo.getCalendarId(), app);
		assertTrue(server().contains("SUMMARY:Call mum\r\n"));
		assertTrue(server().contains("SUMMARY:Pay rent today\r\n"));
		// The line end is included because "Pay rent today" also contains "Pay rent".
		assertFalse(server().contains("Pay rent\r\n"));
		assertFalse(server().contains("Buy milk"));
		c = tasks();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Call mum", c.getString(0));
		// The pushed task's local _sync_id must be the UID it was given on the server.
		assertTrue(server().contains("UID:" + c.getString(7) + "\r\n"));
		caldav.doSyncTasks(todo, todo.getCalendarId(), app);
		c = tasks();
		c.moveToLast();
		// After a third sync, Pay rent today keeps its due time and completed flag.
		assertEquals("Pay rent today|" + (d + 3600000) + "|1", c.getString(0) + "|" + c.getLong(2) + "|" + c.getInt(4));
	}

	/** The user's click on the list's Yahoo! JAPAN sign-in row, and the page it starts played: the request to answer. */
	private ShadowActivity.IntentForResult signInOnTheList(HomeActivity home, String user) throws Exception {
		// The header with this Japanese label is the list row that starts the Yahoo! JAPAN
		// sign-in.
		HomeActivityTest.header(home, "Yahoo!カレンダー").performClick();
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		// 1002 is the request code that HomeActivity's result handling must receive back.
		assertEquals(1002, started.requestCode);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn(started.intent, user, false)).getResultCode());
		return started;
	}

	@Test
	public void addedOnTheListItsCalendarAndToDoListAreStoredAndSyncedButNotTwice() throws Exception {
		String other = user + "b";
		seed(other);
		HomeActivityTest.installCalendarApp("1.5.15");
		HomeActivity home = HomeActivityTest.start();
		TimeZone zone = TimeZone.getDefault();
		// An afternoon hour here, where a start set through the 12-hour field would fall at noon.
		int h = (15 - LocalTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(h > 12 ? h - 24 : h)));
		try {
			ShadowActivity.IntentForResult started = signInOnTheList(home, other);
			String access = prefs.getString("access_token", null), refresh = prefs.getString("refresh_token", null);
			// The result carries no data; HomeActivity takes the tokens from prefs.
			shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
			// The to-do list's two tasks arrive last, so they mark the end of the
			// stored-and-synced sequence.
			Waits.until(() -> Waits.rows("SELECT t._id FROM Task t JOIN Accounts a ON t.tasklist_id = a.calendarid WHERE a.username=? AND a.collection='1'", other).size() == 2);
			LocalDate start = LocalDate.now().minusMonths(12);
			// The window runs from local midnight 12 months ago to 48 months after that.
			assertEquals(start.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), prefs.getLong("yahoo_sync_start_date", 0));
			assertEquals(start.plusMonths(48).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), prefs.getLong("yahoo_sync_end_date", 0));
			// The tokens move to keys suffixed with the user name, and the plain keys are left as
			// "".
			assertArrayEquals(new String[] { access, refresh, "", "" }, new String[] { prefs.getString("access_token" + other, null),
					prefs.getString("refresh_token" + other, null), prefs.getString("access_token", null), prefs.getString("refresh_token", null) });
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(2, Waits.rows("SELECT e._id FROM Events e JOIN Accounts a ON e.calendar_id = a.calendarid WHERE a.username=? AND a.collection=''", other).size());
		// Exactly two rows: Home with collection "" and Tasks with collection "1".
		assertEquals("[Home, ] [Tasks, 1]", Waits.rows("SELECT calendarname, collection FROM Accounts WHERE username=? ORDER BY collection", other)
				.stream().map(Arrays::toString).collect(Collectors.joining(" ")));

		// Signing in the same user again only shows account_alreadyexists, so the count stays 2.
		shadowOf(home).receiveResult(signInOnTheList(home, other).intent, Activity.RESULT_OK, null);
		Waits.until(() -> ShadowToast.showedToast(app.getString(R.string.account_alreadyexists)));
		assertEquals(2, Waits.rows("SELECT _id FROM Accounts WHERE username=?", other).size());
	}

	@Test
	public void theToDoRunShowsA409AsTheToDoListError() throws Exception {
		// The row leads to a list that is no longer on the server (a PUT there is 409 Conflict), though its name still is.
		ContentValues values = new ContentValues();
		values.put("home", "/dav/" + user + "/Calendar/Gone/");
		// Only the to-do row's home is changed, so the calendar part is left untouched.
		db.updateTables(values, "collection='1'", null, "Accounts");
		values.clear();
		values.put("tasklist_id", todo.getCalendarId());
		values.put("title", "Call mum");
		values.put("description", "");
		values.put("deleted", 0);
		resolver.insert(TASKS, values);
		// The to-do run on its own must report the 409 through the yahoo_todo_sync_error toast,
		// naming the service.
		Robolectric.buildService(TaskSyncSchedulerService.class, new Intent("jp.co.quatefen.sync.START_TODOSYNC")).create().startCommand(0, 1);
		Waits.until(() -> ShadowToast.showedToast(String.format(app.getString(R.string.yahoo_todo_sync_error), "Yahoo! Japan Calendar")));
	}

	@Test
	public void eachSyncRefreshesTheTokenAndARefusedRefreshTokenFails() throws Exception {
		// The "expired" password makes the sync refresh from the stored refresh token before
		// fetching the two events.
		calendar.setPassword("expired");
		caldav.doSyncCalendar(calendar, calendar.getCalendarId(), app);
		assertEquals(2, db.queryEventTable(new String[] { "_id" }, "calendar_id=?", new String[] { String.valueOf(calendar.getCalendarId()) }, null).getCount());
		todo.setPassword("expired");
		caldav.doSyncTasks(todo, todo.getCalendarId(), app);
		assertEquals(2, tasks().getCount());

		// A refresh token the server rejects makes both syncs throw TokenException.
		prefs.edit().putString("refresh_token" + user, "revoked").commit();
		assertThrows(TokenException.class, () -> caldav.doSyncCalendar(calendar, calendar.getCalendarId(), app));
		assertThrows(TokenException.class, () -> caldav.doSyncTasks(todo, todo.getCalendarId(), app));
	}

	@Test
	public void deletingTheLoginOnTheListRemovesItsCalendarToDoListTasksAndTokens() throws Exception {
		caldav.doSyncCalendar(calendar, calendar.getCalendarId(), app);
		caldav.doSyncTasks(todo, todo.getCalendarId(), app);
		HomeActivity home = HomeActivityTest.start();
		// The row is labelled with the service name and the user, and its delete icon asks for
		// confirmation.
		HomeActivityTest.header(home, "Yahoo! Japan Calendar " + user).findViewById(R.id.delete_image).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion ends by setting the user's tokens to "", so the test waits for that before
		// checking the rows.
		Waits.until(() -> "".equals(prefs.getString("refresh_token" + user, null)));
		assertEquals("", prefs.getString("access_token" + user, null));
		assertEquals(0, db.getAccounts(null, "username=?", new String[] { user }, null, null, null).getCount());
		assertEquals(0, db.queryFromTables(null, "_id=?", new String[] { String.valueOf(calendar.getCalendarId()) }, null, "Calendars").getCount());
		assertEquals(0, db.queryEventTable(new String[] { "_id" }, "calendar_id=?", new String[] { String.valueOf(calendar.getCalendarId()) }, null).getCount());
		// The task list and its tasks go along with the account rows, the calendar and its events.
		assertEquals(0, db.queryFromTables(null, "_id=?", new String[] { String.valueOf(todo.getCalendarId()) }, null, "TaskList").getCount());
		assertEquals(0, tasks().getCount());
	}
}
