/*
 * Keeps a local SQLite database of calendars, events, tasks, diaries and sync accounts through
 * Android's SQLiteOpenHelper. It creates every table on first open and re-creates the later tables
 * on upgrade. Most public methods open the writable database through init(), run one insert,
 * update, delete or query, print any exception, and return -1, 0, null or an empty result on
 * failure. Inserting or retiming an event sends its times to insertInstance, which expands it into
 * Instances rows that the range and sync queries join back to Events and Calendars. Open-ended
 * recurring events are only partly expanded, and the last generated begin is recorded in
 * DeliverEvents for the DeliverEvents readers below.
 */
package jp.co.quatefen.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;
import android.util.Log;

import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.TimeValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.quatefen.caldavutil.Account;

/**
 * Every operation calls init(), which asks SQLiteOpenHelper for the writable database on each use
 * instead of holding a reference in a field, so a failure to open shows up as a null per call.
 */
public class DBHelper extends SQLiteOpenHelper {            

	/**
	 * One row per attendee, tied to an event by event_id; deleteEvent and deleteAccounts remove
	 * these rows together with the event.
	 */
	private static final String TABLE_ATTENDEES = "CREATE TABLE IF NOT EXISTS 'Attendees' ('_id'                  	INTEGER PRIMARY KEY," +
			"'event_id'             	INTEGER," +
			"'attendeeName'         	TEXT," +
			"'attendeeEmail'        	TEXT," +
			"'attendeeIdentity'      TEXT," +
			"'attendeeIdNamespace'   TEXT," +
			"'attendeeStatus'       	INTEGER," +
			"'attendeeRelationship' 	INTEGER," +
			"'attendeeType'         	INTEGER)";

		/**
		 * Calendar rows; _id is what Events.calendar_id points to, and deleteAccounts also matches
		 * it against Accounts.calendarid and Services.calendarid.
		 */
		private static final String TABLE_CALENDARS = "CREATE TABLE IF NOT EXISTS 'Calendars' (_id INTEGER   			PRIMARY KEY," +
			"name 						    TEXT," +
			"calendar_location 				TEXT," +
			"calendar_color 				INTEGER," +
			"calendar_color_index 			TEXT," +
			"calendar_displayName 			TEXT," +
			"calendar_access_level 			INTEGER," +
			"visible 						    INTEGER NOT NULL DEFAULT 0," +
			"calendar_timezone 				TEXT," +
			"sync_events 					INTEGER NOT NULL DEFAULT 0," +
			"ownerAccount 					TEXT," +
			"canOrganizerRespond 			INTEGER NOT NULL DEFAULT 1," +
			"maxReminders 					INTEGER," +
			"allowedReminders 				TEXT," +
			"allowedAvailability 			TEXT," +
			"allowedAttendeeTypes 			TEXT," +
			"account_name 					TEXT," +
			"account_type 					TEXT," +
			"_sync_id 						TEXT," +
			"dirty 							INTEGER," +
			"deleted 						INTEGER NOT NULL DEFAULT 0," +
			"canPartiallyUpdate 			INTEGER," +
			"service_id 						TEXT)";

		/**
		 * dtstart and dtend hold epoch milliseconds, while duration, rrule and exdate are strings
		 * parsed by insertInstance. The sync queries compare dirty and deleted with '1'.
		 */
		private static final String TABLE_EVENTS = "CREATE TABLE IF NOT EXISTS 'Events' (_id INTEGER 			PRIMARY KEY," +
			"calendar_id 					INTEGER NOT NULL," +
			"title 							TEXT," +
			"description 					TEXT," +
			"eventLocation 					TEXT," +
			"eventColor 						TEXT," +
			"eventColor_index 				TEXT," +
			"displayColor 						TEXT," +
			"eventStatus 					INTEGER," +
			"selfAttendeeStatus 				INTEGER NOT NULL DEFAULT 0," +
			"sync_data1 						TEXT," +
			"sync_data2 						TEXT," +
			"sync_data3 						TEXT," +
			"sync_data4 						TEXT," +
			"sync_data5 						TEXT," +
			"sync_data6 						TEXT," +
			"sync_data7 						TEXT," +
			"sync_data8 						TEXT," +
			"sync_data9 						TEXT," +
			"sync_data10 					TEXT," +
			"lastSynced 						TEXT," +
			"dtstart 						INTEGER," +
			"dtend 							INTEGER," +
			"duration 						TEXT," +
			"eventTimezone 					TEXT," +
			"eventEndTimezone 				TEXT," +
			"allDay 							INTEGER NOT NULL DEFAULT 0," +
			"accessLevel 					INTEGER NOT NULL DEFAULT 0," +
			"availability 					INTEGER NOT NULL DEFAULT 1," +
			"hasAlarm 						INTEGER NOT NULL DEFAULT 0," +
			"hasExtendedProperties 			INTEGER NOT NULL DEFAULT 0," +
			"rrule 							TEXT," +
			"rdate 							TEXT," +
			"exrule 							TEXT," +
			"exdate 							TEXT," +
			"original_id 					TEXT," +
			"original_sync_id 				TEXT," +
			"originalInstanceTime 			INTEGER," +
			"originalAllDay 					INTEGER," +
			"lastDate 						INTEGER," +
			"hasAttendeeData 				INTEGER NOT NULL DEFAULT 0," +
			"guestsCanModify 				INTEGER NOT NULL DEFAULT 0," +
			"guestsCanInviteOthers 			INTEGER NOT NULL DEFAULT 1," +
			"guestsCanSeeGuests 				INTEGER NOT NULL DEFAULT 1," +
			"organizer 						STRING," +
			"canInviteOthers 				STRING," +
			"customAppPackage 				STRING," +
			"customAppUri 					STRING," +
			"account_name 					TEXT," +
			"account_type 					TEXT," +
			"_sync_id 						TEXT," +
			"dirty 							INTEGER," +
			"deleted 						INTEGER NOT NULL DEFAULT 0," +
			"canPartiallyUpdate 				INTEGER," +
			"categories 						TEXT)";

	/**
	 * Reminder rows per event; getReminderDetails reads them back by event_id.
	 */
	private static final String TABLE_REMINDERS = "CREATE TABLE IF NOT EXISTS 'Reminders' ('_id' 					INTEGER PRIMARY KEY," +
			"'event_id' 				INTEGER," +
			"'minutes' 					INTEGER," +
			"'method' 					INTEGER NOT NULL DEFAULT 0)";

	/**
	 * One row per occurrence of an event: begin and end in epoch milliseconds, startDay and endDay
	 * as Julian day numbers, startMinute and endMinute as minutes after midnight. insertInstance
	 * fills these rows and the range queries read them.
	 */
	private static final String TABLE_INSTANCES = "CREATE TABLE IF NOT EXISTS 'Instances' ('_id'                  	INTEGER PRIMARY KEY," +
			"'event_id'             	INTEGER," +
			"'begin'         		INTEGER," +
			"'end'        			INTEGER," +
			"'startDay'      		INTEGER," +
			"'endDay'      			INTEGER," +
			"'startMinute'       	INTEGER," +
			"'endMinute' 			INTEGER)";

	/**
	 * Name/value pairs per event, removed by event_id when the event or its account is deleted.
	 */
	private static final String TABLE_EXTENDEDPROPERTIRES = "CREATE TABLE IF NOT EXISTS 'ExtendedProperties' ('_id'                  	INTEGER PRIMARY KEY," +
			"'event_id'             	INTEGER," +
			"'name'     	    		TEXT," +
			"'value'        			TEXT)";

	/**
	 * Alert rows per event, also cleared by event_id in deleteEvent and deleteAccounts.
	 */
	private static final String TABLE_CALENDAR_ALERTS = "CREATE TABLE IF NOT EXISTS 'CalendarAlerts' ('_id'                  	INTEGER PRIMARY KEY," +
			"'event_id'             	INTEGER," +
			"'begin'         		INTEGER," +
			"'end'        			INTEGER," +
			"'alarmTime'      		INTEGER," +
			"'creationTime'   		INTEGER," +
			"'receivedTime'       	INTEGER," +
			"'notifyTime' 			INTEGER," +
			"'state'         		INTEGER," +
			"'minutes'         		INTEGER)";

