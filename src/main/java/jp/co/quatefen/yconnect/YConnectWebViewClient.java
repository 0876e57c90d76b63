package jp.co.quatefen.yconnect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.HashMap;

import jp.co.quatefen.sync.YConnectWebViewActivity;
import jp.co.yahoo.yconnect.YConnectExplicit;

/**
 * WebViewClient of the YConnect sign-in page. It shows the dialog while a page loads and catches
 * the redirect to YConnectWebViewActivity.customUriScheme: when its state is the one the activity
 * stored, the code is exchanged for the tokens, which are left under "access_token" and
 * "refresh_token" in the QuatefenSync preferences for HomeActivity. The activity then finishes,
 * with RESULT_OK only if the tokens were stored.
 */
public class YConnectWebViewClient extends WebViewClient {
	private final Activity mActivity;
	private final ProgressDialog mDialog;

	public YConnectWebViewClient(Activity activity, WebView webView, ProgressDialog dialog) {
		mActivity = activity;
		mDialog = dialog;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (!mActivity.isFinishing())
			mDialog.show();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		mDialog.dismiss();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!url.startsWith(YConnectWebViewActivity.customUriScheme))
			return false;
		view.stopLoading();

		// The code and state come in the query or, for the "code id_token" response, the fragment.
		final HashMap<String, String> params = new HashMap<String, String>();
		for (String pair : url.substring(YConnectWebViewActivity.customUriScheme.length()).split("[?#&]")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1)));
		}
		final SharedPreferences sharedPreferences = mActivity.getSharedPreferences("QuatefenSync", Context.MODE_PRIVATE);
		String state = sharedPreferences.getString("state", null);
		if (params.get("code") == null || state == null || !state.equals(params.get("state"))) {
			finish(Activity.RESULT_CANCELED);
			return true;
		}

		mDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int result = Activity.RESULT_CANCELED;
				try {
					YConnectExplicit yConnect = YConnectExplicit.getInstance();
					yConnect.requestToken(params.get("code"), YConnectWebViewActivity.customUriScheme, YConnectWebViewActivity.clientId);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("access_token", yConnect.getAccessToken());
					editor.putString("refresh_token", yConnect.getRefreshToken());
					editor.commit();
					result = Activity.RESULT_OK;
				} catch (Exception e) {
					e.printStackTrace();
				}
				final int resultCode = result;
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						finish(resultCode);
					}
				});
			}
		}).start();
		return true;
	}

	private void finish(int resultCode) {
		mDialog.dismiss();
		mActivity.setResult(resultCode);
		mActivity.finish();
	}
}
