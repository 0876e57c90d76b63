/*
 * Syncs a local calendar and task database with a CalDAV server. setupAcc fetches the server's
 * calendar list and stores one Accounts row per calendar. getCalendarId and getTodoListId create
 * the local calendar or task list on first use and write its id back to Accounts. doSyncCalendar
 * and doSyncTasks sort local rows into new, deleted, dirty and unchanged maps keyed by sync id,
 * push those changes through CalDAV4jIf, then pull the server copies and insert, update or delete
 * local rows. All storage goes through the DBHelper held by the QuatefenSync application object,
 * so ctx must belong to that application.
 */
package jp.co.quatefen.caldavutil;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;

import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import jp.co.quatefen.sync.QuatefenSync;
import jp.co.quatefen.sync.R;
import jp.co.quatefen.sync.YConnectWebViewActivity;
import jp.co.quatefen.util.Constants;
import jp.co.quatefen.util.DBHelper;
import jp.co.yahoo.yconnect.YConnectExplicit;
import jp.co.yahoo.yconnect.core.oauth2.TokenException;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Completed;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Priority;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;

import org.osaf.caldav4j.exceptions.ResourceNotFoundException;
import org.osaf.caldav4j.util.ICalendarUtils;

/**
 * Has no instance fields, so one instance can serve any account. Each method fetches the DBHelper
 * from the application context, and sync methods build their own CalDAV4jIf. User-facing error
 * text from setupAcc is handed back through the static Constants.ERROR field instead of an
 * exception.
 */
public class CaldavSerices {

	static final boolean DEBUG = true;

	/**
	 * Log tag used when a component to push cannot be rebuilt from the database.
	 */
	private static final String TAG = "CalDAVService";

	public static final int MSG_SETUP_ACC = 0;
	public static final int MSG_SYNC = 1;
	public static final int MSG_REMOVE = 2;

	/**
	 * Setup codes use 1 to 6, sync codes 11 to 15 and the removal code 20, so errString can map
	 * them all in one switch. Several setup and sync pairs share one message.
	 */
	public static final int ERR_SETUP_INVALID_ARGS = 1;
	public static final int ERR_SETUP_PROVIDER = 2;
	public static final int ERR_SETUP_CONN = 3;
	public static final int ERR_SETUP_SERVER = 4;
	public static final int ERR_SETUP_CALDAV = 5;
	public static final int ERR_SETUP_ACC_EXISTS = 6;

	public static final int ERR_SYNC_NO_CALENDAR = 11;
	public static final int ERR_SYNC_PROVIDER = 12;
	public static final int ERR_SYNC_CONN = 13;
	public static final int ERR_SYNC_SERVER = 14;
	public static final int ERR_SYNC_NO_CALENDARS = 15;

	public static final int ERR_REM_NO_CALENDARS = 20;


	/**
	 * Message texts returned by errString for the codes above.
	 */
	public static final String ERR_INVALID_ARGS_STR = "Invliad Information";
	public static final String ERR_PROVIDER_STR = "Provider Error";
	public static final String ERR_SERVER_STR = "Server Error";
	public static final String ERR_CONN_STR = "Connection Error";
	public static final String ERR_CALDAV_STR = "CalDAV Error";
	public static final String ERR_ACC_EXISTS_STR = "Thats already setup, Sir";
	public static final String ERR_NO_CAL_STR = "No Such Calendar, Sir!";
	public static final String ERR_NO_CALENDARS_TO_SYNC = "None Setup, Sir!";
	public static final String ERR_NO_CALENDARS_TO_REMOVE = "None Exist, Sir!";

	/**
	 * Bundle keys for account settings; setupAcc reads only the prot, user, pswd, host and port
	 * entries.
	 */
	public final static String CAL_PROT = "prot";
	public final static String CAL_USER = "user";
	public final static String CAL_PSWD = "pswd";
	public final static String CAL_HOST = "host";
	public final static String CAL_PORT = "port";
	public final static String CAL_COLL = "coll";
	public final static String CAL_NAME = "name";
	public final static String CAL_HOME = "home";

	/**
	 * Validates the bundle, rejects a user and host pair already stored, then logs in and fetches
	 * the calendar list. It inserts one Accounts row per calendar name and returns true only when
	 * no step set err. On failure it returns false and leaves a localized message in
	 * Constants.ERROR, so the caller must read that field rather than a return code.
	 */
	public boolean setupAcc(Bundle b,Context ctx){
		String user = null;
		String pass = null;
		String host = null;
		String prot = null;
		// Starts at -1 so a null bundle fails the port check below; Bundle.getInt returns 0 for a
		// missing key, which fails the same check.
		int port = -1;
		String home = "";
		String[] callist = null;
		int err = 0;
		int suberr = 0;
		if(b != null){
			user = b.getString(CAL_USER);
			pass = b.getString(CAL_PSWD);
			host = b.getString(CAL_HOST);
			prot=b.getString(CAL_PROT);
			port = b.getInt(CAL_PORT);
		}
		CalDAV4jIf caldavif;

		// Only records the failure; the final err test turns it into a false return.
		if ((user == null) || (pass == null) || (host == null) || (prot == null)
				|| (port <= 0)) {
			err = ERR_SETUP_INVALID_ARGS;
		}
		// Runs before any network call, so a duplicate user and host pair costs no login attempt.
		if(accountAlreadyExists(user, host, ctx) == true) {
			Constants.ERROR = ctx.getString(R.string.account_alreadyexists);
			return false;

		}
		// Home and collection are left empty because this call only lists calendars and does not
		// open one.
		caldavif = new CalDAV4jIf(ctx.getAssets());
		try {
			caldavif.setCredentials(new CaldavCredential(prot, host, port, "",
					"", user, pass));
			callist = caldavif.getCalendarList(user, pass, host);

		} catch (UnknownHostException e) {
			err = ERR_SETUP_CONN;
			Constants.ERROR = ctx.getString(R.string.network_error);
			e.printStackTrace();
		} catch (SSLProtocolException e) {
			err = ERR_SETUP_CONN;
			Constants.ERROR = ctx.getString(R.string.error_occured_pleasetryagain);
			e.printStackTrace();
		} catch (SSLException e) {
			err = ERR_SETUP_CONN;
			Constants.ERROR = ctx.getString(R.string.error_occured_pleasetryagain);
			e.printStackTrace();
		} catch (Exception e) {
			err = ERR_SETUP_CONN;

			Constants.ERROR = ctx.getString(R.string.yahoo_login_error);
			e.printStackTrace();
		}
		// A login that succeeds but returns no calendars is treated as a login failure, so no
		// empty account is saved.
		if((callist == null || callist.length == 0) && err == 0){
			err = ERR_SETUP_CONN;
			Constants.ERROR = ctx.getString(R.string.yahoo_login_error);

		}
		if(err == 0 && suberr == 0) {
			for (String cal : callist) {

				// Builds the per-calendar path from the user and the calendar name; for user "u1"
				// and calendar "work" it gives "/dav/u1/Calendar/work/".
				home = "/dav/" + user + "/Calendar/" + cal + "/";
				QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
				DBHelper dbHelper = myApp.getDBHelper();
				ContentValues cv = new ContentValues();
				cv.put("username", user);
				cv.put("password", pass);
				cv.put("calendarname", cal);
				cv.put("host", host);
				cv.put("protocol", prot);
				cv.put("home", home);
				cv.put("collection", "");
				cv.put("port", port);
				// The display label depends on the host and the device locale. Both Locale.JAPAN
				// (ja_JP) and Locale.JAPANESE (ja) select the Japanese label; any other locale
				// gets the English one.
				if(host.equals("caldav.calendar.yahooapis.jp")) {
					if(Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())) {
						cv.put("servicename", "Yahoo!カレンダー");
					} else {
						cv.put("servicename", "Yahoo! Japan Calendar");
					}
				} else {
					cv.put("servicename", "Yahoo Calendar");
				}
				// -1 means no local calendar is linked yet. getCalendarId, getTodoListId, remove
				// and removeOnlySchedules all test for this value.
				cv.put("calendarid", -1);
				dbHelper.insertToTables(cv, "Accounts");
			}
		}
		if(err != 0 || suberr != 0){
			return false;
		}

