package jp.co.quatefen.util;

import android.content.Context;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.exchange.ExchangeCalendar;

/**
 * A service whose calendars are synced through this common interface.
 */
public abstract class QuatefenSyncCalendar {

	/** Only "Microsoft Exchange" is synced this way; other names give null. */
	public static QuatefenSyncCalendar getInstance(String serviceName) {
		if ("Microsoft Exchange".equals(serviceName))
			return new ExchangeCalendar();
		return null;
	}

	public abstract long getCalendarId(Account account, Context ctx) throws Exception;

	public abstract long createCalendar(Account account, Context ctx, String calname) throws Exception;

	public abstract void doSyncCalendar(Account acc, long calId, Context ctx) throws Exception;
}
