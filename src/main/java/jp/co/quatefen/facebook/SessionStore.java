package jp.co.quatefen.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {

	public static final String TOKEN = "FB_ACCESS_TOKEN";
	public static final String EXPIRES = "FB_EXPIRES_IN";
	public static final String KEY = "FB_SESSION";
	public static final String UID = "FB_UID";
	public static final String NAME = "FB_NAME";
	
	/**
	 * Writes token, expiry, uid and name in one commit, so they are stored together or not at all;
	 * returns false when the commit fails.
	 */
	public static boolean save(Facebook session, Context context, String uid, String name) {
		SharedPreferences sessionPreferences = context
				.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sessionPreferences.edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		editor.putString(UID, uid);
		editor.putString(NAME, name);
		return editor.commit();
	}

	/**
	 * A missing token restores as null and a missing expiry as 0; the result is whatever
	 * session.isSessionValid() reports for those values.
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}
	/**
	 * Reads a value saved in the session preferences.
	 * 
	 * @param context
	 *            Context used to open the preferences
	 * @param whatToget
	 *            preference key, e.g. {@link #UID} or {@link #NAME}
	 * @return the saved string, or an empty string if none is saved
	 */
	public static String getPreference(Context context, String whatToget)
			throws Exception {
        SharedPreferences savedSession = context.getSharedPreferences(KEY,
                Context.MODE_PRIVATE);
		return savedSession.getString(whatToget, "");
	}

	/**
	 * Clears every key in the FB_SESSION file, including uid and name, not only the token.
	 */
	public static void clear(Context context) {
        SharedPreferences sessionPreferences = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sessionPreferences.edit();
        editor.clear();
        editor.commit();
	}
}