		return true;

	}

	/**
	 * Returns true when any Accounts row has this username and host, whatever its calendar name.
	 * The cursor is closed on both paths so it is not leaked.
	 */
	private boolean accountAlreadyExists(String user, String host, Context ctx) {
		boolean exists = false;
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		String[] selectionArgs = new String[] { user ,host};

		Cursor c = dbHelper.getAccounts(
				new String[] { "_id" },
				"username=? and host=?", selectionArgs, null, null, null);
		if(c != null && c.moveToFirst()){
			exists = true;
		}
		if(c != null) c.close();
		return exists;

	}

	/**
	 * A linked account is removed through doRemoveCalendar, which also deletes every Accounts row
	 * pointing at that calendar and all its events. An unlinked account (calendar id -1) has no
	 * local data, so only its own Accounts row is deleted, matched on user, password, host and
	 * calendar name. Any exception is logged and returned as ERR_SYNC_SERVER; 0 means success.
	 */
	public int remove(Context ctx,Account acc){
		int err = 0;
		try {
			long cal_id = acc.getCalendarId();
			if(cal_id != -1){
				doRemoveCalendar(cal_id, ctx);
			}else{

				QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
				DBHelper dbHelper = myApp.getDBHelper();
				String[] selectionArgs = new String[] {acc.getUser(),acc.getPassword(),acc.getHost(),acc.getName()};
				String selection = "username=? and password=? and host=? and calendarname=?";
				dbHelper.deleteFromTable(selection, selectionArgs, "Accounts");
			}

		} catch (Exception e) {
			e.printStackTrace();
			err = ERR_SYNC_SERVER;
		}

		return err;
	}


	/**
	 * Clears a linked calendar's events but keeps its Calendars, Accounts and Services rows, so a
	 * later sync refills the same calendar. An unlinked account is left untouched and returns 0.
	 */
	public int removeOnlySchedules(Context ctx,Account acc){
		int err = 0;
		try {
			long cal_id = acc.getCalendarId();
			if(cal_id != -1){
				doRemoveCalendarOnly(cal_id, ctx);
			}

		} catch (Exception e) {
			e.printStackTrace();
			err = ERR_SYNC_SERVER;
		}

		return err;
	}

	/**
	 * Returns null for any code not listed, including 0 (no error) and the unused ERR_SETUP_
	 * codes' neighbours.
	 */
	public String errString(int err){
		String errString = null;

		switch (err) {
			case ERR_SETUP_INVALID_ARGS:
				errString = ERR_INVALID_ARGS_STR;
				break;

			case ERR_SETUP_PROVIDER:
			case ERR_SYNC_PROVIDER:
				errString = ERR_PROVIDER_STR;
				break;

			case ERR_SETUP_CONN:
			case ERR_SYNC_CONN:
				errString = ERR_CONN_STR;
				break;

			case ERR_SETUP_SERVER:
			case ERR_SYNC_SERVER:
				errString = ERR_SERVER_STR;
				break;

			case ERR_SETUP_ACC_EXISTS:
				errString = ERR_ACC_EXISTS_STR;
				break;

			case ERR_SETUP_CALDAV:
				errString = ERR_CALDAV_STR;
				break;

			case ERR_SYNC_NO_CALENDAR:
				errString = ERR_NO_CAL_STR;
				break;

			case ERR_SYNC_NO_CALENDARS:
				errString = ERR_NO_CALENDARS_TO_SYNC;
				break;

			case ERR_REM_NO_CALENDARS:
				errString = ERR_NO_CALENDARS_TO_REMOVE;
				break;
		}

		return errString;
	}


	/**
	 * Deletes the calendar row, the Accounts and Services rows that reference it, the child rows
	 * of each of its events, and finally the events themselves. Events are deleted last because
	 * the cursor that drives the child deletes reads them. Ids 0 and -1 are treated as "no
	 * calendar": nothing is deleted and -1 is returned; otherwise the id passed in is returned.
	 */
	public long doRemoveCalendar(long cal_id, Context ctx) throws Exception {
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		if (cal_id != 0 && cal_id != -1) {

			String selection = "_id=?";
			String[] selectionArgs = new String[] { String.valueOf(cal_id) };

			dbHelper.deleteFromTable(selection, selectionArgs,"Calendars");
			dbHelper.deleteFromTable("calendarid=?", selectionArgs,"Accounts");
			dbHelper.deleteFromTable("calendarid =?", selectionArgs,"Services");

			String[] projection = new String[] { "_id" };
			String sel = "calendar_id = ? ";
			Cursor cur = dbHelper.queryEventTable(projection, sel, selectionArgs,null);
			if (cur != null && cur.moveToFirst()) {
				do {
					String id = cur.getString(0);
					// This overwrites the outer selectionArgs with an event id, which is why the
					// final Events delete builds a new array from cal_id.
					selectionArgs = new String[] { id };

					dbHelper.deleteFromTable("event_id = ?",selectionArgs, "Instances");
					dbHelper.deleteFromTable("event_id = ?",selectionArgs, "DeliverEvents");
					dbHelper.deleteFromTable("event_id = ?",selectionArgs, "Reminders");
					dbHelper.deleteFromTable("event_id = ?",selectionArgs, "ExtendedProperties");
					dbHelper.deleteFromTable("event_id = ?",selectionArgs, "CalendarAlerts");
					dbHelper.deleteFromTable("event_id = ?",selectionArgs, "Attendees");

				} while (cur.moveToNext());
			}
			if(cur != null) cur.close();

			dbHelper.deleteFromTable("calendar_id=?", new String[]{String.valueOf(cal_id)}, "Events");
		} else {
			cal_id = -1;
		}

		return cal_id;
	}

	/**
	 * Task-list counterpart of doRemoveCalendar. It deletes the TaskList row, the Accounts and
	 * ServiceList rows pointing at it, and its Task rows. Ids 0 and -1 delete nothing and return
	 * -1.
	 */
	public long doRemoveTaskList(long cal_id, Context ctx) throws Exception{
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		if (cal_id != 0 && cal_id != -1) {

			String selection = "_id=?";
			String[] selectionArgs = new String[] { String.valueOf(cal_id) };

			dbHelper.deleteFromTable(selection, selectionArgs,"TaskList");
			dbHelper.deleteFromTable("calendarid=?", selectionArgs,"Accounts");
			dbHelper.deleteFromTable("tasklist_id =?", selectionArgs,"ServiceList");
			dbHelper.deleteFromTable("tasklist_id = ?",selectionArgs, "Task");

		} else {
			cal_id = -1;
		}

		return cal_id;
	}


	/**
	 * Same event and child-row deletion as doRemoveCalendar, but the Calendars, Accounts and
	 * Services rows are kept so the calendar stays linked.
	 */
	public long doRemoveCalendarOnly(long cal_id, Context ctx) throws Exception {
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		if (cal_id != 0 && cal_id != -1) {

			String[] selectionArgs = new String[] { String.valueOf(cal_id) };
			String[] projection = new String[] { "_id" };
			String sel = "calendar_id = ? ";
			Cursor cur = dbHelper.queryEventTable(projection, sel, selectionArgs,null);
			if (cur != null && cur.moveToFirst()) {
				do {
					String id = cur.getString(0);
					selectionArgs = new String[] { id };

					dbHelper.deleteFromTable("event_id = ?",selectionArgs, "Instances");
					dbHelper.deleteFromTable("event_id = ?",selectionArgs, "DeliverEvents");
					dbHelper.deleteFromTable("event_id = ?",selectionArgs, "Reminders");
					dbHelper.deleteFromTable("event_id = ?",selectionArgs, "ExtendedProperties");
					dbHelper.deleteFromTable("event_id = ?",selectionArgs, "CalendarAlerts");
					dbHelper.deleteFromTable("event_id = ?",selectionArgs, "Attendees");

				} while (cur.moveToNext());
			}
			if(cur != null) cur.close();

			dbHelper.deleteFromTable("calendar_id=?", new String[]{String.valueOf(cal_id)}, "Events");
		} else {
			cal_id = -1;
		}

		return cal_id;
	}

	/**
	 * Inserts a Calendars row for the account, then a Services row carrying the new id, and
	 * returns that id. Display name, name and _sync_id all come from the URL-decoded account name,
	 * so "My%20Cal" is stored as "My Cal". The Calendars insert must come first because the
	 * Services row needs its id.
	 */
	public long createCalendar(Account acc, Context ctx, String calname)
			throws Exception {

		long cal_id;

		ContentValues cv = new ContentValues();

		cv.put("account_name", acc.getUser());
		cv.put("account_type",
				"jp.co.quatefen.sync.yahoo");
		cv.put("name",
				String.valueOf(URLDecoder.decode(acc.getName(),"utf-8")));
		cv.put("calendar_displayName",
				String.valueOf(URLDecoder.decode(acc.getName(),"utf-8")));
		cv.put("calendar_color",
				-6467420);
		cv.put("calendar_access_level", 700);
		cv.put("ownerAccount", acc.getUser());
		cv.put("visible", 1);
		cv.put("sync_events", 1);
		// Stores the device's current default zone ID, not a zone taken from the server.
		TimeZone timezone = Calendar.getInstance().getTimeZone();
		cv.put("calendar_timezone", timezone.getID());
		cv.put("_sync_id",
				String.valueOf(URLDecoder.decode(acc.getName(),"utf-8")));
		// Host-dependent service id; the Services row written below uses the same rule.
		if(acc.getHost().equals("caldav.calendar.yahooapis.jp"))
			cv.put("service_id", "jp.co.quatefen.yahoojapan");
		else
			cv.put("service_id", "jp.co.quatefen.yahoo");

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();

		cal_id = dbHelper.insertCalendar(cv);
		cv = new ContentValues();
		// Service name and language follow the same host and locale rule as setupAcc, with
		// language "ja" only for a Japanese locale on the special-cased host.
		if(acc.getHost().equals("caldav.calendar.yahooapis.jp")) {
			if(Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())) {
				cv.put("service_name", "Yahoo!カレンダー");
				cv.put("language", "ja");
			} else {
				cv.put("service_name", "Yahoo! Japan Calendar");
				cv.put("language", "en");
			}
			cv.put("service_id", "jp.co.quatefen.yahoojapan");
		} else {
			cv.put("service_name", "Yahoo Calendar");
			cv.put("service_id", "jp.co.quatefen.yahoo");
			cv.put("language", "en");
		}

		cv.put("calendarid", cal_id);

		dbHelper.insertToTables(cv, "Services");

		return cal_id;
	}

	/**
	 * Task-list version of createCalendar. It inserts into the task-list table, then a ServiceList
	 * row keyed by the new tasklist_id, and returns the id. The list is created with visible 0 and
	 * deleted 0.
	 */
	public long createTodoList(Account acc, Context ctx, String calname)
			throws Exception {

		long cal_id;

		ContentValues cv = new ContentValues();

		cv.put("account_name", acc.getUser());
		cv.put("account_type",
				"jp.co.quatefen.sync.yahoo");
		cv.put("name",
				String.valueOf(URLDecoder.decode(acc.getName(),"utf-8")));
		cv.put("tasklist_displayName",
				String.valueOf(URLDecoder.decode(acc.getName(),"utf-8")));
		cv.put("tasklist_color",
				-6467420);
		cv.put("ownerAccount", acc.getUser());
		cv.put("visible", 0);
		cv.put("deleted", 0);
		cv.put("sync_tasks", 1);
		cv.put("_sync_id",
				String.valueOf(URLDecoder.decode(acc.getName(),"utf-8")));
		if(acc.getHost().equals("caldav.calendar.yahooapis.jp"))
			cv.put("service_id", "jp.co.quatefen.yahoojapan");
		else
			cv.put("service_id", "jp.co.quatefen.yahoo");

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();

		cal_id = dbHelper.insertTodoList(cv);

		cv = new ContentValues();
		if(acc.getHost().equals("caldav.calendar.yahooapis.jp")) {
			if(Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())) {
				cv.put("service_name", "Yahoo!カレンダー");
				cv.put("language", "ja");
			} else {
				cv.put("service_name", "Yahoo! Japan Calendar");
				cv.put("language", "en");
			}
			cv.put("service_id", "jp.co.quatefen.yahoojapan");
		} else {
			cv.put("service_name", "Yahoo Calendar");
			cv.put("service_id", "jp.co.quatefen.yahoo");
			cv.put("language", "en");
		}
		cv.put("tasklist_id", cal_id);

		dbHelper.insertToTables(cv, "ServiceList");

		return cal_id;
	}

	/**
	 * Returns the linked calendar id, creating the calendar on first use. After creation the id is
	 * written to the Accounts row found by the raw calendar name, user, host and collection, so
	 * the next call reuses it. The name passed to createCalendar is URL-decoded, but the where
	 * clause keeps it raw because setupAcc stored the raw server name.
	 */
	public long getCalendarId(Account acc, Context ctx, String calname)
			throws Exception {
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();

		long cal_id = acc.getCalendarId();
		if (cal_id == -1) {
			cal_id = createCalendar(acc, ctx,
					String.valueOf(URLDecoder.decode(calname, "utf-8")));
			ContentValues values = new ContentValues();
			values.put("calendarid", cal_id);
			String where = "calendarname=? and username=? and host=? and collection=?";
			String[] selectionArgs = new String[] { calname,acc.getUser(),acc.getHost(),acc.getCollection()} ;
			dbHelper.updateTables(values, where,selectionArgs, "Accounts");
		}
		return cal_id;
	}

	/**
	 * Same lazy creation for task lists. The new id goes into the same Accounts.calendarid column
	 * that calendars use.
	 */
	public long getTodoListId(Account acc, Context ctx, String calname)
			throws Exception {
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();

		long cal_id = acc.getCalendarId();
		if (cal_id == -1) {
			cal_id = createTodoList(acc, ctx,
					String.valueOf(URLDecoder.decode(calname, "utf-8")));
			ContentValues values = new ContentValues();
			values.put("calendarid", cal_id);
			String where = "calendarname=? and username=? and host=?  and collection=?";
			String[] selectionArgs = new String[] { calname,acc.getUser(),acc.getHost(),acc.getCollection()} ;
			dbHelper.updateTables(values, where,selectionArgs, "Accounts");
		}
		return cal_id;
	}

	/**
	 * Two-way sync of one calendar. It checks connectivity, refreshes the token when needed, sorts
	 * local events in the sync window into four maps, and pushes adds, deletes and edits. It then
	 * pulls every server event: exceptions to recurring events, known events and new events each
	 * take their own path. Known events removed from localevs as they are matched; whatever is
	 * left there at the end is deleted locally. Exceptions other than ResourceNotFoundException
	 * stop the sync.
	 */
	public void doSyncCalendar(Account acc, long cal_id, Context ctx) throws Exception {
		// No connected network is reported as UnknownHostException, the same type setupAcc treats
		// as a connection error.
		if(!isNetWorkAvailable(ctx)){
			throw new UnknownHostException();
		}

		// For the special-cased host the stored password is not used. A refresh token saved under
		// "refresh_token" plus the user name is exchanged through YConnect for a new access token,
		// which replaces acc's password for the rest of this call. A failed refresh is rethrown
		// before any local or remote change is made.
		if(acc.getHost().equals("caldav.calendar.yahooapis.jp")) {
			SharedPreferences sp = ctx.getSharedPreferences("QuatefenSync", Context.MODE_PRIVATE);
			YConnectExplicit yConnent = YConnectExplicit.getInstance();
			String refreshToken = sp.getString("refresh_token" + acc.getUser(), null);
			try{
				yConnent.refreshToken(refreshToken, YConnectWebViewActivity.clientId);

				acc.setPassword(yConnent.getAccessToken());
			}catch(TokenException e) {
				e.printStackTrace();
				throw e;
			} catch(Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

		// All four maps go from _sync_id to local event _id. localevs holds unchanged rows;
		// matched entries are removed during the pull and leftovers are deleted. removedevs holds
		// rows deleted locally, newdevevs rows that have never been uploaded, and dirtyevs rows
		// edited locally.
		HashMap<String, Long> localevs = new HashMap<String, Long>();
		HashMap<String, Long> removedevs = new HashMap<String, Long>();
		HashMap<String, Long> dirtyevs = new HashMap<String, Long>();
		HashMap<String, Long> newdevevs = new HashMap<String, Long>();

		String uid;
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();

		// The lower bound is the stored start preference moved back two years; the upper bound is
		// the stored end preference. Both default to -1 when unset.
		Preferences mPreference = Preferences.getPreferences(ctx);
		long start_date = mPreference.getPreference().getLong(
				"yahoo_sync_start_date", -1);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start_date);
		cal.add(Calendar.YEAR, -2);
		long end_date = mPreference.getPreference().getLong(
				"yahoo_sync_end_date", -1);
		// Columns read below are 0 _id, 1 _sync_id, 2 a deleted flag, 3 a dirty flag, and 4, which
		// must be empty for a deletion to be pushed.
		Cursor c = dbHelper.queryInstancesForSync(new String[] {
				String.valueOf(cal_id),String.valueOf(cal.getTimeInMillis()),String.valueOf(end_date),String.valueOf(cal_id),String.valueOf(cal_id) });
		long tid;
		String tuid;
		if (c != null && c.moveToFirst()) {
			do {
				tid = c.getLong(0);
				tuid = c.getString(1);
				// Checks run in a fixed order: deleted beats missing sync id, which beats dirty. A
				// deleted row whose column 4 is not empty is put in no map at all, so it is
				// neither pushed nor later treated as unchanged.
				if (c.getInt(2) != 0) {
					if(c.getString(4) == null || c.getString(4).length() == 0){
						removedevs.put(tuid, tid);
					}
				} else if (tuid == null) {
					// The new UUID is saved on the local row before upload, so the local row and
					// the server copy share the same UID.
					tuid = UUID.randomUUID().toString();
					newdevevs.put(tuid, tid);
					ContentValues values = new ContentValues();
					values.put("_sync_id", tuid);
					dbHelper.updateEvents(values, "_id=?",
							new String[] { String.valueOf(tid) }, ctx);
				} else if (c.getInt(3) != 0) {
					dirtyevs.put(tuid, tid);
				} else {
					localevs.put(tuid, tid);
				}
			} while (c.moveToNext());

			c.close();
		}

		CalDAV4jIf caldavif;

		caldavif = new CalDAV4jIf(ctx.getAssets());

		caldavif.setCredentials(new CaldavCredential(acc.getProtocol(), acc
				.getHost(), acc.getPort(), acc.getHome(), acc.getCollection(),
				acc.getUser(), acc.getPassword()));

		// Push order is adds, then deletes, then edits. A delete the server reports as not found
		// still removes the local row. An edit the server reports as not found drops the local row
		// instead of recreating it remotely.
		for (String id : newdevevs.keySet()) {
			addEventOnServer(id, newdevevs.get(id), caldavif, ctx,acc);
		}
		for (String id : removedevs.keySet()) {
			try {
				removeEventOnServer(id, caldavif,acc);
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
			}
			removeLocalEvent(removedevs.get(id), ctx);
		}
		for (String id : dirtyevs.keySet()) {
			try {
				updateEventOnServer(id, dirtyevs.get(id), caldavif, ctx,acc);
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
				removeLocalEvent(dirtyevs.get(id), ctx);
			}
		}

		// The Calendars lookup only confirms the calendar row still exists. If it is missing, no
		// server event is written and no leftover local row is deleted.
		VEvent[] evs = caldavif.getEvents(ctx,acc);
		Cursor cursor = dbHelper.queryFromTables(new String[]{"account_type"}, "_id=?", new String[] {String.valueOf(cal_id)}, null, "Calendars");
		ContentValues values;
		ContentValues cv;
		if (cursor != null && cursor.moveToFirst()) {

			// One ContentValues is reused for every event and cleared at the top of each pass, so
			// no field carries over between events.
			cv = new ContentValues();

			for (VEvent v : evs) {
				// Only EMAIL-action alarms become reminders, stored as minutes before the start;
				// alarms with any other action are dropped. A trigger of "-PT15M" gives 15.
				ComponentList alarms = v.getAlarms();
				ArrayList<Long> reminders = new ArrayList<Long>();
				if(alarms != null) {
					ComponentList re = alarms.getComponents("VALARM");
					if(re!=null){
						for (int i = 0; i < re.size(); i++) {
							VAlarm alarm = (VAlarm) re.get(i);
							if (alarm.getAction().equals(Action.EMAIL)) {
								reminders.add(parseDurationToMinutes(alarm.getTrigger().getValue()));
							}
						}
					}
				}
				cv.clear();

				uid = ICalendarUtils.getUIDValue(v);
				// Events the user deleted locally this round are skipped so the pull does not
				// bring them back.
				if (removedevs.containsKey(uid)) {
					continue;
				}

				cv.put("_sync_id", uid);
				cv.put("calendar_id",cal_id);
				cv.put("title", ICalendarUtils.getSummaryValue(v));
				cv.put("description",ICalendarUtils.getPropertyValue(v, "DESCRIPTION"));
				cv.put("eventLocation", ICalendarUtils.getPropertyValue(v, "LOCATION"));
				// The component's text is scanned with regexes for parameters ICalendarUtils does
				// not return, such as TZID and VALUE.
				String vevent = v.toString();
				String rrule = ICalendarUtils.getPropertyValue(v,"RRULE");
				if(rrule != null)
					cv.put("rrule", rrule);

				String tzid = null;
				Pattern patern;
				Matcher matcher;
				boolean isAllDay = false;
				if(vevent != null) {

					// The zone comes from the TZID parameter of DTSTART;
					// "DTSTART;TZID=Asia/Tokyo:..." gives "Asia/Tokyo". Without TZID, a DTSTART
					// with VALUE=DATE marks the event all-day. Any other case falls back to UTC.
					patern = Pattern.compile("DTSTART;TZID=(.*?):",
							Pattern.CASE_INSENSITIVE);
					matcher = patern.matcher(vevent);
					if (matcher.find()) {
						tzid = matcher.group(1);
					} else {
						patern = Pattern.compile("DTSTART;VALUE=DATE:",
								Pattern.CASE_INSENSITIVE);
						matcher = patern.matcher(vevent);
						if (matcher.find()) {
							isAllDay = true;
						}
					}
				}

				if(tzid == null){
					tzid = "UTC";
				}

				cv.put("eventTimezone", tzid);

				// dtstart is taken from the DTSTART value read in the zone found above; a
				// date-only value is read as UTC midnight whatever tzid holds.
				long dtstart = parseDateTimeToMillis(
						ICalendarUtils.getPropertyValue(v, "DTSTART"), tzid);
				cv.put("dtstart", dtstart);
				String temp;
				if (vevent != null
						&& (vevent
						.contains("X-MICROSOFT-CDO-ALLDAYEVENT:TRUE") || isAllDay)) {
					cv.remove("eventTimezone");

					cv.put("eventTimezone", "UTC");
					cv.put("allDay", 1);
					temp = ICalendarUtils.getPropertyValue(v, "DTEND");
					if (temp != null) {

						// Both day strings are formatted in UTC so the day span is counted on UTC
						// midnights. A single-day event running from one midnight to the next
						// gives "P1D". Without DTEND the duration is stored as "1D".
						long dtend = parseDateTimeToMillis(temp,tzid);
						cv.put("dtend", dtend);
						Calendar caltemp = Calendar.getInstance();
						caltemp.setTimeInMillis((Long)cv.get("dtstart"));
						caltemp.setTimeZone(TimeZone.getTimeZone("UTC"));
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
						String startDay = sdf.format(caltemp.getTime());
						caltemp.setTimeInMillis(dtend);
						String endDay = sdf.format(caltemp.getTime());
						Duration difftime = new Duration(new net.fortuna.ical4j.model.Date(startDay), new net.fortuna.ical4j.model.Date(endDay));
						cv.put("duration",difftime.getValue());
					} else {
						temp = "1D";
						cv.put("duration", temp);
					}

				} else {
					// Timed event. A DURATION property wins. Otherwise the gap between dtend and
					// dtstart is split into days, hours, minutes and seconds; a 90-minute event is
					// 5400 s, which becomes 0 days, 1 hour, 30 minutes, 0 seconds and is stored as
					// "PT1H30M".
					cv.put("allDay", 0);
					temp = ICalendarUtils.getPropertyValue(v, "DTEND");
					if (temp != null) {
						long dtend = parseDateTimeToMillis(temp, tzid);
						cv.put("dtend", dtend);
						temp = ICalendarUtils.getPropertyValue(v, "DURATION");
						if(temp != null) {
							cv.put("duration", temp);
						} else {
							long timeperiod = (cv.getAsLong("dtend") - dtstart)/1000;
							int days = (int) (timeperiod/(24*60*60));
							timeperiod = (timeperiod % (24*60*60));
							int hours = (int) (timeperiod/(60*60));
							timeperiod = timeperiod % (60*60);
							int minutes = (int) (timeperiod/60);
							timeperiod = timeperiod%60;
							int seconds = (int) (timeperiod);
							Dur dur = new Dur(days,hours,minutes,seconds);
							net.fortuna.ical4j.model.property.Duration duration = new net.fortuna.ical4j.model.property.Duration();
							duration.setDuration(dur);
							cv.put("duration",  duration.getValue());
						}
					} else {
						// With no DTEND, the end is computed by adding DURATION to the start. With
						// neither property, no end or duration is stored.
						temp = ICalendarUtils.getPropertyValue(v, "DURATION");
						if(temp!=null) {
							cv.put("duration", temp);
							net.fortuna.ical4j.model.property.Duration dur = new net.fortuna.ical4j.model.property.Duration();
							dur.setValue(temp);
							cv.put("dtend", dur.getDuration().getTime(new DateTime(dtstart)).getTime());
						}
					}
				}
				if(vevent != null && vevent.length()!=0) {
					// Categories are read from the raw text up to the line break. An empty string
					// is written when none are present, so an update clears categories the server
					// has removed.
					patern = Pattern.compile("CATEGORIES:(.*?)\r\n", Pattern.CASE_INSENSITIVE);
					matcher = patern.matcher(vevent);
					if(matcher.find()) {
						cv.put("categories", matcher.group(1));
					} else {
						cv.put("categories", "");
					}
				}

				// The URL is held back and saved as an extended property once the event row id is
				// known.
				ContentValues urlValues = new ContentValues();
				if(vevent != null && vevent.length()!=0) {
					patern = Pattern
							.compile("URL:(.*?)\r\n", Pattern.CASE_INSENSITIVE);
					matcher = patern.matcher(vevent);
					if (matcher.find()) {
						urlValues.put("jp.co.quatefen.yahoojapan:url", matcher.group(1));
					}
				}
				// Finds the original start of a recurrence exception. On the special-cased host a
				// bare RECURRENCE-ID value is read as UTC. Otherwise the VALUE parameter text is
				// passed on as the zone argument; for a date-only value parseDateTimeToMillis uses
				// UTC regardless. A RECURRENCE-ID carrying only a TZID parameter matches neither
				// pattern, so such a component goes through the normal event paths below.
				String timezoneid = null,time = null;
				if(vevent != null && vevent.length()!=0) {
					// Recurrence Exception
					if(acc.getHost().equals("caldav.calendar.yahooapis.jp")) {
						patern = Pattern.compile("RECURRENCE-ID:(.*?)\r\n", Pattern.CASE_INSENSITIVE);
						matcher = patern.matcher(vevent);
						if(matcher.find()) {
							timezoneid = "UTC";

							time = matcher.group(1);
						} else {
							patern = Pattern
									.compile("RECURRENCE-ID;VALUE=(.*?):(.*?)\r\n", Pattern.CASE_INSENSITIVE);
							matcher = patern.matcher(vevent);
							if (matcher.find()) {
								timezoneid = matcher.group(1);

								time = matcher.group(2);
							}
						}
					} else {
						patern = Pattern
								.compile("RECURRENCE-ID;VALUE=(.*?):(.*?)\r\n", Pattern.CASE_INSENSITIVE);
						matcher = patern.matcher(vevent);
						if (matcher.find()) {
							timezoneid = matcher.group(1);

							time = matcher.group(2);
						}
					}
				}
				// Exception instance: the master row is the one with the same sync id and no
				// original_sync_id. The master's generated instance at the original time is
				// deleted from Instances so the exception replaces it. The exception row is then
				// matched on sync id, original_sync_id and originalInstanceTime, so repeated syncs
				// update one row rather than adding duplicates.
				if(timezoneid!=null && timezoneid.length()!=0 && time != null && time.length()!=0) {
					Cursor eventcursor = dbHelper.queryEventTable(new String[] {"_id","allDay"},"_sync_id =? and original_sync_id is NULL" , new String[] {uid},null);
					String eventid = null;

					if(eventcursor != null && eventcursor.moveToFirst()) {
						eventid = eventcursor.getString(0);
						String allday = eventcursor.getString(1);

						if(allday!=null && allday.equals("1")) {
							// For an all-day master the time part is cut, so "…T090000" becomes a
							// date that parses to UTC midnight, matching the master's all-day
							// instance start.
							time = time.replaceAll("T(.*?)$", "");
						}
						// To delete the floating events
						long timetodelete = parseDateTimeToMillis(time, timezoneid);
						dbHelper.deleteFromTable("event_id=? and begin = ?", new String[] {eventid,String.valueOf(timetodelete)}, "Instances");

						cv.put("originalInstanceTime", timetodelete);

						if(allday!= null && allday.length()!=0) {
							cv.put("originalAllDay", allday);
						}

					}
					if(eventcursor != null) eventcursor.close();
					cv.put("original_sync_id", uid);
					if(reminders!=null && reminders.size()!=0) {
						cv.put("hasAlarm", 1);
					} else {
						cv.put("hasAlarm", 0);
					}
					Cursor evntIdcurosr = dbHelper.queryEventTable(new String[] {"_id"},"_sync_id =? and original_sync_id =? and originalInstanceTime=?", new String[] {uid,uid,cv.getAsString("originalInstanceTime")}, null);
					long id = 0;
					if(evntIdcurosr!=null && evntIdcurosr.moveToFirst()) {
						// The row id is kept either way so reminders and extended properties below
						// attach to it.
						dbHelper.updateEvents(cv, evntIdcurosr.getLong(0), ctx);
						id = evntIdcurosr.getLong(0);
					} else {
						id = dbHelper.insertEvents(cv, ctx);
					}
					if(evntIdcurosr != null) evntIdcurosr.close();


					// Reminders are replaced in full: existing rows are deleted, then one row is
					// inserted per server alarm.
					String sel = "event_id=?";
					String[] selArgs = new String[] { String.valueOf(id) };
					dbHelper.deleteFromTable(sel, selArgs, "Reminders");
					ContentValues values1;
					for (Object k : reminders.toArray()) {
						values1 = new ContentValues();
						values1.put("event_id", id);
						values1.put("minutes", (Long) k);

						dbHelper.insertToTables(values1,"Reminders");
					}
					// The URL property is updated in place when a row for this event and name
					// exists, inserted otherwise, and deleted when the server copy has no URL.
					if(urlValues.containsKey("jp.co.quatefen.yahoojapan:url")) {

						values1 = new ContentValues();

						values1.put("event_id",id);
						values1.put("name","jp.co.quatefen.yahoojapan:url");
						values1.put("value", urlValues.getAsString("jp.co.quatefen.yahoojapan:url"));
						Cursor extendcurosr = dbHelper.queryFromTables(new String[] {"_id"}, "event_id =? and name =?", new String[] {String.valueOf(id),"jp.co.quatefen.yahoojapan:url"}, null, "ExtendedProperties");
						if(extendcurosr != null && extendcurosr.moveToFirst()) {
							dbHelper.updateTables(values1, "_id=?", new String[] {extendcurosr.getString(0)}, "ExtendedProperties");
						} else {
							dbHelper.insertToTables(values1, "ExtendedProperties");
						}
						if(extendcurosr != null) extendcurosr.close();
					} else {
						dbHelper.deleteFromTable("event_id =? and name =?", new String[] {String.valueOf(id),"jp.co.quatefen.yahoojapan:url"}, "ExtendedProperties");
					}

					//Check the extended properties
					Cursor extendcurosr = dbHelper.queryFromTables(new String[] {"_id"}, "event_id =?", new String[] {String.valueOf(id)}, null, "ExtendedProperties");
					cv.clear();
					if(extendcurosr != null && extendcurosr.moveToFirst()) {
						cv.put("hasExtendedProperties", 1);
					} else {
						cv.put("hasExtendedProperties", 0);
					}
					if(extendcurosr != null) extendcurosr.close();
					dbHelper.updateEvents(cv, id, ctx);
					continue;
				}
				// Known event: the server copy overwrites the local row and dirty is reset to 0;
				// local edits were already pushed above. The row id is taken from the master row
				// for this sync id when one exists, otherwise from the id captured during sorting.
				// Taking the uid out of localevs keeps the row from being deleted at the end.
				if (localevs.containsKey(uid) || dirtyevs.containsKey(uid)) {

					// update event
					Cursor cur = dbHelper.queryEventTable(new String[] {"_id"},"_sync_id =? and original_sync_id is NULL", new String[]{uid}, null);
					if(cur!=null && cur.moveToFirst()){
						tid = cur.getLong(0);
						if (localevs.containsKey(uid)) {
							localevs.remove(uid);
						} else {
							dirtyevs.remove(uid);
						}
					}else{
						if (localevs.containsKey(uid)) {
							tid = localevs.get(uid);
							localevs.remove(uid);
						} else {
							tid = dirtyevs.get(uid);
							dirtyevs.remove(uid);
						}
					}
					if(cur != null) cur.close();
					String sel = "event_id=?";
					String[] selArgs = new String[] { String.valueOf(tid) };
					dbHelper
							.deleteFromTable(sel, selArgs, "Reminders");
					for (Object k : reminders.toArray()) {
						values = new ContentValues();
						values.put("event_id", tid);
						values.put("minutes",(Long)k);
						dbHelper.insertToTables(values, "Reminders");
					}
					if(reminders!=null && reminders.size()!=0)
						cv.put("hasAlarm", 1);
					else
						cv.put("hasAlarm", 0);
					cv.put("dirty", 0);

					dbHelper.updateEvents(cv, tid, ctx);


					// allDay is saved before cv is cleared because calculateExdates needs it to
					// cut time parts.
					if(vevent != null && vevent.length() != 0) {
						String allDay = cv.getAsString("allDay");
						String exdate = null;
						cv.clear();
						// Recurrence Exception time
						patern = Pattern.compile("EXDATE;VALUE=DATE:(.*?)\r\n", Pattern.CASE_INSENSITIVE);
						matcher = patern.matcher(vevent);
						exdate = calculateExdates(matcher, tid, allDay, exdate,dbHelper,uid);

						patern = Pattern.compile("EXDATE:(.*?)\r\n",
								Pattern.CASE_INSENSITIVE);
						matcher = patern.matcher(vevent);
						exdate = calculateExdates(matcher, tid, allDay, exdate,dbHelper,uid);

						patern = Pattern.compile("EXDATE;TZID=(.*?):(.*?)\r\n",
								Pattern.CASE_INSENSITIVE);
						matcher = patern.matcher(vevent);
						exdate = calculateExdates(matcher, tid, allDay, exdate,dbHelper,uid);

						if (exdate != null) {
							cv.put("exdate", exdate);

							dbHelper.updateEvents(cv, tid, ctx);
						} else {
							cv.put("exdate", "");
							dbHelper.updateEvents(cv, tid, ctx);
						}
					}

					if(urlValues.containsKey("jp.co.quatefen.yahoojapan:url")) {

						values = new ContentValues();

						values.put("event_id",tid);
						values.put("name","jp.co.quatefen.yahoojapan:url");
						values.put("value", urlValues.getAsString("jp.co.quatefen.yahoojapan:url"));
						Cursor extendcurosr = dbHelper.queryFromTables(new String[] {"_id"}, "event_id =? and name =?", new String[] {String.valueOf(tid),"jp.co.quatefen.yahoojapan:url"}, null, "ExtendedProperties");
						if(extendcurosr != null && extendcurosr.moveToFirst()) {
							dbHelper.updateTables(values, "_id=?", new String[] {extendcurosr.getString(0)}, "ExtendedProperties");
						} else {
							dbHelper.insertToTables(values, "ExtendedProperties");
						}
						if(extendcurosr != null) extendcurosr.close();
					} else {
						dbHelper.deleteFromTable("event_id =? and name =?", new String[] {String.valueOf(tid),"jp.co.quatefen.yahoojapan:url"}, "ExtendedProperties");
					}

					//Check the extended properties
					Cursor extendcurosr = dbHelper.queryFromTables(new String[] {"_id"}, "event_id =?", new String[] {String.valueOf(tid)}, null, "ExtendedProperties");
					cv.clear();
					if(extendcurosr != null && extendcurosr.moveToFirst()) {
						cv.put("hasExtendedProperties", 1);
					} else {
						cv.put("hasExtendedProperties", 0);
					}
					if(extendcurosr != null) extendcurosr.close();
					dbHelper.updateEvents(cv, tid, ctx);
					continue;
				}


				// Events created locally this round are skipped; their rows already exist and were
				// just uploaded.
				if (newdevevs.containsKey(uid)) {
					continue;
				}
				// Add the new event to phone

				if(reminders!=null && reminders.size()!=0)
					cv.put("hasAlarm", 1);
				// cv was cleared at the start of this pass, so hasAlarm is only written when
				// reminders exist. The new row id is then used for exclusions, the URL property,
				// the extended-property flag and the reminders.
				long id = dbHelper.insertEvents(cv, ctx);
				if(vevent != null && vevent.length() != 0) {
					String allDay = cv.getAsString("allDay");
					String exdate = null;
					cv.clear();
					// Recurrence Exception time
					patern = Pattern.compile("EXDATE;VALUE=DATE:(.*?)\r\n", Pattern.CASE_INSENSITIVE);
					matcher = patern.matcher(vevent);
					exdate = calculateExdates(matcher, id, allDay, exdate,dbHelper,uid);

					patern = Pattern.compile("EXDATE:(.*?)\r\n",
							Pattern.CASE_INSENSITIVE);
					matcher = patern.matcher(vevent);
					exdate = calculateExdates(matcher, id, allDay, exdate,dbHelper,uid);

					patern = Pattern.compile("EXDATE;TZID=(.*?):(.*?)\r\n",
							Pattern.CASE_INSENSITIVE);
					matcher = patern.matcher(vevent);
					exdate = calculateExdates(matcher, id, allDay, exdate,dbHelper,uid);

					if (exdate != null) {
						cv.put("exdate", exdate);

						dbHelper.updateEvents(cv, id, ctx);
					} else {
						cv.put("exdate", "");
						dbHelper.updateEvents(cv, id, ctx);
					}
				}
				if(urlValues.containsKey("jp.co.quatefen.yahoojapan:url")) {

					values = new ContentValues();

					values.put("event_id",id);
					values.put("name","jp.co.quatefen.yahoojapan:url");
					values.put("value", urlValues.getAsString("jp.co.quatefen.yahoojapan:url"));
					Cursor extendcurosr = dbHelper.queryFromTables(new String[] {"_id"}, "event_id =? and name =?", new String[] {String.valueOf(id),"jp.co.quatefen.yahoojapan:url"}, null, "ExtendedProperties");
					if(extendcurosr != null && extendcurosr.moveToFirst()) {
						dbHelper.updateTables(values, "_id=?", new String[] {extendcurosr.getString(0)}, "ExtendedProperties");
					} else {
						dbHelper.insertToTables(values, "ExtendedProperties");
					}
					if(extendcurosr != null) extendcurosr.close();
				} else {
					dbHelper.deleteFromTable("event_id =? and name =?", new String[] {String.valueOf(id),"jp.co.quatefen.yahoojapan:url"}, "ExtendedProperties");
				}

				//Check the extended properties
				Cursor extendcurosr = dbHelper.queryFromTables(new String[] {"_id"}, "event_id =?", new String[] {String.valueOf(id)}, null, "ExtendedProperties");
				cv.clear();
				if(extendcurosr != null && extendcurosr.moveToFirst()) {
					cv.put("hasExtendedProperties", 1);
				} else {
					cv.put("hasExtendedProperties", 0);
				}
				if(extendcurosr != null) extendcurosr.close();
				dbHelper.updateEvents(cv, id, ctx);

				// No reminder delete is needed here because the row was just inserted.
				for (Object k : reminders.toArray()) {
					values = new ContentValues();
					values.put("event_id", id);
					values.put("minutes",(Long)k);
					dbHelper.insertToTables(values, "Reminders");
				}

			}
			// Rows left in localevs were unchanged locally but are gone from the server. Every row
			// with that sync id in this calendar is deleted, exception rows included.
			for (String id : localevs.keySet()) {
				removeLocalEvent(id, ctx,cal_id);
			}
		}
		if(cursor != null) cursor.close();
	}


	/**
	 * Expects the basic form yyyyMMdd'T'HHmmss: characters 0-3 are the year, 4-5 the month (made
	 * zero-based by the -1), 6-7 the day, 9-10 the hour, 11-12 the minute and 13-14 the second; a
	 * trailing Z is ignored. A value with no T gets "T000000" added and is read as UTC. A timed
	 * value with an empty zone uses the device default. An unknown zone ID becomes GMT, as
	 * TimeZone.getTimeZone does. Shorter input throws StringIndexOutOfBoundsException.
	 */
	public static long parseDateTimeToMillis(String time, String timezone) {
		if (!time.matches("(.*?)T(.*?)")) {
			time = time + "T000000";
			timezone = "UTC";
		} else if(timezone == null || timezone.length() == 0){
			timezone = TimeZone.getDefault().getID();
		}

		TimeZone tz = TimeZone.getTimeZone(timezone);
		GregorianCalendar syncCal = new GregorianCalendar(
				Integer.parseInt(time.substring(0, 4)),
				Integer.parseInt(time.substring(4, 6)) - 1,
				Integer.parseInt(time.substring(6, 8)),
				Integer.parseInt(time.substring(9, 11)),
				Integer.parseInt(time.substring(11, 13)),
				Integer.parseInt(time.substring(13, 15)));
		syncCal.setTimeZone(tz);
		return syncCal.getTimeInMillis();


	}

	/**
	 * Same field layout, but any zone text is ignored. Date-only values are read as UTC midnight
	 * and timed values in the device default zone.
	 */
	public static long parseDateTimeToMillis(String time) {
		TimeZone tz;
		if (!time.matches("(.*?)T(.*?)")) {
			time = time + "T000000";
			tz = TimeZone.getTimeZone("UTC");
		}else{
			tz = TimeZone.getDefault();
		}

		GregorianCalendar syncCal = new GregorianCalendar(tz);

		syncCal.set(Integer.parseInt(time.substring(0, 4)),
				Integer.parseInt(time.substring(4, 6)) - 1,
				Integer.parseInt(time.substring(6, 8)),
				Integer.parseInt(time.substring(9, 11)),
				Integer.parseInt(time.substring(11, 13)),
				Integer.parseInt(time.substring(13, 15)));
		return syncCal.getTimeInMillis();
	}

	/**
	 * Only durations containing "P" are read; anything else, such as an absolute trigger time,
	 * gives 0. Weeks and days become days, then hours, then minutes, and seconds are dropped, so
	 * "-P1DT2H" gives (1 × 24 + 2) × 60 = 1560. The sign is not applied.
	 */
	private long parseDurationToMinutes(String time)  {
		long timeInminutes = 0;
		if(time.contains("P")) {
			Dur dur = new Dur(time);
			timeInminutes = ((dur.getWeeks() * 7L + dur.getDays()) * 24 + dur.getHours()) * 60 + dur.getMinutes();
		}


		return timeInminutes;
	}

	/**
	 * Deletes the server resource for this UID; a missing resource surfaces as
	 * ResourceNotFoundException, which the caller catches.
	 */
	private void removeEventOnServer(String id, CalDAV4jIf caldavif,Account account)
			throws Exception {
		caldavif.removeEv(id,account);

	}

	/**
	 * Rebuilds every local component sharing the UID (master and exceptions) and sends them
	 * together, then clears dirty on the row tid. If nothing is found, dirty stays set, so the row
	 * is retried on the next sync.
	 */
	private void updateEventOnServer(String id, long tid, CalDAV4jIf caldavif,
									  Context ctx, Account account) throws Exception {

		VEvent[] vevents = getEvFromDB(id, tid, ctx,account);
		if (vevents != null) {
			caldavif.updateEv(vevents,account);
			ContentValues cv = new ContentValues();
			cv.put("dirty", 0);
			QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
			DBHelper dbHelper = myApp.getDBHelper();
			dbHelper.updateEvents(cv, tid, ctx);

		} else {
			Log.e(TAG, "Could not find event with uid " + id);
		}
	}

	/**
	 * Builds one VEvent per non-deleted row with this sync id, in _id order. The array length
	 * comes from the cursor count. Returns null when no row matches.
	 */
	private VEvent[] getEvFromDB(String uid, long tid, Context ctx, Account acc)
			throws Exception {

		// Cursor indexes used below: 0 title, 1 description, 2 dtstart, 3 dtend, 4 eventTimezone,
		// 5 duration, 6 eventLocation, 7 rrule, 8 allDay, 9 original_sync_id, 10
		// originalInstanceTime, 11 _id, 12 originalAllDay, 13 exdate, 14 categories.
		String[] proj = { "title",
				"description", "dtstart",
				"dtend", "eventTimezone",
				"duration", "eventLocation",
				"rrule", "allDay",
				"original_sync_id",
				"originalInstanceTime", "_id",
				"originalAllDay", "exdate","categories" };

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();

		Cursor c = dbHelper.queryEventTable(proj, "_sync_id=? and deleted <> 1 ORDER BY _id", new String[] { uid }, null);

		VEvent ve;
		VEvent[] vevents = null;
		if (c != null && c.moveToFirst()) {
			vevents = new VEvent[c.getCount()];
			int i = 0;

			do {
				String[] rem_proj = new String[] { "minutes" };

				// Reminder minutes are read for this row's own _id, so each exception carries its
				// own alarms.
				int[] reminders = dbHelper.getReminderDetails(rem_proj,c.getLong(11));

				TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
				// All-day row: DTSTART starts as a date value taken from the dtstart millis.
				if (c.getInt(8) == 1) {
					ve = new VEvent(new net.fortuna.ical4j.model.Date(c
							.getLong(2)), c.getString(0));
					// When dtend is set, the span is counted between device-local day strings. A
					// span other than "P1D" on other hosts rebuilds the event with DTSTART and
					// DTEND at local midnight, tagged with the current zone. On the special-cased
					// host only a DTEND date value is added. A one-day span adds DTEND only for
					// the special-cased host.
					if (c.getLong(3) != 0) {
						Calendar caltemp = Calendar.getInstance();
						caltemp.setTimeInMillis(c.getLong(3));
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
						String endDay = sdf.format(caltemp.getTime());
						caltemp.setTimeInMillis(c.getLong(2));
						String startDay = sdf.format(caltemp.getTime());
						//Difference between the days in end and start
						Duration difftime = new Duration(new net.fortuna.ical4j.model.Date(startDay), new net.fortuna.ical4j.model.Date(endDay));
						if(!difftime.getValue().equals("P1D")){
							if(!acc.getHost().equals("caldav.calendar.yahooapis.jp")) {
								ve = new VEvent();
								ve.getProperties().add(new Summary(c.getString(0)));
								String timezone = Time.getCurrentTimezone();
								Calendar cal = Calendar.getInstance();
								cal.setTimeInMillis(c.getLong(2));
								cal.set(Calendar.HOUR_OF_DAY, 0);
								cal.set(Calendar.MINUTE, 0);
								cal.set(Calendar.SECOND, 0);
								cal.set(Calendar.MILLISECOND, 0);
								XProperty myProperty = new XProperty("DTSTART;TZID="
										+ timezone,String.valueOf(new DateTime(cal.getTimeInMillis())));
								ve.getProperties().add(myProperty);
								long tl = c.getLong(3);
								if (tl > 0) {
									cal = Calendar.getInstance();
									cal.setTimeInMillis(tl);
									cal.set(Calendar.HOUR_OF_DAY, 0);
									cal.set(Calendar.MINUTE, 0);
									cal.set(Calendar.SECOND, 0);
									cal.set(Calendar.MILLISECOND, 0);
									myProperty = new XProperty("DTEND;TZID="
											+ timezone,String.valueOf(new DateTime(cal.getTimeInMillis())));
									ve.getProperties().add(myProperty);
								} else {
									String ts = c.getString(5);
									if (ts != null) {
										net.fortuna.ical4j.model.property.Duration dur = new net.fortuna.ical4j.model.property.Duration();
										dur.setValue(ts);
										// Adds weeks, days, hours, minutes and seconds in
										// milliseconds; "PT1H30M" gives 3,600,000 + 1,800,000 =
										// 5,400,000 ms.
										long time = dur.getDuration().getWeeks() * 7 * 24
												* 60 * 60 * 1000
												+ dur.getDuration().getDays() * 24 * 60 * 60
												* 1000
												+ dur.getDuration().getHours() * 60 * 60
												* 1000
												+ dur.getDuration().getMinutes() * 60 * 1000
												+ dur.getDuration().getSeconds() * 1000;
										myProperty = new XProperty("DTEND;TZID="
												+ timezone,
												String.valueOf(new DateTime(c
														.getLong(2)
														+ time)));
										ve.getProperties().add(myProperty);
									}
								}
							} else {
								XProperty myProperty = new XProperty("DTEND;VALUE=DATE", endDay);
								ve.getProperties().add(myProperty);
							}
						} else {
							if(acc.getHost().equals("caldav.calendar.yahooapis.jp")) {
								XProperty myProperty = new XProperty("DTEND;VALUE=DATE", endDay);
								ve.getProperties().add(myProperty);
							}
						}

					} else {
						// No dtend: a recurring all-day row whose duration is not "P1D" gets a
						// DURATION property. On other hosts it is also rebuilt with a
						// local-midnight DTSTART.
						if(!"P1D".equals(c.getString(5)) && c.getString(7) != null && c.getString(7).length()!=0) {
							if (!acc.getHost().equals("caldav.calendar.yahooapis.jp")) {
								ve = new VEvent();
								ve.getProperties().add(new Summary(c.getString(0)));
								String timezone = Time.getCurrentTimezone();
								Calendar cal = Calendar.getInstance();
								cal.setTimeInMillis(c.getLong(2));
								cal.set(Calendar.HOUR_OF_DAY, 0);
								cal.set(Calendar.MINUTE, 0);
								cal.set(Calendar.SECOND, 0);
								cal.set(Calendar.MILLISECOND, 0);
								XProperty myProperty = new XProperty("DTSTART;TZID="
										+ timezone, String.valueOf(new DateTime(cal.getTimeInMillis())));
								ve.getProperties().add(myProperty);
							}
							String dur = c.getString(5);
							if (dur!=null && dur.length() != 0) {
								ve.getProperties().add(new Duration(
										new Dur(dur)));
							}
						}
					}

				} else {
					// Timed row: DTSTART uses the row's zone, or the device zone when it is empty.
					// DTEND is written only for non-recurring rows with a positive end. Otherwise
					// the end is start plus the stored duration.
					ve = new VEvent();
					ve.getProperties().add(new Summary(c.getString(0)));

					String timezone = c.getString(4);
					if (timezone == null || timezone.length() == 0) {
						timezone = Time.getCurrentTimezone();
					}
					net.fortuna.ical4j.model.TimeZone fortuneTZ = registry
							.getTimeZone(timezone);

					DateTime dt = new DateTime(c.getLong(2));
					dt.setTimeZone(fortuneTZ);
					XProperty myProperty = new XProperty("DTSTART;TZID="
							+ timezone, String.valueOf(dt));
					ve.getProperties().add(myProperty);
					String rrule = c.getString(7);
					long tl = c.getLong(3);
					if (tl > 0 && (rrule == null || rrule.length() == 0)) {

						DateTime dt1 = new DateTime(tl);
						dt1.setTimeZone(fortuneTZ);
						myProperty = new XProperty("DTEND;TZID=" + timezone,
								String.valueOf(dt1));
						ve.getProperties().add(myProperty);
					} else {
						String ts = c.getString(5);
						if (ts != null) {
							net.fortuna.ical4j.model.property.Duration dur = new net.fortuna.ical4j.model.property.Duration();
							dur.setValue(ts);
							long time = dur.getDuration().getWeeks() * 7 * 24
									* 60 * 60 * 1000L
									+ dur.getDuration().getDays() * 24 * 60 * 60
									* 1000L
									+ dur.getDuration().getHours() * 60 * 60
									* 1000L
									+ dur.getDuration().getMinutes() * 60 * 1000
									+ dur.getDuration().getSeconds() * 1000;
							DateTime dt1 = new DateTime(c.getLong(2) + time);
							dt1.setTimeZone(fortuneTZ);
							myProperty = new XProperty("DTEND;TZID=" + timezone,
									String.valueOf(dt1));
							ve.getProperties().add(myProperty);
						}
					}
				}
				ve.getProperties().add(new Description(c.getString(1)));
				ve.getProperties().add(new Location(c.getString(6)));
				String rrule = c.getString(7);
				if(rrule != null && rrule.length()!=0){
					// Removes the week-start part before parsing, so
					// "FREQ=WEEKLY;WKST=SU;BYDAY=MO" becomes "FREQ=WEEKLY;BYDAY=MO". Timed
					// recurring rows carry DURATION here because DTEND was skipped for them above.
					rrule = rrule.replace(";WKST=SU" , "");
					ve.getProperties().add(new RRule(rrule));
					if(c.getInt(8)!=1) {
						String dur = c.getString(5);
						ve.getProperties().add(new Duration(
								new Dur(dur)));
					}

				}

				// Minutes are split into days, hours and minutes and negated into a before-start
				// trigger; 1560 becomes Dur(-1, -2, 0, 0). The EMAIL action matches the pull side,
				// which keeps only EMAIL alarms.
				for (int j : reminders) {
					int days = j==0?0:j/(24*60);
					int hours = j==0?0:((j/60) % 24);
					int minute = j==0?0:j%60;
					VAlarm reminder = new VAlarm(new Dur(-days,-hours,-minute,0));

					reminder.getProperties().add(Action.EMAIL);
					reminder.getProperties().add(new Attendee(""));

					ve.getAlarms().add(reminder);

				}
				String timezone;
				// Rows with an original_sync_id are exceptions and get a RECURRENCE-ID. The zone
				// is the device zone when the original was all-day, otherwise the master row's
				// eventTimezone, falling back to the device zone.
				if(c.getString(9)!=null && c.getString(9).length()!=0) {
					if(c.getInt(12) == 1) {
						timezone = Time.getCurrentTimezone();
					} else {
						Cursor cusor = dbHelper.queryEventTable(new String[] {"eventTimezone"} ,"_sync_id=? and original_sync_id is NULL",new String[] {uid},null);
						if(cusor != null && cusor.moveToFirst()) {
							timezone = cusor.getString(0);
						} else {
							timezone = Time.getCurrentTimezone();
						}
						if(cusor != null) cusor.close();

					}

					net.fortuna.ical4j.model.TimeZone fortuneTZ = registry
							.getTimeZone(timezone);
					// The instance's UTC wall-clock fields are copied into a default-zone
					// calendar, so the default-zone formatter prints them unchanged with a literal
					// Z.
					if((acc.getHost().equals("caldav.calendar.yahooapis.jp") && c.getInt(12) != 1)) {
						Calendar caltemp = Calendar.getInstance();
						caltemp.setTimeInMillis(c.getLong(10));
						caltemp.setTimeZone(TimeZone.getTimeZone("UTC"));
						GregorianCalendar gregCal = new GregorianCalendar(caltemp.get(Calendar.YEAR),caltemp.get(Calendar.MONTH),caltemp.get(Calendar.DAY_OF_MONTH),caltemp.get(Calendar.HOUR_OF_DAY),caltemp.get(Calendar.MINUTE),caltemp.get(Calendar.SECOND));
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.getDefault());
						XProperty myProperty = new XProperty("RECURRENCE-ID",sdf.format(gregCal.getTime()));
						ve.getProperties().add(myProperty);
					} else if(c.getInt(12) == 1) {
						Calendar caltemp = Calendar.getInstance();
						caltemp.setTimeInMillis(c.getLong(10));

						caltemp.set(Calendar.HOUR_OF_DAY, 0);
						caltemp.set(Calendar.MINUTE, 0);
						caltemp.set(Calendar.SECOND, 0);
						caltemp.set(Calendar.MILLISECOND, 0);
						DateTime datetime = new DateTime(caltemp.getTimeInMillis());
						datetime.setTimeZone(fortuneTZ);
						if(acc.getHost().equals("caldav.calendar.yahooapis.jp")) {
						}
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						XProperty myProperty = new XProperty("RECURRENCE-ID;VALUE=DATE",sdf.format(datetime));
						ve.getProperties().add(myProperty);
					} else {
						DateTime datetime = new DateTime(c.getLong(10));
						datetime.setTimeZone(fortuneTZ);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						XProperty myProperty = new XProperty("RECURRENCE-ID;VALUE=DATE",sdf.format(datetime));
						ve.getProperties().add(myProperty);
					}


				}

				// The exdate column holds comma-separated millis as written by calculateExdates;
				// each value is turned back into an EXDATE in the form the host expects. All-day
				// rows use local midnight: a date value for the special-cased host, a TZID value
				// otherwise. Timed rows on that host whose original was not all-day use UTC text
				// with Z; all other cases use TZID.
				String exdate = c.getString(13);
				if(exdate != null && exdate.length() != 0) {
					if(c.getInt(8)==1) {
						timezone = Time.getCurrentTimezone();
					} else {
						Cursor cusor = dbHelper.queryEventTable(new String[] {"eventTimezone"} ,"_sync_id=? and original_sync_id is NULL",new String[] {uid},null);
						if(cusor != null && cusor.moveToFirst()) {
							timezone = cusor.getString(0);
						} else {
							timezone = Time.getCurrentTimezone();
						}
						if(cusor != null) cusor.close();
					}

					net.fortuna.ical4j.model.TimeZone fortuneTZ = registry
							.getTimeZone(timezone);
					String[] exdates = exdate.split(",");
					DateTime datetime;
					XProperty myProperty;
					for(String ex: exdates) {
						if(c.getInt(8) == 1) {
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(Long.parseLong(ex));
							cal.set(Calendar.HOUR_OF_DAY, 0);
							cal.set(Calendar.MINUTE, 0);
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MILLISECOND, 0);
							datetime = new DateTime(cal.getTimeInMillis());
							datetime.setTimeZone(fortuneTZ);

							if(acc.getHost().equals("caldav.calendar.yahooapis.jp")) {

								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
								myProperty = new XProperty("EXDATE;VALUE=DATE", sdf.format(cal.getTime()));
							} else {
								myProperty = new XProperty("EXDATE;TZID="
										+ timezone,String.valueOf(datetime));
							}
							ve.getProperties().add(myProperty);
						} else if(acc.getHost().equals("caldav.calendar.yahooapis.jp") && c.getInt(12) != 1) {
							Calendar caltemp = Calendar.getInstance();
							caltemp.setTimeInMillis(Long.parseLong(ex));
							caltemp.setTimeZone(TimeZone.getTimeZone("UTC"));
							GregorianCalendar gregCal = new GregorianCalendar(caltemp.get(Calendar.YEAR),caltemp.get(Calendar.MONTH),caltemp.get(Calendar.DAY_OF_MONTH),caltemp.get(Calendar.HOUR_OF_DAY),caltemp.get(Calendar.MINUTE),caltemp.get(Calendar.SECOND));
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.getDefault());
							myProperty = new XProperty("EXDATE",sdf.format(gregCal.getTime()));
							ve.getProperties().add(myProperty);
						} else {
							datetime = new DateTime(Long.parseLong(ex));
							datetime.setTimeZone(fortuneTZ);
							myProperty = new XProperty("EXDATE;TZID="
									+ timezone,String.valueOf(datetime));
							ve.getProperties().add(myProperty);
						}

					}
				}

				// Categories and the stored URL property are added when present, and the UID goes
				// last so every component in the array shares it.
				if(c.getString(14) != null && c.getString(14).length() != 0) {
					XProperty myProperty = new XProperty("CATEGORIES",c.getString(14));
					ve.getProperties().add(myProperty);
				}

				Cursor cursor = dbHelper.queryFromTables(new String[] {"value"}, "event_id = ? and name = ?", new String[] {c.getString(11),"jp.co.quatefen.yahoojapan:url"}, null, "ExtendedProperties");
				if(cursor !=null && cursor.moveToFirst()) {
					XProperty myProperty = new XProperty("URL",cursor.getString(0));
					ve.getProperties().add(myProperty);
				}
				if(cursor != null) cursor.close();
				ve.getProperties().add(new Uid(uid));
				vevents[i] = ve;
				i++;
			} while (c.moveToNext());
			c.close();
		}

		return vevents;
	}

	/**
	 * Uploads every component for the new UID, then clears dirty and re-saves the sync id on the
	 * row. Logs and changes nothing when no row is found.
	 */
	private void addEventOnServer(String id, long tid, CalDAV4jIf caldavif,
								   Context ctx, Account account) throws Exception {

		VEvent[] vevents = getEvFromDB(id, tid, ctx, account);
		if (vevents != null) {
			caldavif.addEv(vevents,account);
			ContentValues cv = new ContentValues();
			cv.put("dirty", 0);
			cv.put("_sync_id", id);
			QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
			DBHelper dbHelper = myApp.getDBHelper();
			dbHelper.updateEvents(cv, tid, ctx);
		} else {
			Log.e(TAG, "Could not find event with uid " + id);
		}
	}

	/**
	 * Deletes one event by row id through DBHelper.deleteEvent.
	 */
	private void removeLocalEvent(long tid, Context ctx) {
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		dbHelper.deleteEvent(tid);

	}

	/**
	 * Deletes every row in this calendar with the given sync id, so a master and its exception
	 * rows go together.
	 */
	private void removeLocalEvent(String id,Context ctx,long calId){
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		String[] proj = { "_id" };
		String selection = "_sync_id=? and calendar_id =? ";
		Cursor c = dbHelper.queryEventTable(proj, selection, new String[]{id,String.valueOf(calId)},null);
		long tid;
		if (c != null && c.moveToFirst()) {
			do {
				tid = c.getLong(0);
				dbHelper.deleteEvent(tid);
			} while (c.moveToNext());
		}
		if(c != null) c.close();
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; a null ConnectivityManager or network
	 * list gives false.
	 */
	private boolean isNetWorkAvailable(Context ctx){
		boolean isAvailable = false;
		ConnectivityManager connectivity = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
			{
				for(int i = 0; i < info.length; i++)
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						isAvailable = true;
						break;
					}
				}
			}
		}
		return isAvailable;
	}


	/**
	 * For each match, the group count tells the TZID pattern (two groups: zone and time) from the
	 * one-group patterns, whose time is read as UTC. For all-day events the time part is cut. Each
	 * time is removed from Instances, any exception row with the same original time is deleted,
	 * and its millis are appended. Two matches starting from null give "m1,m2"; no match returns
	 * the input unchanged.
	 */
	private String calculateExdates(Matcher matcher,long eventId,String allDay,String exdate,DBHelper dbHelper,String syncId) {
		String timezoneid;
		String time;
		while (matcher.find()) {
			if(matcher.groupCount()==2) {
				timezoneid = matcher.group(1);

				time = matcher.group(2);
			} else {
				timezoneid = "UTC";

				time = matcher.group(1);
			}

			if(allDay!=null && allDay.equals("1")) {
				time = time.replaceAll("T(.*?)$", "");
			}
			long timetodelete = parseDateTimeToMillis(time, timezoneid);
			if(exdate == null) {
				exdate = String.valueOf(timetodelete);
			} else {
				exdate = exdate + "," + String.valueOf(timetodelete);
			}
			dbHelper.deleteFromTable("event_id=? and begin = ?", new String[] {String.valueOf(eventId),String.valueOf(timetodelete)}, "Instances");

			Cursor evntIdcurosr = dbHelper.queryEventTable(new String[] {"_id"},"_sync_id =? and original_sync_id =? and originalInstanceTime=?", new String[] {syncId,syncId,String.valueOf(timetodelete)}, null);
			if(evntIdcurosr!=null && evntIdcurosr.moveToFirst()) {
				long delid = evntIdcurosr.getLong(0);
				dbHelper.deleteEvent(delid);
			}
			if(evntIdcurosr != null) evntIdcurosr.close();
		}
		return exdate;
	}


	/**
	 * Task version of doSyncCalendar against the Task table. It has no date window, and the task
	 * list id replaces the calendar id. Token refresh, map sorting and push order (adds, deletes,
	 * edits) match the event sync. Pulled VTODOs update matched rows or are inserted, and
	 * unmatched unchanged rows are deleted at the end.
	 */
	public void doSyncTasks(Account acc, long tasklistId, Context ctx)
			throws Exception {
		if(!isNetWorkAvailable(ctx)){
			throw new UnknownHostException();
		}

		if(acc.getHost().equals("caldav.calendar.yahooapis.jp")) {
			SharedPreferences sp = ctx.getSharedPreferences("QuatefenSync", Context.MODE_PRIVATE);
			YConnectExplicit yConnent = YConnectExplicit.getInstance();
			String refreshToken = sp.getString("refresh_token" + acc.getUser(), null);
			try{
				yConnent.refreshToken(refreshToken, YConnectWebViewActivity.clientId);

				acc.setPassword(yConnent.getAccessToken());
			}catch(TokenException e) {
				e.printStackTrace();
				throw e;
			} catch(Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

		HashMap<String, Long> localevs = new HashMap<String, Long>();
		HashMap<String, Long> removedevs = new HashMap<String, Long>();
		HashMap<String, Long> dirtyevs = new HashMap<String, Long>();
		HashMap<String, Long> newdevevs = new HashMap<String, Long>();

		String uid;
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();

		Cursor c = dbHelper.queryInstancesForTodoSync(new String[] { String
				.valueOf(tasklistId) });
		long tid;
		String tuid;
		if (c != null && c.moveToFirst()) {
			do {
				tid = c.getLong(0);
				tuid = c.getString(1);

				if (c.getInt(2) != 0) {
					if(tuid == null || tuid.length()==0) {
						// A deleted task that was never uploaded gets a unique "local" key so it
						// is deleted locally without a server call. Unique keys stop several such
						// tasks from collapsing onto one null key in the map.
						tuid = "local" + System.currentTimeMillis() + Math.random();
					}
					removedevs.put(tuid, tid);
				} else if (tuid == null) {
					tuid = UUID.randomUUID().toString();
					newdevevs.put(tuid, tid);
					ContentValues values = new ContentValues();
					values.put("_sync_id", tuid);
					dbHelper.updateTodo(values, "_id=?",
							new String[]{String.valueOf(tid)}, ctx);
				} else if (c.getInt(3) != 0) {
					dirtyevs.put(tuid, tid);
				} else {
					localevs.put(tuid, tid);
				}
			} while (c.moveToNext());

			c.close();
		}

		CalDAV4jIf caldavif;

		caldavif = new CalDAV4jIf(ctx.getAssets());

		// The collection is passed empty; the task calls work from the home path.
		caldavif.setCredentials(new CaldavCredential(acc.getProtocol(), acc
				.getHost(), acc.getPort(), acc.getHome(), "", acc.getUser(),
				acc.getPassword()));

		for (String id : newdevevs.keySet()) {
			addTaskOnServer(id, newdevevs.get(id), caldavif, ctx,acc);
		}
		for (String id : removedevs.keySet()) {
			if(id != null && !id.startsWith("local")) {
				try {
					removeTaskOnServer(id, caldavif, acc);
				} catch (ResourceNotFoundException e) {
					e.printStackTrace();
				}
			}
			removeLocalTask(removedevs.get(id), ctx);
		}
		for (String id : dirtyevs.keySet()) {
			try {
				updateTaskOnServer(id, dirtyevs.get(id), caldavif, ctx,acc);
			} catch (ResourceNotFoundException e) {
				e.printStackTrace();
				removeLocalTask(dirtyevs.get(id), ctx);
			}
		}

		VToDo[] vtasks = caldavif.getTasks(ctx,acc);
		ContentValues cValues = new ContentValues();
		// Each server task is mapped field by field. DUE is read in its TZID zone, or UTC when
		// there is none. A missing DUE or COMPLETED writes nulls, so values removed on the server
		// are cleared locally. dirty is reset to 0 on every pulled row.
		for (VToDo v : vtasks) {
			cValues.clear();
			cValues.put("tasklist_id", tasklistId);
			uid = ICalendarUtils.getUIDValue(v);

			if (removedevs.containsKey(uid)) {
				continue;
			}
			cValues.put("_sync_id",uid);
			cValues.put("title", ICalendarUtils.getPropertyValue(v, "SUMMARY"));
			cValues.put("description", ICalendarUtils.getPropertyValue(v, "DESCRIPTION"));
			String due = ICalendarUtils.getPropertyValue(v,"DUE");
			String timezone;
			if(due != null && due.length() != 0){
				timezone = null;
				String vtask = v.toString();
				Pattern patern = Pattern.compile("DUE;TZID=(.*?):",
						Pattern.CASE_INSENSITIVE);
				Matcher matcher = patern.matcher(vtask);
				if (matcher.find()) {
					timezone = matcher.group(1);
				}
				if(timezone == null){
					timezone = "UTC";
				}
				cValues.put("endTimezone", timezone);
				cValues.put("dtend", parseDateTimeToMillis(due, timezone));

			}  else {
				cValues.putNull("dtend");
				cValues.putNull("endTimezone");
			}

			String completed = ICalendarUtils.getPropertyValue(v, "COMPLETED");
			if(completed != null && completed.length() != 0) {
				// COMPLETED is read as UTC whatever zone the task uses.
				cValues.put("complete_date", parseDateTimeToMillis(completed,"UTC"));
			} else {
				cValues.putNull("complete_date");
			}
			String status = ICalendarUtils.getPropertyValue(v, "STATUS");
			if(status != null && status.equals("COMPLETED")){
				cValues.put("completed", 1);
			} else {
				cValues.put("completed", 0);
			}

			String priority = ICalendarUtils.getPropertyValue(v, "PRIORITY");
			if(priority!=null && priority.length() != 0) {
				cValues.put("priority", priority);
			} else {
				cValues.put("priority", "");
			}
			cValues.put("dirty",0);
			cValues.put("importance", 0);
			// A matched task is updated by row id, preferring the dirty map; removing its entry
			// keeps the row from being deleted at the end.
			if (dirtyevs.containsKey(uid) || localevs.containsKey(uid)) {
				long task_id = -1;
				if (dirtyevs.containsKey(uid)) {
					task_id = dirtyevs.get(uid);
					dirtyevs.remove(uid);
				} else if (localevs.containsKey(uid)) {
					task_id = localevs.get(uid);
					localevs.remove(uid);
				}
				dbHelper.updateTodo(cValues,"_id=?",new String[]{String.valueOf(task_id)},ctx);

				continue;
			}
			// Tasks created locally this round are skipped; any other unmatched task is inserted
			// as a new row.
			if(newdevevs.containsKey(uid)){
				continue;
			}
			cValues.put("deleted", 0);
			dbHelper.insertToTables(cValues, "Task");
		}
		// Unchanged local tasks the server no longer returns are deleted.
		for (String id : localevs.keySet()) {
			removeLocalTask(localevs.get(id), ctx);
		}

	}

	/**
	 * Uploads the task built from the row, then clears dirty and re-saves the sync id. Logs and
	 * changes nothing when the row is missing.
	 */
	private void addTaskOnServer(String uid, long tid, CalDAV4jIf caldavif,
								  Context ctx, Account account) throws Exception {

		VToDo ve = getTaskFromDB(uid, tid, ctx, account);
		if (ve != null) {
			caldavif.addTodo(ve,account);
			ContentValues cv = new ContentValues();
			cv.put("dirty", 0);
			cv.put("_sync_id", uid);
			QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
			DBHelper dbHelper = myApp.getDBHelper();
			dbHelper.updateTodo(cv, "_id=?",new String[]{String.valueOf(tid)},ctx);
		} else {
			Log.e(TAG, "Could not find event with uid " + uid);
		}
	}

	/**
	 * Reads the task by row id; uid only supplies the UID property. Column 3 (dtend) becomes DUE,
	 * written with TZID in column 11's zone or UTC. Column 9 (complete_date) adds both COMPLETED
	 * and STATUS:COMPLETED. Column 10 is read as the integer priority. Returns null when no row
	 * matches.
	 */
	private VToDo getTaskFromDB(String uid, long tid, Context ctx, Account acc)
			throws Exception {

		String[] proj = { "title",
				"description", "dtstart",
				"dtend", "timezone",
				"duration", "location",
				"_id", "categories","complete_date","priority","endTimezone"};

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();

		Cursor c = dbHelper.queryFromTables(proj,"_id=?", new String[]{String.valueOf(tid)},null, "Task");
		VToDo vTask = null;
		if (c != null && c.moveToFirst()) {
			vTask = new VToDo();
			vTask.getProperties().add(new Summary(c.getString(0)));
			vTask.getProperties().add(new Description(c.getString(1)));
			TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();

			String due = c.getString(3);
			String timezone = c.getString(11);
			if(timezone == null || timezone.length()==0){
				timezone = "UTC";
			}
			if(due != null && due.length() != 0){

				net.fortuna.ical4j.model.TimeZone fortuneTZ = registry
						.getTimeZone(timezone);
				DateTime dt1 = new DateTime(c.getLong(3));
				dt1.setTimeZone(fortuneTZ);
				XProperty myProperty = new XProperty("DUE;TZID=" + timezone, String.valueOf(dt1));
				vTask.getProperties().add(myProperty);
			}
			String completedate = c.getString(9);
			if(completedate != null && completedate.length() != 0) {
				net.fortuna.ical4j.model.TimeZone fortuneTZ = registry
						.getTimeZone(timezone);
				DateTime dt1 = new DateTime(c.getLong(9));
				dt1.setTimeZone(fortuneTZ);
				vTask.getProperties().add(new Completed(dt1));
				vTask.getProperties().add(Status.VTODO_COMPLETED);
			}

			vTask.getProperties().add(new Priority(c.getInt(10)));
			vTask.getProperties().add(new Uid(uid));

		}
		if(c != null) c.close();

		return vTask;
	}

	private void removeTaskOnServer(String id, CalDAV4jIf caldavif,Account account)
			throws Exception {
		caldavif.removeTask(id,account);

	}

	/**
	 * Deletes the Task row directly; events, by contrast, are deleted through
	 * DBHelper.deleteEvent.
	 */
	private void removeLocalTask(long tid, Context ctx) {
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		dbHelper.deleteFromTable("_id=?",new String[]{String.valueOf(tid)},"Task");

	}

	/**
	 * Pushes the rebuilt task and clears dirty. A ResourceNotFoundException passes up to
	 * doSyncTasks, which then deletes the local task.
	 */
	private void updateTaskOnServer(String id, long tid, CalDAV4jIf caldavif,
									 Context ctx, Account account) throws Exception {

		VToDo ve = getTaskFromDB(id, tid, ctx,account);
		if (ve != null) {
			caldavif.updateTask(ve,account);
			ContentValues cv = new ContentValues();
			cv.put("dirty", 0);
			QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
			DBHelper dbHelper = myApp.getDBHelper();
			dbHelper.updateTodo(cv, "_id=?",new String[]{String.valueOf(tid)},ctx);
		} else {
			Log.e(TAG, "Could not find event with uid " + id);
		}
	}


}
