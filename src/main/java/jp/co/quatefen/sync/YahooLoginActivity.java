/*
 * Signs a user in to Yahoo Calendar over CalDAV and then runs a first sync of every calendar
 * stored for that user. attemptLogin checks the form, swaps it for a progress view and starts
 * UserLoginTask. The task passes the credentials, the fixed host, https and port 443 to
 * CaldavSerices.setupAcc in the background. On success finishLogin runs on a plain thread: it
 * writes a default sync window if none is stored, reads back the account rows for this user and
 * host, syncs each and finishes with RESULT_OK. mAuthTask and isBackpressAllowed together keep a
 * second login from starting, and Back from leaving, while a login runs.
 */
package jp.co.quatefen.sync;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.UnknownHostException;
import java.util.Calendar;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.caldavutil.CaldavSerices;
import jp.co.quatefen.caldavutil.Preferences;
import jp.co.quatefen.util.Constants;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.Utilities;

/**
 * Yahoo Calendarログイン
 */
public class YahooLoginActivity extends Activity {
	/**
	 * Used both for sign-in and, in finishLogin, to find the stored account rows again, so the two
	 * lookups always agree on the host.
	 */
	private static final String HOST = "caldav.calendar.yahoo.com";

	/**
	 * The login task currently running, if any; prevents starting a second one.
	 */
	private UserLoginTask mAuthTask = null;

	// Values at the time of the login attempt.
	private String mEmail;
	/**
	 * Set on the UI thread in attemptLogin, then read by UserLoginTask and finishLogin on other
	 * threads.
	 */
	private String mPassword;

	// UI references.
	private EditText mUsernameView;
	private EditText mPasswordView;

	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	/**
	 * False from the start of a login until it fails; after a success it stays false, because the
	 * activity finishes.
	 */
	private boolean isBackpressAllowed = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_yahoo_login);

		// Set up the login form.
		mUsernameView = findViewById(R.id.username);
		mPasswordView = findViewById(R.id.password);

		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Handles both the action id declared as R.id.login and the Enter key, which
				// arrives as IME_NULL.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusMessageView = findViewById(R.id.login_status_message);

		findViewById(R.id.sign_in_button).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					attemptLogin();
				}
			});
	}

	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (missing fields), the errors are presented
	 * and no actual login attempt is made.
	 */
	public void attemptLogin() {
		// While a login is running, further taps and Enter presses do nothing until onPostExecute
		// clears mAuthTask.
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mUsernameView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		mEmail = mUsernameView.getText().toString();
		mPassword = mPasswordView.getText().toString();
		boolean cancel = false;
		View focusView = null;

		// Check for a password.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.yahoo_error_field_required));
			focusView = mPasswordView;
			cancel = true;
		}
		// Check for a user name.
		if (TextUtils.isEmpty(mEmail)) {
			mUsernameView.setError(getString(R.string.yahoo_error_field_required));
			focusView = mUsernameView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			isBackpressAllowed = false;
			mLoginStatusMessageView.setText(R.string.yahoo_login_progress_signing_in);
			showProgress(true);
			mAuthTask = new UserLoginTask();
			// The cast makes this a call with one null element rather than a null array;
			// doInBackground never reads it.
			mAuthTask.execute((Void)null);
		}
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	private void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(
			android.R.integer.config_shortAnimTime);

		// Both views are made visible before fading so the incoming one can animate in; each end
		// listener then sets the faded-out view to GONE, so the form and the status view do not
		// both take space.
		mLoginStatusView.setVisibility(View.VISIBLE);
		mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});

		mLoginFormView.setVisibility(View.VISIBLE);
		mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});
	}

	/**
	 * Represents an asynchronous login task: checks the login against the
	 * CalDAV server and stores one account row per calendar.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// The values are the snapshot taken in attemptLogin, not the live text of the fields.
			Bundle b = new Bundle();
			b.putString(CaldavSerices.CAL_USER, mEmail);
			b.putString(CaldavSerices.CAL_PSWD, mPassword);
			b.putString(CaldavSerices.CAL_HOST, HOST);
			b.putString(CaldavSerices.CAL_PROT, "https");
			b.putInt(CaldavSerices.CAL_PORT, 443);
			return new CaldavSerices().setupAcc(b, getApplicationContext());
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first, so a failed attempt can be retried at once.
			mAuthTask = null;
			mLoginStatusMessageView.setText(R.string.loading);

			if (success) {
				// finishLogin does network and database work, so it leaves the UI thread; the
				// status view keeps showing the loading text until finish().
				new Thread(new Runnable() {
					@Override
					public void run() {
						finishLogin();
					}
				}).start();
			} else {
				// Shows the message setupAcc left in Constants.ERROR, then brings the form back
				// for another try.
				Toast.makeText(getBaseContext(), Constants.ERROR, Toast.LENGTH_SHORT).show();
				showProgress(false);
				isBackpressAllowed = true;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a login runs, so the activity stays alive for the task's
		// callbacks.
		if (isBackpressAllowed) {
			super.onBackPressed();
		}
	}

	private void finishLogin() {

		final Context ctx = getApplicationContext();

		final Preferences preferencestPreferences = Preferences.getPreferences(ctx);

		long start_date = preferencestPreferences.getPreference().getLong(
				"yahoo_sync_start_date", -1);
		long end_date = preferencestPreferences.getPreference().getLong("yahoo_sync_end_date", -1);

		// -1 marks a missing bound; a default is written only then, so a window chosen earlier is
		// kept.
		if (start_date == -1 || end_date == -1) {
			SharedPreferences.Editor editor = preferencestPreferences.getPreference().edit();
			Calendar cal = Calendar.getInstance();
			// Example: run at 15:30 on day D, the start becomes 00:00 of D twelve months earlier;
			// adding 48 months reaches 00:00 of D 36 months ahead, and one more day puts the end
			// at midnight after D, about four years and a day in all.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.MONTH, -12);
			editor.putLong("yahoo_sync_start_date", cal.getTimeInMillis());

			cal.add(Calendar.MONTH, 48);
			cal.add(Calendar.DATE, 1);
			editor.putLong("yahoo_sync_end_date", cal.getTimeInMillis());
			editor.commit();
		}

		Utilities.sendLogs(this, "Yahoo Calendar");

		QuatefenSync myApp = (QuatefenSync)getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		// Every row of this user on HOST is synced, in calendar-name order, including rows stored
		// by earlier logins.
		Cursor cursor = dbHelper.getAccounts(null, "username=? and host=?",
			new String[] { mEmail, HOST }, null, null, "calendarname");
		try {
			CaldavSerices caldavSerices = new CaldavSerices();
			for (Account account : dbHelper.getAccountsFromCursor(cursor)) {
				// A failure in any calendar leaves the loop, so the calendars after it are not
				// synced in this run.
				long calendarId = caldavSerices.getCalendarId(account, ctx, account.getName());
				caldavSerices.doSyncCalendar(account, calendarId, ctx);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// Toasts must be shown on the UI thread, hence runOnUiThread from this worker thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, getString(R.string.sync_error), Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Also reached after either catch: a sync error still ends with RESULT_OK, since the
		// accounts are already stored.
		setResult(Activity.RESULT_OK);
		finish();
	}
}
