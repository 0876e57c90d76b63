package jp.co.quatefen.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** For tests whose code runs on worker threads: waits for a condition, running the UI thread's posts. */
final class Waits {
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** The rows of a query on the app's database, each row's columns as strings. */
	static List<String[]> rows(String sql, String... args) {
		Cursor c = ((QuatefenSync) RuntimeEnvironment.getApplication()).getDBHelper().getReadableDatabase().rawQuery(sql, args);
		List<String[]> rows = new ArrayList<String[]>();
		while (c.moveToNext()) {
			String[] row = new String[c.getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = c.getString(i);
			rows.add(row);
		}
		c.close();
		return rows;
	}
}
