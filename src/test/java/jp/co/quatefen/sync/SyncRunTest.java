/*
 * Runs whole sync cycles the way the calendar app starts them. A SYNC_INFO broadcast stores the
 * date window and starts a service, and startNext plays Android's part by building each service
 * the app started. A run is over once END_SYNC broadcasts reach a count, taken over every
 * broadcast sent so far. Each test stores Accounts rows for servers set up with Radicale,
 * YConnect, ExchangeStandIn, CybozuStandIn or the social-service helpers. It then checks the
 * tables, toasts and broadcasts that result. The static run flags in Constants and the paid Cybozu
 * flag are reset around each test, so that one test's run or purchase does not leak into the next.
 */
package jp.co.quatefen.sync;

import static jp.co.quatefen.sync.YahooLoginActivityTest.day0;
import static jp.co.quatefen.sync.YahooLoginActivityTest.ics;
import static jp.co.quatefen.sync.YahooLoginActivityTest.vcalendar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.caldavutil.CaldavSerices;
import jp.co.quatefen.exchange.ExchangeCalendar;
import jp.co.quatefen.util.Constants;
import stubs.CybozuStandIn;
import stubs.ExchangeStandIn;
import stubs.FacebookStandIn;
import stubs.Radicale;
import stubs.StandInServer;
import stubs.YConnect;
import stubs.store.Billing;

/** A sync run as the calendar app starts it, the test doing Android's part of running the started services. */
@RunWith(RobolectricTestRunner.class)
public class SyncRunTest {
	private static final String END_SYNC = "jp.co.quatefen.sync.END_SYNC";
	private final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	/**
	 * Base time in milliseconds that all event times and the sync window are built from.
	 */
	private final long d = day0();
	/**
	 * nanoTime gives each test its own user on the Radicale.get() server, so calendars seeded by
	 * other tests are not seen.
	 */
	private final String user = "yuki" + System.nanoTime();

	@Before
	public void noRunYet() {
		// A static flag still set from an earlier run would turn a new START_SYNC into a queued
		// run.
		Constants.mbStartSyncing = false;
		Constants.SyncQueueCount = 0;
	}

	@After
	public void unpaid() {
		// Runs after every test, so only cybozuSyncsOnceWhilePaid ever sees the paid flag.
		Billing.setPaid("cybozu_sync", false);
	}

	/** Stores an Accounts row, as the sign-in screens do. */
	private void store(String user, String password, String name, String host, String home, String service) {
		ContentValues row = new ContentValues();
		row.put("username", user);
		row.put("password", password);
		row.put("calendarname", name);
		row.put("host", host);
		row.put("protocol", "https");
		row.put("home", home);
		row.put("collection", "");
		row.put("port", 443);
		row.put("servicename", service);
		row.put("calendarid", -1);
		app.getDBHelper().insertToTables(row, "Accounts");
	}

	/** A Yahoo login's calendar row and its local calendar, as a first sync leaves them. */
	private void storeSynced(String host, String user, String password, String name, String service) throws Exception {
		// Stores the row first, then builds a matching Account whose getCalendarId call creates
		// the local calendar, as a first sync would have.
		store(user, password, name, host, "/dav/" + user + "/Calendar/" + name + "/", service);
		Account acc = new Account(app, name, user, password, host, "https", "/dav/" + user + "/Calendar/" + name + "/", "", 443);
		acc.setServicename(service);
		new CaldavSerices().getCalendarId(acc, app, name);
	}

	/**
	 * Returns every action the app has broadcast so far, in order; nothing clears it between runs
	 * within a test.
	 */
	static List<String> broadcasts() {
		QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			actions.add(intent.getAction());
		return actions;
	}

	/** Builds the service the app started last, with its intent, as Android would. */
	static android.app.Service startNext() throws Exception {
		QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
		// Services are started from worker threads, so the test waits for one to appear.
		Waits.until(() -> shadowOf(app).peekNextStartedService() != null);
		Intent intent = shadowOf(app).getNextStartedService();
		// The started intent must be explicit to this package.
		assertEquals(app.getPackageName(), intent.getPackage());
		// START_TODOSYNC goes to the to-do service; any other action goes to the calendar sync
		// service.
		Class<? extends android.app.Service> service = intent.getAction().equals("jp.co.quatefen.sync.START_TODOSYNC")
				? TaskSyncSchedulerService.class : SyncSchedulerService.class;
		return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
	}

