/*
 * Checks DBHelper's database: the file name and the empty tables of a fresh schema, and the
 * upgrade from version 3, which drops the Facebook and Cybozu accounts along with their calendars.
 * It also checks that deleteAccounts leaves no transaction open when it throws.
 */
package jp.co.quatefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.sync.QuatefenSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
	private final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();

	/**
	 * The table name is pasted into the SQL as given, so callers quote it where needed.
	 */
	private static int count(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("SELECT count(*) FROM " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void createsTheDatabaseWithItsTables() {
		SQLiteDatabase db = app.getDBHelper().getWritableDatabase();
		assertEquals("jortesync.db", new java.io.File(db.getPath()).getName());
		// Each name is quoted; SQLite accepts a quoted string in FROM as a table name, so a count
		// of zero shows that the table exists and is empty.
		for (String table : new String[] { "Calendars", "Events", "Instances", "Reminders", "ExtendedProperties",
				"DeletedEvents ", "DeliverEvents", "Services", "Accounts", "ServiceList", "TaskList", "Task" })
			assertEquals(0, count(db, "'" + table + "'"));
	}

	@Test
	public void upgradeFromVersion3RemovesFacebookAndCybozu() throws Exception {
		// Builds a version 3 database by hand: the schema from onCreate, then calendars with ids 1
		// to 3, each with an account pointing at it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("jortesync.db"), null);
		new DBHelper(app).onCreate(old);
		String[][] accounts = { { "Facebook", "1" }, { "Cybozu Calendar", "2" }, { "Yahoo Calendar", "3" } };
		for (String[] acc : accounts) {
			ContentValues cal = new ContentValues();
			cal.put("_id", Integer.parseInt(acc[1]));
			cal.put("name", acc[0]);
			old.insert("Calendars", null, cal);
			ContentValues row = new ContentValues();
			row.put("username", "user" + acc[1]);
			row.put("password", "p");
			row.put("servicename", acc[0]);
			row.put("collection", "");
			row.put("calendarid", acc[1]);
			old.insert("Accounts", null, row);
		}
		old.setVersion(3);
		old.close();

		// Opening through the helper runs its upgrade from version 3.
		SQLiteDatabase db = app.getDBHelper().getWritableDatabase();
		// Polls up to 100 times at 50 ms for the accounts to drop to one, since the removal may
		// not be done when the open returns.
		for (int i = 0; i < 100 && count(db, "Accounts") > 1; i++)
			Thread.sleep(50);
		Cursor c = db.rawQuery("SELECT servicename FROM Accounts", null);
		assertTrue(c.moveToFirst());
		assertEquals("Yahoo Calendar", c.getString(0));
		assertEquals(1, c.getCount());
		assertEquals(1, count(db, "Calendars"));
	}

	@Test
	public void aFailedAccountDeletionEndsItsTransaction() {
		// An Account with only a calendar id set makes deleteAccounts throw partway through, yet
		// the database must end up outside any transaction.
		Account broken = new Account(app);
		broken.setCalendarId(1);
		SQLiteDatabase db = app.getDBHelper().getWritableDatabase();
		assertThrows(NullPointerException.class, () -> app.getDBHelper().deleteAccounts(new ArrayList<Account>(Arrays.asList(broken)), app));
		assertFalse(db.inTransaction());
	}
}
