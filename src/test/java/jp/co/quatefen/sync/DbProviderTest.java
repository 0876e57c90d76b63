/*
 * Robolectric tests that drive the app's calendar content provider through a ContentResolver, with
 * plain table and column names under one authority. The helpers insert a calendar and events, then
 * read back expanded instances for a time range. The tests cover recurrence expansion, UNTIL
 * handling, duration-based ends, dirty and deleted flags on edit and delete, and refusal of
 * callers from other packages. All times are built in UTC so the expected instant values don't
 * depend on the test machine's zone.
 */
package jp.co.quatefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The content provider as the calendar app uses it. */
@RunWith(RobolectricTestRunner.class)
public class DbProviderTest {
	private static final String BASE = "content://jp.co.quatefen.sync/";
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * aCallerFromAnotherPackageIsRefused sets a foreign calling pid and uid. Resetting after every
	 * test keeps later tests running as the app itself.
	 */
	@After
	public void resetCaller() {
		ShadowBinder.reset();
	}

	/**
	 * Month is 1-based here and shifted to Calendar's 0-based field. For example, utc(2027, 3, 1,
	 * 9) gives 1 March 2027 09:00 UTC. clear() zeroes the milliseconds that getInstance would
	 * otherwise carry from the current time.
	 */
	private static long utc(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, hour, 0, 0);
		return c.getTimeInMillis();
	}

	private long insertCalendar() {
		ContentValues cal = new ContentValues();
		cal.put("name", "Work");
		cal.put("visible", 1);
		cal.put("account_type", "jp.co.quatefen.sync.yahoo");
		return ContentUris.parseId(resolver.insert(Uri.parse(BASE + "calendars"), cal));
	}

	/**
	 * A one-off event gets an explicit end one hour after start. A recurring one gets an rrule
	 * plus a one-hour duration instead of dtend. A null syncId inserts an event that has never
	 * been synced.
	 */
	private long insertEvent(long calId, String title, String syncId, long start, String rrule) {
		ContentValues ev = new ContentValues();
		ev.put("calendar_id", calId);
		ev.put("title", title);
		ev.put("_sync_id", syncId);
		ev.put("dtstart", start);
		ev.put("eventTimezone", "UTC");
		if (rrule == null) {
			ev.put("dtend", start + 3600000L);
		} else {
			ev.put("rrule", rrule);
			ev.put("duration", "PT1H");
		}
		return ContentUris.parseId(resolver.insert(Uri.parse(BASE + "events"), ev));
	}

	/**
	 * The range goes in the URI path as begin/end in milliseconds. Only instances of visible
	 * calendars are returned, and their begin values are collected in cursor order.
	 */
	private List<Long> instanceBegins(long begin, long end) {
		List<Long> begins = new ArrayList<Long>();
		Cursor c = resolver.query(Uri.parse(BASE + "instances/when/" + begin + "/" + end), null, "visible=1", null, null);
		while (c.moveToNext())
			begins.add(c.getLong(c.getColumnIndexOrThrow("begin")));
		c.close();
		return begins;
	}

	private Cursor event(long id) {
		return resolver.query(Uri.parse(BASE + "events"), new String[] { "title", "dirty", "deleted" }, "_id=?", new String[] { String.valueOf(id) }, null);
	}

	@Test
	public void calendarAppInsertsQueriesUpdatesAndDeletes() {
		long calId = insertCalendar();
		long synced = insertEvent(calId, "Synced", "uid-1", utc(2027, 3, 1, 9), null);
		long local = insertEvent(calId, "Local", null, utc(2027, 3, 2, 9), null);

		// Sorting by title puts "Local" before "Synced", so the first row is known.
		Cursor all = resolver.query(Uri.parse(BASE + "events"), new String[] { "title" }, "calendar_id=?", new String[] { String.valueOf(calId) }, "title");
		assertEquals(2, all.getCount());
		all.moveToFirst();
		assertEquals("Local", all.getString(0));
		all.close();

		ContentValues edit = new ContentValues();
		edit.put("title", "Synced, edited");
		// Updating by id URI touches one row. The dirty flag then reads 1, which marks the edit
		// for the next sync.
		assertEquals(1, resolver.update(Uri.parse(BASE + "events/" + synced), edit, null, null));
		Cursor c = event(synced);
		assertTrue(c.moveToFirst());
		assertEquals("Synced, edited", c.getString(0));
		assertEquals(1, c.getInt(1));

		// An event without a sync id is removed outright, so no row remains.
		resolver.delete(Uri.parse(BASE + "events/" + local), null, null);
		assertFalse(event(local).moveToFirst());

		// An event that has a sync id is kept and flagged deleted = 1 instead.
		resolver.delete(Uri.parse(BASE + "events/" + synced), null, null);
		c = event(synced);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(2));

		// Alerts are updated by selection on their collection.
		ContentValues alert = new ContentValues();
		alert.put("event_id", synced);
		alert.put("state", 0);
		resolver.insert(Uri.parse(BASE + "calendar_alerts"), alert);
		alert.put("state", 1);
		assertEquals(1, resolver.update(Uri.parse(BASE + "calendar_alerts"), alert, "event_id=?", new String[] { String.valueOf(synced) }));
	}

	@Test
	public void movingARecurringEventRebuildsAllItsInstances() {
		long calId = insertCalendar();
		// Mondays from 1 Feb 2027 at 10:00 UTC, then moved to 11:00.
		long id = insertEvent(calId, "Weekly", "uid-m", utc(2027, 2, 1, 10), "FREQ=WEEKLY;BYDAY=MO");
		ContentValues move = new ContentValues();
		move.put("dtstart", utc(2027, 2, 1, 11));
		resolver.update(Uri.parse(BASE + "events/" + id), move, null, null);

		// The first Monday inside 2–9 Feb is 8 Feb, now at 11:00, so instances after the first
		// were rebuilt too.
		assertEquals(utc(2027, 2, 8, 11), (long) instanceBegins(utc(2027, 2, 2, 0), utc(2027, 2, 9, 0)).get(0));
		Cursor c = resolver.query(Uri.parse(BASE + "instances"), new String[] { "endMinute" }, "event_id=?", new String[] { String.valueOf(id) }, null);
		assertTrue(c.moveToFirst());
		// A one-hour instance starting at 11:00 ends at 12:00, which is 720 minutes past midnight.
		assertEquals(12 * 60, c.getInt(0));
		c.close();
	}

	@Test
	public void instancesWhenExpandsAWeeklyEventOverTheRange() {
		long calId = insertCalendar();
		insertEvent(calId, "Weekly", "uid-w", utc(2027, 1, 4, 10), "FREQ=WEEKLY;BYDAY=MO");

		// Beyond the first 60 weeks the instances are made on demand.
		List<Long> begins = instanceBegins(utc(2028, 6, 1, 0), utc(2028, 7, 1, 0));
		// The Mondays of June 2028 are the 5th, 12th, 19th and 26th, so there are four instances
		// at 10:00 UTC. That is more than 60 weeks after the 4 January 2027 start.
		assertEquals(4, begins.size());
		assertEquals(utc(2028, 6, 5, 10), (long) begins.get(0));
		assertEquals(utc(2028, 6, 26, 10), (long) begins.get(3));
	}

	@Test
	public void instanceEndsFollowTheEventsRules() {
		long calId = insertCalendar();
		// A date-only UNTIL keeps the afternoon start time, so the last Monday is included.
		insertEvent(calId, "Until", "uid-u", utc(2027, 1, 4, 15), "FREQ=WEEKLY;UNTIL=20270125");
		// The starts fall on 4, 11, 18 and 25 January at 15:00. The 25th still counts even though
		// 15:00 is past the start of that UNTIL date.
		assertEquals(4, instanceBegins(utc(2027, 1, 1, 0), utc(2027, 2, 1, 0)).size());

		// A timed UNTIL is UTC on a device in any zone, so the Monday at 10:00 after it is left out.
		TimeZone zone = TimeZone.getDefault();
		// The default zone is switched so that a zone-dependent reading of UNTIL would show up.
		// The finally block restores it for the other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			insertEvent(calId, "Timed until", "uid-t", utc(2027, 3, 1, 10), "FREQ=WEEKLY;UNTIL=20270322T050000Z");
			// The starts are 1, 8, 15 and 22 March at 10:00 UTC. 22 March 10:00 is after 05:00Z
			// that day, so three remain.
			assertEquals(3, instanceBegins(utc(2027, 3, 1, 0), utc(2027, 4, 1, 0)).size());
		} finally {
			TimeZone.setDefault(zone);
		}

		// A timed event given by its duration lasts that long, not a whole day.
		ContentValues ev = new ContentValues();
		ev.put("calendar_id", calId);
		ev.put("title", "Hour");
		ev.put("dtstart", utc(2027, 5, 3, 9));
		ev.put("allDay", 0);
		ev.put("duration", "PT1H");
		// This event has no dtend and no rrule, only allDay 0 and PT1H, so its instance end must
		// come from the duration: 09:00 + 1h = 10:00.
		long id = ContentUris.parseId(resolver.insert(Uri.parse(BASE + "events"), ev));
		Cursor c = resolver.query(Uri.parse(BASE + "instances"), new String[] { "end" }, "event_id=?", new String[] { String.valueOf(id) }, null);
		assertTrue(c.moveToFirst());
		assertEquals(utc(2027, 5, 3, 10), c.getLong(0));
	}

	@Test
	public void aCallerFromAnotherPackageIsRefused() {
		// Makes the provider see a caller with a different pid and uid. The package name for that
		// uid is then set per loop round.
		ShadowBinder.setCallingPid(4242);
		ShadowBinder.setCallingUid(12345);
		// Each name must be refused, including one that also contains "quatefen". A query that
		// returns normally fails the test with that name.
		for (String name : new String[] { "com.example.other", "jp.co.johospace.quatefen.other" }) {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(12345, name);
			try {
				resolver.query(Uri.parse(BASE + "calendars"), null, null, null, null);
				fail(name);
			} catch (SecurityException expected) {
			}
		}
	}
}
