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
 * plain OAuth 2.0 client of the YConnect token endpoint that trades an authorization code for an
 * access and a refresh token, and a refresh token for a new access token.
 */
public class YConnectExplicit {
	private static final String TOKEN_URL = "https://auth.login.yahoo.co.jp/yconnect/v1/token";
	private static final YConnectExplicit instance = new YConnectExplicit();
	private String accessToken;
	private String refreshToken;

	public static YConnectExplicit getInstance() {
		return instance;
	}

	public void requestToken(String code, String redirectUri, String clientId) throws TokenException {
		token("grant_type", "authorization_code", "code", code, "redirect_uri", redirectUri, "client_id", clientId);
	}

	public void refreshToken(String refreshToken, String clientId) throws TokenException {
		if (refreshToken == null)
			throw new TokenException("no refresh token");
		token("grant_type", "refresh_token", "refresh_token", refreshToken, "client_id", clientId);
	}

	/** POSTs the form (name, value, name, value...) to the token endpoint and keeps the tokens of its answer. */
	private void token(String... form) throws TokenException {
		try {
			StringBuilder data = new StringBuilder();
			for (int i = 0; i < form.length; i += 2)
				data.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			HttpURLConnection con = (HttpURLConnection) new URL(TOKEN_URL).openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(data.toString().getBytes("UTF-8"));
			}
			int status = con.getResponseCode();
			InputStream in = status == 200 ? con.getInputStream() : con.getErrorStream();
			String body = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			if (status != 200)
				throw new TokenException(status + " " + body);
			JSONObject json = new JSONObject(body);
			accessToken = json.getString("access_token");
			refreshToken = json.optString("refresh_token", null);
		} catch (TokenException e) {
			throw e;
		} catch (Exception e) {
			throw new TokenException(String.valueOf(e));
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** The refresh token of the last code exchange. */
	public String getRefreshToken() {
		return refreshToken;
	}
}
