package jp.co.quatefen.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.quatefen.sync.QuatefenSync;
import stubs.store.Billing;

public class Utilities {

	/** Records in the app's log that an account of the service was added. */
	public static void sendLogs(Context ctx, String serviceName) {
		Log.i("Quatefen-Sync", "Account added: " + serviceName);
	}

	/**
	 * Compares dot-separated versions part by part as numbers ("1.5.9" < "1.5.15"). A missing
	 * part, or one without digits, counts as 0.
	 * @return less than 0, 0 or more than 0 as installed is older, the same or newer
	 */
	public static int versionCompare(String installed, String required) {
		String[] a = installed == null ? new String[0] : installed.split("\\.");
		String[] b = required.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long diff = versionPart(a, i) - versionPart(b, i);
			if (diff != 0)
				return diff < 0 ? -1 : 1;
		}
		return 0;
	}

	private static long versionPart(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*$", "$1") : "";
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** "k=v&k=v" with keys and values percent-encoded, without a leading '?'. */
	public static String encodeUrl(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
		}
		return sb.toString();
	}

	/**
	 * Splits "k=v&k=v" into a map with decoded values. A whole URL may be given: what stands up to
	 * '?' and from '#' is left out.
	 */
	public static HashMap<String, String> decodeUrl(String s) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (s == null)
			return params;
		if (s.indexOf('#') >= 0)
			s = s.substring(0, s.indexOf('#'));
		s = s.substring(s.indexOf('?') + 1);
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0)
				params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return params;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Tells the calendar app that a sync failed. */
	public static void broadCastSyncFailedIntent(Context ctx) {
		ctx.sendBroadcast(new Intent("jp.co.quatefen.sync.SYNC_FAILED"));
	}

	/**
	 * The purchase check of Cybozu: asks the store whether Cybozu sync is purchased and current.
	 * If it is not, the Cybozu accounts and their calendars are removed, as DBHelper does on an
	 * upgrade, and false is returned.
	 */
	public static boolean cybozuExpiryCheckAndDelete(Context ctx) throws Exception {
		if (Billing.isPaid("cybozu_sync"))
			return true;
		DBHelper dbHelper = ((QuatefenSync) ctx.getApplicationContext()).getDBHelper();
		String cybozu = "servicename=? or servicename = ?";
		String selectionArgs[] = {"Cybozu Calendar", "サイボウズカレンダー"};
		Cursor c = dbHelper.getAccounts(null, cybozu, selectionArgs, null, null, null);
		dbHelper.deleteAccounts(dbHelper.getAccountsFromCursor(c), ctx);
		return false;
	}

	/** True as soon as any network reports CONNECTED. */
	public static boolean isConnectedToNet(Context ctx) {
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null || connectivity.getAllNetworkInfo() == null)
			return false;
		for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
			if (info.getState() == NetworkInfo.State.CONNECTED)
				return true;
		}
		return false;
	}
}
