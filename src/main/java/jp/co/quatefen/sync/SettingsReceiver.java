/*
 * Saves the sync date range from a broadcast into shared preferences, then starts the sync service
 * only when the account table has at least one row. onReceive relies on readAccounts, which
 * queries through the application's DBHelper.
 */
package jp.co.quatefen.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import jp.co.quatefen.caldavutil.Preferences;
import jp.co.quatefen.util.DBHelper;

public class SettingsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored, so nothing is stored or started.
        if (intent.getAction().equals("jp.co.quatefen.sync.SYNC_INFO")) {
            // A missing extra is stored as -1 for either date.
            long start_date = intent.getLongExtra("START_DATE", -1L);
            long end_date = intent.getLongExtra("END_DATE", -1L);
            Preferences mPreference = Preferences.getPreferences(context);
            SharedPreferences.Editor editor = mPreference.getPreference().edit();
            editor.putLong("yahoo_sync_start_date", start_date);
            editor.putLong("yahoo_sync_end_date", end_date);
            // commit writes synchronously, so the dates are saved before the service below is
            // started.
            editor.commit();
            boolean isAccountAdded = readAccounts(context);
            if (isAccountAdded) {
                Intent sendIntent = new Intent();
                sendIntent.setAction("jp.co.quatefen.sync.START_SYNC");
                // Setting the package limits the service intent to this app.
                sendIntent.setPackage(context.getPackageName());
                context.startService(sendIntent);
            }
        }
    }

    private boolean readAccounts(Context ctx) {
        boolean isAccountAdded = false;
        // The application object must be a QuatefenSync, or this cast throws.
        QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
        DBHelper dBHelper = myApp.getDBHelper();
        Cursor cursor = dBHelper.getAccounts(new String[]{"_id"}, null, null, null, null, null);
        if (cursor != null) {
            // moveToFirst is true only when at least one row came back; a null or empty cursor
            // leaves the result false.
            if (cursor.moveToFirst()) {
                isAccountAdded = true;
            }
            cursor.close();
        }
        return isAccountAdded;
    }
}