	private static final String TABLE_BUSYBITS = "CREATE TABLE IF NOT EXISTS 'BusyBits' ('day' 					INTEGER PRIMARY KEY," +
			"'busyBits' 			INTEGER," +
			"'allDayCount' 			INTEGER)";

	/**
	 * The quoted table name ends in a space, and TBNAME_DELETEDEVENTS carries the same space; the
	 * two strings must stay identical for lookups by that constant to reach this table.
	 */
	private static final String TABLE_DELETEDEVENTS = "CREATE TABLE IF NOT EXISTS 'DeletedEvents ' ('_sync_id'              TEXT," +
			"'_sync_version'         TEXT," +
			"'_sync_account'         TEXT," +
			"'_sync_mark'        	INTEGER," +
			"'calendar_id'      		INTEGER)";

	/**
	 * Services rows are removed in deleteAccounts by matching calendarid to the account's calendar
	 * id.
	 */
	private static final String TABLE_SERVICES = "CREATE TABLE IF NOT EXISTS 'Services' ('_id'                  	INTEGER PRIMARY KEY," +
		"'service_name'          TEXT," +
		"'service_id'         	TEXT," +
		"'language'        		TEXT," +
		"'calendarid'        	TEXT)";

	/**
	 * One row per open-ended recurring event: endtime receives the begin of the last instance that
	 * insertInstance generated. insertInstance replaces the row each time it expands such an
	 * event.
	 */
	private static final String TABLE_DELIVEREVENTS = "CREATE TABLE IF NOT EXISTS 'DeliverEvents' ('_id'                  	INTEGER PRIMARY KEY," +
		"'event_id'          	TEXT," +
		"'endtime'         		TEXT)";

	/**
	 * Column order matters: getAccountsFromCursor reads these columns by position 1 to 10,
	 * skipping _id at 0.
	 */
	private static final String TABLE_ACCOUNTS = "CREATE TABLE IF NOT EXISTS 'Accounts' ('_id'                  	INTEGER PRIMARY KEY," +
		"'username'             	TEXT," +
		"'password'         		TEXT," +
		"'calendarname'        	TEXT," +
		"'host'      			TEXT," +
		"'protocol'   			TEXT," +
		"'home'       			TEXT," +
		"'collection' 			TEXT," +
		"'port'         			INTEGER," +
		"'servicename'         	TEXT," +
		"'calendarid'         	TEXT)";

	/**
	 * Rows whose tasklist_id equals a task list's id are removed together with that list in
	 * deleteAccounts.
	 */
	private static final String TABLE_SERVICE_LIST = "CREATE TABLE IF NOT EXISTS 'ServiceList' ('_id'                  	INTEGER PRIMARY KEY," +
		"'service_name'         	TEXT," +
		"'service_id'         	TEXT," +
		"'language'        		TEXT," +
		"'tasklist_id'      		TEXT)";

	/**
	 * Task list rows; insertTodoList returns the _id that Task.tasklist_id refers to.
	 */
	private static final String TABLE_TASKS_LIST = "CREATE TABLE IF NOT EXISTS 'TaskList' ('_id'							INTEGER PRIMARY KEY," +
		"'name'                         TEXT    ," +
		"'tasklist_displayName'         TEXT    ," +
		"'visible'                      INTEGER ," +
		"'sync_tasks'                   INTEGER ," +
		"'ownerAccount'                 TEXT    ," +
		"'account_name'                 TEXT    ," +
		"'account_type'                 TEXT    ," +
		"'_sync_id'                     TEXT    ," +
		"'dirty'                        INTEGER ," +
		"'deleted'                      INTEGER ," +
		"'service_id'                   TEXT    ," +
		"'notes'                        TEXT    ," +
		"'tasklist_color'               INTEGER ," +
		"'tasklist_color_index'         TEXT    ," +
		"'default_flag'                 INTEGER )";

	/**
	 * Task rows grouped by tasklist_id; queryInstancesForTodoSync and updateTodo work on this
	 * table.
	 */
	private static final String TABLE_TASK = "CREATE TABLE IF NOT EXISTS 'Task' ('_id'							INTEGER PRIMARY KEY," +
		"'tasklist_id'  					INTEGER  ," +
		"'title'        					TEXT     ," +
		"'description'  					TEXT     ," +
		"'dtstart'      					INTEGER  ," + 
		"'dtend'        					INTEGER  ," +
		"'duration'     					TEXT     ," +
		"'timezone'     					TEXT     ," +
		"'endTimezone'  					TEXT     ," + 
		"'ownerAccount' 					TEXT     ," +
		"'account_name' 					TEXT     ," +
		"'account_type' 					TEXT     ," +
		"'_sync_list_id'					TEXT     ," +
		"'_sync_id'     					TEXT     ," +
		"'dirty'        					INTEGER  ," +
		"'deleted'      					INTEGER  ," +
		"'seqno'        					INTEGER  ," +
		"'categories'   					TEXT     ," + 
		"'priority'     					INTEGER  ," + 
		"'location'     					TEXT     ," +
		"'comment'      					TEXT     ," + 
		"'url'         					TEXT     ," + 
		"'status'         				TEXT     ," + 
		"'completed'         			INTEGER  ," + 
		"'complete_date'         		INTEGER  ," +
		"'importance'         			INTEGER  ," + 		
		"'parent_id'         			INTEGER  )";
	
	/**
	 * Diary entries; DiaryElement rows refer to them through diary_id.
	 */
	private static final String TABLE_DIARIES = "CREATE TABLE IF NOT EXISTS 'Diary' ('_id'                  	INTEGER PRIMARY KEY," +
		"'_date'             	TEXT," +
		"'_time'         		TEXT," +
		"'timezone'        		TEXT," +
		"'title'      			TEXT," +
		"'tags'   				TEXT," +
		"'service_uri'       	TEXT," +
		"'external_guid' 		TEXT)";

	/**
	 * Element rows of a diary entry, ordered within an entry by seq_no.
	 */
	private static final String TABLE_DIARY_ELEMENT = "CREATE TABLE IF NOT EXISTS 'DiaryElement' ('_id'                  	INTEGER PRIMARY KEY," +
	"'diary_id'             	TEXT," +
	"'seq_no'         		TEXT," +
	"'type'        			TEXT," +
	"'value'      			TEXT," +
	"'caption'   			TEXT," +
	"'unit'       			TEXT," +
	"'selection' 			TEXT)";
	
	 
	/** Database Filename */
	public static final String DATABASE_NAME = "jortesync.db";           

	/**
	 * These names must match the names in the CREATE statements above, and the raw SQL strings
	 * below also spell several of them out literally.
	 */
	public  static final String TBNAME_CALENDARS 				= "Calendars";
	public  static final String TBNAME_EVENTS    				= "Events";
	public  static final String TBNAME_INSTANCES 				= "Instances";
	public  static final String TBNAME_REMINDERS 				= "Reminders";
	public  static final String TBNAME_EXTENDEDPROPERTIRES 		= "ExtendedProperties";
	public  static final String TBNAME_CALENDAR_ALERTS 			= "CalendarAlerts";
	public  static final String TBNAME_BUSYBITS 				= "BusyBits";
	public  static final String TBNAME_DELETEDEVENTS 			= "DeletedEvents ";
	public  static final String TBNAME_DELIVEREVENTS 			= "DeliverEvents";
	public  static final String TBNAME_SERVICES 				= "Services";
	public  static final String TBNAME_ACCOUNTS 				= "Accounts";
	public  static final String TBNAME_SERVICE_LIST 			= "ServiceList";
	public  static final String TBNAME_ATTENDEES 				= "Attendees";
	public  static final String TBNAME_TASK_LIST 				= "TaskList";
	public  static final String TBNAME_TASK      				= "Task";
	public  static final String TBNAME_DIARY      				= "Diary";
	public  static final String TBNAME_DIARY_ELEMENT			= "DiaryElement"; 
		
	/** Database Version */
	private static final int DATABASE_VERSION = 4;         

