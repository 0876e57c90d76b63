/*
 * Robolectric tests that sign in with CaldavSerices.setupAcc against a stub CalDAV server, set a
 * sync window around the test events, then drive doSyncCalendar. They compare the local event
 * table with the server's calendar text. signIn must run after the server already has the user and
 * the Home calendar. The first test covers upload, download, reminders, edits and deletions in
 * both directions; the second checks that a deletion on the server beats a local edit.
 */
package jp.co.quatefen.caldavutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.quatefen.sync.QuatefenSync;
import jp.co.quatefen.util.DBHelper;
import stubs.Radicale;

/** Two-way sync of a Yahoo Calendar (Radicale behind caldav.calendar.yahoo.com). */
@RunWith(RobolectricTestRunner.class)
public class CaldavSericesTest {
	private static final String EVENTS = "content://jp.co.quatefen.sync/events";
	private final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	private final DBHelper db = app.getDBHelper();
	private final ContentResolver resolver = app.getContentResolver();
	private final CaldavSerices caldav = new CaldavSerices();
	/**
	 * nanoTime keeps the user, and with it its account rows and server calendar, unique for each
	 * test instance.
	 */
	private final String user = "jiro" + System.nanoTime() + "@yahoo.com";
	/**
	 * Events start a week ahead, well inside the window signIn sets (one year back to three years
	 * forward of this start).
	 */
	private final long start = System.currentTimeMillis() + 7 * 86400000L;
	private Account account;

	private String event(String uid, String title) {
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Lines end in CRLF as iCalendar requires; DTSTART is in UTC with a one-hour DURATION,
		// which the Dinner check reads back as dtend - dtstart = 3600000.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nSUMMARY:" + title
				+ "\r\nDTSTART:" + utc.format(start) + "\r\nDURATION:PT1H\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}

	private void signIn() throws Exception {
		Bundle b = new Bundle();
		b.putString(CaldavSerices.CAL_USER, user);
		b.putString(CaldavSerices.CAL_PSWD, "secret");
		b.putString(CaldavSerices.CAL_HOST, "caldav.calendar.yahoo.com");
		b.putString(CaldavSerices.CAL_PROT, "https");
		b.putInt(CaldavSerices.CAL_PORT, 443);
		assertTrue(caldav.setupAcc(b, app));
		Preferences.getPreferences(app).getPreference().edit().putLong("yahoo_sync_start_date", start - 365 * 86400000L)
				.putLong("yahoo_sync_end_date", start + 3 * 365 * 86400000L).commit();
		// The account is built by hand with the Home calendar's path instead of being read back
		// from the rows setupAcc stored.
		account = new Account(app, "Home", user, "secret", "caldav.calendar.yahoo.com", "https", "/dav/" + user + "/Calendar/Home/", "", 443);
		account.setCalendarId(caldav.getCalendarId(account, app, "Home"));
	}

	private void sync() throws Exception {
		caldav.doSyncCalendar(account, account.getCalendarId(), app);
	}

	private String server() throws Exception {
		return Radicale.get().get(user, "Home");
	}

	private Cursor local(String title) {
		return db.queryEventTable(new String[] { "_id", "_sync_id" }, "title=?", new String[] { title }, null);
	}

	@Test
	public void syncsBothWaysWithoutDuplicates() throws Exception {
		Radicale.get().user(user, "secret").calendar(user, "Home").put(user, "Home", "x.ics", event("dinner", "Dinner"));
		signIn();
		ContentValues values = new ContentValues();
		values.put("calendar_id", account.getCalendarId());
		values.put("title", "Lunch");
		values.put("dtstart", start);
		values.put("dtend", start + 3600000L);
		values.put("eventTimezone", "UTC");
		long id = ContentUris.parseId(resolver.insert(Uri.parse(EVENTS), values));
		values.clear();
		values.put("event_id", id);
		values.put("minutes", 90);
		resolver.insert(Uri.parse("content://jp.co.quatefen.sync/reminders"), values);
		// Synced twice to show that a second run adds no copies: the count checks below would see
		// 2 otherwise.
		sync();
		sync();
		Cursor lunch = local("Lunch");
		assertEquals(1, lunch.getCount());
		lunch.moveToFirst();
		// The local row keeps its id, so the upload linked it rather than replacing it with a
		// downloaded copy.
		assertEquals(id, lunch.getLong(0));
		// The 90-minute reminder travels as a trigger of -PT1H30M.
		assertTrue(server().contains("TRIGGER:-PT1H30M\r\n"));
		assertEquals(90, db.getReminderDetails(new String[] { "minutes" }, id)[0]);
		// Splitting with limit -1 and subtracting one counts occurrences: exactly one Lunch on the
		// server.
		assertEquals(1, server().split("SUMMARY:Lunch\r\n", -1).length - 1);
		// The local _sync_id is the event's UID on the server, which is what links the two.
		assertTrue(server().contains("UID:" + lunch.getString(1) + "\r\n"));
		assertEquals(1, local("Dinner").getCount());
		Cursor dinner = db.queryEventTable(new String[] { "dtend - dtstart" }, "title=?", new String[] { "Dinner" }, null);
		assertTrue(dinner.moveToFirst());
		assertEquals(3600000L, dinner.getLong(0));

		values.clear();
		values.put("title", "Lunch with Ken");
		resolver.update(Uri.parse(EVENTS + "/" + id), values, null, null);
		sync();
		assertTrue(server().contains("SUMMARY:Lunch with Ken\r\n"));
		assertFalse(server().contains("SUMMARY:Lunch\r\n"));

		resolver.delete(Uri.parse(EVENTS + "/" + id), null, null);
		// Deletions on both sides in one run: the local one must reach the server and the server
		// one must come down.
		Radicale.get().delete(user, "Home", "x.ics");
		sync();
		assertFalse(server().contains("Lunch"));
		assertEquals(0, local("Lunch with Ken").getCount());
		assertEquals(0, local("Dinner").getCount());
	}

	@Test
	public void dropsALocalEditOfAnEventRemovedOnTheServer() throws Exception {
		Radicale.get().user(user, "secret").calendar(user, "Home").put(user, "Home", "x.ics", event("gone", "Gone"));
		signIn();
		sync();
		Cursor gone = local("Gone");
		assertTrue(gone.moveToFirst());
		Radicale.get().delete(user, "Home", "x.ics");
		ContentValues values = new ContentValues();
		values.put("title", "Gone soon");
		resolver.update(Uri.parse(EVENTS + "/" + gone.getLong(0)), values, null, null);
		// The server deletion wins: the edited row is removed locally and not uploaded again.
		sync();
		assertEquals(0, local("Gone soon").getCount());
		assertFalse(server().contains("Gone"));
	}
}
