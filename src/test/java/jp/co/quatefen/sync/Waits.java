package jp.co.quatefen.sync;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** For tests whose code runs on worker threads: waits for a condition, running the UI thread's posts. */
public final class Waits {
	public static void until(BooleanSupplier condition) throws Exception {
		value(() -> condition.getAsBoolean());
	}

	/** Runs the main looper until the condition gives a value other than null or false, and returns it. */
	public static <T> T value(Callable<T> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in time");
	}

	/** The rows of a query on the app's database, each row's columns as strings. */
	public static List<String[]> rows(String sql, String... args) {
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
