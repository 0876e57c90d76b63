/*
 * Checks the SYNC_INFO broadcast receiver: it stores the start and end dates in the QuatefenSync
 * preferences every time, but starts a START_SYNC service only once an Accounts row exists.
 */
package jp.co.quatefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsReceiverTest {
	private final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();

	private void sendSyncInfo() {
		// Dates of 1000 and 2000 ms are used so the stored longs can be compared exactly.
		app.sendBroadcast(new Intent("jp.co.quatefen.sync.SYNC_INFO").putExtra("START_DATE", 1000L).putExtra("END_DATE", 2000L));
		// Delivery happens on the main looper, so it is idled before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void storesTheWindowAndStartsSyncOnlyWithAnAccount() {
		sendSyncInfo();
		SharedPreferences prefs = app.getSharedPreferences("QuatefenSync", Context.MODE_PRIVATE);
		assertEquals(1000L, prefs.getLong("yahoo_sync_start_date", -1));
		assertEquals(2000L, prefs.getLong("yahoo_sync_end_date", -1));
		// With no account yet, no service is started.
		assertNull(shadowOf(app).getNextStartedService());

		ContentValues row = new ContentValues();
		row.put("username", "someone");
		row.put("servicename", "Yahoo Calendar");
		// One Accounts row is enough for the second broadcast to start a sync.
		app.getDBHelper().insertToTables(row, "Accounts");
		sendSyncInfo();
		assertEquals("jp.co.quatefen.sync.START_SYNC", shadowOf(app).getNextStartedService().getAction());
	}
}
