/*
 * Signs in through YahooLoginActivity against a Radicale CalDAV server seeded in each test, then
 * reads the app database to check what the sign-in stored. The first test checks that each
 * calendar becomes an account and a calendar row, and that timed, all-day, recurring, overridden
 * and alarmed events arrive with the right times. The second checks the refusals for a wrong
 * password, an empty field and a repeated account. The sign-in finishes in the background, so each
 * check first waits with Waits.until for the activity to finish or a toast to appear.
 */
package jp.co.quatefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.quatefen.util.DBHelper;
import stubs.Radicale;

/** Adding a Yahoo Calendar login (Radicale behind caldav.calendar.yahoo.com). */
@RunWith(RobolectricTestRunner.class)
public class YahooLoginActivityTest {
	/**
	 * Milliseconds in a day, used to step the seeded dates; d + 2 * DAY is the exclusive end of
	 * the one-day all-day event.
	 */
	private static final long DAY = 86400000L;
	private final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	private final DBHelper db = app.getDBHelper();

	/** Midnight UTC, a week from now. */
	static long day0() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.add(Calendar.DATE, 7);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 0, 0, 0);
		// The six-argument set leaves milliseconds untouched, so they are cleared here; otherwise
		// day0 would carry the current milliseconds and every exact dtstart comparison would fail.
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Formats a time for an iCalendar property: a pattern containing Z (the quoted UTC suffix) is
	 * formatted in UTC, any other in Asia/Tokyo. Since day0 is midnight UTC, which is 09:00 the
	 * same day in Tokyo, ics(d, "yyyyMMdd'T'100000") yields d's date at a fixed local 10:00, which
	 * is d + 1 hour in UTC.
	 */
	static String ics(long time, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone(pattern.contains("Z") ? "UTC" : "Asia/Tokyo"));
		return f.format(time);
	}

	/**
	 * Joins every line with CRLF, as iCalendar requires, inside a VCALENDAR with a VERSION and
	 * PRODID header.
	 */
	static String vcalendar(String... lines) {
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\n" + String.join("\r\n", lines) + "\r\nEND:VCALENDAR\r\n";
	}

	/**
	 * setup() takes the activity through create, start and resume before the fields are filled;
	 * the click only starts the sign-in, so callers wait for its outcome themselves.
	 */
	private Activity signIn(String user, String password) throws Exception {
		Activity activity = Robolectric.buildActivity(YahooLoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.username)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.sign_in_button).performClick();
		return activity;
	}

	/**
	 * Column indexes follow the projection, 0 for dtstart through 9 for calendar_id; the cursor is
	 * left on the first match, and the test fails with the title as its message when there is
	 * none.
	 */
	private Cursor event(String title) {
		Cursor c = db.queryEventTable(new String[] { "dtstart", "eventTimezone", "allDay", "rrule", "exdate", "original_sync_id",
				"originalInstanceTime", "hasAlarm", "_id", "calendar_id" }, "title=?", new String[] { title }, null);
		assertTrue(title, c.moveToFirst());
		return c;
	}

	@Test
	public void addsBothCalendarsWithTheirEvents() throws Exception {
		// The user name is unique per run, so neither the server nor the accounts table holds it
		// yet.
		String user = "taro" + System.nanoTime() + "@yahoo.com";
		long d = day0();
		String z = "yyyyMMdd'T'HHmmss'Z'";
		// One calendar path has a percent-encoded space. Dentist is 10:00 to 11:00 Tokyo time,
		// Holiday is all day on d + 1 day, and Standup meets weekly four times for 30 minutes. The
		// Standup meeting at d + 14 days is excluded, and the one at d + 7 days is moved two hours
		// later. Call runs 01:00 to 02:00 UTC with an alarm 15 minutes before.
		Radicale.get().user(user, "secret").calendar(user, "Home").calendar(user, "Work%20Shifts")
				.put(user, "Home", "a.ics", vcalendar("BEGIN:VEVENT", "UID:dentist", "SUMMARY:Dentist",
						"DTSTART;TZID=Asia/Tokyo:" + ics(d, "yyyyMMdd'T'100000"), "DTEND;TZID=Asia/Tokyo:" + ics(d, "yyyyMMdd'T'110000"),
						"END:VEVENT"))
				.put(user, "Home", "b.ics", vcalendar("BEGIN:VEVENT", "UID:holiday", "SUMMARY:Holiday",
						"DTSTART;VALUE=DATE:" + ics(d + DAY, "yyyyMMdd"), "DTEND;VALUE=DATE:" + ics(d + 2 * DAY, "yyyyMMdd"), "END:VEVENT"))
				.put(user, "Home", "c.ics", vcalendar("BEGIN:VEVENT", "UID:standup", "SUMMARY:Standup", "DTSTART:" + ics(d, z),
						"DURATION:PT30M", "RRULE:FREQ=WEEKLY;COUNT=4", "EXDATE:" + ics(d + 14 * DAY, z), "END:VEVENT",
						"BEGIN:VEVENT", "UID:standup", "SUMMARY:Standup moved", "RECURRENCE-ID;VALUE=DATE-TIME:" + ics(d + 7 * DAY, z),
						"DTSTART:" + ics(d + 7 * DAY + 7200000, z), "DTEND:" + ics(d + 7 * DAY + 9000000, z), "END:VEVENT"))
				.put(user, "Work%20Shifts", "d.ics", vcalendar("BEGIN:VEVENT", "UID:call", "SUMMARY:Call",
						"DTSTART:" + ics(d + 3600000, z), "DTEND:" + ics(d + 7200000, z), "BEGIN:VALARM", "ACTION:EMAIL",
						"TRIGGER:-PT15M", "SUMMARY:Call", "DESCRIPTION:Call", "ATTENDEE:mailto:" + user, "END:VALARM", "END:VEVENT"));

		Activity activity = signIn(user, "secret");
		Waits.until(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// Ordered by calendarname, so Home comes before Work%20Shifts; columns 0, 1 and 2 are
		// calendarname, home and calendarid.
		Cursor accounts = db.getAccounts(new String[] { "calendarname", "home", "calendarid" }, "username=?", new String[] { user }, null, null, "calendarname");
		assertEquals(2, accounts.getCount());
		accounts.moveToFirst();
		assertEquals("/dav/" + user + "/Calendar/Home/", accounts.getString(1));
		long home = accounts.getLong(2);
		accounts.moveToNext();
		assertEquals("Work%20Shifts", accounts.getString(0));
		// The account keeps the encoded collection name, while its Calendars row carries the
		// decoded display name.
		Cursor calendar = db.queryFromTables(new String[] { "name" }, "_id=?", new String[] { accounts.getString(2) }, null, "Calendars");
		assertTrue(calendar.moveToFirst());
		assertEquals("Work Shifts", calendar.getString(0));

		Cursor dentist = event("Dentist");
		// 10:00 in Tokyo is 01:00 UTC, hence d + 1 hour, and the event keeps its own zone.
		assertEquals(d + 3600000, dentist.getLong(0));
		assertEquals("Asia/Tokyo", dentist.getString(1));
		assertEquals(home, dentist.getLong(9));
		Cursor holiday = event("Holiday");
		assertEquals(d + DAY, holiday.getLong(0));
		assertEquals(1, holiday.getInt(2));
		Cursor standup = event("Standup");
		assertEquals("FREQ=WEEKLY;COUNT=4", standup.getString(3));
		// The rule is stored as written, and the excluded start is stored as its epoch
		// milliseconds in text.
		assertEquals(String.valueOf(d + 14 * DAY), standup.getString(4));
		Cursor moved = event("Standup moved");
		// The moved instance points at its series by UID, records the instance it replaces (d + 7
		// days) and starts two hours later.
		assertEquals("standup", moved.getString(5));
		assertEquals(d + 7 * DAY, moved.getLong(6));
		assertEquals(d + 7 * DAY + 7200000, moved.getLong(0));
		Cursor call = event("Call");
		assertEquals(1, call.getInt(7));
		// TRIGGER:-PT15M becomes a 15-minute reminder, found by the event's _id.
		assertEquals(15, db.getReminderDetails(new String[] { "minutes" }, call.getLong(8))[0]);
	}

	@Test
	public void refusesAWrongPasswordAnEmptyFieldAndTheSameAccountAgain() throws Exception {
		String user = "hanako" + System.nanoTime() + "@yahoo.com";
		Radicale.get().user(user, "secret").calendar(user, "Home");

		Activity activity = signIn(user, "wrong");
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.yahoo_login_error), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(0, db.getAccounts(null, null, null, null, null, null).getCount());

		// The empty user name is caught inside the click, so the field error is checked without
		// waiting; the filled password field shows no error.
		activity = signIn("", "secret");
		assertEquals(app.getString(R.string.yahoo_error_field_required), ((EditText) activity.findViewById(R.id.username)).getError());
		assertNull(((EditText) activity.findViewById(R.id.password)).getError());

		activity = signIn(user, "secret");
		Waits.until(activity::isFinishing);
		// Clears the earlier error toast so that the wait below sees only the toast of the
		// repeated sign-in.
		ShadowToast.reset();
		activity = signIn(user, "secret");
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.account_alreadyexists), ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getAccounts(null, null, null, null, null, null).getCount());
	}
}
