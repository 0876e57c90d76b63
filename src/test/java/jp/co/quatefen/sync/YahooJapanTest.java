package jp.co.quatefen.sync;

import static jp.co.quatefen.sync.YahooLoginActivityTest.day0;
import static jp.co.quatefen.sync.YahooLoginActivityTest.ics;
import static jp.co.quatefen.sync.YahooLoginActivityTest.vcalendar;
import static jp.co.quatefen.sync.YahooLoginActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osaf.caldav4j.CalDAVCalendarCollection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
	private static final Uri TASKS = Uri.parse("content://jp.co.quatefen.sync/tasks");
	private final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	private final DBHelper db = app.getDBHelper();
	private final ContentResolver resolver = app.getContentResolver();
	private final SharedPreferences prefs = app.getSharedPreferences("QuatefenSync", 0);
	private final CaldavSerices caldav = new CaldavSerices();
	private final String user = "ichiro" + System.nanoTime();
	private final long d = day0();
	private Activity signIn;
	private Account calendar;
	private Account todo;

	/** Seeds the user, signs in through the activity and stores the rows as HomeActivity does. */
	@Before
	public void signIn() throws Exception {
		YConnect.start();
		String z = "yyyyMMdd'T'HHmmss'Z'";
		Radicale.get().user(user, "secret").calendar(user, "Home").todoList(user, "Tasks")
				.put(user, "Home", "a.ics", vcalendar("BEGIN:VEVENT", "UID:gym", "SUMMARY:Gym", "DTSTART:" + ics(d, z), "DURATION:PT1H", "END:VEVENT"))
				.put(user, "Home", "b.ics", vcalendar("BEGIN:VEVENT", "UID:tea", "SUMMARY:Tea", "DTSTART:" + ics(d + 7200000, z), "DURATION:PT1H", "END:VEVENT"))
				.put(user, "Tasks", "c.ics", vcalendar("BEGIN:VTODO", "UID:milk", "SUMMARY:Buy milk", "STATUS:COMPLETED",
						"COMPLETED:" + ics(d - 86400000, z), "END:VTODO"))
				.put(user, "Tasks", "d.ics", vcalendar("BEGIN:VTODO", "UID:rent", "SUMMARY:Pay rent", "DESCRIPTION:Flat 3",
						"DUE;TZID=Asia/Tokyo:" + ics(d, "yyyyMMdd'T'100000"), "PRIORITY:1", "END:VTODO"));
		signIn = signIn(false);
		String access = prefs.getString("access_token", null);
		prefs.edit().putString("refresh_token" + user, prefs.getString("refresh_token", null)).commit();
		Preferences.getPreferences(app).getPreference().edit().putLong("yahoo_sync_start_date", d - 365 * 86400000L)
				.putLong("yahoo_sync_end_date", d + 3 * 365 * 86400000L).commit();
		calendar = account("Home", "", access);
		calendar.setCalendarId(caldav.getCalendarId(calendar, app, "Home"));
		todo = account("Tasks", "1", access);
		todo.setCalendarId(caldav.getTodoListId(todo, app, "Tasks"));
	}

	/** Plays the sign-in page for the user: the redirect it gives, with the state changed if asked. */
	private Activity signIn(boolean wrongState) throws Exception {
		Activity activity = Robolectric.buildActivity(YConnectWebViewActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		page.setRequestProperty("Authorization", Radicale.get().basic(user));
		assertEquals(302, page.getResponseCode());
		String redirect = page.getHeaderField("Location").replace("state=", wrongState ? "state=x" : "state=");
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		waitFor(activity::isFinishing);
		return activity;
	}

	private Account account(String name, String collection, String token) {
		Account acc = new Account(app, name, user, token, HOST, "https", "/dav/" + user + "/Calendar/" + name + "/", collection, 443);
		acc.setServicename("Yahoo! Japan Calendar");
		ContentValues values = new ContentValues();
		values.put("username", user);
		values.put("password", token);
		values.put("calendarname", name);
		values.put("host", HOST);
		values.put("collection", collection);
		values.put("servicename", "Yahoo! Japan Calendar");
		values.put("calendarid", -1);
		db.insertToTables(values, "Accounts");
		return acc;
	}

	private Cursor tasks() {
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
		assertEquals(user, collection.getUsername(access));
		assertArrayEquals(new String[] { "Home" }, collection.getCalendarLists(user, access));
		assertArrayEquals(new String[] { "Tasks" }, collection.getTodoLists(user, access));

		prefs.edit().clear().commit();
		Activity activity = signIn(true);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(prefs.getString("access_token", null));
		assertNull(prefs.getString("refresh_token", null));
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
		resolver.insert(TASKS, values);
		values.clear();
		values.put("title", "Pay rent today");
		values.put("dirty", 1);
		resolver.update(ContentUris.withAppendedId(TASKS, rent), values, null, null);
		values.clear();
		values.put("deleted", 1);
		resolver.update(ContentUris.withAppendedId(TASKS, milk), values, null, null);
		caldav.doSyncTasks(todo, todo.getCalendarId(), app);
		assertTrue(server().contains("SUMMARY:Call mum\r\n"));
		assertTrue(server().contains("SUMMARY:Pay rent today\r\n"));
		assertFalse(server().contains("Pay rent\r\n"));
		assertFalse(server().contains("Buy milk"));
		c = tasks();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Call mum", c.getString(0));
		assertTrue(server().contains("UID:" + c.getString(7) + "\r\n"));
	}

	@Test
	public void aConflictOnATaskWriteIsThe409Error() throws Exception {
		Radicale.get().delete(user, "Tasks", "");
		ContentValues values = new ContentValues();
		values.put("tasklist_id", todo.getCalendarId());
		values.put("title", "Call mum");
		values.put("description", "");
		values.put("deleted", 0);
		resolver.insert(TASKS, values);
		Exception e = assertThrows(Exception.class, () -> caldav.doSyncTasks(todo, todo.getCalendarId(), app));
		assertEquals("409 error", e.getMessage());
	}

	@Test
	public void eachSyncRefreshesTheTokenAndARefusedRefreshTokenFails() throws Exception {
		calendar.setPassword("expired");
		caldav.doSyncCalendar(calendar, calendar.getCalendarId(), app);
		assertEquals(2, db.queryEventTable(new String[] { "_id" }, "calendar_id=?", new String[] { String.valueOf(calendar.getCalendarId()) }, null).getCount());
		todo.setPassword("expired");
		caldav.doSyncTasks(todo, todo.getCalendarId(), app);
		assertEquals(2, tasks().getCount());

		prefs.edit().putString("refresh_token" + user, "revoked").commit();
		assertThrows(TokenException.class, () -> caldav.doSyncCalendar(calendar, calendar.getCalendarId(), app));
		assertThrows(TokenException.class, () -> caldav.doSyncTasks(todo, todo.getCalendarId(), app));
	}

	@Test
	public void deletingTheLoginRemovesItsCalendarToDoListAndTasks() throws Exception {
		caldav.doSyncCalendar(calendar, calendar.getCalendarId(), app);
		caldav.doSyncTasks(todo, todo.getCalendarId(), app);
		db.deleteAccounts(new ArrayList<Account>(Arrays.asList(calendar, todo)), app);
		assertEquals(0, db.getAccounts(null, "username=?", new String[] { user }, null, null, null).getCount());
		assertEquals(0, db.queryFromTables(null, "_id=?", new String[] { String.valueOf(calendar.getCalendarId()) }, null, "Calendars").getCount());
		assertEquals(0, db.queryEventTable(new String[] { "_id" }, "calendar_id=?", new String[] { String.valueOf(calendar.getCalendarId()) }, null).getCount());
		assertEquals(0, db.queryFromTables(null, "_id=?", new String[] { String.valueOf(todo.getCalendarId()) }, null, "TaskList").getCount());
		assertEquals(0, tasks().getCount());
	}
}
