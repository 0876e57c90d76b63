/*
 * Checks Utilities.cybozuExpiryCheckAndDelete against the purchase flag set through Billing, with
 * a Cybozu account stored next to an account of another service. When unpaid, the check returns
 * false and removes the Cybozu account, its calendar and the Services rows, while the server's
 * request counter stays at zero. When paid, it returns true, and two sync runs import the three
 * seeded events only once. The paid flag is reset after each test.
 */
package jp.co.quatefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import java.time.Instant;
import java.util.ArrayList;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.cybozuutil.CybozuCore;
import jp.co.quatefen.sync.QuatefenSync;
import jp.co.quatefen.sync.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CybozuStandIn;
import stubs.store.Billing;

@RunWith(RobolectricTestRunner.class)
public class CybozuPurchaseCheckTest {
	private final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	private final DBHelper db = app.getDBHelper();

	/**
	 * The stand-in seeded with a user and three events in the sync window (a timed one running
	 * through the whole window, an all-day one, a private one), and the account the sign-in stores.
	 */
	private CybozuStandIn seed() throws Exception {
		// Measured against the window set below, Trip runs from before its start to after its end,
		// Holiday is a single date and Doctor is private.
		CybozuStandIn cybozu = new CybozuStandIn().user("7", "taro", "secret", "Taro Yamada")
				.event("7", "11", "public", "Trip & <tour>", "2024-12-31T22:00:00Z", "2025-01-09T10:00:00Z", "Europe/Paris")
				.event("7", "12", "public", "Holiday", "2025-01-03", "2025-01-03")
				.event("7", "13", "private", "Doctor", "2025-01-06T09:00:00Z", "2025-01-06T10:00:00Z");
		// The sync window, 2025-01-01 to 2025-01-08 UTC, is stored in the shared preferences under
		// the yahoo_sync keys.
		app.getSharedPreferences("QuatefenSync", 0).edit()
				.putLong("yahoo_sync_start_date", Instant.parse("2025-01-01T00:00:00Z").toEpochMilli())
				.putLong("yahoo_sync_end_date", Instant.parse("2025-01-08T00:00:00Z").toEpochMilli()).commit();
		// The Cybozu account's home is the server user id 7; the second account belongs to another
		// service, and the unpaid check must leave it in place. Both accounts start with
		// calendarid -1.
		for (String[] acc : new String[][] { { "taro", "Taro+Yamada", CybozuStandIn.URL, "7", "Cybozu Calendar" },
				{ "hanako", "Work", "https://exchange.example.com/EWS/Exchange.asmx", "folder", "Microsoft Exchange" } }) {
			ContentValues row = new ContentValues();
			row.put("username", acc[0]);
			row.put("password", "secret");
			row.put("calendarname", acc[1]);
			row.put("host", acc[2]);
			row.put("home", acc[3]);
			row.put("servicename", acc[4]);
			row.put("calendarid", -1);
			db.insertToTables(row, "Accounts");
		}
		return cybozu;
	}

	private Account cybozuAccount() {
		return db.getAccountsFromCursor(db.getAccounts(null, "servicename='Cybozu Calendar'", null, null, null, null)).get(0);
	}

	/** As the sync run does for a Cybozu account. */
	private long sync() throws Exception {
		Account acc = cybozuAccount();
		long calId = new CybozuCore().getCalendarId(acc, app);
		new CybozuCore().doSyncCalendar(acc, calId, app);
		return calId;
	}

	/**
	 * Reads every value of one column across the whole table, ordered by that column, so the
	 * string comparisons do not depend on insert order.
	 */
	private ArrayList<String> rows(String table, String column) {
		ArrayList<String> rows = new ArrayList<String>();
		Cursor c = db.getWritableDatabase().query(table, new String[] { column }, null, null, null, null, column);
		while (c.moveToNext())
			rows.add(c.getString(0));
		c.close();
		return rows;
	}

	@After
	public void endPurchase() {
		// setPaid is a static call, so without this reset a paid state would carry into the next
		// test.
		Billing.setPaid("cybozu_sync", false);
	}

	@Test
	public void unpaidRemovesTheCybozuAccountAndCalendarWithoutAskingCybozu() throws Exception {
		CybozuStandIn cybozu = seed();
		// Creates the account's calendar, which is named after the user's display name.
		new CybozuCore().getCalendarId(cybozuAccount(), app);
		assertEquals("[Taro Yamada]", rows("Calendars", "name").toString());

		assertFalse(Utilities.cybozuExpiryCheckAndDelete(app));
		assertEquals("[Microsoft Exchange]", rows("Accounts", "servicename").toString());
		assertEquals("[]", rows("Calendars", "name").toString());
		assertEquals("[]", rows("Services", "service_name").toString());
		// The counter is still zero after both calls above.
		assertEquals(0, cybozu.requests.get());
	}

	@Test
	public void paidSyncsTheThreeEventsOnceAcrossRuns() throws Exception {
		CybozuStandIn cybozu = seed();
		Billing.setPaid("cybozu_sync", true);
		assertTrue(Utilities.cybozuExpiryCheckAndDelete(app));
		long calId = sync();
		// The second run covers the same window; the three titles below show that it added no
		// duplicates.
		sync();

		String priv = app.getString(R.string.cybozu_event_private);
		// Titles come back unescaped, and the private event's title has the app's private marker
		// appended.
		assertEquals("[Doctor" + priv + ", Holiday, Trip & <tour>]", rows("Events", "title").toString());
		assertEquals("[Asia/Tokyo, Europe/Paris, UTC]", rows("Events", "eventTimezone").toString());
		Cursor c = db.getWritableDatabase().query("Events", new String[] { "calendar_id", "allDay", "dtstart", "dtend" },
				"_sync_id='12'", null, null, null, null);
		c.moveToFirst();
		assertEquals(calId, c.getLong(0));
		assertEquals(1, c.getInt(1));
		// The all-day Holiday, given with the same start and end date, is stored from midnight UTC
		// on 3 January to midnight on 4 January, an exclusive end one day later.
		assertEquals(Instant.parse("2025-01-03T00:00:00Z").toEpochMilli(), c.getLong(2));
		assertEquals(Instant.parse("2025-01-04T00:00:00Z").toEpochMilli(), c.getLong(3));
		// This makes one request for each of the two sync runs.
		assertEquals(2, cybozu.requests.get());
		assertEquals(2, rows("Accounts", "servicename").size());
	}
}
