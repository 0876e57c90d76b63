package jp.co.quatefen.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Signs in to Facebook and calls the Graph API with the session's access token. Sign-in always
 * shows the OAuth page in a WebView dialog, since no activity result is forwarded here.
 */
public class Facebook {
	private static final String REDIRECT_URI = "fbconnect://success";
	private static final String DIALOG_URL = "https://m.facebook.com/dialog/oauth";
	private static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

	private String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Shows the OAuth page in a dialog. The redirect to fbconnect://success ends it: a token in
	 * the fragment starts the session and calls onComplete; access_denied calls onCancel, any
	 * other error onFacebookError, and a page that fails to load onError. Call on the UI thread.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("client_id", mAppId);
		if (permissions.length > 0)
			params.putString("scope", TextUtils.join(",", permissions));
		params.putString("type", "user_agent");
		params.putString("display", "touch");
		params.putString("redirect_uri", REDIRECT_URI);

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(REDIRECT_URI))
					return false;
				dialog.dismiss();
				Bundle values = Util.parseUrl(url);
				String error = values.getString("error");
				if (error == null)
					error = values.getString("error_type");
				if (error == null) {
					setAccessToken(values.getString("access_token"));
					setAccessExpiresIn(values.getString("expires_in"));
					if (isSessionValid())
						listener.onComplete(values);
					else
						listener.onFacebookError(new FacebookError("No access token received"));
				} else if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
					listener.onCancel();
				} else {
					listener.onFacebookError(new FacebookError(error));
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				dialog.dismiss();
				listener.onError(new DialogError(description, errorCode, failingUrl));
			}
		});
		dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
		webView.loadUrl(DIALOG_URL + "?" + Util.encodeUrl(params));
	}

	public String request(String graphPath, Bundle params) throws MalformedURLException, IOException {
		return request(graphPath, params, "GET");
	}

	/**
	 * Calls the Graph API path, given with or without its leading '/', adding format=json and the
	 * access token to the parameters; returns the body, that of an error answer too.
	 */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws MalformedURLException, IOException {
		if (graphPath.startsWith("/"))
			graphPath = graphPath.substring(1);
		params.putString("format", "json");
		if (isSessionValid())
			params.putString("access_token", getAccessToken());
		return Util.openUrl(GRAPH_BASE_URL + graphPath, httpMethod, params);
	}

	/** A token with no expiry (0) stays valid. */
	public boolean isSessionValid() {
		return getAccessToken() != null
				&& (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** expires_in is in seconds from now; "0" or none means the token does not expire. */
	private void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null && !expiresIn.equals("0"))
			setAccessExpires(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
	}

	/** Callbacks of authorize, called on the UI thread. */
	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
