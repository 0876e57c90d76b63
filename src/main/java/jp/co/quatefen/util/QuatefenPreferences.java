package jp.co.quatefen.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the "QuatefenSync" preferences for code that has no Context at hand. Callers
 * set the context right before each get or set.
 */
public class QuatefenPreferences {
	private static Context mContext;

	public static void setContext(Context ctx) {
		mContext = ctx.getApplicationContext();
	}

	/** Written with commit(), so a read on another thread sees the value at once. */
	public static void setPreference(String key, String value) {
		getSharedPreferences().edit().putString(key, value).commit();
	}

	/** Null when the key is not stored. */
	public static String getPreference(String key) {
		return getSharedPreferences().getString(key, null);
	}

	private static SharedPreferences getSharedPreferences() {
		return mContext.getSharedPreferences("QuatefenSync", Context.MODE_PRIVATE);
	}
}
