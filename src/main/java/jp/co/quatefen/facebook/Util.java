package jp.co.quatefen.facebook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.co.quatefen.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the Facebook sign-in dialog and Graph API calls.
 */
public final class Util {

	/** Bundle values as "k=v&k=v", URL-encoded. */
	public static String encodeUrl(Bundle params) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String key : params.keySet())
			map.put(key, params.getString(key));
		return Utilities.encodeUrl(map);
	}

	/** The parameters of a URL's query and of its fragment, decoded. */
	public static Bundle parseUrl(String url) {
		Uri uri = Uri.parse(url);
		Bundle values = new Bundle();
		for (String part : new String[] { uri.getEncodedQuery(), uri.getEncodedFragment() }) {
			if (part == null)
				continue;
			for (Map.Entry<String, String> param : Utilities.decodeUrl(part).entrySet())
				values.putString(param.getKey(), param.getValue());
		}
		return values;
	}

	/**
	 * GET sends the parameters in the query, any other method as a form body. The body of an
	 * error answer is returned as well, so parseJson can report the error.
	 */
	public static String openUrl(String url, String method, Bundle params)
			throws MalformedURLException, IOException {
		if (method.equals("GET"))
			url = url + "?" + encodeUrl(params);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		if (!method.equals("GET")) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(encodeUrl(params).getBytes("UTF-8"));
			os.close();
		}
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		return Utilities.readStream(in);
	}

	/**
	 * The answer as a JSON object; an answer holding "error" throws FacebookError with its
	 * message.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		JSONObject error = json.optJSONObject("error");
		if (error != null)
			throw new FacebookError(error.optString("message"));
		return json;
	}

	/** Signs the dialog out of earlier sessions. */
	@SuppressWarnings("deprecation")
	public static void clearCookies(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
	}
}