	public DBHelper(Context context) {
		// Opening is lazy: the file is created or upgraded on the first getWritableDatabase call
		// made by init().
		super(context, DATABASE_NAME, null, DATABASE_VERSION);	
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once when the database file is first created; since every statement is CREATE TABLE
		// IF NOT EXISTS, running it again would leave existing tables untouched.
		db.execSQL(TABLE_ATTENDEES);
		db.execSQL(TABLE_CALENDARS);
		
		db.execSQL(TABLE_EVENTS);
		db.execSQL(TABLE_REMINDERS);
		db.execSQL(TABLE_INSTANCES);
		db.execSQL(TABLE_EXTENDEDPROPERTIRES);
		db.execSQL(TABLE_CALENDAR_ALERTS);
		db.execSQL(TABLE_BUSYBITS);
		
		db.execSQL(TABLE_DELETEDEVENTS);
		db.execSQL(TABLE_SERVICES);
		db.execSQL(TABLE_DELIVEREVENTS);
		
		db.execSQL(TABLE_ACCOUNTS);
		db.execSQL(TABLE_SERVICE_LIST);
		db.execSQL(TABLE_TASKS_LIST);
		
		db.execSQL(TABLE_TASK);
		db.execSQL(TABLE_DIARIES);
		db.execSQL(TABLE_DIARY_ELEMENT);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int old, int newVer) {
		// Only the five later tables are re-created here, and IF NOT EXISTS keeps them intact when
		// they already exist, so no data is dropped on upgrade.
		db.execSQL(TABLE_SERVICE_LIST);
		db.execSQL(TABLE_TASKS_LIST);
		db.execSQL(TABLE_TASK);
		db.execSQL(TABLE_DIARIES);
		db.execSQL(TABLE_DIARY_ELEMENT);
		// Only an upgrade that crosses from version 3 or below to above 3 triggers the purge, for
		// example 3 to 4, but not 4 to 5. Both purges run on their own threads, so onUpgrade
		// returns without waiting for them.
		if(old <= 3 && newVer > 3){
			deleteFacebookData();
			deleteCybozuData();
		}
	}

	/**
	 * @return the writable database, or null if it cannot be opened
	 */
	private SQLiteDatabase init(){
		// Any exception while opening is printed and turns into a null return; every caller checks
		// for null before using the database.
		SQLiteDatabase mDB = null;
		try {
			mDB = getWritableDatabase();
		} catch (SQLiteDatabaseCorruptException e) {
			e.printStackTrace();
		}catch (SQLiteException et) {
			et.printStackTrace();
		} catch(Exception ex){
			ex.printStackTrace();
		}
		return mDB;
	}

