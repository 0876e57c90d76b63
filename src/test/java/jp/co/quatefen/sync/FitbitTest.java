package jp.co.quatefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.Arrays;

import jp.co.quatefen.fitbit.FitbitCore;
import jp.co.quatefen.util.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FitbitStandIn;

@RunWith(RobolectricTestRunner.class)
public class FitbitTest {
	/**
	 * These are the paths the app stores in Accounts.home for the workout and sleep calendars, so
	 * calendarOf finds each calendar by its path; %s takes a yyyy-MM-dd date.
	 */
	private static final String WORKOUT = "/1/user/-/activities/date/%s.json", SLEEP = "/1/user/-/sleep/date/%s.json";
	private final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	private final LocalDate today = LocalDate.now();
	private FitbitStandIn fitbit;

	@Before
	public void seed() throws Exception {
		fitbit = FitbitStandIn.start(FitbitLoginActivity.mClientID, FitbitLoginActivity.mClientSecret, "Alex Walker");
		// Day i (today back to six days ago) gets 8000+i steps, 5.0+i distance and 2500+i
		// calories, so every day's values are distinct and show which day an event came from.
		for (int i = 0; i < 7; i++)
			fitbit.addActivity(today.minusDays(i).toString(), 8000 + i, 5.0 + i, 2500 + i, 1600);
		// These are two sleep logs, one begun yesterday at 23:10 and one three days ago, so a
		// seven-day sync leaves exactly two sleep events.
		fitbit.addSleep(today.minusDays(1) + "T23:10:00", 12, 420, 30, 3);
		fitbit.addSleep(today.minusDays(3) + "T22:40:00", 5, 450, 20, 2);
	}

