/*
 * Application subclass that creates one DBHelper at startup; activities cast the application
 * context to reach it.
 */
package jp.co.quatefen.sync;

import android.app.Application;

import jp.co.quatefen.util.DBHelper;

public class QuatefenSync extends Application {
	public DBHelper dbHelper;
	@Override
	public void onCreate() {
		super.onCreate();
		dbHelper = new DBHelper(this.getApplicationContext());
	}

	public DBHelper getDBHelper() {
		return dbHelper;
	}
}
