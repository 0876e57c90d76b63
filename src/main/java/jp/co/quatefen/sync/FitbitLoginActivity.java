/*
 * Runs a Fitbit login in a WebView using scribe's request-token and verifier flow, and returns the
 * resulting credentials to the caller. If a Fitbit account row already exists, it skips the login
 * and opens FitbitSyncSelectActivity instead. Otherwise a background thread fetches a request
 * token and loads the authorization URL. When the allow page finishes loading, injected JavaScript
 * hands the page HTML to MyJavaScriptInterface. That class extracts the verifier, exchanges it for
 * an access token using the shared service and requestToken, reads the profile display name, and
 * finishes with RESULT_OK.
 */
package jp.co.quatefen.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import jp.co.quatefen.fitbit.FitbitCore;
import jp.co.quatefen.util.DBHelper;

import org.json.JSONTokener;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

@SuppressLint("SetJavaScriptEnabled") public class FitbitLoginActivity extends Activity {
	/**
	 * Consumer key and secret given to the scribe ServiceBuilder; they sign the token requests and
	 * the profile call.
	 */
	public static final String mClientID 		 = "YOUR_FITBIT_CLIENT_ID";
	public static final String mClientSecret 	 = "YOUR_FITBIT_CLIENT_SECRET";

	/**
	 * Only created when no account exists, and set to null on back or destroy, so the dialog
	 * helpers check for null first.
	 */
	private ProgressDialog mDialog;       
	
	private OAuthService service;
	/**
	 * Written by the background thread in onCreate and read in showHTML; the allow page can only
	 * be reached after it is set, because the authorization URL is built from it.
	 */
	private Token requestToken;
	
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		QuatefenSync myApp = (QuatefenSync) getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();

		// Both placeholders take the same value, so any row whose servicename is Fitbit counts as
		// an existing account.
		String[] selArgs = {"Fitbit","Fitbit"};
		Cursor cursor = dBHelper.getAccounts(null,
		           "servicename=? or servicename = ?",
		           selArgs,
		           null,
		           null,
		           null);			

		// No token extra is passed here, so the select screen reads the credentials back from the
		// stored rows.
		if(cursor!=null && cursor.moveToFirst()){	
			cursor.close();
			Intent intent = new Intent();
			intent.setClass(FitbitLoginActivity.this, FitbitSyncSelectActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		if(cursor!=null)cursor.close();

		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.loading));
		mDialog.setCancelable(false);

		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View webVw = inflater.inflate(R.layout.webview, null);

		final float scale = getBaseContext().getResources().getDisplayMetrics().density;
		DisplayMetrics metrics;
		int width;
		int height;
		
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width =  metrics.widthPixels;
		height =  metrics.heightPixels;
		
		// The +0.5f rounds dp to the nearest pixel: with density 2.0 on a 1080x1920 screen, the
		// margins are (int)60.5=60 and (int)240.5=240, giving 1020x1680.
		this.setContentView(webVw, new LinearLayout.LayoutParams((width - (int) (30 * scale + 0.5f)), (height - (int) (120 * scale + 0.5f))));

		final WebView webView = webVw.findViewById(R.id.webView);
		// Clearing the cache and all cookies stops a previous Fitbit session from being reused, so
		// the login form is shown again.
		webView.clearCache(true);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				showProgressDialog();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// On the allow page the dialog stays up; showHTML decides whether to finish or
				// dismiss it.
				if(url.contains("oauth_login_allow")){
					webView.loadUrl("javascript:window.HtmlViewer.showHTML" +
							"('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
				}else{
					killProgressDialog();
				}
			}

			@Override
			public void onReceivedError(WebView view,
					int errorCode, String description, String failingUrl) {

				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// The name must match window.HtmlViewer in the injected javascript: URL above.
		webView.addJavascriptInterface(new MyJavaScriptInterface(), "HtmlViewer");
		webView.getSettings().setSavePassword(false);

		service = new ServiceBuilder().
				provider(FitbitCore.class).
				apiKey(mClientID).
				apiSecret(mClientSecret).
				build();
		


		// The request-token call does network I/O off the UI thread, and loadUrl must be posted
		// back to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					requestToken = service.getRequestToken();
					final String authURL = service.getAuthorizationUrl(requestToken);

					FitbitLoginActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(authURL);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// If the token request fails, the activity finishes with no result set.
					FitbitLoginActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(FitbitLoginActivity.this.getBaseContext(), R.string.error_occured_pleasetryagain, Toast.LENGTH_SHORT).show();
			                 finish();
						}
					});
				}
			}
		}).start();

		// Covers the wait before the authorization URL arrives.
		showProgressDialog();
	}

	/**
	 * Class to get HTML content of the login page.
	 */
	class MyJavaScriptInterface {
		public MyJavaScriptInterface() {	}

		@JavascriptInterface
		public void showHTML(String html) {
			try {
				// The verifier is the text between the end of the marker and the next closing div:
				// for ...gap20">123abc</div>, s points at 'g', and s+7 to e yields 123abc.
				String startTag = "gap20\">";
				String endTag = "</div>";
				int s = html.indexOf(startTag);  
				int e = html.indexOf(endTag,s);
				// Without the marker the user stays on the page and only the dialog is dismissed.
				if(s != -1){
					String verifier = html.substring(s+startTag.length(), e);
					Verifier v = new Verifier(verifier);

					// Blocking network calls; @JavascriptInterface methods run on the WebView's
					// JavaScript thread, not the UI thread.
					Token accToken = service.getAccessToken(requestToken, v);
					String sToken = accToken.getToken();
					String sSecret = accToken.getSecret();

					// The "-" in the path addresses the user who owns the access token.
					OAuthRequest req = new OAuthRequest(Verb.GET, "https://api.fitbit.com/" +
							"" + "1/user/-/profile.json");
					service.signRequest(accToken, req);
					Response res = req.send();	        

					final String body = res.getBody();
					org.json.JSONObject json = (org.json.JSONObject) new JSONTokener(body).nextValue();
					org.json.JSONObject user = json.getJSONObject("user");

					Intent intent = new Intent();
					intent.putExtra("token", sToken);
					intent.putExtra("secret", sSecret);
					String sDisplayName = user.getString("displayName");
					// An empty display name becomes a single space, so the username extra is never
					// empty.
					if(sDisplayName == null || sDisplayName.length() == 0){
						sDisplayName = " ";
					}
					intent.putExtra("username", sDisplayName);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}else{
					killProgressDialog();
				}
			} catch (Exception e) {
				// Any network or JSON failure, including a missing user object, ends the activity
				// without RESULT_OK.
				e.printStackTrace();
				Toast.makeText(FitbitLoginActivity.this.getBaseContext(), R.string.error_occured_pleasetryagain, Toast.LENGTH_SHORT).show();
				killProgressDialog();
				finish();
			}
		}
	}

	/**
	 * The isShowing check runs on the calling thread and show() is posted to the UI thread, so
	 * this can be called from WebViewClient callbacks or other threads.
	 */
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
	public void onBackPressed(){
		super.onBackPressed();
		mDialog.dismiss();
		// Setting the dialog to null makes later show or kill calls from pending page callbacks do
		// nothing.
		mDialog = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here avoids leaking the dialog's window when the activity goes away.
		if(mDialog != null){
			mDialog.dismiss();
		}
		mDialog = null;
	}
}