	/**
	 * It reads the first column of the first row, or null when the query yields no row, and closes
	 * the cursor before returning.
	 */
	static String query(String sql, String... args) {
		Cursor c = ((QuatefenSync) RuntimeEnvironment.getApplication()).getDBHelper().getWritableDatabase().rawQuery(sql, args);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private String calendarOf(String home) {
		return query("SELECT calendarid FROM Accounts WHERE servicename='Fitbit' AND home=?", home);
	}

	/**
	 * It counts one calendar's events and is used inside polling conditions, so it runs repeatedly
	 * while a sync is under way.
	 */
	private int events(String calendarId) {
		return Integer.parseInt(query("SELECT count(*) FROM Events WHERE calendar_id=?", String.valueOf(calendarId)));
	}

	/**
	 * It matches dtstart against the millisecond value FitbitCore gives for the date and returns
	 * the named column; the column name is spliced into the SQL, so only fixed names are passed.
	 */
	private String eventOn(String calendarId, LocalDate day, String column) {
		return query("SELECT " + column + " FROM Events WHERE calendar_id=? AND dtstart=?", calendarId,
				String.valueOf(FitbitCore.getTimeInMillis(day.toString(), "yyyy-MM-dd")));
	}

	/** Ticks the boxes, taps Done and waits for the activity to finish. */
	private void choose(Intent intent, boolean workout, boolean sleep) throws Exception {
		// setup() takes the activity through create, start and resume, so the check boxes exist
		// before they are ticked.
		FitbitSyncSelectActivity select = Robolectric.buildActivity(FitbitSyncSelectActivity.class, intent).setup().get();
		((CheckBox) select.findViewById(R.id.workout_check)).setChecked(workout);
		((CheckBox) select.findViewById(R.id.sleep_log_check)).setChecked(sleep);
		select.findViewById(R.id.done_txt).performClick();
		// Only the screen's closing is awaited here; the sync's own progress is checked by
		// waitForSync.
		Waits.value(select::isFinishing);
	}

	/** Waits for both syncs: every day asked for and its events written. */
	private void waitForSync(int rounds) throws Exception {
		// Each round asks once per day for the last seven days of each kind, so n rounds make 7n
		// requests per kind; the event counts stay at 7 and 2 because a round does not add copies
		// of events already written.
		Waits.value(() -> fitbit.served.get("activities").get() == 7 * rounds && fitbit.served.get("sleep").get() == 7 * rounds
				&& events(calendarOf(WORKOUT)) == 7 && events(calendarOf(SLEEP)) == 2);
	}

	@Test
	public void calendarAppOpensSignInThenUnitsThenChooseWorkoutAndSleepSyncsTheLastSevenDays() throws Exception {
		// Opened with FromQuatefenCalendar and type fitbit, HomeActivity starts the Fitbit sign-in
		// at once, with no tap.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(app, HomeActivity.class).putExtra("FromQuatefenCalendar", true).putExtra("type", "fitbit")).setup().get();
		// The result goes back under the request code HomeActivity started the sign-in with.
		Intent signIn = shadowOf(home).getNextStartedActivity();
		assertEquals(FitbitLoginActivity.class.getName(), signIn.getComponent().getClassName());
		FitbitLoginActivity login = Robolectric.buildActivity(FitbitLoginActivity.class, signIn).setup().get();
		WebView webView = login.findViewById(R.id.webView);
		// This waits until the login WebView has loaded the authorization URL and keeps it.
		String authUrl = Waits.value(() -> shadowOf(webView).getLastLoadedUrl());
		// The browser's part: the user allows, and the page reached holds the verifier.
		HttpURLConnection page = (HttpURLConnection) new URL(authUrl).openConnection();
		String html = Utilities.readStream(page.getInputStream());
		// The page is reported as finished, as a real WebView would report it, and then the
		// HtmlViewer bridge the screen registered is fetched and called by hand with the page
		// text.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page.getURL().toString());
		FitbitLoginActivity.MyJavaScriptInterface bridge = (FitbitLoginActivity.MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("HtmlViewer");
		// JavaScript bridges are called off the main thread, so showHTML runs on its own thread,
		// and join makes sure the result is set before it is checked.
		Thread javaBridge = new Thread(() -> bridge.showHTML(html));
		javaBridge.start();
		javaBridge.join();
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent result = shadowOf(login).getResultIntent();
		assertEquals("Alex Walker", result.getStringExtra("username"));

		// HomeActivity asks for the unit, miles here, and hands it on with the token.
		shadowOf(home).receiveResult(signIn, Activity.RESULT_OK, result);
		AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the unit list is miles, so isUnitsInKM must come through as false.
		shadowOf(units).clickOnItem(1);
		units.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's click handler start the next activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(FitbitSyncSelectActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList(result.getStringExtra("token"), result.getStringExtra("secret"), "Alex Walker", false), Arrays.asList(
				intent.getStringExtra("token"), intent.getStringExtra("secret"), intent.getStringExtra("username"), intent.getExtras().get("isUnitsInKM")));
		choose(intent, false, false);
		assertEquals(app.getString(R.string.you_must_atleast_one_item), ShadowToast.getTextOfLatestToast());
		// HAVING drops the single count row when the count is 0, so query returns null exactly
		// when no Fitbit account exists.
		assertNull(query("SELECT count(*) FROM Accounts WHERE servicename='Fitbit' HAVING count(*) > 0"));

		choose(intent, true, true);
		waitForSync(1);
		String workout = calendarOf(WORKOUT);
		// Six days ago has 8006 steps and 5.0+6 = 11.0 km, which shows as 6.84 mi because miles
		// were chosen.
		assertEquals("8006 steps 6.84 mi 2506 kcal ", eventOn(workout, today.minusDays(6), "title"));
		// Today's 5.0 km shows as 3.11 mi, and 900 activity calories are the 2500 total less the
		// 1600 BMR.
		assertEquals("Steps: 8000 steps\nDistance: 3.11 mi\nActivity calories: 900 kcal\nCalories BMR: 1600 kcal\n",
				eventOn(workout, today, "description"));
		String sleep = calendarOf(SLEEP);
		// The sleep begun yesterday at 23:10 is filed under today: in bed 12+420+30 = 462 min = 7
		// h 42 min, asleep 420 min = 7 h 0 min, efficiency 420/462 ≈ 91%.
		assertEquals("Sleep 7 h 42 min Efficiency 91% ", eventOn(sleep, today, "title"));
		assertEquals("Time in bed: 7 h 42 min\nStart time: 23:10\nMinutes to fall asleep: 12 min\nTime asleep: 7 h 0 min\n"
				+ "Awakenings: 3 times\nMinutes awake: 30 min\nSleep efficiency: 91%\n", eventOn(sleep, today, "description"));
		// The chosen unit is kept in the protocol column of the account row.
		assertEquals("mi", query("SELECT protocol FROM Accounts WHERE home=?", SLEEP));
	}

