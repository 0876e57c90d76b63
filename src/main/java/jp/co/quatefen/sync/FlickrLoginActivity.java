/*
 * Runs Flickr's three-step OAuth sign-in and saves the resulting account. A worker thread fetches
 * a request token, then the UI thread shows the authorization page in a WebView, whose client
 * watches for a URL carrying oauth_verifier. A second worker thread then swaps the request token
 * and verifier for an access token, reads the profile feed for an icon URL, stores an account row
 * and syncs each matching account, ending with RESULT_OK. mOauthParams is shared across all three
 * stages, isLoginSuccess makes the exchange start once, and mDialog is shown or dismissed from any
 * thread through runOnUiThread.
 */
package jp.co.quatefen.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.StringReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.flickr.FlickrCore;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.QuatefenPreferences;
import jp.co.quatefen.util.Utilities;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * This activity shows the Flickr authorization page in a WebView to make the user authorize the application.
 */
@SuppressLint("SetJavaScriptEnabled")
public class FlickrLoginActivity extends Activity {
	/**
	 * Assigned only after setContentView; makeAuthWithBrowser uses it on the UI thread.
	 */
	private WebView mAuthWebView;
	/**
	 * Set to null by onBackPressed and onDestroy, so the null checks in showProgressDialog and
	 * killProgressDialog skip a dialog whose activity is gone.
	 */
	private ProgressDialog mDialog;
	/**
	 * Null until fetchRequestToken decodes the first response; it then holds oauth_token and
	 * oauth_token_secret, and onPageStarted adds oauth_verifier for performLoginSuccess.
	 */
	private HashMap<String, String> mOauthParams = null;
	/**
	 * Set on the first URL with a verifier so later page loads of the callback cannot start a
	 * second token exchange.
	 */
	private boolean isLoginSuccess = false;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The framework requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.loading));
		// Not cancelable, so the user cannot dismiss it while a worker thread is still using the
		// network.
		mDialog.setCancelable(false);

		// / Setting Popwindow Size
		LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent so the layout params given to setContentView below decide its
		// size.
		View view = layoutInflater.inflate(R.layout.webview, null);
		// Density converts the dp margins below to pixels, rounded by adding 0.5 before the int
		// cast.
		float scale = getBaseContext().getResources().getDisplayMetrics().density;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// / Linear layout paramters
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				width - (int) (30 * scale + 0.5f), height
						- (int) (120 * scale + 0.5f));

		// For example, at density 2.0 on a 1080x1920 screen, the content is 1080-60=1020 by
		// 1920-240=1680 pixels.
		setContentView(view, params2);

		mAuthWebView = view.findViewById(R.id.webView);
		showProgressDialog();
		// Started last so the WebView field is already set when the token result is posted back.
		fetchRequestToken();
	}

	/**
	 * To get Request Token From Flickr
	 */
	private void fetchRequestToken() {
		// Network calls run off the UI thread; the UI work is posted back with runOnUiThread.
		new Thread(new Runnable() {

			public void run() {
				try {
					String requestTokenApiEndPoint = "https://www.flickr.com/services/oauth/request_token";
					// TreeMap keeps the OAuth parameters ordered by key. No token or secret is
					// passed yet, because this first step has none.
					TreeMap<String, String> oauthClaimValues = new TreeMap<String, String>();
					oauthClaimValues.put("oauth_callback",
							"http://www.sync-callback.example");

					String responseString = new FlickrCore()
							.getServerResponse(requestTokenApiEndPoint,
									oauthClaimValues, null, null);
					// / To store request_token and token_secret
					mOauthParams = Utilities.decodeUrl(responseString);
					// A response with no oauth_token, such as an error body, goes to the catch
					// block instead of loading the authorize page without a token.
					if (mOauthParams.get("oauth_token") == null) {
						throw new Exception(
								"Not Received Oauth Token From Server");
					}
					// WebView calls must run on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							makeAuthWithBrowser();

						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					killProgressDialog();
					runOnUiThread(new Runnable() {
						public void run() {

							Toast.makeText(
									FlickrLoginActivity.this,
									getString(R.string.error_occured_pleasetryagain),
									Toast.LENGTH_SHORT).show();
						}
					});
					// Called from the worker thread; finish itself only asks the framework to
					// close the activity.
					finish();
				}

			}
		}).start();
	}

	/**
	 * WebView For Authenticate
	 */
	@SuppressWarnings("deprecation")
	private void makeAuthWithBrowser() {
		// Clearing the cache and cookies makes each attempt start without a previous Flickr
		// session.
		mAuthWebView.clearCache(true);
		CookieManager.getInstance().removeAllCookie();

		/**
		 * WebView client which is responsible for tracking url change and page
		 * load
		 */
		WebViewClient wvClient = new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				super.onPageStarted(view, url, favicon);
				showProgressDialog();

				// Only the first URL containing oauth_verifier= is handled; it is decoded with
				// Utilities.decodeUrl, and if that yields no verifier nothing changes.
				if (url.indexOf("oauth_verifier" + "=") > -1 && !isLoginSuccess) {
					HashMap<String, String> authparams = Utilities.decodeUrl(url);

					String verifier = authparams
							.get("oauth_verifier");
					if (verifier != null) {
						mOauthParams.put("oauth_verifier", verifier);
						isLoginSuccess = true;
						performLoginSuccess();
					}

				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// A callback URL without a verifier, such as after the user declines, closes the
				// activity with no result set. Other pages without a verifier only hide the
				// dialog. On the verifier page the dialog stays up for the token exchange.
				if (url.contains("http://www.sync-callback.example")
						&& !url.contains("oauth_verifier=")) {
					finish();
				} else if (!url.contains("oauth_verifier=")) {
					killProgressDialog();
				}
			}

		};

		mAuthWebView.setWebViewClient(wvClient);

		mAuthWebView.setWebChromeClient(new WebChromeClient());

		// JavaScript is turned on for the Flickr login page to work inside the WebView.
		mAuthWebView.getSettings().setJavaScriptEnabled(true);
		mAuthWebView.getSettings().setSavePassword(false);
		mAuthWebView.loadUrl(createAuthWithWebUrl());

	}

	/**
	 * Generate Web Url
	 * 
	 * @return the authorization page url with the request token
	 */
	private String createAuthWithWebUrl() {
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("oauth_token",
				mOauthParams.get("oauth_token"));
		// Only the request token is sent as a query parameter, in the form Utilities.encodeUrl
		// produces.
		return "https://www.flickr.com/services/oauth/authorize" + "?"
				+ Utilities.encodeUrl(paramsMap);
	}

	/**
	 * For Login Success. This method will call from WebClient onPageStarted
	 */
	private void performLoginSuccess() {

		showProgressDialog();
		new Thread(new Runnable() {

			public void run() {
				try {
					String accessTokenUrl = "https://www.flickr.com/services/oauth/access_token";

					// The request token and secret from the first step sign this exchange, along
					// with the verifier added by onPageStarted.
					String requestTokenSecret = mOauthParams.get("oauth_token_secret");
					String requestToken = mOauthParams.get("oauth_token");

					TreeMap<String, String> oauthClaimValues = new TreeMap<String, String>();
					oauthClaimValues.put("oauth_callback",
							"http://www.sync-callback.example");
					oauthClaimValues.put("oauth_verifier",
							mOauthParams.get("oauth_verifier"));
					// gives response foo=bar&tar=ka
					String responseString = new FlickrCore().getServerResponse(
							accessTokenUrl, oauthClaimValues, requestToken,
							requestTokenSecret);

					// Decoded keys that are missing come back as null and are passed on unchanged.
					HashMap<String, String> userInfoHashMap = Utilities
							.decodeUrl(responseString);
					String fullname = userInfoHashMap.get("fullname");
					String accessToken = userInfoHashMap.get("oauth_token");
					String oauth_token_secret = userInfoHashMap.get("oauth_token_secret");
					String user_nsid = userInfoHashMap.get("user_nsid");
					String username = userInfoHashMap.get("username");
					String profilePhotoFeed = new FlickrCore().getProfilePhoto(user_nsid);
					SAXBuilder parser = new SAXBuilder(false);
					Document doc = parser.build(new StringReader(
								profilePhotoFeed));
					// Reads rss/channel/image/url from the profile feed; empty text falls back to
					// the default Flickr buddy icon.
					String profileIcon = doc.getRootElement().getChild("channel").getChild("image").getChild("url").getText();
					if (profileIcon == null || profileIcon.length() == 0) {
						profileIcon = "http://www.flickr.com/images/buddyicon.gif";
					}
					
					saveFlickrEntry(accessToken, username, fullname, user_nsid,
							profileIcon, oauth_token_secret);
					killProgressDialog();

				} catch (Exception e) {
					// Any failure here, including one rethrown by saveFlickrEntry, shows a toast
					// and closes the activity.
					e.printStackTrace();
					killProgressDialog();
					runOnUiThread(new Runnable() {
						public void run() {

							Toast.makeText(
									FlickrLoginActivity.this,
									getString(R.string.error_occured_pleasetryagain),
									Toast.LENGTH_SHORT).show();
						}
					});
					finish();
				}
			}
		}).start();

	}

	/**
	 * Save the account entry and sync the calendars of the account
	 * 
	 * @param accessToken
	 *            Access Token
	 * @param username
	 *            Username
	 * @param calendarName
	 *            User fullname used as the calendar name
	 * @param userId
	 *            User nsid
	 * @param profileIcon
	 *            User profile icon url
	 * @param oauthTokenSecret
	 *            Access Token Secret
	 */
	private void saveFlickrEntry(final String accessToken,
			final String username ,final String calendarName, final String userId,
			final String profileIcon, final String oauthTokenSecret) throws Exception {
		// Runs on performLoginSuccess's worker thread, so every toast below is posted to the UI
		// thread.
		final Context ctx = getBaseContext();
		try {
			// The access token secret goes to preferences under one fixed key, while the access
			// token goes into the account row.
			QuatefenPreferences.setContext(this);
			QuatefenPreferences.setPreference("oauth_token_secret",
					oauthTokenSecret);

			QuatefenSync myApp = (QuatefenSync) getApplicationContext();
			DBHelper dBHelper = myApp.getDBHelper();

			String host = "https://api.flickr.com/services/rest";
			long calid = -1;
			
			String[] selArgs = { username, host };

			// The row is inserted before the query, so the query below finds it together with any
			// earlier rows for the same username and host.
			addFlickrAccount(dBHelper, username, accessToken, calendarName, userId, profileIcon);
			Cursor cursor = dBHelper.getAccounts(null,
					"username=? and host=?", selArgs, null, null,
					"calendarname");
			ArrayList<Account> accs = getAccountDetails(cursor);
			for(Account acc : accs) {
				// Each account is synced inside its own try, so one failed sync shows a toast but
				// does not stop the loop or change the RESULT_OK below.
				try {
					FlickrCore flickrService = new FlickrCore();
					calid = flickrService.getCalendarId(acc, ctx);
					flickrService.doSyncCalendar(acc, calid, ctx);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						public void run() {
							Toast.makeText(ctx, getString(R.string.network_error),Toast.LENGTH_SHORT).show();		
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						
						public void run() {
							Toast.makeText(ctx, getString(R.string.flickr_sync_error),Toast.LENGTH_SHORT).show();		
						}
					});
				}
			}
			
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			// Reached only after the loop ends, whatever the per-account sync results were.
			finish();
		} catch (Exception e) {
			// performLoginSuccess shows the error and finishes
			throw e;
		}

	}

	/**
	 * To add one Flickr account
	 * 
	 * @param dBHelper
	 *            Database instance
	 * @param username
	 *            Username
	 * @param password
	 *            password
	 * @param calendarName
	 *            Calender Name
	 * @param userId
	 *            User id stored as the collection
	 * @param profileIcon
	 *            User ProfileIcon
	 */
	public void addFlickrAccount(final DBHelper dBHelper,
			final String username,
			final String password, final String calendarName,
			final String userId, final String profileIcon) {

		// Account fields are reused: password holds the access token, calendarname the full name,
		// collection the nsid, and protocol the icon URL.
		ContentValues accValues = new ContentValues();
		accValues.put("username", username);
		accValues.put("password", password);
		accValues.put("calendarname", calendarName);
		accValues.put("host", "https://api.flickr.com/services/rest");
		accValues.put("collection", userId);
		accValues.put("home", "acc_owner");
		accValues.put("protocol", profileIcon);
		// -1 is written for port and calendarid; calendarid is only set here.
		accValues.put("port", -1);

		if (Locale.JAPAN.equals(Locale.getDefault())
				|| Locale.JAPANESE.equals(Locale.getDefault())) {
			accValues.put("servicename", "Flickr");
			Utilities.sendLogs(this, "Flickr");
		} else {
			accValues.put("servicename", "Flickr");
			Utilities.sendLogs(this, "Flickr");
		}

		accValues.put("calendarid", -1);
		dBHelper.insertToTables(accValues, "Accounts");

	}
	
	/**
	 * Reads columns by position 1 through 10 and skips column 0, so it relies on the column order
	 * of the cursor from getAccounts. The cursor is closed here, and a null or empty cursor gives
	 * an empty list.
	 */
	private ArrayList<Account> getAccountDetails(Cursor cursor) {

		ArrayList<Account> accs = new ArrayList<Account>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Account acc = new Account(getBaseContext());
				acc.setUser(cursor.getString(1));
				acc.setPassword(cursor.getString(2));
				acc.setName(cursor.getString(3));
				acc.setHost(cursor.getString(4));
				acc.setProtocol(cursor.getString(5));
				acc.setHome(cursor.getString(6));
				acc.setCollection(cursor.getString(7));
				acc.setPort(cursor.getInt(8));
				acc.setServicename(cursor.getString(9));
				acc.setCalendarId(cursor.getLong(10));
				accs.add(acc);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return accs;
	}

	/**
	 * To show that undefined process is going to start
	 */
	private void showProgressDialog() {
		// The isShowing check runs on the calling thread, before the show is posted.
		if (mDialog != null && !mDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				public void run() {

					mDialog.show();
				}
			});
		}
	}

	/**
	 * To kill that undefined process is going to be stopped
	 */
	private void killProgressDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			// keep a reference, onDestroy may clear the field before a posted dismiss runs
			final ProgressDialog dialog = mDialog;
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Overriding the back button press event
	 */
	@Override
	public void onBackPressed() {
		// The default back handling finishes the activity; clearing mDialog afterwards makes later
		// calls from the worker threads skip the dialog.
		super.onBackPressed();
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = null;
	};

	/**
	 * When the activity ends the killing the progress dialog
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving its activity window.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = null;
	};
	
}