	/**
	 * @return the _id of the inserted calendar, or -1
	 */
	public final long insertCalendar(ContentValues values){
		SQLiteDatabase mDB = init();
		long calendar_id = -1;
		Cursor cRowid = null;

		if (mDB != null) {
			try{
				// insert returns the new rowid, or -1 on failure. In SQLite an INTEGER PRIMARY KEY
				// column is an alias of rowid, so the lookup returns the same number. If the
				// insert fails, no row has rowid -1 and calendar_id stays -1.
				long lRowid = mDB.insert(TBNAME_CALENDARS, "NULL", values);
				cRowid = mDB.rawQuery("SELECT _id FROM Calendars WHERE rowid = ?", new String[] {String.valueOf(lRowid)});
				if (cRowid.moveToFirst()) {
					calendar_id = cRowid.getInt(0);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// The cursor is closed after the catch, so it is also released when the lookup throws.
			if(cRowid != null)cRowid.close();
		}
		return calendar_id;
	}

	/**
	 * @return the _id of the inserted task list, or -1
	 */
	public final long insertTodoList(ContentValues values){
		SQLiteDatabase mDB = init();
		long tasklist_id = -1;
		Cursor cRowid = null;

		if (mDB != null) {
			try{
				// Same insert-then-lookup as insertCalendar, for a task list row.
				long lRowid = mDB.insert(TBNAME_TASK_LIST, "NULL", values);
				cRowid = mDB.rawQuery("SELECT _id FROM TaskList WHERE rowid = ?", new String[] {String.valueOf(lRowid)});
				if (cRowid.moveToFirst()) {
					tasklist_id = cRowid.getInt(0);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			if(cRowid != null)cRowid.close();
		}
		return tasklist_id;
	}


	/**
	 * @return the _id of the matching calendar, or -1
	 */
	public final long getCalendarId(final String name, final String account_name, final String serviceid){
		SQLiteDatabase mDB = init();

		long calendar_id = -1;
		if(mDB != null){
			Cursor c = null;
			try{
				// All three values must match; if several calendars match, the first row returned
				// supplies the id.
				String selection = "name = ? and account_name =? and service_id=?";
				String[] selectionArgs = {name, account_name, serviceid};
				c = mDB.query(TBNAME_CALENDARS, new String[] {"_id"}, selection, selectionArgs, null, null, null);
				if(c.moveToFirst()){
					calendar_id = c.getLong(0);
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
			if(c != null)c.close();
		}
		return calendar_id;
	}


	/**
	 * Updates the event with the given ID and rebuilds its instances when
	 * its start or end changes.
	 * @return number of updated rows
	 */
	public final int updateEvents(ContentValues values, long rowID,Context c){
		SQLiteDatabase mDB = init();
		
		int affetedrows=0;
		if(mDB!= null){
			try{
				// The update comes first so that getEventTimes below reads the new values merged
				// with the stored columns that this call does not change.
				affetedrows = mDB.update(TBNAME_EVENTS, values, "_id =?", new String[] { String.valueOf(rowID)});
				if(values.containsKey("dtstart") || values.containsKey("dtend")){
					// When start or end changes, the old DeliverEvents row and every instance of
					// the event are dropped before the instances are rebuilt from the stored row.
					deleteFromTable("event_id= ? ", new String[]{ String.valueOf(rowID) },TBNAME_DELIVEREVENTS);
					deleteFromTable("event_id =?" , new String[]{ String.valueOf(rowID) }, TBNAME_INSTANCES);
					// getEventTimes never carries needed_dtend, so an open-ended rule rebuilt here
					// is capped at COUNT=60. Passing false keeps the first occurrence.
					insertInstance(getEventTimes(mDB, String.valueOf(rowID)), String.valueOf(rowID), c, false);
				}
				// exdate is a comma-separated list of millisecond begins. For example, "A,B"
				// removes the two instances whose begin equals A and B exactly. This step runs
				// after any rebuild above, so the exclusions apply to the fresh rows.
				if(values.containsKey("exdate")){
					String exdates = values.getAsString("exdate");
					String[] exdatesarray=exdates.split(",");
					for(String timeinMilliseconds : exdatesarray){
						deleteFromTable("event_id =? and begin = ?" , new String[]{ String.valueOf(rowID), timeinMilliseconds }, TBNAME_INSTANCES);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return affetedrows;
	}

	/**
	 * Updates events and rebuilds the instances of the event whose ID is
	 * the first where argument when its start or end changes.
	 * @return number of updated rows
	 */
	public final int updateEvents(ContentValues values, String whereClause,String[] whereArgs,Context c){
		SQLiteDatabase mDB = init();
		int affetedrows=0;

		if(mDB!= null){
			try{
				// The event id used for rebuilding is taken from whereArgs[0], so whereClause must
				// bind the event _id as its first argument; the other arguments only narrow the
				// update.
				affetedrows = mDB.update(TBNAME_EVENTS, values, whereClause, whereArgs);
				if(values.containsKey("dtstart") || values.containsKey("dtend")){
					deleteFromTable("event_id= ? ", new String[]{ whereArgs[0] },TBNAME_DELIVEREVENTS);
					deleteFromTable("event_id =?" , new String[]{ whereArgs[0] }, TBNAME_INSTANCES);
					insertInstance(getEventTimes(mDB, whereArgs[0]), whereArgs[0], c, false);
				}
				if(values.containsKey("exdate")){
					String exdates = values.getAsString("exdate");
					String[] exdatesarray=exdates.split(",");
					for(String timeinMilliseconds : exdatesarray){
						deleteFromTable("event_id =? and begin = ?" , new String[]{ whereArgs[0], timeinMilliseconds }, TBNAME_INSTANCES);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return affetedrows;
	}

	/**
	 * @return the stored start, end, duration, all-day flag, rule and time zone of the event
	 */
	private ContentValues getEventTimes(SQLiteDatabase mDB, String eventID){
		// Values are read as strings and null columns are left out, so containsKey checks in
		// insertInstance treat them as absent. ContentValues getAsLong and getAsInteger parse such
		// strings when numbers are needed.
		ContentValues event = new ContentValues();
		Cursor row = mDB.query(TBNAME_EVENTS, new String[]{"dtstart", "dtend", "duration", "allDay", "rrule", "eventTimezone"}, "_id =?", new String[]{eventID}, null, null, null);
		if(row.moveToFirst()){
			for(int i = 0; i < row.getColumnCount(); i++){
				if(!row.isNull(i)) event.put(row.getColumnName(i), row.getString(i));
			}
		}
		row.close();
		return event;
	}

	/**
	 * Inserts an event together with its instances.
	 * @return the _id of the inserted event, or -1
	 */
	public final long insertEvents(ContentValues values,Context c){
		SQLiteDatabase mDB = init();
		long event_id = -1;
		Cursor cRowid = null;
		if (mDB != null) {
			try{
				// Unlike updateEvents, the instances are built from the caller's values and not
				// re-read from the row, so keys such as needed_dtend reach insertInstance only on
				// this path.
				long lRowid = mDB.insert(TBNAME_EVENTS, "NULL", values);
				cRowid = mDB.rawQuery("SELECT _id FROM Events WHERE rowid = ?", new String[] {String.valueOf(lRowid)});
				if (cRowid.moveToFirst()) {
					event_id = cRowid.getInt(0);
					// Instances are generated only after the event row exists, because they store
					// its _id as event_id.
					insertInstance(values, String.valueOf(event_id), c, false);
					if(values.containsKey("exdate")){
						String exdates = values.getAsString("exdate");
						String[] exdatesarray=exdates.split(",");
						for(String timeinMilliseconds : exdatesarray){
							deleteFromTable("event_id =? and begin = ?" , new String[]{ String.valueOf(event_id), timeinMilliseconds }, TBNAME_INSTANCES);
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			if(cRowid != null)cRowid.close();
		}
		return event_id;
	}

	/**
	 * Deletes an event and all rows that refer to it.
	 */
	public final void deleteEvent(long event_id){
		// The deletes are not in a transaction; if one throws, the later tables keep their rows
		// for this event.
		String[] arg = {String.valueOf(event_id)};
		String selectionAsId = "event_id = ? ";
		SQLiteDatabase mDB = init();
		if(mDB != null){
			try{
				mDB.delete(TBNAME_EVENTS, "_id= ? ", arg);
				mDB.delete(TBNAME_INSTANCES, selectionAsId, arg);
				mDB.delete(TBNAME_DELIVEREVENTS, selectionAsId, arg);
				mDB.delete(TBNAME_REMINDERS, selectionAsId, arg);
				mDB.delete(TBNAME_EXTENDEDPROPERTIRES, selectionAsId, arg);
				mDB.delete(TBNAME_CALENDAR_ALERTS, selectionAsId, arg);
				mDB.delete(TBNAME_ATTENDEES, selectionAsId, arg);
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * @param selection / whereClause
	 * @param args / selectionArgs
	 * @return number of deleted rows
	 */
	public final int deleteFromTable(final String selection,final String[] args, String TableName){
		// updateEvents, insertEvents and insertInstance also use this helper, and each call opens
		// the database through init() again.
		SQLiteDatabase mDB = init();
		int affectedrows=0;
		if(mDB != null){
			try{
				affectedrows=mDB.delete(TableName, selection, args);
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return affectedrows;
	}

	/**
	 * @return number of updated rows
	 */
	public final int updateTables(ContentValues values, String whereClause,String[] whereArgs, String tablename){
		SQLiteDatabase mDB = init();

		int affetedrows=0;
		if(mDB!= null){
			try{
				affetedrows = mDB.update(tablename, values, whereClause, whereArgs);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return affetedrows;
	}

	/**
	 * When the projection asks for calendar_color, the event with the ID given
	 * in selectionArgs is joined with its calendar and selection is ignored.
	 * @param selection /where clause
	 */
	public final Cursor queryEventTable(String[] projection, String selection,
			String[] selectionArgs, String sortOrder){

		SQLiteDatabase mDB = init();
		Cursor c=null;
		if(mDB!= null){
			try{
				// When the projection names calendar_color, the fixed join below replaces the
				// projection, selection and sortOrder. It returns 15 columns for the event whose
				// _id is selectionArgs[0], so selectionArgs must then hold exactly one value.
				if(isCalendarDetailsNeeded(projection)){
					c = mDB.rawQuery("Select event.title, event.eventLocation, event.allDay, cal.calendar_color, event.eventTimezone," 
							+" event._id," 
							+" event.dtstart," 
							+" event.dtend," 
							+" event.hasAlarm," 
							+" event.rrule,"
							+" event.rdate,"
							+" event.selfAttendeeStatus,"
							+" event.description,"
							+" event.calendar_id," 
							+" event.hasExtendedProperties"
							+" FROM  Events event JOIN  Calendars cal ON event.calendar_id = cal._id where event._id = ?", selectionArgs);
				}else{
					// The caller owns and must close the returned cursor; null means the database
					// was unavailable or the query threw.
					c = mDB.query(TBNAME_EVENTS,projection, selection, selectionArgs, null, null, sortOrder);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}

		}
		return c;
	}

	/**
	 * @param selection /where clause
	 */
	public final Cursor queryFromTables(String[] projection, String selection,
			String[] selectionArgs, String sortOrder,String tablename){

		SQLiteDatabase mDB = init();
		Cursor c=null;
		if(mDB!= null){
			try{
				// Generic query on any table; null comes back when the database is unavailable or
				// the query throws.
				c = mDB.query(tablename, projection, selection, selectionArgs, null, null, sortOrder);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return c;
	}



	/**
	 * @return the row ID of the inserted row, or -1
	 */
	public final long insertToTables(ContentValues values,String table_name){
		long affectedrows=-1;
		SQLiteDatabase mDB = init();

		if(mDB!= null){
			try{
				// This returns the raw rowid from insert, with no _id lookup, and -1 if the insert
				// fails.
				affectedrows = mDB.insert(table_name, "NULL", values);
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		return affectedrows;
	}

	/**
	 * @return the first projected column of every reminder of the event
	 */
	public final int[] getReminderDetails(String[] proj_values,long event_id){
		// An empty array stands for "no reminders" and also for any failure.
		int[] reminders = {};
		String[] arg = {String.valueOf(event_id)};
		SQLiteDatabase mDB = init();
		if(mDB != null){
			try{
				Cursor cur = mDB.query(TBNAME_REMINDERS, proj_values, "event_id= ? ", arg, null, null, null);
				if(cur!= null && cur.moveToFirst()){
					int count = cur.getCount();
					reminders = new int[count];
					int i = 0;
					do {
						// Only column 0 is read, so the first entry of proj_values decides what
						// the array holds.
						reminders[i] = cur.getInt(0);
						i++;
					}while (cur.moveToNext());
				}
				if(cur != null) cur.close();
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return reminders;
	}

	public final Cursor queryInstancesWhenTable(String[] selectionArgs, String sortOrder,String selection){
		SQLiteDatabase mDB = init();
		
		// The exact substrings "title LIKE", "eventLocation LIKE", "description LIKE" and
		// "visible=1" are rewritten to the aliases of the join. For example, "visible=1 and title
		// LIKE '%a%'" becomes "cal.visible=1  and e.title LIKE '%a%'". selection must be non-null,
		// and its values must be inline because only the ten range arguments are bound.
		String aliasedSelection = selection.replace("title LIKE", "e.title LIKE").replace("eventLocation LIKE", "e.eventLocation LIKE")
											.replace("description LIKE", "e.description LIKE").replace("visible=1", "cal.visible=1 ");
		Cursor c=null;
		if(mDB != null){
			try{
				// instances that overlap the range selectionArgs[0]..selectionArgs[1]
				String query = "SELECT e.title, e.eventLocation, e.allDay ," 
					+ " cal.calendar_color, e.eventTimezone,"
					+ " i.event_id,"
					+" i.begin,"
					+" i.end," 
					+" i._id," 
					+" i.startDay,"
					+" i.endDay,"
					+" i.startMinute,"  
					+" i.endMinute,"
					+" e.hasAlarm," 
					+" e.rrule,"
					+" e.rdate," 
					+" e.selfAttendeeStatus,"
					+" e.description," 
					+" cal.calendar_access_level,"
					+" e.calendar_id,"
					+" e.hasExtendedProperties"
					+" FROM  Events e JOIN Calendars cal ON e.calendar_id = cal._id" 
					+" JOIN Instances i ON i.event_id  = e._id"
					+" WHERE   "
					+" ((i.begin <= ? and i.end >= ?)"
					+" or (i.begin >= ? and i.end <= ?)"
					+" or (i.begin <= ? and i.end >= ?  and i.end <= ?)"
					+" or (i.begin >= ? and i.begin <= ? and i.end >= ?)) and " + aliasedSelection 
					+"ORDER BY e. allDay DESC,i. begin ASC, i.end DESC, e. title ASC"; 
				
				// The order must follow the ten placeholders above: case one binds s,e; case two
				// binds s,e; case three binds s,s,e; case four binds s,e,e.
				String[] rangeArgs = {
						selectionArgs[0], selectionArgs[1],
						selectionArgs[0], selectionArgs[1],
						selectionArgs[0], selectionArgs[0], selectionArgs[1],
						selectionArgs[0], selectionArgs[1], selectionArgs[1]};
				c=mDB.rawQuery(query, rangeArgs);
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return c;
	}
	
	/**
	 * @return true if the projection contains calendar_color
	 */
	public boolean isCalendarDetailsNeeded(String[] projection) {
		boolean isNeeded = false;
		// The comparison is exact and case-sensitive, and the loop checks every entry.
		for(String pre:projection){
			if(pre.equals("calendar_color")){
				isNeeded = true;
			}
		}
		return isNeeded;
	}


	/**
	 * Expands an event into rows of the Instances table. A recurring event without
	 * an end is expanded until "needed_dtend" or for 60 occurrences and is then
	 * recorded in DeliverEvents.
	 * @param isDeliverEvents if true, the first occurrence is not inserted
	 * @return true if the instances were stored
	 */
	public final boolean insertInstance(ContentValues values, String eventID,Context c, boolean isDeliverEvents)
	{     
		// The recurring path expands rrule into many rows inside one transaction. The single-event
		// path writes exactly one row. Both compute the same begin, end, day and minute columns.
		SQLiteDatabase mDB = init();
		boolean status=false;
		if(mDB != null){
			boolean isRepeatwithNoEndtime=false;
			String rRule = values.getAsString("rrule");
			if (rRule != null) {
				// The rule is uppercased and split on ';'. Java's split drops trailing empty
				// parts, so a trailing ';' is harmless. Every other part must contain '=', or
				// substring throws before the try block.
				String[] ruleList = rRule.toUpperCase(Locale.US).split(";");
				String rruleTZ=values.getAsString("eventTimezone");
				int count=0;
				boolean isNoEnd=true;
				
				for (String item : ruleList) {
					int equalIndex = item.indexOf('=');
					String[] parts = {item.substring(0, equalIndex), item.substring(equalIndex + 1)};
					if (parts[0].equals("UNTIL")) {
						// replace keeps the original UNTIL text so that it can be swapped for the
						// normalised value within the whole rule string.
						String replace=parts[0]+"="+parts[1];

						// A date-only UNTIL such as UNTIL=YYYYMMDD becomes YYYYMMDDT000000Z. Then
						// days receives the six-digit time part "000000" and dateTime receives the
						// date part.
						if(!parts[1].contains("T"))
							parts[1] = parts[1]+"T000000Z";

						String days=parts[1].replaceAll("(.*?)T", "");
						String dateTime=parts[1].replaceAll("T(.*?)$", "");
						days=days.replaceAll("Z", "");

						// A midnight UNTIL is given the event start's time of day, read in the
						// event zone. For example, an event starting at 09:30:00 gets
						// UNTIL=YYYYMMDDT093000Z, so an occurrence on the last day is not cut off
						// by the midnight bound.
						if(days.equals("000000")){
							// a date-only UNTIL takes the time of day of the event start
							Calendar start = Calendar.getInstance();
							if(rruleTZ!=null && rruleTZ.length()!=0){
								start.setTimeZone(TimeZone.getTimeZone(rruleTZ));
							}else{
								start.setTimeZone(TimeZone.getDefault());
							}

							// dtstart must be present here; getAsLong returns null for a missing
							// key, and unboxing it throws.
							start.setTimeInMillis(values.getAsLong("dtstart"));

							// The GregorianCalendar and the HHmmss formatter both use the default
							// zone, so the wall-clock fields read from start pass through
							// unchanged.
							GregorianCalendar cal= new GregorianCalendar(start.get(Calendar.YEAR),
									start.get(Calendar.MONTH),
									start.get(Calendar.DATE),
									start.get(Calendar.HOUR_OF_DAY),
									start.get(Calendar.MINUTE),
									start.get(Calendar.SECOND));


							SimpleDateFormat inputFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());

							parts[1] = parts[0]+"="+dateTime+"T"+inputFormat.format(cal.getTime())+"Z";
							rRule=rRule.replace(replace, parts[1]);
						}else{
							// A full UNTIL is rebuilt from its fixed positions (year 0-4, month
							// 4-6, day 6-8, hour 9-11, minute 11-13, second 13-15) in UTC and
							// formatted back. A value too short for these positions throws, is
							// caught, and leaves the rule as it was.
							SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.getDefault());
							inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

							try{

								TimeZone tz=TimeZone.getTimeZone("UTC");
								GregorianCalendar cal= new GregorianCalendar(tz);
								cal.set(Integer.parseInt(parts[1].substring(0,4)), Integer.parseInt(parts[1].substring(4,6))-1,
										Integer.parseInt(parts[1].substring(6,8)), Integer.parseInt(parts[1].substring(9,11)),
										Integer.parseInt(parts[1].substring(11,13)), Integer.parseInt(parts[1].substring(13,15)));
								parts[1] = parts[0]+"="+inputFormat.format(cal.getTime());
								rRule=rRule.replace(replace, parts[1]);
							}catch(Exception e){
								e.printStackTrace();
							}
						}

						isNoEnd=false;

					} else if (parts[0].equals("COUNT")) {
						isNoEnd=false;
						// count later limits how many occurrences the loop takes; it stays 0 for
						// an UNTIL rule, and 0 means no limit.
						count = Integer.parseInt(parts[1]);
					}
				}

				String timeString = values.getAsString("dtstart");
				String duration = values.getAsString("duration");
				Calendar start = Calendar.getInstance();
				if(rruleTZ!=null && rruleTZ.length()!=0){
					start.setTimeZone(TimeZone.getTimeZone(rruleTZ));
				}else{
					start.setTimeZone(TimeZone.getDefault());
				}

				// Without UNTIL or COUNT the rule is bounded here: UNTIL is set from needed_dtend
				// formatted in UTC, or else COUNT=60 is appended and count is set to 60. Either
				// way the event is flagged for a DeliverEvents row.
				if(isNoEnd){
					rRule=rRule.replaceAll(";$", "");
					if(values.containsKey("needed_dtend")){
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.getDefault());
						format.setTimeZone(TimeZone.getTimeZone("UTC"));

						Calendar time=Calendar.getInstance();
						time.setTimeInMillis(values.getAsLong("needed_dtend"));
						rRule+=";UNTIL="+format.format(time.getTime());

					}else{
						rRule+=";COUNT="+60;
						count = 60;
	        		}

					isRepeatwithNoEndtime = true;

				}
				// Calculate the time distance between event start and end time
				TimeZone UTC = TimeZone.getTimeZone("UTC");
				TimeZone tzid = start.getTimeZone();

				net.fortuna.ical4j.model.property.Duration dur = new net.fortuna.ical4j.model.property.Duration();        		
				// For all-day events, length comes from duration, then from the day difference
				// between dtstart and dtend, and falls back to one day. For other events it comes
				// from duration, else one day; dtend is not consulted on this path.
				if (values.containsKey("allDay") && values.getAsInteger("allDay") == 1) {

					String dRate = null;
					if(values.containsKey("duration")) 
						dRate=values.getAsString("duration");

					if (dRate != null && dRate.length() != 0) {
						dur.setValue(dRate);
					} else if(values.containsKey("dtend")){

						long endDay = values.getAsLong("dtend");
						long startDay = values.getAsLong("dtstart");

						Calendar end = Calendar.getInstance();
						end.setTimeInMillis(startDay);
						end.setTimeZone(TimeZone.getTimeZone("UTC"));
						// Both dates are formatted as yyyyMMdd by a formatter in the default zone.
						// For example, dates two days apart give a Duration of 2 days, or
						// 172800000 ms after the conversion below.
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

						String sDate=format.format(end.getTime());
						end.setTimeInMillis(endDay);
						String eDate=format.format(end.getTime());

						
						try {
							net.fortuna.ical4j.model.Date startDate=new net.fortuna.ical4j.model.Date(sDate);
							net.fortuna.ical4j.model.Date endDate1=new net.fortuna.ical4j.model.Date(eDate);
							net.fortuna.ical4j.model.property.Duration duration2=new net.fortuna.ical4j.model.property.Duration(startDate, endDate1);
							
							dur.setValue(duration2.getValue());
							
						} catch (ParseException e) {
							e.printStackTrace();
							// If either date string fails to parse, the length falls back to one
							// day.
							dur.setValue("1D");
						}

					} else {
						dur.setValue("1D");
					}
				}else{
					if(duration!=null && duration.length()!=0){
						dur.setValue(duration);
					}else{
						dur.setValue("1D");
					}
				}

				// The duration fields are summed into milliseconds. For example, PT1H30M gives
				// 3600000 + 30 × 60000 = 5400000.
				long eventtimeinmilliseconds = dur.getDuration().getWeeks()*604800000L
						+ dur.getDuration().getDays()*86400000L
						+ dur.getDuration().getHours()*3600000L
						+ dur.getDuration().getMinutes()*60000L
						+ dur.getDuration().getSeconds()*1000L;

				// All instance inserts of this event commit together; the catch blocks below end
				// the transaction without marking it successful, so a failure leaves none of them.
				mDB.beginTransaction();
				long begin=-1;
				try{
					int listLen=0;
					// The start is given as wall-clock fields in the event zone with UTC as the
					// iterator zone. Each produced value is read back as wall-clock fields in the
					// same event zone, so expansion works on local fields.
					RecurrenceIterator loop = RecurrenceIteratorFactory.createRecurrenceIterator("RRULE:" + rRule,
							dateToDateValue(new GregorianCalendar(tzid), Long.parseLong(timeString), false), UTC, true);
					while (loop.hasNext()) {
						DateValue it = loop.next();
						// Occurrences are counted before any are skipped, so with count 60 and
						// isDeliverEvents true, 59 rows are inserted. count 0 lets the rule's own
						// UNTIL end the loop.
						if (count != 0 && count <= listLen) {
							break;
						}
						listLen++;
						// The skipped first occurrence is the one already stored before this call,
						// so continuing an expansion does not duplicate it.
						if(isDeliverEvents){
							// the first occurrence is skipped
							isDeliverEvents=false;
							continue;
						}

						Calendar c1 = Calendar.getInstance(tzid);
						c1.clear();
						if (it instanceof TimeValue){
							TimeValue tvUtc = (TimeValue) it;
							c1.set(it.year(), it.month() - 1, it.day(),
									tvUtc.hour(), tvUtc.minute(),
									tvUtc.second());
						}else{
							// A date-only value from the iterator is placed at midnight in the
							// event zone.
							c1.set(it.year(), it.month() - 1, it.day(), 0, 0, 0);
						}

						ContentValues insertvalues = new ContentValues();
						insertvalues.put("event_id", eventID);

						begin = c1.getTimeInMillis();
						insertvalues.put("begin",begin);
						long endtime = begin+eventtimeinmilliseconds; 
						insertvalues.put("end", endtime);

						// Julian days are computed with the UTC offset at each instant. All-day
						// events use the event zone, and other events use the device's current
						// zone.
						Time time = new Time();
						if (values.containsKey("allDay") && values.getAsInteger("allDay") == 1) {
							time.switchTimezone(start.getTimeZone().getID());
						}else{
							time.switchTimezone(Time.getCurrentTimezone());
						}

						time.set(begin);
						insertvalues.put("startDay", Time.getJulianDay(begin,time.gmtoff));
						time.set(endtime);
						insertvalues.put("endDay", Time.getJulianDay(endtime, time.gmtoff));

						// The start calendar, in the event zone, is reused to get minutes after
						// midnight. For example, 09:30 gives 570.
						start.setTimeInMillis(begin);
						insertvalues.put("startMinute", start.get(Calendar.HOUR_OF_DAY)*60 + start.get(Calendar.MINUTE));
						start.setTimeInMillis(endtime);
						insertvalues.put("endMinute", start.get(Calendar.HOUR_OF_DAY)*60 + start.get(Calendar.MINUTE));

						mDB.insert(TBNAME_INSTANCES, null, insertvalues);
					}

					// The DeliverEvents row is replaced only after the commit, outside the
					// transaction. begin holds the last inserted instance's start, or -1 if none
					// was inserted.
					status=true;
					mDB.setTransactionSuccessful();
					mDB.endTransaction();
					if(isRepeatwithNoEndtime){
						deleteFromTable("event_id= ? ", new String[]{eventID}, TBNAME_DELIVEREVENTS);
						ContentValues value = new ContentValues();
						value.put("event_id", eventID);
						value.put("endtime", begin);
						insertToTables(value,TBNAME_DELIVEREVENTS);
					}

				}catch(NumberFormatException e){
					// A malformed dtstart, which Long.parseLong rejects, or a rule the iterator
					// cannot parse ends the transaction uncommitted and leaves status false.
					mDB.endTransaction();
					e.printStackTrace();
				}catch(ParseException e){
					mDB.endTransaction();
					e.printStackTrace();
				}
			}else{    // For non recurrent event
				ContentValues insertvalues = new ContentValues();
				insertvalues.put("event_id", eventID);
				// begin is taken straight from dtstart; startMinute and startDay use the device's
				// default zone.
				insertvalues.put("begin", values.getAsString("dtstart"));

				Calendar instance=Calendar.getInstance();
				Time time=new Time();
				instance.setTimeInMillis(values.getAsLong("dtstart"));

				long startMinute = instance.get(Calendar.HOUR_OF_DAY)*60 + instance.get(Calendar.MINUTE);

				time.set(values.getAsLong("dtstart"));
				insertvalues.put("startDay", Time.getJulianDay(values.getAsLong("dtstart"),time.gmtoff));

				long endTimeinlong;
				if(values.containsKey("dtend")){
					String endTime=values.getAsString("dtend");
					// Everything from the first 'P' onward is removed before parsing. For example,
					// "3600000PT1H" becomes 3600000.
					String pStr=endTime.replaceAll("P(.*)", "");

					endTimeinlong=Long.parseLong(pStr);
				}else{

					net.fortuna.ical4j.model.property.Duration myDur =
							new net.fortuna.ical4j.model.property.Duration();

					// Without dtend, an all-day event lasts one day and any other event uses its
					// stored duration string.
					if(values.containsKey("allDay") && values.getAsInteger("allDay") == 1){
						myDur.setValue("1D");
					}else{
						myDur.setValue(values.getAsString("duration"));
					}
					endTimeinlong = (values.getAsLong("dtstart") +
							myDur.getDuration().getWeeks()*604800000L
									+ myDur.getDuration().getDays()*86400000L
									+ myDur.getDuration().getHours()*3600000L
									+ myDur.getDuration().getMinutes()*60000L
									+ myDur.getDuration().getSeconds()*1000L);
				}

				insertvalues.put("end",endTimeinlong);

				instance.setTimeInMillis(endTimeinlong);

				time.set(endTimeinlong);

				long endMinute = instance.get(Calendar.HOUR_OF_DAY)*60 + instance.get(Calendar.MINUTE);

				// An end at exactly midnight gives endMinute 0, which is replaced by startMinute.
				// For example, 22:00 to 00:00 stores 1320 for both.
				if (endMinute == 0) {
					endMinute = startMinute;
				}

				int endDay;
				// For all-day events, endDay comes from the raw dtend, or from dtstart when there
				// is no dtend, using the offset set at the end time. Other events use the computed
				// end.
				if(values.containsKey("allDay") && values.getAsString("allDay").equals("1") ){
					if(values.containsKey("dtend")){
						endDay = Time.getJulianDay(values.getAsLong("dtend"),time.gmtoff);
					}else{
						endDay = Time.getJulianDay(values.getAsLong("dtstart"),time.gmtoff);
					}
				}else{
					endDay = Time.getJulianDay(endTimeinlong,time.gmtoff);
				}

				insertvalues.put("endDay",endDay);
				insertvalues.put("endMinute", endMinute);
				insertvalues.put("startMinute", startMinute);
				try{
					// The single instance is inserted outside any transaction; status turns true
					// only if insert does not throw.
					mDB.insert(TBNAME_INSTANCES, null, insertvalues);
					status=true;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return status;
	}

	public final Long getEndtimeFromDeliverevents(boolean ismin){
		SQLiteDatabase mDB = init();
		long endtime=-1;

		if(mDB != null){

			try{
				// An aggregate without GROUP BY returns one row even on an empty table, so -1
				// comes back only when the database cannot be opened or the query throws.
				String query = "select ";

				query+=(ismin==true)?" min(endtime)":" max(endtime)"; 

				query += " from "+TBNAME_DELIVEREVENTS; 

				Cursor queryCursor = mDB.rawQuery(query, null);
				if(queryCursor != null && queryCursor.moveToFirst()){
					endtime = queryCursor.getLong(0);
				}
				if(queryCursor != null) queryCursor.close();
			 }catch(Exception ex){
			ex.printStackTrace();
			}
		}
		return endtime; 
	}

	public final Cursor queryDelivereeventsTable(String endtime){
		SQLiteDatabase mDB = init();
		Cursor c=null;

		if(mDB != null){

			try{
				// This selects open-ended events whose last generated instance began at or before
				// endtime, so they can be expanded further. The caller reads the nine columns by
				// position and must close the cursor.
				String query = "SELECT event.rrule, " 
						+" deliverevents.endtime," 
						+" event.duration,"
						+" event.allDay," 
						+" event.dtend," 
						+" deliverevents.event_id,"
						+" event.dtstart,"
						+" event.exdate,"
						+" event._sync_id " 
						+" FROM Events event JOIN DeliverEvents deliverevents ON event._id = deliverevents.event_id" 
						+" where deliverevents.endtime <= ?";         
				c=mDB.rawQuery(query, new String[]{endtime});
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return c;
	}

	public final Cursor queryInstancesForSync(String[] selectionArgs){
		SQLiteDatabase mDB = init();
		Cursor c=null;
		if(mDB != null){
			// selectionArgs binds, in order: calendar id, lowest begin, highest begin, calendar
			// id, calendar id. UNION merges three sets and drops duplicate rows: events with an
			// instance starting in range (one row each via GROUP BY), deleted events, and dirty
			// events that have no instances. Unlike most methods here, exceptions are not caught.
			c = mDB.rawQuery(
					"Select inst.event_id, event._sync_id, event.deleted, event.dirty, event.original_sync_id"
							+" FROM  Events event JOIN Instances inst ON event._id = inst.event_id"
							+" where event.calendar_id = ? and inst.begin >= ? and inst.begin <= ?" 
							+" GROUP BY inst.event_id"
							+" UNION Select _id, _sync_id, deleted, dirty, original_sync_id"
							+" FROM  Events where calendar_id = ? and deleted='1'" 
							+" UNION Select _id, _sync_id, deleted, dirty, original_sync_id"
							+" FROM  Events e where not exists (select 1 from Instances i where i.event_id=e._id)"
							+" and e.calendar_id = ? and e.dirty='1'", selectionArgs);
		}
		return c;
	}

	public final Cursor queryInstancesForSyncExchange(String[] selectionArgs){
		SQLiteDatabase mDB = init();
		Cursor c=null;
		if(mDB != null){
			// Same three sets and argument order as queryInstancesForSync, except that the range
			// is tested on Events.dtstart instead of instance begins.
			c = mDB.rawQuery(
					"Select _id, _sync_id, deleted, dirty, original_sync_id"
							+" FROM Events where calendar_id = ? and dtstart >= ? and dtstart <= ?" 
							+" GROUP BY _id"
							+" UNION Select _id, _sync_id, deleted, dirty, original_sync_id"
							+" FROM  Events where calendar_id = ? and deleted='1'" 
							+" UNION Select _id, _sync_id, deleted, dirty, original_sync_id"
							+" FROM  Events e where not exists (select 1 from Instances i where i.event_id=e._id)"
							+" and e.calendar_id = ? and e.dirty='1'", selectionArgs);
		}
		return c;
	}


	/**
	 * Converts a time in milliseconds into a DateValue in the calendar's time zone.
	 * @param forceDate if true, a time at midnight gives a date without time
	 */
	static DateValue dateToDateValue(Calendar c, long date, boolean forceDate) {

		// Calendar months start at 0 and DateValue months at 1, hence the +1. With forceDate true,
		// a time of exactly 00:00:00 yields a date-only value; otherwise a date-time is returned.
		// The passed calendar is changed to the given time.
		c.setTimeInMillis(date);
		int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE), s = c
				.get(Calendar.SECOND);
		if (forceDate && (h | m | s) == 0) {
			return new DateValueImpl(c.get(Calendar.YEAR), c
					.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
		} else {
			return new DateTimeValueImpl(c.get(Calendar.YEAR), c
					.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), h,
					m, s);
		}
	}

	public final Cursor getAccounts(String[] proj_values, String whereClause,
			String[] selectionArgs, String groupby, String having,
			String sortOrder) {
		SQLiteDatabase mDB = init();
		Cursor cAccounts=null;
		if(mDB != null){
			try{
				// Every query argument is passed through unchanged; with a null projection the
				// cursor has the Accounts column order that getAccountsFromCursor expects.
				cAccounts = mDB.query(TBNAME_ACCOUNTS, proj_values, whereClause, selectionArgs, groupby, having, sortOrder);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return cAccounts;
	}

	public final Cursor queryInstancesForSync(String calId){
		SQLiteDatabase mDB = init();
		Cursor c=null;
		if(mDB != null){
			// This is the range-free form of queryInstancesForSync: every event in the calendar
			// that has an instance, plus its deleted events and its dirty events without
			// instances, all keyed on calId bound three times.
			c = mDB.rawQuery(
					"Select inst.event_id, event._sync_id, event.deleted, event.dirty, event.original_sync_id"
					+" FROM  Events event JOIN Instances inst ON event._id = inst.event_id"
					+" where event.calendar_id = ? GROUP BY inst.event_id"
					+" UNION Select _id, _sync_id, deleted, dirty, original_sync_id"
					+" FROM  Events where calendar_id = ? and deleted='1'" 
					+" UNION Select _id, _sync_id, deleted, dirty, original_sync_id"
					+" FROM  Events e where not exists (select 1 from Instances i where i.event_id=e._id) and e.calendar_id = ? and e.dirty='1'", new String[]{calId, calId, calId});
		}
		return c;
	}

	/**
	 * Deletes the accounts and their calendars, task lists and events in one transaction.
	 * @throws Exception if the database cannot be opened
	 */
	public final void deleteAccounts(final ArrayList<Account> accounts, Context c) throws Exception{

		SQLiteDatabase mDB = init();
		if (mDB == null){
			// Unlike the other methods, a database that cannot be opened is reported by throwing,
			// so the caller knows nothing was deleted.
			throw new Exception();
		}

		mDB.beginTransaction();
		try{
			for (Account accnt:accounts) {
				long calendarId = accnt.getCalendarId();

				if (calendarId != -1) {

					// For the listed service names with collection "1", calendarId holds a task
					// list id. The list, its account rows, its ServiceList rows and its tasks are
					// removed instead of calendar data.
					if	(( accnt.getServicename().equals("Yahoo!カレンダー")  ||
							accnt.getServicename().equals("Yahoo! Japan Calendar")) &&
							accnt.getCollection().equals("1")) {

						String[] id = {String.valueOf(calendarId)};
						String whereClause = "_id=?";
						mDB.delete(DBHelper.TBNAME_TASK_LIST, whereClause, id);

						String whereClauseAcc="calendarid=? and collection=1";
						mDB.delete(DBHelper.TBNAME_ACCOUNTS, whereClauseAcc, id);

						String whereClauseList="tasklist_id=?";
						mDB.delete(DBHelper.TBNAME_SERVICE_LIST, whereClauseList, id);

						String whereClauseTask="tasklist_id=?";
						mDB.delete(DBHelper.TBNAME_TASK, whereClauseTask, id);
					} else {

						String udel_selectionArgs[] = {String.valueOf(calendarId)};
						String where = "_id=?";
						// The calendar's own row and its account and service rows are removed
						// before its events; Events rows are deleted last because the loop below
						// reads their ids from that table.
						mDB.delete(DBHelper.TBNAME_CALENDARS, where, udel_selectionArgs);

						String whereClause="calendarid=?";
						mDB.delete(DBHelper.TBNAME_ACCOUNTS, whereClause, udel_selectionArgs);

						String whereClause1="calendarid=?";
						mDB.delete(DBHelper.TBNAME_SERVICES, whereClause1, udel_selectionArgs);

						String proj_values[] = {"_id"};
						String delSelection = "calendar_id = ? ";
						// queryEventTable reaches the database through init(); calendar_color is
						// not in the projection, so the plain query on calendar_id is used.
						final Cursor cEvents = queryEventTable(proj_values, delSelection, udel_selectionArgs, null);
						if (cEvents !=null && cEvents.moveToFirst()) {
							do{
								String[] delArray = new String[] { cEvents.getString(0) };

								String delwhere = "event_id = ?";
								mDB.delete(DBHelper.TBNAME_INSTANCES, delwhere, delArray);
								mDB.delete(DBHelper.TBNAME_DELIVEREVENTS, delwhere, delArray);
								mDB.delete(DBHelper.TBNAME_REMINDERS, delwhere, delArray);
								mDB.delete(DBHelper.TBNAME_EXTENDEDPROPERTIRES, delwhere, delArray);
								mDB.delete(DBHelper.TBNAME_CALENDAR_ALERTS, delwhere, delArray);
								mDB.delete(DBHelper.TBNAME_ATTENDEES, delwhere, delArray);


							}while (cEvents.moveToNext());
						}
						if (cEvents != null) cEvents.close();
						String wherecal="calendar_id=?";
						mDB.delete(DBHelper.TBNAME_EVENTS, wherecal, udel_selectionArgs);
					}
				}else {
					// An account without a calendar id has no linked data; it is matched by all
					// four of user, password, host and name.
					String id[] = {accnt.getUser(), accnt.getPassword(), accnt.getHost(), accnt.getName()};
					String where = "username=? and password=? and host=? and calendarname=?";
					mDB.delete(DBHelper.TBNAME_ACCOUNTS, where, id);
				}
			}

			mDB.setTransactionSuccessful();
		}finally{
			// If any delete throws before setTransactionSuccessful, everything in this call is
			// rolled back and the exception reaches the caller.
			mDB.endTransaction();
		}
	}

	public final Cursor queryInstancesForTodoSync(String[] selectionArgs){
		SQLiteDatabase mDB = init();
		Cursor c=null;
		if(mDB != null){
			// SQLite table names are case-insensitive, so TASK here names the Task table;
			// selectionArgs must hold just the task list id.
			c = mDB.rawQuery("Select _id, _sync_id, deleted, dirty FROM TASK where tasklist_id = ? GROUP BY _id ", selectionArgs);
		}
		return c;
	}

	/**
	 * @return number of updated rows
	 */
	public final int updateTodo(ContentValues values, String whereClause,String[] whereArgs, Context c){
		SQLiteDatabase mDB = init();

		int affetedrows=0;
		if(mDB!= null){
			try{
				// The update goes to the Task table only; no instance or DeliverEvents rows are
				// touched.
				affetedrows = mDB.update(TBNAME_TASK, values, whereClause, whereArgs);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return affetedrows;
	}
	
	/**
	 * Delete Facebook data from Accounts and its associated tables
	 */
	private void deleteFacebookData(){
		
		
		// The purge runs on a new thread. It loads matching accounts through getAccounts, converts
		// them with getAccountsFromCursor, and removes them with deleteAccounts; failures are
		// printed and not rethrown.
		Thread deleteFacebookData = new Thread(new Runnable(){
			
			@Override
			public void run() {
				Log.i("Quatefen-Sync", "Deleting Facebook data from database !!!!");
				ArrayList<Account> fbAccounts = new ArrayList<Account>();
				
				//delete Facebook and its associated data from database
				String servicename = "servicename=? or servicename = ?";
				// The same service name is bound to both placeholders, so the OR matches just that
				// one name.
				String selectionArgs[] = {"Facebook", "Facebook"};
				Cursor c = getAccounts(null, servicename, selectionArgs, null, null, null);
				if (c != null && c.moveToFirst()) {
					fbAccounts.addAll(getAccountsFromCursor(c));
				}
				if(fbAccounts.size() > 0){
					try {
						deleteAccounts(fbAccounts, null);
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			}
			
		});
		deleteFacebookData.start();
	}
	
	/**
	 * Delete Cybozu data from Accounts and its associated tables
	 */
	private void deleteCybozuData(){
		
		
		// Same background purge as deleteFacebookData, matching either of the two service names
		// bound below.
		Thread deleteCybozuData = new Thread(new Runnable(){
			
			@Override
			public void run() {
				Log.i("Quatefen-Sync", "Deleting Cybozu data from database !!!!");
				ArrayList<Account> cybozuAccountsArray = new ArrayList<Account>();
				
				//delete cybozu and its associated data from database
				String cybozu = "servicename=? or servicename = ?";
				String selectionArgs[] = {"Cybozu Calendar", "サイボウズカレンダー"};
				Cursor c = getAccounts(null, cybozu, selectionArgs, null, null, null);
				if (c != null && c.moveToFirst()) {
					cybozuAccountsArray.addAll(getAccountsFromCursor(c));
				}
				if(cybozuAccountsArray.size() > 0){
					try {
						deleteAccounts(cybozuAccountsArray, null);
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			}
			
		});
		deleteCybozuData.start();
	}
	
	/**
	 * Get accounts from Cursor
	 */
	public ArrayList<Account> getAccountsFromCursor(Cursor c) {
		ArrayList<Account> accountsList = new ArrayList<Account>();
		// moveToFirst is called here, so a cursor already moved by the caller is read from its
		// first row. An empty or null cursor yields an empty list.
		if (c != null && c.moveToFirst()) {
			do {
				Account accnt = new Account(null);
				// Columns are read by position in Accounts table order (username 1 through
				// calendarid 10), so the cursor must come from a null projection or one in that
				// same order.
				accnt.setUser(c.getString(1));
				accnt.setPassword(c.getString(2));
				accnt.setName(c.getString(3));
				accnt.setHost(c.getString(4));
				accnt.setProtocol(c.getString(5));
				accnt.setHome(c.getString(6));
				accnt.setCollection(c.getString(7));
				accnt.setPort(c.getInt(8));
				accnt.setServicename(c.getString(9));
				accnt.setCalendarId(c.getLong(10));
				accountsList.add(accnt);
			} while (c.moveToNext());
		}
		return accountsList;
	}
}