	@Test
	public void settingsUncheckingSleepRemovesItsCalendarAndEvents() throws Exception {
		// grant issues a token pair directly, bypassing the sign-in screens.
		String[] token = fitbit.grant();
		choose(new Intent(app, FitbitSyncSelectActivity.class).putExtra("token", token[0]).putExtra("secret", token[1])
				.putExtra("username", "Alex Walker"), true, true);
		waitForSync(1);
		String sleep = calendarOf(SLEEP);

		// The gear on the Fitbit header opens the screen with no extras: it reloads the stored choice.
		HomeActivity home = HomeActivityTest.start();
		HomeActivityTest.header(home, "Fitbit Alex Walker").findViewById(R.id.settings_image).performClick();
		Intent gear = shadowOf(home).getNextStartedActivity();
		assertNull(gear.getExtras());
		FitbitSyncSelectActivity settings = Robolectric.buildActivity(FitbitSyncSelectActivity.class, gear).setup().get();
		assertTrue(((CheckBox) settings.findViewById(R.id.workout_check)).isChecked());
		CheckBox sleepBox = settings.findViewById(R.id.sleep_log_check);
		assertTrue(sleepBox.isChecked());
		sleepBox.setChecked(false);
		settings.findViewById(R.id.done_txt).performClick();
		// The second round syncs workouts only, so activities reach 14 requests while sleep stays
		// at 7.
		Waits.value(() -> settings.isFinishing() && fitbit.served.get("activities").get() == 14 && events(calendarOf(WORKOUT)) == 7);
		// Unticking sleep removes its Accounts row, its Calendars row and every event in that
		// calendar.
		assertNull(calendarOf(SLEEP));
		assertEquals(0, events(sleep));
		assertEquals("0", query("SELECT count(*) FROM Calendars WHERE _id=?", sleep));
		assertEquals(7, fitbit.served.get("sleep").get());
	}

	@Test
	public void syncingAgainReplacesEachOfADaysSleepRecords() throws Exception {
		// An afternoon nap two days ago adds a third sleep record; after re-syncing, all three
		// must be kept without being dropped or doubled.
		fitbit.addSleep(today.minusDays(2) + "T13:30:00", 5, 60, 5, 0);
		String[] token = fitbit.grant();
		choose(new Intent(app, FitbitSyncSelectActivity.class).putExtra("token", token[0]).putExtra("secret", token[1])
				.putExtra("username", "Alex Walker"), false, true);
		// Only the request count is awaited, since this test syncs sleep alone.
		Waits.until(() -> fitbit.served.get("sleep").get() == 7);
		// Opened again with no extras, the screen syncs the stored choice once more.
		choose(new Intent(app, FitbitSyncSelectActivity.class), false, true);
		Waits.until(() -> fitbit.served.get("sleep").get() == 14);
		// Three events after two rounds means each record is written once, not once per round.
		assertEquals(3, events(calendarOf(SLEEP)));
	}

	@Test
	public void signInWithAStoredAccountOpensTheSelectionOnly() {
		// A bare Fitbit Accounts row is enough for the login screen to treat the user as signed
		// in.
		ContentValues row = new ContentValues();
		row.put("username", "Alex Walker");
		row.put("servicename", "Fitbit");
		app.getDBHelper().insertToTables(row, "Accounts");
		FitbitLoginActivity login = Robolectric.buildActivity(FitbitLoginActivity.class).setup().get();
		// The login screen forwards to the selection screen and finishes without ever showing its
		// WebView.
		assertEquals(FitbitSyncSelectActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertNull(login.findViewById(R.id.webView));
	}
}
