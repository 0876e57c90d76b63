/*
 * Robolectric tests for adding a Microsoft Exchange account through ExchangeServerLoginActivity
 * and for ExchangeCalendar's two-way sync, run against ExchangeStandIn registered for
 * exchange.example.com. seedMailbox sets the default zone to Asia/Tokyo and fills two calendar
 * folders with events placed relative to a Monday at least a week ahead. The events are a timed
 * one, an all-day one, a weekly series with one moved and one cancelled occurrence, and one with a
 * reminder. Tests either sign in through the form or build the first folder's account with
 * account(), then call sync. They read the database through query, which flattens results into
 * text compared with the expected string.
 */
package jp.co.quatefen.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.TimeZone;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.sync.ExchangeServerLoginActivity;
import jp.co.quatefen.sync.QuatefenSync;
import jp.co.quatefen.sync.R;
import jp.co.quatefen.sync.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ExchangeStandIn;
import stubs.ExchangeStandIn.Appt;
import stubs.StandInServer;

/** Adding Microsoft Exchange and syncing it both ways, against the stand-in EWS server. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
	/**
	 * TOKYO is the zone name the server keeps on appointments; the upload test expects Asia/Tokyo
	 * to be sent as this name.
	 */
	private static final String URL = "https://exchange.example.com", TOKYO = "(UTC+09:00) Osaka, Sapporo, Tokyo";
	private static final String EVENTS = "content://jp.co.quatefen.sync/events";
	private final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	private final TimeZone deviceZone = TimeZone.getDefault();
	private ExchangeStandIn ews;
	private String calendar, team;
	private Appt dentist, weekly;
	/** Monday next week, 00:00 UTC (09:00 in Tokyo). */
	private final Instant monday = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.next(DayOfWeek.MONDAY)).plusWeeks(1)
			.atStartOfDay(ZoneOffset.UTC).toInstant();

	@Before
	public void seedMailbox() throws Exception {
		// Set before any sign-in or sync code runs, so local times and the midnight check of the
		// default window are in Tokyo; restored in @After because the default zone is shared by
		// the whole JVM.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		ews = new ExchangeStandIn("taro@example.com", "secret", ZoneId.of("Asia/Tokyo"));
		StandInServer.get().handle("exchange.example.com", ews);
		calendar = ews.calendarFolder("Calendar");
		team = ews.calendarFolder("Team");
		// Hours after monday: 25 to 26 is Tuesday 01:00 to 02:00 UTC, 10:00 to 11:00 in Tokyo.
		dentist = add(calendar, "Dentist", 25, 26);
		dentist.body = "<html><body><p>Bring the card</p></body></html>";
		dentist.location = "Shibuya";
		// 39 to 63 hours is Tuesday 15:00 UTC to Wednesday 15:00 UTC, the whole Wednesday in
		// Tokyo; the sign-in test expects it stored as 48 to 72 hours, midnight to midnight UTC.
		add(calendar, "Holiday", 39, 63).allDay = true; // Wednesday in Tokyo
		// Standup every Monday 00:00 to 00:30 UTC; occurrence 2 (at(7*24)) is renamed and
		// occurrence 3 (at(14*24)) cancelled, which the sign-in test reads back as
		// originalInstanceTime and exdate.
		weekly = add(calendar, "Standup", 0, 0.5).recur("WeeklyRecurrence", "Interval", "1", "DaysOfWeek", "Monday");
		ews.modify(weekly, 2).subject = "Standup moved";
		ews.cancel(weekly, 3);
		// The only event expected with hasAlarm = 1.
		Appt call = add(team, "Call", 4, 5);
		call.reminderSet = true;
		call.reminder = 30;
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(deviceZone);
	}

	@Test
	public void loginFormRefusesEmptyFieldAndWrongPassword() throws Exception {
		ExchangeServerLoginActivity activity = Robolectric.buildActivity(ExchangeServerLoginActivity.class).setup().get();
		signIn(activity, "", "secret", URL);
		// An empty login name stops at the form error, before any request.
		assertEquals(app.getString(R.string.exchange_error_field_required), ((EditText) activity.findViewById(R.id.loginname)).getError().toString());
		signIn(activity, "taro@example.com", "wrong", URL);
		// A wrong password only shows a toast; the count check confirms no account row was stored.
		Waits.until(() -> app.getString(R.string.exchange_login_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", query("select count(*) from Accounts"));
	}

	@Test
	public void loginStoresEachCalendarFolderAndPullsItsAppointments() throws Exception {
		ExchangeServerLoginActivity activity = Robolectric.buildActivity(ExchangeServerLoginActivity.class).setup().get();
		// Given with a trailing slash, yet the stored host is expected as URL +
		// "/EWS/Exchange.asmx".
		signIn(activity, "taro@example.com", "secret", URL + "/");
		Waits.until(activity::isFinishing);
		String host = URL + "/EWS/Exchange.asmx";
		// One account row per calendar folder, with the folder id as home.
		assertEquals("Calendar|" + calendar + "|" + host + ";Team|" + team + "|" + host, query("select calendarname, home, host from Accounts order by calendarname"));
		long start = app.getSharedPreferences("QuatefenSync", 0).getLong("yahoo_sync_start_date", -1);
		// The default window start is a local midnight: adding the zone offset gives a whole
		// number of days since the epoch.
		assertEquals(0, (start + TimeZone.getDefault().getOffset(start)) % 86400000L);
		assertEquals("Team|Call;Calendar|Dentist;Calendar|Holiday;Calendar|Standup;Calendar|Standup moved",
				query("select c.name, e.title from Events e join Calendars c on c._id = e.calendar_id order by e.title"));
		// The HTML body comes down as plain text and the event keeps Asia/Tokyo as its zone.
		assertEquals("Bring the card|Shibuya|" + at(25) + "|" + at(26) + "|0|Asia/Tokyo",
				query("select description, eventLocation, dtstart, dtend, allDay, eventTimezone from Events where title = 'Dentist'"));
		assertEquals(at(48) + "|" + at(72) + "|1", query("select dtstart, dtend, allDay from Events where title = 'Holiday'"));
		// Only the first Monday is returned below at(14*24): the second is the moved exception and
		// the third is cancelled.
		assertEquals("FREQ=WEEKLY;BYDAY=MO;INTERVAL=1;|" + at(14 * 24) + "|" + at(0), query("select rrule, exdate, begin from Events e join Instances i"
				+ " on i.event_id = e._id where title = 'Standup' and begin <= ?", String.valueOf(at(14 * 24))));
		// The moved occurrence is a row of its own, tied to the series by original_sync_id and the
		// start it replaces.
		assertEquals(weekly.id + "|" + at(7 * 24), query("select original_sync_id, originalInstanceTime from Events where title = 'Standup moved'"));
		assertEquals("Call|30", query("select title, minutes from Events e join Reminders r on r.event_id = e._id where hasAlarm = 1"));
	}

	@Test
	public void localInsertEditAndDeleteReachTheServerInTheirTimeZone() throws Exception {
		// Occurrence 5, at(4*7*24), becomes an exception that is deleted locally further down.
		ews.modify(weekly, 5).subject = "Standup late";
		Account account = account();
		ContentValues values = new ContentValues();
		values.put("calendar_id", account.getCalendarId());
		values.put("title", "Lunch");
		values.put("eventLocation", "Ginza");
		values.put("dtstart", at(3));
		values.put("dtend", at(4));
		values.put("eventTimezone", "Asia/Tokyo");
		Uri event = Uri.parse(EVENTS + "/" + app.getContentResolver().insert(Uri.parse(EVENTS), values).getLastPathSegment());
		sync(account);
		String id = query("select _sync_id from Events where title = 'Lunch'");
		Appt lunch = ews.get(id);
		// Uploaded with the server's name for the Tokyo zone and the start unchanged.
		assertEquals("Ginza|" + TOKYO + "|" + at(3), lunch.location + "|" + lunch.timeZone + "|" + lunch.start.toEpochMilli());
		// dirty is back to 0 once the upload succeeded, and the local zone stays Asia/Tokyo.
		assertEquals("Asia/Tokyo|0", query("select eventTimezone, dirty from Events where _sync_id = ?", id));

		values.clear();
		values.put("title", "Lunch with Ken");
		app.getContentResolver().update(event, values, null, null);
		sync(account);
		assertEquals("Lunch with Ken", ews.get(id).subject);

		app.getContentResolver().delete(event, null, null);
		sync(account);
		assertNull(ews.get(id));
		// An empty result means no row: the local row is purged once the server delete went
		// through.
		assertEquals("", query("select _id from Events where _sync_id = ?", id));

		app.getContentResolver().delete(Uri.parse(EVENTS + "/" + query("select _id from Events where title = 'Standup late'")), null, null);
		sync(account);
		// Deleting a local exception cancels that occurrence on the server: deleted holds the
		// third Monday from seedMailbox and now the fifth.
		assertEquals("[" + Instant.ofEpochMilli(at(2 * 7 * 24)) + ", " + Instant.ofEpochMilli(at(4 * 7 * 24)) + "]", weekly.deleted.toString());

		// Two exceptions deleted in one run: each start counts once, in exdate and in its row.
		ews.modify(weekly, 6).subject = "Standup six";
		ews.modify(weekly, 7).subject = "Standup seven";
		sync(account);
		for (String title : new String[] { "Standup six", "Standup seven" })
			app.getContentResolver().delete(Uri.parse(EVENTS + "/" + query("select _id from Events where title = ?", title)), null, null);
		sync(account);
		// Occurrences 6 and 7 (at(5*7*24) and at(6*7*24)) are each added once, after the two
		// earlier ones.
		assertEquals("[" + Instant.ofEpochMilli(at(2 * 7 * 24)) + ", " + Instant.ofEpochMilli(at(4 * 7 * 24)) + ", " + Instant.ofEpochMilli(at(5 * 7 * 24))
				+ ", " + Instant.ofEpochMilli(at(6 * 7 * 24)) + "]", weekly.deleted.toString());
	}

	@Test
	public void aSeriesOnTheLastMondayIsUpdatedWithItsPattern() throws Exception {
		// A last-Monday-of-the-month series; the check below expects an edit to keep
		// DayOfWeekIndex as Last.
		Appt review = add(calendar, "Review", 2, 3).recur("RelativeMonthlyRecurrence", "Interval", "1", "DaysOfWeek", "Monday", "DayOfWeekIndex", "Last");
		Account account = account();
		sync(account);
		ContentValues values = new ContentValues();
		values.put("title", "Review 2");
		app.getContentResolver().update(Uri.parse(EVENTS + "/" + query("select _id from Events where title = 'Review'")), values, null, null);
		sync(account);
		assertEquals("Review 2|Last", review.subject + "|" + review.rule.get("DayOfWeekIndex"));
	}

	@Test
	public void anEditTheServerFailsToTakeStaysForTheNextRun() throws Exception {
		Account account = account();
		sync(account);
		ContentValues values = new ContentValues();
		values.put("title", "Dentist at ten");
		app.getContentResolver().update(Uri.parse(EVENTS + "/" + query("select _id from Events where title = 'Dentist'")), values, null, null);
		// The server now answers 503 to any UpdateItem and hands other requests on; the body has
		// been read to check it, so it is set back as the request stream first.
		StandInServer.get().handle("exchange.example.com", x -> {
			String body = StandInServer.body(x);
			if (body.contains("UpdateItem")) {
				StandInServer.respond(x, 503, null, "");
				return;
			}
			x.setStreams(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), null);
			ews.handle(x);
		});
		sync(account);
		// The failed edit keeps dirty = 1, so the next run, with the normal server again, uploads
		// it.
		assertEquals("Dentist at ten|1", query("select title, dirty from Events where _sync_id = ?", dentist.id));
		StandInServer.get().handle("exchange.example.com", ews);
		sync(account);
		assertEquals("Dentist at ten", dentist.subject);
	}

	@Test
	public void serverRemovalIsPulledAndRepeatedRunsAddNothing() throws Exception {
		Account account = account();
		sync(account);
		String events = query("select _id, title, _sync_id from Events order by _id");
		sync(account);
		// A second run changes no id, title or sync id.
		assertEquals(events, query("select _id, title, _sync_id from Events order by _id"));
		ews.items.remove(dentist.id);
		sync(account);
		// Dentist is removed locally; Call is absent because this account syncs only the Calendar
		// folder.
		assertEquals("Holiday;Standup;Standup moved", query("select title from Events order by title"));
	}

	private Appt add(String folder, String subject, double fromHours, double toHours) {
		// Hours are doubles so that half hours (the 0.5 of Standup) can be given.
		Appt a = ews.add(folder, subject, monday.plusSeconds((long) (fromHours * 3600)), monday.plusSeconds((long) (toHours * 3600)));
		a.timeZone = TOKYO;
		return a;
	}

	private long at(int hours) {
		return monday.plus(hours, ChronoUnit.HOURS).toEpochMilli();
	}

	/** The account of the first calendar folder with its local calendar, and a sync window around the seeds. */
	private Account account() throws Exception {
		Account account = new Account(app, "Calendar", "taro@example.com", "secret", URL + "/EWS/Exchange.asmx", null, calendar, null, 0);
		account.setCalendarId(-1);
		account.setCalendarId(new ExchangeCalendar().getCalendarId(account, app));
		// The window runs from 30 days before monday to 90 days after, covering every seeded
		// occurrence.
		app.getSharedPreferences("QuatefenSync", 0).edit().putLong("yahoo_sync_start_date", at(-24 * 30))
				.putLong("yahoo_sync_end_date", at(24 * 90)).commit();
		return account;
	}

	private void sync(Account account) throws Exception {
		new ExchangeCalendar().doSyncCalendar(account, account.getCalendarId(), app);
	}

	private static void signIn(Activity activity, String user, String password, String url) {
		((EditText) activity.findViewById(R.id.loginname)).setText(user);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		((EditText) activity.findViewById(R.id.serverUrl)).setText(url);
		activity.findViewById(R.id.sign_in_button).performClick();
	}

	/** Rows joined by ';', columns by '|'. */
	private String query(String sql, String... args) {
		Cursor c = app.getDBHelper().getReadableDatabase().rawQuery(sql, args);
		// A query with no rows gives the empty string, which the tests use to check that a row is
		// gone.
		StringBuilder out = new StringBuilder();
		while (c.moveToNext())
			for (int i = 0; i < c.getColumnCount(); i++)
				out.append(i > 0 ? "|" : c.isFirst() ? "" : ";").append(c.getString(i));
		c.close();
		return out.toString();
	}
}
