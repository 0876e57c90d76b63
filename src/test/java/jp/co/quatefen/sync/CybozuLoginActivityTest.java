/*
 * Robolectric tests for the Cybozu sign-in screen. The screen is reached from the home screen's
 * add-account list. A fake Cybozu server holds the users. Sign-in runs on a worker thread, so each
 * test fills the three fields, clicks the button and then polls until the screen finishes or shows
 * a toast. Results are checked in the result code, the stored Accounts row and the fake server's
 * request count.
 */
package jp.co.quatefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.CybozuStandIn;

@RunWith(RobolectricTestRunner.class)
public class CybozuLoginActivityTest {
	/**
	 * Created fully set up for each test, since JUnit builds a new instance per test method.
	 */
	private final CybozuLoginActivity activity = Robolectric.setupActivity(CybozuLoginActivity.class);

	/**
	 * Only sets the fields and clicks. It doesn't wait, so checks that depend on the worker thread
	 * must call awaitSignIn first.
	 */
	private void signIn(String loginName, String password, String url) throws InterruptedException {
		((EditText) activity.findViewById(R.id.loginname)).setText(loginName);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		((EditText) activity.findViewById(R.id.serverurl)).setText(url);
		activity.findViewById(R.id.sign_in_button).performClick();
	}

	/** Until the sign-in on its worker thread has finished or failed. */
	private void awaitSignIn() throws InterruptedException {
		// Gives up after 200 rounds of 50 ms, about ten seconds. Idling the main looper each round
		// lets posted finish() and toast calls run so the loop condition can see them.
		for (int i = 0; i < 200 && !activity.isFinishing() && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Reads the columns the sign-in stores, in the order the row assertion in
	 * signInStoresTheAccountAndLeavesSyncingToTheRun expects them.
	 */
	private Cursor accounts() {
		return ((QuatefenSync) activity.getApplication()).getDBHelper().getAccounts(
				new String[] { "username", "password", "calendarname", "host", "home", "servicename", "calendarid" },
				null, null, null, null, null);
	}

	@Test
	public void theListStartsItForItsRequestCode() {
		// Installs the calendar app at version "1.5.15" before the home screen starts.
		HomeActivityTest.installCalendarApp("1.5.15");
		HomeActivity home = HomeActivityTest.start();
		home.launchAddAccountsProcedure(3);
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CybozuLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		// The test pins 1003 as the request code for argument 3.
		assertEquals(1003, started.requestCode);
	}

	@Test
	public void signInStoresTheAccountAndLeavesSyncingToTheRun() throws Exception {
		// The user id "7" is the same value expected later in the home column.
		CybozuStandIn cybozu = new CybozuStandIn().user("7", "taro", "secret", "Taro Yamada")
				.event("7", "1", "public", "Meeting", "2025-01-01T10:00:00Z", "2025-01-01T11:00:00Z");
		signIn("taro", "secret", CybozuStandIn.URL);
		awaitSignIn();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Cursor c = accounts();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String[] row = { c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6) };
		// The display name "Taro Yamada" is stored as "Taro+Yamada", with its space turned into
		// '+'. The user id goes into home, the service name is fixed, and calendarid is -1.
		assertEquals("[taro, secret, Taro+Yamada, " + CybozuStandIn.URL + ", 7, Cybozu Calendar, -1]", Arrays.toString(row));
		// Exactly one request reached the server. The seeded event was not fetched during sign-in,
		// which leaves syncing to a later run.
		assertEquals(1, cybozu.requests.get());
	}

	@Test
	public void refusesAnEmptyFieldAndAWrongPassword() throws Exception {
		new CybozuStandIn().user("7", "taro", "secret", "Taro Yamada");
		// An empty password is caught on the field itself before any request, so no toast appears.
		signIn("taro", "", CybozuStandIn.URL);
		assertEquals(activity.getString(R.string.cybozu_error_field_required),
				String.valueOf(((EditText) activity.findViewById(R.id.password)).getError()));
		assertNull(ShadowToast.getTextOfLatestToast());

		// With a non-empty but wrong password, the server is contacted. Failure shows the login
		// error toast, keeps the screen open and stores nothing.
		signIn("taro", "wrong", CybozuStandIn.URL);
		awaitSignIn();
		assertEquals(activity.getString(R.string.cybozu_login_error), ShadowToast.getTextOfLatestToast());
		// The field error from the empty attempt is gone once a filled password is submitted.
		assertNull(((EditText) activity.findViewById(R.id.password)).getError());
		assertFalse(activity.isFinishing());
		assertEquals(0, accounts().getCount());
	}
}
