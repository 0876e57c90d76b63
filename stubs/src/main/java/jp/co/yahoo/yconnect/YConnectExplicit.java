package jp.co.yahoo.yconnect;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

import jp.co.yahoo.yconnect.core.oauth2.TokenException;

/**
 * Stand-in for the YConnect sign-in SDK's YConnectExplicit (only the members the app calls): a
 * plain OAuth 2.0 client of the YConnect token endpoint that trades a refresh token for a new
 * access token.
 */
public class YConnectExplicit {
	private static final String TOKEN_URL = "https://auth.login.yahoo.co.jp/yconnect/v1/token";
	private static final YConnectExplicit instance = new YConnectExplicit();
	private String accessToken;

	public static YConnectExplicit getInstance() {
		return instance;
	}

	public void refreshToken(String refreshToken, String clientId) throws TokenException {
		if (refreshToken == null)
			throw new TokenException("no refresh token");
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(TOKEN_URL).openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(("grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")
						+ "&client_id=" + URLEncoder.encode(clientId, "UTF-8")).getBytes("UTF-8"));
			}
			int status = con.getResponseCode();
			InputStream in = status == 200 ? con.getInputStream() : con.getErrorStream();
			String body = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			if (status != 200)
				throw new TokenException(status + " " + body);
			accessToken = new JSONObject(body).getString("access_token");
		} catch (TokenException e) {
			throw e;
		} catch (Exception e) {
			throw new TokenException(String.valueOf(e));
		}
	}

	public String getAccessToken() {
		return accessToken;
	}
}
