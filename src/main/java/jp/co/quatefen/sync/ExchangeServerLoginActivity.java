/*
 * Shows a login form sized to the screen, checks the user name, password and server fields, and
 * turns the server value into an Exchange Web Services endpoint. If no Exchange account with that
 * user name is stored yet, UserLoginTask authenticates in the background and gets back a list of
 * calendar entries. On success, finishLogin runs on its own thread: it stores a default sync date
 * range if none exists, inserts one Accounts row per calendar, reads those rows back and syncs
 * each one, then finishes with RESULT_OK. mEmail, mPassword and mServerUrl are captured in
 * attemptLogin and read by both later steps. isBackpressAllowed stays false while a login is in
 * flight.
 */
package jp.co.quatefen.sync;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.caldavutil.Preferences;
import jp.co.quatefen.exchange.ExchangeCalendar;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.QuatefenSyncCalendar;
import jp.co.quatefen.util.Utilities;

/**
 * マイクロソフトExchangeログイン
 */
public class ExchangeServerLoginActivity extends Activity {
	/**
	 * The login task currently running, if any; prevents starting a second one.
	 */
	private UserLoginTask mAuthTask = null;

	// Values at the time of the login attempt.
	private String mEmail;
	private String mPassword;
	private String mServerUrl;

	// UI references.
	private EditText mUsernameView;
	private EditText mPasswordView;
	private EditText mServerUrlView;

	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	/**
	 * False from the moment a login task starts until it ends or is cancelled; onBackPressed
	 * ignores Back while it is false.
	 */
	private boolean isBackpressAllowed = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.activity_exchange_login, null);

		//デバイス解像度取得（密度）
    	final float density = getBaseContext().getResources().getDisplayMetrics().density;

    	//デバイス解像度取得（サイズ）
		final DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final int real_w = metrics.widthPixels;
		final int real_h = metrics.heightPixels;

		// ポップアップのサイズ設定
    	// デバイスに合わせて計算する
		final int w = real_w - (int)(density * 30 + 0.5f);
		final int h = real_h - (int)(density * 120 + 0.5f);

		setContentView(content, new LinearLayout.LayoutParams(w, h));
		// Set up the login form.
		mUsernameView = findViewById(R.id.loginname);
		mPasswordView = findViewById(R.id.password);
		mServerUrlView = findViewById(R.id.serverUrl);

		mServerUrlView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Both the IME action with the login id and a plain Enter key (IME_NULL) on the
				// server field submit the form, the same as the sign-in button.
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
	 * If there are form errors (missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {
		// A task already running makes every further attempt a no-op until onPostExecute or
		// onCancelled clears mAuthTask.
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mUsernameView.setError(null);
		mPasswordView.setError(null);
		mServerUrlView.setError(null);

			// Store values at the time of the login attempt.
			mEmail = mUsernameView.getText().toString();
			mPassword = mPasswordView.getText().toString();
			mServerUrl = this.mServerUrlView.getText().toString();
			boolean cancel = false;
			View focusView = null;

				// Check for a user name.
				if (TextUtils.isEmpty(mEmail)) {
					mUsernameView.setError(getString(R.string.exchange_error_field_required));
					focusView = mUsernameView;
					cancel = true;
				}
				// Check for a password.
				if (TextUtils.isEmpty(mPassword)) {
					mPasswordView.setError(getString(R.string.exchange_error_field_required));
					focusView = mPasswordView;
					cancel = true;
				}
				// Check for a valid host.
				if (TextUtils.isEmpty(mServerUrl)) {
					mServerUrlView.setError(getString(R.string.exchange_error_field_notvalid));
					focusView = mServerUrlView;
					cancel = true;
				}

			// Strip a trailing slash and point at the EWS endpoint.
			mServerUrl = mServerUrl.replaceAll("/$", "");
			mServerUrl += "/EWS/Exchange.asmx";

			if (cancel) {
				// There was an error; don't attempt login and focus the first
				// form field with an error.
				focusView.requestFocus();
			} else {
				// Any stored row with this user name and the Exchange service name blocks the
				// login. The user only sees a toast, and no task starts.
				if (accountAlreadyExists(mEmail)) {
					Toast.makeText(getBaseContext(), getString(R.string.account_alreadyexists), Toast.LENGTH_SHORT).show();
				} else {
					// Show a progress spinner, and kick off a background task to
					// perform the user login attempt.
					isBackpressAllowed = false;
					mLoginStatusMessageView.setText(R.string.exchange_login_progress_signing_in);
					showProgress(true);

					// Hide the keyboard till the task is done.
					InputMethodManager inputManager = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(this.mPasswordView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					mAuthTask = new UserLoginTask();
					mAuthTask.execute((Void)null);
				}
			}
		}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

			mLoginStatusView.setVisibility(View.VISIBLE);
			// Both views are made visible before the cross-fade so the animation can be seen. Each
			// end listener then hides the fully faded view with GONE. Below API 13 the views are
			// switched without animation.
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
		} else {
			mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean>{
		/**
		 * Set only when authentication returns a non-empty list. finishLogin splits each entry as
		 * "name,home".
		 */
		private ArrayList<String> calendarNames;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				ExchangeCalendar exchangeCalendar = new ExchangeCalendar();
				ArrayList<String> calendarTitles = exchangeCalendar.authenticate(mEmail, mPassword, mServerUrl, getBaseContext());
				// Waits two seconds after authentication before the result is checked. An
				// interrupt during the wait makes the task return false.
				Thread.sleep(2000);
				if(calendarTitles != null && calendarTitles.size() != 0){
					calendarNames = calendarTitles;
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), getString(R.string.exchange_login_error), Toast.LENGTH_SHORT).show();
						}
					});
					// Calling onCancelled here sets isBackpressAllowed back to true. onPostExecute
					// then takes its else branch, hides the progress view and skips the sync-error
					// toast.
					onCancelled();
					return false;
				}
			} catch (InterruptedException e) {
				return false;
			} catch (UnknownHostException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getBaseContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
				});
				onCancelled();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mAuthTask = null;
			mLoginStatusMessageView.setText(R.string.loading);

			// Only the InterruptedException path reaches this block with a false result, because
			// the other failures have already called onCancelled.
			if (!isBackpressAllowed) {
				if (success) {
					// finishLogin does database writes and calendar syncs, so it runs off the UI
					// thread. It posts its own toasts through runOnUiThread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							finishLogin(calendarNames);
						}
					}).start();
				} else {
					Toast.makeText(getBaseContext(), getString(R.string.exchange_sync_error), Toast.LENGTH_SHORT).show();
					showProgress(false);
					isBackpressAllowed = true;
				}
			} else {
				isBackpressAllowed = true;
				showProgress(false);
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			isBackpressAllowed = true;
			// The progress view is hidden through runOnUiThread because doInBackground also calls
			// this method from the worker thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgress(false);
				}
			});
		}
	}

	/**
	 * Returns true if the Accounts query gives at least one _id row. A null cursor counts as no
	 * account, and the cursor is closed either way.
	 */
	private boolean accountAlreadyExists(String emailId) {
		boolean isAccountAlreadyExists = false;

		QuatefenSync myApp = (QuatefenSync)getBaseContext().getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();

		Cursor cursor = null;
		String selection = "username=? and (servicename=? or servicename=?)";
		String[] selectionArgs = { emailId,
				"Microsoft Exchange",
				"Microsoft Exchange" };
		cursor = dbHelper.getAccounts(new String[]{"_id"},
				selection, selectionArgs, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			isAccountAlreadyExists = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return isAccountAlreadyExists;
	}

	@Override
	public void onBackPressed() {
		if (isBackpressAllowed) {
			super.onBackPressed();
		}
	}

	private void finishLogin(ArrayList<String> calendarNames) {

		final Context ctx = getBaseContext();

		final Preferences preferencestPreferences = Preferences.getPreferences(getBaseContext());

		// If either stored bound is missing (-1), both are rewritten together.
		long start_date = preferencestPreferences.getPreference().getLong(
				"yahoo_sync_start_date", -1);
		long end_date = preferencestPreferences.getPreference().getLong("yahoo_sync_end_date", -1);

		if (start_date == -1 || end_date == -1) {
			SharedPreferences.Editor editor = preferencestPreferences.getPreference().edit();
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// The start is midnight today minus 12 months. The end adds 48 months and then one day
			// to that start, so the window runs from one year back to three years and a day ahead.
			cal.add(Calendar.MONTH, -12);
			editor.putLong("yahoo_sync_start_date", cal.getTimeInMillis());

			cal.add(Calendar.MONTH, 48);
			cal.add(Calendar.DATE, 1);
			editor.putLong("yahoo_sync_end_date", cal.getTimeInMillis());
			editor.commit();
		}

		try {
			QuatefenSync myApp = (QuatefenSync)getApplicationContext();
			DBHelper dbHelper = myApp.getDBHelper();
			for (String calendarTitle : calendarNames) {
				// calDetails[0] becomes calendarname and calDetails[1] becomes home. An entry with
				// no comma throws at index 1, and the outer catch swallows it. Rows inserted
				// before that entry stay in the table.
				String calDetails[] = calendarTitle.split(",");
				final ContentValues cv = new ContentValues();
				cv.put("username", mEmail);
				cv.put("password", mPassword);
				cv.put("calendarname", calDetails[0]);
				cv.put("host", mServerUrl);
				cv.put("home", calDetails[1]);
				if (Locale.JAPAN.equals(Locale.getDefault())
						|| Locale.JAPANESE.equals(Locale.getDefault())) {
					cv.put("servicename", "Microsoft Exchange");
				} else {
					cv.put("servicename", "Microsoft Exchange");
				}
				// Stored as -1. The sync loop below gets the id from getCalendarId instead.
				cv.put("calendarid", -1);
				dbHelper.insertToTables(cv, "Accounts");
			}

			// Send logs for Exchange
			if (calendarNames!=null && calendarNames.size() != 0) {
				if (Locale.JAPAN.equals(Locale.getDefault())
						|| Locale.JAPANESE.equals(Locale.getDefault())) {
					Utilities.sendLogs(this, "Microsoft Exchange");
				} else {
					Utilities.sendLogs(this, "Microsoft Exchange");
				}
				SharedPreferences.Editor editor = preferencestPreferences.getPreference().edit();
				editor.putString("EXCHANGE_LOG_SEND", "0");
				editor.commit();
			}

			// Matches every row with these credentials and host, including the ones just inserted,
			// ordered by calendar name. The projection is null, so all columns come back for
			// getAccountsFromCursor.
			String selection = "username=? and password=? and host=?";
			String[] selectionArgs = { mEmail, mPassword, mServerUrl };
			Cursor cursor = dbHelper.getAccounts(null, selection,
				selectionArgs, null, null, "calendarname");

			ArrayList<Account> accounts = getAccountsFromCursor(cursor);
			if (cursor != null) {
				cursor.close();
			}
			// The first exception stops syncing of the remaining accounts. Only one toast is
			// shown, and the activity still finishes.
			try {
				for (Account account : accounts) {

					QuatefenSyncCalendar quatefenSyncCalendar = QuatefenSyncCalendar.getInstance("Microsoft Exchange");

					long calendarId = quatefenSyncCalendar.getCalendarId(account, ctx);

					quatefenSyncCalendar.doSyncCalendar(account, calendarId, ctx);
				}

			} catch (UnknownHostException e) {
				e.printStackTrace();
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
						Toast.makeText(ctx, getString(R.string.exchange_sync_error), Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// RESULT_OK is set whether or not the inserts or syncs above failed, because every failure
		// is caught.
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Reads columns 1 to 10 by position, not by name, so the cursor must hold the Accounts columns
	 * in table order. A null or empty cursor gives an empty list.
	 */
	private ArrayList<Account> getAccountsFromCursor(Cursor cursor) {
		ArrayList<Account> accountsList = new ArrayList<Account>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Account account = new Account(getBaseContext());
					account.setUser(cursor.getString(1));
					account.setPassword(cursor.getString(2));
					account.setName(cursor.getString(3));
					account.setHost(cursor.getString(4));
					account.setProtocol(cursor.getString(5));
					account.setHome(cursor.getString(6));
					account.setCollection(cursor.getString(7));
					account.setPort(cursor.getInt(8));
					account.setServicename(cursor.getString(9));
					account.setCalendarId(cursor.getLong(10));

					accountsList.add(account);
				} while (cursor.moveToNext());
			}
		}
		return accountsList;
	}
}
