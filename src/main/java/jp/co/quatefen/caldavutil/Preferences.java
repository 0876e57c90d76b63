package jp.co.quatefen.caldavutil;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's "QuatefenSync" preferences file, the same one the activities open with
 * getSharedPreferences("QuatefenSync"), so keys written here are read there and back.
 */
public class Preferences {
	private final SharedPreferences mPreference;

	private Preferences(Context ctx) {
		mPreference = ctx.getApplicationContext().getSharedPreferences("QuatefenSync", Context.MODE_PRIVATE);
	}

	public static Preferences getPreferences(Context ctx) {
		return new Preferences(ctx);
	}

	public SharedPreferences getPreference() {
		return mPreference;
	}
}
