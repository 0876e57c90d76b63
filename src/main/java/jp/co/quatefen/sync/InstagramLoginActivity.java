/*
 * Drives an OAuth 2 authorization-code login inside a popup-sized WebView. onCreate loads the
 * authorize page, and the WebViewClient checks each page start for the callback URL and hands its
 * code to fetchAccessToken. That method posts the code on a new thread, sets the result and
 * finishes. isLoginSuccess is set on the UI thread before the exchange starts. mDialog is shown
 * and hidden only through runOnUiThread, so both the UI thread and the worker can use the helpers.
 */
package jp.co.quatefen.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import jp.co.quatefen.util.Utilities;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows the Instagram authorization page in a WebView. The code on the redirect is exchanged for
 * an access token, which is returned with the user's name and id as the activity result.
 */
@SuppressLint("SetJavaScriptEnabled")
public class InstagramLoginActivity extends Activity {
	public static final String mClientID = "YOUR_INSTAGRAM_CLIENT_ID";
	public static final String mClientSecret = "YOUR_INSTAGRAM_CLIENT_SECRET";
	/**
	 * Sent as redirect_uri in both the authorize and the token request, and matched by prefix in
	 * onPageStarted to spot the redirect.
	 */
	public static final String mCallbackURL = "http://www.sync-callback.example";

	private ProgressDialog mDialog;
	/**
	 * Never reset, so only the first callback load that carries a code starts an exchange; later
	 * loads of the callback are ignored.
	 */
	private boolean isLoginSuccess = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.loading));
		mDialog.setCancelable(false);

		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.webview, null);
		float scale = getBaseContext().getResources().getDisplayMetrics().density;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The popup is the screen less 30dp in width and 120dp in height, rounded to whole pixels;
		// at density 2.0 on a 1080x1920 screen it is 1020 by 1680.
		setContentView(view, new LinearLayout.LayoutParams(dm.widthPixels - (int) (30 * scale + 0.5f),
				dm.heightPixels - (int) (120 * scale + 0.5f)));

		WebView webView = view.findViewById(R.id.webView);
		// Every login starts signed out instead of reusing an earlier Instagram session.
		webView.clearCache(true);
		CookieManager.getInstance().removeAllCookie();

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shown on every page start, the callback included; onPageFinished skips the
				// callback, so the dialog stays up through the token exchange, which dismisses it.
				showProgressDialog();
				if (url.startsWith(mCallbackURL) && !isLoginSuccess) {
					// The redirect carries the code, or an error when the user denied access.
					String code = Utilities.decodeUrl(url).get("code");
					if (code == null) {
						// No result is set here, so the caller gets the default RESULT_CANCELED.
						finish();
						return;
					}
					isLoginSuccess = true;
					fetchAccessToken(code);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!url.startsWith(mCallbackURL))
					killProgressDialog();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("client_id", mClientID);
		params.put("redirect_uri", mCallbackURL);
		params.put("response_type", "code");
		webView.loadUrl("https://api.instagram.com/oauth/authorize/?" + Utilities.encodeUrl(params));
		showProgressDialog();
	}

	/**
	 * Exchanges the code off the UI thread; the answer names the user. Failure shows the error
	 * and closes the screen.
	 */
	private void fetchAccessToken(final String code) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("client_id", mClientID);
					params.put("client_secret", mClientSecret);
					params.put("grant_type", "authorization_code");
					params.put("redirect_uri", mCallbackURL);
					params.put("code", code);

					HttpURLConnection conn = (HttpURLConnection) new URL("https://api.instagram.com/oauth/access_token").openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream os = conn.getOutputStream();
					os.write(Utilities.encodeUrl(params).getBytes("UTF-8"));
					os.close();
					// A missing user object or access_token throws JSONException, and an HTTP
					// error status makes getInputStream throw; both take the error path below.
					JSONObject json = (JSONObject) new JSONTokener(Utilities.readStream(conn.getInputStream())).nextValue();
					JSONObject user = json.getJSONObject("user");

					// "access_tocken" is spelled as HomeActivity reads it.
					Intent intent = new Intent();
					intent.putExtra("access_tocken", json.getString("access_token"));
					intent.putExtra("user_name", user.getString("username"));
					intent.putExtra("user_id", user.getString("id"));
					setResult(RESULT_OK, intent);
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(InstagramLoginActivity.this, getString(R.string.error_occured_pleasetryagain),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Reached after success and failure alike, so the screen always closes after one
				// exchange; after a failure no result was set.
				killProgressDialog();
				finish();
			}
		}).start();
	}

	/**
	 * The worker thread in fetchAccessToken calls this and killProgressDialog, so the dialog
	 * itself is only touched inside the posted Runnable.
	 */
	private void showProgressDialog() {
		if (mDialog != null && !mDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					mDialog.show();
				}
			});
		}
	}

	private void killProgressDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					mDialog.dismiss();
				}
			});
		}
	}
}
