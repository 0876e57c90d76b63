package jp.co.quatefen.sync;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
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

import java.util.Locale;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.cybozuutil.CybozuCore;
import jp.co.quatefen.util.DBHelper;

/**
 * サイボウズログイン: saves the account; its calendar is synced by the sync run, behind the
 * purchase check.
 */
public class CybozuLoginActivity extends Activity {
	/**
	 * The login task currently running, if any; prevents starting a second one.
	 */
	private UserLoginTask mAuthTask = null;

	// Values at the time of the login attempt.
	private String mLoginName;
	private String mPassword;
	private String mServerUrl;

	// UI references.
	private EditText mLoginNameView;
	private EditText mPasswordView;
	private EditText mServerUrlView;

	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	private boolean isBackpressAllowed = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.activity_cybozu_login, null);

		//デバイス解像度取得（密度）
		final float density = getBaseContext().getResources().getDisplayMetrics().density;

		//デバイス解像度取得（サイズ）
		final DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// ポップアップのサイズ設定
		final int w = metrics.widthPixels - (int)(density * 30 + 0.5f);
		final int h = metrics.heightPixels - (int)(density * 120 + 0.5f);

		setContentView(content, new LinearLayout.LayoutParams(w, h));
		// Set up the login form.
		mLoginNameView = findViewById(R.id.loginname);
		mPasswordView = findViewById(R.id.password);
		mServerUrlView = findViewById(R.id.serverurl);

		mServerUrlView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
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
	 * If a field is empty, the error is shown on it and no login attempt is made.
	 */
	public void attemptLogin() {
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mLoginNameView.setError(null);
		mPasswordView.setError(null);
		mServerUrlView.setError(null);

		// Store values at the time of the login attempt.
		mLoginName = mLoginNameView.getText().toString();
		mPassword = mPasswordView.getText().toString();
		mServerUrl = mServerUrlView.getText().toString();
		View focusView = null;

		// The last empty field checked is the one focused; the server URL comes last.
		if (TextUtils.isEmpty(mLoginName)) {
			mLoginNameView.setError(getString(R.string.cybozu_error_field_required));
			focusView = mLoginNameView;
		}
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.cybozu_error_field_required));
			focusView = mPasswordView;
		}
		if (TextUtils.isEmpty(mServerUrl)) {
			mServerUrlView.setError(getString(R.string.cybozu_error_field_required));
			focusView = mServerUrlView;
		}

		if (focusView != null) {
			focusView.requestFocus();
		} else if (accountAlreadyExists(mLoginName)) {
			Toast.makeText(getBaseContext(), getString(R.string.account_alreadyexists), Toast.LENGTH_SHORT).show();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			isBackpressAllowed = false;
			mLoginStatusMessageView.setText(R.string.cybozu_login_progress_signing_in);
			showProgress(true);

			// Hide the keyboard till the task is done.
			InputMethodManager inputManager = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(this.mPasswordView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			mAuthTask = new UserLoginTask();
			mAuthTask.execute((Void)null);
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
	 * Signs in on a worker thread and, on success, saves the account.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// null means an unsupported URL or a failed login
			Account account = new CybozuCore().getUserLoginDetails(mLoginName, mPassword, mServerUrl);
			if (account == null) {
				return false;
			}
			ContentValues cv = new ContentValues();
			cv.put("username", account.getUser());
			cv.put("password", account.getPassword());
			cv.put("calendarname", account.getName());
			cv.put("host", account.getHost());
			cv.put("home", account.getHome());
			if (Locale.JAPAN.equals(Locale.getDefault())
					|| Locale.JAPANESE.equals(Locale.getDefault())) {
				cv.put("servicename", "サイボウズカレンダー");
			} else {
				cv.put("servicename", "Cybozu Calendar");
			}
			cv.put("calendarid", -1);
			QuatefenSync myApp = (QuatefenSync)getApplicationContext();
			return myApp.getDBHelper().insertToTables(cv, "Accounts") != -1;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mAuthTask = null;
			isBackpressAllowed = true;

			if (success) {
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.cybozu_login_error), Toast.LENGTH_SHORT).show();
				showProgress(false);
			}
		}
	}

	private boolean accountAlreadyExists(String loginName) {
		QuatefenSync myApp = (QuatefenSync)getBaseContext().getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();

		String selection = "username=? and (servicename=? or servicename=?)";
		String[] selectionArgs = { loginName, "Cybozu Calendar", "サイボウズカレンダー" };
		Cursor cursor = dbHelper.getAccounts(new String[]{"_id"},
				selection, selectionArgs, null, null, null);
		return cursor != null && cursor.moveToFirst();
	}

	@Override
	public void onBackPressed() {
		if (isBackpressAllowed) {
			super.onBackPressed();
		}
	}
}