	private void syncInfo() {
		// The window runs from 30 days before d to 365 days after it; the L suffix matters because
		// 365 × 86400000 ms is about 3.15 × 10^10, which overflows an int.
		app.sendBroadcast(new Intent("jp.co.quatefen.sync.SYNC_INFO").putExtra("START_DATE", d - 30 * 86400000L).putExtra("END_DATE", d + 365 * 86400000L));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A whole run, SYNC_INFO to END_SYNC: the runs' END_SYNC count is then n. */
	private void run(int n) throws Exception {
		syncInfo();
		// The first service started is the calendar run, and the second is the to-do run it starts
		// when it ends.
		startNext();
		startNext();
		// Because broadcasts() accumulates, the third run of a test waits for a total of 3
		// END_SYNC broadcasts, not 1.
		Waits.until(() -> broadcasts().stream().filter(END_SYNC::equals).count() == n);
	}

	private int events(String title) {
		return Waits.rows("SELECT _id FROM Events WHERE title=?", title).size();
	}

	@Test
	public void eachAccountSyncsAFailingOneIsReportedAndTheToDoRunEndsIt() throws Exception {
		Radicale.get().user(user, "pw").calendar(user, "Home")
				.put(user, "Home", "a.ics", vcalendar("BEGIN:VEVENT", "UID:gym", "SUMMARY:Gym", "DTSTART:" + ics(d, "yyyyMMdd'T'HHmmss'Z'"), "DURATION:PT1H", "END:VEVENT"));
		// A Yahoo Calendar row on Radicale with one event, followed by Instagram, a Facebook
		// account whose password "refused" makes its sync fail, and a Foursquare row.
		store(user, "pw", "Home", "caldav.calendar.yahoo.com", "/dav/" + user + "/Calendar/Home/", "Yahoo Calendar");
		InstagramTest.mainAccount(app, InstagramTest.seed().token("501"));
		FacebookStandIn.start();
		FacebookTest.account(app, app.getString(R.string.myposts), "refused", "me?fields=statuses", "1001");
		store("old", "pw", "Checkins", "https://api.foursquare.com/v2/", "", "Foursquare");

		syncInfo();
		// Keeps the calendar service so that a second START_SYNC can be sent to it while the run
		// is still going.
		android.app.Service run = startNext();
		// A START_SYNC during the run only queues one more run, started when this one ends.
		Waits.until(() -> shadowOf(app).peekNextStartedService() != null);
		run.onStartCommand(new Intent("jp.co.quatefen.sync.START_SYNC"), 0, 2);
		// Runs the to-do service, whose end sends END_SYNC.
		startNext();
		Waits.until(() -> broadcasts().contains(END_SYNC));

		assertEquals(1, events("Gym"));
		// Events under the instagram account type are counted through the Calendars join.
		assertEquals(4, Waits.rows("SELECT e._id FROM Events e JOIN Calendars c ON e.calendar_id = c._id WHERE c.account_type=?",
				"jp.co.quatefen.sync.instagram").size());
		// The run deletes the Foursquare row.
		assertTrue(Waits.rows("SELECT _id FROM Accounts WHERE servicename='Foursquare'").isEmpty());
		assertTrue(ShadowToast.showedToast(String.format(app.getString(R.string.all_sync_error), "Facebook")));
		// Facebook's failure shows the all_sync_error toast and sends exactly one SYNC_FAILED.
		assertEquals(1, broadcasts().stream().filter("jp.co.quatefen.sync.SYNC_FAILED"::equals).count());
		assertFalse(Constants.mbStartSyncing);
		// The queued run is started right after END_SYNC is sent.
		Waits.until(() -> shadowOf(app).peekNextStartedService() != null);
		// The queued START_SYNC comes back as START_SYNC_FROM_INSIDE.
		assertEquals("jp.co.quatefen.sync.START_SYNC_FROM_INSIDE", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void withNoAccountsTheRunEndsAtOnce() throws Exception {
		// Builds the service with no intent, then hands it START_SYNC; with no rows it must reach
		// END_SYNC without starting anything else.
		Robolectric.buildService(SyncSchedulerService.class).create().startCommand(0, 1).get()
				.onStartCommand(new Intent("jp.co.quatefen.sync.START_SYNC"), 0, 1);
		Waits.until(() -> broadcasts().contains(END_SYNC));
		assertFalse(Constants.mbStartSyncing);
	}

	@Test
	public void calendarsAddedOnTheServerAreTakenAndThoseRemovedThereGo() throws Exception {
		String event = "DTSTART:" + ics(d, "yyyyMMdd'T'HHmmss'Z'");
		Radicale.get().user(user, "pw").calendar(user, "Home").calendar(user, "New")
				.put(user, "New", "n.ics", vcalendar("BEGIN:VEVENT", "UID:new", "SUMMARY:Yahoo new", event, "DURATION:PT1H", "END:VEVENT"));
		// On the server Home and New exist, while locally Home and Old are stored, so the sync
		// should add New and drop Old.
		storeSynced("caldav.calendar.yahoo.com", user, "pw", "Home", "Yahoo Calendar");
		storeSynced("caldav.calendar.yahoo.com", user, "pw", "Old", "Yahoo Calendar");

		YConnect.start();
		String jp = user + "jp";
		Radicale.get().user(jp, "pw").calendar(jp, "Home").calendar(jp, "New")
				.put(jp, "New", "n.ics", vcalendar("BEGIN:VEVENT", "UID:new", "SUMMARY:Japan new", event, "DURATION:PT1H", "END:VEVENT"));
		// The "expired" password forces the YConnect refresh, which reads the refresh token stored
		// under "refresh_token" plus the user.
		app.getSharedPreferences("QuatefenSync", Context.MODE_PRIVATE).edit().putString("refresh_token" + jp, YConnect.grant(jp, YConnectWebViewActivity.clientId)).commit();
		storeSynced("caldav.calendar.yahooapis.jp", jp, "expired", "Home", "Yahoo! Japan Calendar");
		storeSynced("caldav.calendar.yahooapis.jp", jp, "expired", "Old", "Yahoo! Japan Calendar");

		ExchangeStandIn ews = new ExchangeStandIn("mia@example.com", "pw", ZoneId.of("UTC"));
		StandInServer.get().handle("exchange.example.com", ews);
		String host = "https://exchange.example.com/EWS/Exchange.asmx";
		// Exchange stores Calendar while the server also has Team, and Gone gets a local calendar
		// but has no folder on the server.
		store("mia@example.com", "pw", "Calendar", host, ews.calendarFolder("Calendar"), "Microsoft Exchange");
		ews.add(ews.calendarFolder("Team"), "Exchange new", Instant.ofEpochMilli(d), Instant.ofEpochMilli(d + 3600000));
		store("mia@example.com", "pw", "Gone", host, "AAMkGone", "Microsoft Exchange");
		Account gone = new Account(app, "Gone", "mia@example.com", "pw", host, "https", "AAMkGone", "", 443);
		new ExchangeCalendar().getCalendarId(gone, app);

		syncInfo();
		startNext();
		startNext();
		Waits.until(() -> broadcasts().contains(END_SYNC));

		for (String title : new String[] { "Yahoo new", "Japan new", "Exchange new" })
			assertEquals(title, 1, events(title));
		assertEquals(3, Waits.rows("SELECT _id FROM Accounts WHERE calendarname IN ('New', 'Team')").size());
		assertTrue(Waits.rows("SELECT _id FROM Accounts WHERE calendarname IN ('Old', 'Gone')").isEmpty());
		assertTrue(Waits.rows("SELECT _id FROM Calendars WHERE name IN ('Old', 'Gone')").isEmpty());
		// Six calendars remain: Home and New for each of the two Yahoo users, plus Exchange's
		// Calendar and Team.
		assertEquals(6, Waits.rows("SELECT _id FROM Calendars").size());
	}

	@Test
	public void cybozuSyncsOnceWhilePaidAndGoesUnaskedWhenNot() throws Exception {
		String t = "yyyy-MM-dd'T'HH:mm:ss'Z'";
		// Trip starts 40 days before d, outside the 30-day window, and ends at d; Holiday is an
		// all-day date; Doctor is private.
		CybozuStandIn cybozu = new CybozuStandIn().user("7", "taro", "secret", "Taro Yamada")
				.event("7", "11", "public", "Trip", ics(d - 40 * 86400000L, t), ics(d, t))
				.event("7", "12", "public", "Holiday", ics(d, "yyyy-MM-dd"), ics(d, "yyyy-MM-dd"))
				.event("7", "13", "private", "Doctor", ics(d, t), ics(d + 3600000, t));
		store("taro", "secret", "Taro+Yamada", CybozuStandIn.URL, "7", "Cybozu Calendar");
		Billing.setPaid("cybozu_sync", true);
		run(1);
		// A second run over the same data must not duplicate any event, so the count stays 3.
		run(2);
		assertEquals(3, Waits.rows("SELECT _id FROM Events").size());
		// The private event's title gets the cybozu_event_private suffix.
		assertEquals(1, events("Doctor" + app.getString(R.string.cybozu_event_private)));
		int asked = cybozu.requests.get();

		Billing.setPaid("cybozu_sync", false);
		run(3);
		// The request count is unchanged, so the unpaid run never contacted the server, yet it
		// removed the account, calendar and events.
		assertEquals(asked, cybozu.requests.get());
		assertTrue(Waits.rows("SELECT _id FROM Accounts").isEmpty());
		assertTrue(Waits.rows("SELECT _id FROM Calendars").isEmpty());
		assertTrue(Waits.rows("SELECT _id FROM Events").isEmpty());
	}
}
