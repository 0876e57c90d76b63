/*
 * Shows the YConnect authorization page in a WebView sized to the screen minus fixed margins.
 * Before loading the page, it generates random state and nonce values, saves them to the
 * QuatefenSync preferences, clears cookies and the WebView cache, and builds the query string from
 * a map of parameters. YConnectWebViewClient receives the WebView and the progress dialog to
 * handle page events. The token-refresh code in the sync service uses clientId.
 */
package jp.co.quatefen.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;

import jp.co.quatefen.yconnect.YConnectWebViewClient;

/**
 * YConnectのWeb認証画面を
 * 表示するアクティビティ
 *
 */

@SuppressLint("SetJavaScriptEnabled")
public class YConnectWebViewActivity extends Activity {
	public static final String clientId = "YOUR_YCONNECT_CLIENT_ID";
	public static final String customUriScheme = "yj-56q4b";
	private ProgressDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.loading));
		mDialog.setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =inflater.inflate(R.layout.webview, null);

        float scale = getBaseContext().getResources().getDisplayMetrics().density;
        DisplayMetrics disp=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(disp);
        int Width = disp.widthPixels ;
        int Height = disp.heightPixels ;
        // Margins are 30 dp wide and 120 dp high, rounded. Example: density 2.0 on a 1080x1920
        // screen gives 1080-60=1020 by 1920-240=1680 pixels.
        setContentView(view,new LinearLayout.LayoutParams(Width - (int)(30 * scale + 0.5f), Height - (int)(120 * scale + 0.5f)));
        SharedPreferences sharedPreferences = getSharedPreferences(
				"QuatefenSync", MODE_PRIVATE);
		// Stored in the QuatefenSync preferences under "state" and "nonce". commit() writes them
		// synchronously, before the page loads.
		String state = generateRandomToken();
		String nonce =	generateRandomToken();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("state", state);
		editor.putString("nonce", nonce);
		editor.commit();

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Removing all cookies keeps an earlier login session from being reused on the
		// authorization page.
		cookieManager.removeAllCookie();

		try {
			URL authorizationUrl = new URL("https://auth.login.yahoo.co.jp/yconnect/v1/authorization");
			HashMap<String, String> nameValuePairs = new HashMap<String, String>();
			nameValuePairs.put("response_type", "code+id_token");
			nameValuePairs.put("client_id", clientId);
			nameValuePairs.put("state", state);
			nameValuePairs.put("redirect_uri", customUriScheme);
			nameValuePairs.put("scope", "openid+profile+email+address");
			nameValuePairs.put("nonce", nonce);

			StringBuilder data = new StringBuilder();
			data.append(authorizationUrl.toString());
			data.append("?");

			// HashMap order is unspecified, so the parameters can appear in any order; query
			// parsing does not depend on it.
			for (String key : nameValuePairs.keySet()) {
				data.append(key + "=" + nameValuePairs.get(key) + "&");
			}

			// Drops the trailing "&": "...?a=1&b=2&" becomes "...?a=1&b=2".
			data.deleteCharAt(data.lastIndexOf("&"));

			final WebView webView = view.findViewById(R.id.webView);
			webView.clearCache(true);
			webView.setWebViewClient(new YConnectWebViewClient(YConnectWebViewActivity.this,webView,mDialog));
			webView.setWebChromeClient(new WebChromeClient());
			webView.getSettings().setJavaScriptEnabled(true);
			// ログイン画面でパスワード保存確認ダイアログを出さない
			webView.getSettings().setSavePassword(false);

			webView.loadUrl(data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String generateRandomToken() {
		// 24 random bytes encode to exactly 32 URL-safe Base64 characters, with no padding or line
		// breaks.
		byte[] bytes = new byte[24];
		new SecureRandom().nextBytes(bytes);
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(mDialog != null){
			mDialog.dismiss();
			// Cleared so that onDestroy does not dismiss the dialog a second time.
			mDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mDialog != null){
			mDialog.dismiss();
		}
	}
}
