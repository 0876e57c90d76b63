package jp.co.quatefen.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import jp.co.quatefen.moves.MovesCore;
import jp.co.quatefen.util.QuatefenPreferences;
import jp.co.quatefen.util.Utilities;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Signs in to Moves with OAuth 2. It shows the authorization page in a WebView, takes the code
 * from the redirect to the callback URL and exchanges it for an access token. It then returns
 * access_token, user_name and user_id as the activity result. MovesCore calls refreshAccessToken
 * when the stored token is near its expiry.
 */
@SuppressLint("SetJavaScriptEnabled") public class MovesLoginActivity extends Activity {
	public static final String mClientID 		 = "YOUR_MOVES_CLIENT_ID";
	public static final String mClientSecret 	 = "YOUR_MOVES_CLIENT_SECRET";

	private static final String AUTHORIZATION_URL = "https://api.moves-app.com/oauth/v1/authorize";
	private static final String ACCESS_TOKEN_URL = "https://api.moves-app.com/oauth/v1/access_token";
	private static final String REDIRECT_URI = "http://www.sync-callback.example";

	private ProgressDialog mDialog;
	private boolean isCodeReceived = false;

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.loading));
		mDialog.setCancelable(false);

		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View webVw = inflater.inflate(R.layout.webview, null);

		final float scale = getBaseContext().getResources().getDisplayMetrics().density;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.setContentView(webVw, new LinearLayout.LayoutParams((metrics.widthPixels - (int) (30 * scale + 0.5f)), (metrics.heightPixels - (int) (120 * scale + 0.5f))));

		final WebView webView = webVw.findViewById(R.id.webView);
		webView.clearCache(true);
		CookieManager.getInstance().removeAllCookie();

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The redirect to the callback carries the code, or an error when the user
				// declined. It is not loaded, and only the first one is exchanged.
				if(url.startsWith(REDIRECT_URI)){
					view.stopLoading();
					if(!isCodeReceived){
						isCodeReceived = true;
						fetchAccessToken(Utilities.decodeUrl(url).get("code"));
					}
				}else{
					showProgressDialog();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(!url.startsWith(REDIRECT_URI)){
					killProgressDialog();
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("response_type", "code");
		params.put("client_id", mClientID);
		params.put("scope", "activity");
		params.put("redirect_uri", REDIRECT_URI);
		webView.loadUrl(AUTHORIZATION_URL + "?" + Utilities.encodeUrl(params));
		showProgressDialog();
	}

	/**
	 * Exchanges the code on another thread and finishes with the result. Moves has no user name,
	 * so the user id is returned under both names (HomeActivity hides the name of Moves headers).
	 */
	private void fetchAccessToken(final String code) {
		showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("grant_type", "authorization_code");
					params.put("code", code);
					params.put("client_id", mClientID);
					params.put("client_secret", mClientSecret);
					params.put("redirect_uri", REDIRECT_URI);
					JSONObject json = requestToken(params);

					String userId = json.getString("user_id");
					Intent intent = new Intent();
					intent.putExtra("access_token", json.getString("access_token"));
					intent.putExtra("user_name", userId);
					intent.putExtra("user_id", userId);
					MovesCore.setAccessExpiryInPreference(json.getString("expires_in"), json.getString("refresh_token"), MovesLoginActivity.this);
					setResult(Activity.RESULT_OK, intent);
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), R.string.moves_access_failed, Toast.LENGTH_SHORT).show();
						}
					});
				}
				killProgressDialog();
				finish();
			}
		}).start();
	}

	/**
	 * Exchanges the stored refresh token for a new access token and stores both, with the new
	 * expiry. MovesCore uses the returned token for one request only, so it is also written to the
	 * Moves account rows for the next sync. Null when the exchange fails.
	 */
	public static String refreshAccessToken(Context ctx) {
		try {
			QuatefenPreferences.setContext(ctx);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("grant_type", "refresh_token");
			params.put("refresh_token", QuatefenPreferences.getPreference("moves_refresh_tocken"));
			params.put("client_id", mClientID);
			params.put("client_secret", mClientSecret);
			JSONObject json = requestToken(params);

			String accessToken = json.getString("access_token");
			MovesCore.setAccessExpiryInPreference(json.getString("expires_in"), json.getString("refresh_token"), ctx);
			ContentValues values = new ContentValues();
			values.put("password", accessToken);
			((QuatefenSync) ctx.getApplicationContext()).getDBHelper().updateTables(values, "servicename=?", new String[] {"Moves"}, "Accounts");
			return accessToken;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts the form to the token endpoint and parses the JSON answer. A status of 400 and above
	 * throws an IOException when the stream is read.
	 */
	private static JSONObject requestToken(HashMap<String, String> params) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(ACCESS_TOKEN_URL).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = con.getOutputStream();
		out.write(Utilities.encodeUrl(params).getBytes("UTF-8"));
		out.close();
		return (JSONObject) new JSONTokener(Utilities.readStream(con.getInputStream())).nextValue();
	}

	private void showProgressDialog() {
		if (mDialog != null && !mDialog.isShowing()) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDialog.show();
				}
			});
		}
	}

	private void killProgressDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mDialog.dismiss();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mDialog != null){
			mDialog.dismiss();
		}
		mDialog = null;
	}
}
