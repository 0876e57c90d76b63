/*
 * Exposes a set of local SQLite tables (calendars, events, reminders, instances, attendees,
 * alerts, services, service lists, task lists and tasks) through one ContentProvider authority,
 * mapping each URI path to a table name and passing the call to DBHelper. onCreate fills the
 * UriMatcher. getType, query, insert, update and delete each run enforcePermission first; query,
 * insert, update and delete then match the URI, fetch DBHelper from the QuatefenSync context and
 * dispatch on the match code. Forms with an id, such as "events/42", take the id from the path
 * with a regex and replace the caller's selection with "_id=?". Event rows get extra work: all-day
 * durations are filled on insert and update, and recurring series and their exceptions are kept
 * consistent on insert and delete. A "when" query creates instance rows on demand before reading
 * them, and writes notify the content resolver so observing cursors reload.
 */
package jp.co.quatefen.sync;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Binder;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.quatefen.util.DBHelper;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.property.Duration;

public class DbProvider extends ContentProvider {

    public static final String AUTHORITY = "jp.co.quatefen.sync";

    /**
     * Each resource comes as a path segment, a match code and a parsed URI. The segment is
     * registered in onCreate, and UriMatcher.match returns the code for it. The four CRUD switches
     * dispatch on these codes, so no two codes may be equal. Here "calendars" maps to the
     * Calendars table.
     */
    public static final String CALENDAR_URI = "calendars";
    public static final int CALENDAR_MATCH_ID = 1;

    public static final Uri CALENDAR_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CALENDAR_URI);

    /**
     * "events" maps to the Events table for delete, insert and update, but query reads it through
     * queryEventTable rather than the generic queryFromTables.
     */
    public static final String EVENTS_URI = "events";
    public static final int EVENTS_MATCH_ID = 2;

    /**
     * Also the base of the URI that insert returns for a new event, and of the URI it builds to
     * delete a new row at once when eventStatus is "2".
     */
    public static final Uri EVENTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + EVENTS_URI);

    public static final String REMINDERS_URI = "reminders";
    public static final int REMINDERS_MATCH_ID = 3;

    public static final Uri REMINDERS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + REMINDERS_URI);

    /**
     * "instances" goes to the Instances table. The "when" variant below is a separate, query-only
     * path.
     */
    public static final String INSTANCES_URI = "instances";
    public static final int INSTANCES_MATCH_ID = 4;

    public static final Uri INSTANCES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + INSTANCES_URI);

    public static final String DELETEDEVENTS_URI = "deleted_events";
    public static final int DELETEDEVENTS_MATCH_ID = 5;

    public static final Uri DELETEDEVENTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DELETEDEVENTS_URI);

    public static final String EXTENTEDPROPERTIES_URI = "extendedproperties";
    public static final int EXTENTEDPROPERTIES_MATCH_ID = 6;

    public static final Uri EXTENTEDPROPERTIES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + EXTENTEDPROPERTIES_URI);

    public static final String ATTENDEES_URI = "attendees";
    public static final int ATTENDEES_MATCH_ID = 7;

    public static final Uri ATTENDEES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ATTENDEES_URI);

    public static final String BUSYBITS_URI = "busybits";
    public static final int BUSYBITS_MATCH_ID = 8;

    public static final Uri BUSYBITS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BUSYBITS_URI);

    /**
     * "calendar_alerts" goes to CalendarAlerts. In update, its branch tries to read an id from the
     * URI but uses the caller's where clause when there is none.
     */
    public static final String CALENDARALERTS_URI = "calendar_alerts";
    public static final int CALENDARALERTS_MATCH_ID = 9;

    public static final Uri CALENDARALERTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CALENDARALERTS_URI);

    /**
     * The two wildcards stand for begin and end values in milliseconds. Query reads them with a
     * two-group regex, for example "instances/when/1000/5000" gives begin "1000" and end "5000".
     * Only query handles this code; the other methods reach their default branch and throw.
     */
    public static final String INSTANCESWHEN_URI = "instances/when/*/*";
    public static final int INSTANCESWHEN_MATCH_ID = 10;

    /**
     * The parsed constant keeps the literal "*" segments, so a caller must put numbers in their
     * place before querying.
     */
    public static final Uri INSTANCESWHEN_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + INSTANCESWHEN_URI);

    /**
     * In UriMatcher, "*" matches any single segment. The branches then keep only a numeric one,
     * because they search the full URI string for "/digits" and throw IllegalArgumentException
     * when there is none, for example on "events/abc".
     */
    public static final String EVENTS_UPDATE_URI = "events/*";
    public static final int EVENTS_UPDATE_MATCH_ID = 11;

    public static final Uri EVENTS_UPDATE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + EVENTS_UPDATE_URI);

    /**
     * "calendars/<id>" is handled only by query and update. Delete has no case for it and throws
     * IllegalArgumentException.
     */
    public static final String CALENDAR_UPDATE_URI = "calendars/*";
    public static final int CALENDAR_UPDATE_MATCH_ID = 12;

    public static final Uri CALENDAR_UPDATE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CALENDAR_UPDATE_URI);

    /**
     * "extendedproperties/<id>" is handled only by update; query and delete reach their default
     * branches.
     */
    public static final String EXTENTEDPROPERTIES_UPDATE_URI = "extendedproperties/*";
    public static final int EXTENTEDPROPERTIES_UPDATE_MATCH_ID = 13;

    public static final Uri EXTENTEDPROPERTIES_UPDATE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + EXTENTEDPROPERTIES_UPDATE_URI);

    // Services
    public static final String SERVICES_URI = "services";
    /**
     * "services" maps to the Services table for all four operations, and "services/<id>" is
     * handled by delete, query and update.
     */
    public static final int SERVICES_MATCH_ID = 14;

    public static final Uri SERVICES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SERVICES_URI);

    public static final String SERVICES_UPDATE_URI = "services/*";
    public static final int SERVICES_UPDATE_MATCH_ID = 15;

    public static final Uri SERVICES_UPDATE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SERVICES_UPDATE_URI);

    //task Services
    public static final String SERVICELISTS_URI = "task_services";
    /**
     * The "task_services" path maps to the ServiceList table, not to a table of the same name.
     */
    public static final int SERVICELISTS_MATCH_ID = 16;

    public static final Uri SERVICELISTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SERVICELISTS_URI);

    public static final String SERVICELISTS_UPDATE_URI = "task_services/*";
    public static final int SERVICELISTS_UPDATE_MATCH_ID = 17;

    public static final Uri SERVICELISTS_UPDATE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SERVICELISTS_UPDATE_URI);

    //Task lists
    public static final String TASKLISTS_URI = "tasklists";
    /**
     * "tasklists" maps to the TaskList table.
     */
    public static final int TASKLISTS_MATCH_ID = 18;

    public static final Uri TASKLISTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TASKLISTS_URI);

    public static final String TASKLISTS_UPDATE_URI = "tasklists/*";
    public static final int TASKLISTS_UPDATE_MATCH_ID = 19;

    public static final Uri TASKLISTS_UPDATE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TASKLISTS_UPDATE_URI);

    //Tasks
    public static final String TASKS_URI = "tasks";
    /**
     * "tasks" maps to the Task table. Like the other collection paths, it passes the caller's
     * where clause and arguments straight through.
     */
    public static final int TASKS_MATCH_ID = 20;

    public static final Uri TASKS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TASKS_URI);

    public static final String TASKS_UPDATE_URI = "tasks/*";
    public static final int TASKS_UPDATE_MATCH_ID = 21;

    public static final Uri TASKS_UPDATE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TASKS_UPDATE_URI);

    /**
     * Built once in onCreate and read by query, insert, update and delete. Any URI that was not
     * registered returns UriMatcher.NO_MATCH and falls to each switch's default, which throws
     * IllegalArgumentException.
     */
    private UriMatcher uriMatcher;

    /**
     * Returns the row count that DBHelper reports for the branch taken. Collection URIs delete
     * with the caller's where clause and arguments. Id URIs replace them with "_id=?" and the id
     * from the path. "events/<id>" instead runs a sync-aware removal that may remove the row
     * outright or only mark it deleted, and it clears related rows in other tables. After any
     * branch that does not throw, a change is signalled on the request URI.
     */
    @Override
    public int delete(final Uri uri, final String where,
                      final String[] selectionArgs) {

        int returnCode = 0;

        // Allow only selective packages
        enforcePermission(getContext());
        // This cast requires the provider's Context to be the QuatefenSync object. Any other
        // Context type makes the cast throw ClassCastException before any table is touched.
        QuatefenSync myApp = ((QuatefenSync) getContext());
        DBHelper dbHelper = myApp.getDBHelper();

        switch (this.uriMatcher.match(uri)) {

            case CALENDAR_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "Calendars");
                break;
            }

            case EVENTS_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "Events");
                break;
            }

            case REMINDERS_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "Reminders");
                break;
            }

            case INSTANCES_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "Instances");
                break;
            }

            case DELETEDEVENTS_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "DeletedEvents ");
                break;
            }

            case EXTENTEDPROPERTIES_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "ExtendedProperties");
                break;
            }

            case ATTENDEES_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "Attendees");
                break;
            }

            case BUSYBITS_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "BusyBits");
                break;
            }

            case CALENDARALERTS_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "CalendarAlerts");
                break;
            }

            // This removes one event and keeps its recurring series consistent. The row's sync
            // columns decide between a hard delete (never synced) and a soft delete (deleted=1).
            // Exception rows also add their occurrence time to the series master's exdate. Master
            // rows also delete their exception rows. Rows keyed by event_id in six related tables
            // are then removed. Finally, a series whose events no longer have any Instances rows
            // has its master marked deleted.
            case EVENTS_UPDATE_MATCH_ID: {

                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {

                    String id = matcher.group(1).trim();
                    String whereClause = "";
                    String[] selctionArg = new String[1];
                    whereClause = "_id=?";
                    selctionArg[0] = id;

                    // The column order fixes the indexes used below: 0 is _sync_id, 1 is
                    // original_sync_id, 2 is originalInstanceTime and 3 is calendar_id.
                    Cursor eventCursor = dbHelper.queryEventTable(new String[]{"_sync_id", "original_sync_id", "originalInstanceTime", "calendar_id"}, whereClause, selctionArg, null);
                    // A row whose _sync_id and original_sync_id are both null or empty is deleted
                    // from Events at once. When the row does not exist, moveToFirst fails here and
                    // again in the else branch, which closes the cursor and leaves the switch with
                    // returnCode 0.
                    if (eventCursor.moveToFirst() && (eventCursor.getString(0) == null || eventCursor.getString(0).length() == 0) && (eventCursor.getString(1) == null || eventCursor.getString(1).length() == 0)) {
                        String deleteEventWhereClause = "_id=?";
                        returnCode = dbHelper.deleteFromTable(deleteEventWhereClause, selctionArg, "Events");
                    } else {
                        // the event is known to the server: mark it deleted
                        if (eventCursor.moveToFirst()) {
                            // study all the data in the event to prepare the deletion.
                            String eventSyncId = eventCursor.getString(0);
                            String originalSyncId = eventCursor.getString(1);
                            String calendarId = eventCursor.getString(3);

                            boolean isMSAccount = false;
                            ContentValues valuesEvent = new ContentValues();
                            valuesEvent.put("deleted", 1);
                            // A soft delete: the row stays but gets deleted=1. returnCode holds
                            // this update's count, but the exdate update or the series-master
                            // update below may overwrite it.
                            returnCode = dbHelper.updateEvents(valuesEvent, Long.parseLong(id), getContext());
                            // get the calendars table info and evaluate the account types
                            Cursor cur = dbHelper.queryFromTables(new String[]{"account_type"}, "_id = ? ", new String[]{calendarId}, null, "Calendars");
                            if (cur != null && cur.moveToFirst()) {
                                if (cur.getString(0).equals("jp.co.quatefen.sync.msexchange")) {
                                    isMSAccount = true;
                                    Log.i("Microsoft account", "recuring series event");
                                }
                            }
                            // The cursor is closed on both paths, whether or not the calendar row
                            // was found.
                            if (cur != null) cur.close();

                            // The row is an exception of a recurring series. For the MS account
                            // type it stays in Events with deleted=1; for other accounts it is
                            // removed now. In both cases its originalInstanceTime is added to the
                            // master's exdate so that the occurrence stays excluded.
                            if (originalSyncId != null && originalSyncId.length() != 0) {
                                // exception of a recurring series
                                if (isMSAccount) {
                                } else {
                                    // Delete the exception event.
                                    String deleteEvent = "_id=?";
                                    dbHelper.deleteFromTable(deleteEvent, selctionArg, "Events");
                                }

                                // Update the recurring series event
                                String whereClause2 = "_sync_id=? and original_sync_id is NULL";
                                String[] selctionArg2 = new String[1];
                                selctionArg2[0] = originalSyncId;

                                Cursor originalEventCursor = dbHelper.queryEventTable(new String[]{"_id", "exdate"}, whereClause2, selctionArg2, null);
                                if (originalEventCursor != null && originalEventCursor.moveToFirst()) {
                                    // update the exdate field
                                    String eventId = originalEventCursor.getString(0);
                                    String exdateString = originalEventCursor.getString(1);
                                    // The occurrence time is appended as comma-separated text. For
                                    // example, exdate "1000" plus originalInstanceTime "2000"
                                    // becomes "1000,2000". An empty or null exdate becomes just
                                    // "2000". The "when" query later splits on the same comma.
                                    if (exdateString != null && exdateString.length() != 0) {
                                        exdateString = exdateString + "," + eventCursor.getString(2);
                                    } else {
                                        exdateString = eventCursor.getString(2);
                                    }

                                    ContentValues valuesEvent2 = new ContentValues();
                                    // dirty is set to 1 for other accounts and to 0 for the MS
                                    // account type, and it is written together with the new
                                    // exdate.
                                    valuesEvent2.put("dirty", isMSAccount ? 0 : 1);
                                    valuesEvent2.put("exdate", exdateString);
                                    returnCode = dbHelper.updateEvents(valuesEvent2, Long.parseLong(eventId), getContext());
                                }
                                if (originalEventCursor != null) originalEventCursor.close();
                            } else {
                                // The row is a master or a single event. Its exception rows are
                                // found and each is passed to deleteEvent. For the MS account
                                // type, exceptions carry this row's _sync_id in original_sync_id.
                                // For other accounts they carry it in both _sync_id and
                                // original_sync_id, because insert copies original_sync_id into
                                // the new exception's _sync_id.
                                if (isMSAccount) {
                                    // single event for ms. Get all exceptions at the first
                                    Cursor originalEventCursor = dbHelper.queryEventTable(new String[]{"_id"}, "original_sync_id=?", new String[]{eventSyncId}, null);
                                    if (originalEventCursor != null && originalEventCursor.moveToFirst()) {
                                        do {
                                            // delete the exception event and all the related items
                                            long deleleRowId = originalEventCursor.getLong(0);
                                            dbHelper.deleteEvent(deleleRowId);

                                        } while (originalEventCursor.moveToNext());
                                    }
                                    if (originalEventCursor != null) originalEventCursor.close();
                                } else {
                                    // single event for quatefen. Get all exceptions at the first
                                    Cursor originalEventCursor = dbHelper.queryEventTable(new String[]{"_id"}, "_sync_id=? and original_sync_id=?", new String[]{eventSyncId, eventSyncId}, null);
                                    if (originalEventCursor != null && originalEventCursor.moveToFirst()) {
                                        do {
                                            // delete the exception event and all the related items
                                            long deleleRowId = originalEventCursor.getLong(0);
                                            dbHelper.deleteEvent(deleleRowId);

                                        } while (originalEventCursor.moveToNext());
                                    }
                                    if (originalEventCursor != null) originalEventCursor.close();
                                }
                            }
                        } else {
                            // The row vanished between the two moveToFirst calls. The cursor is
                            // closed and the switch is left, so no child rows are removed, and the
                            // change notification below still fires.
                            eventCursor.close();
                            break;
                        }
                    }
                    // delete the rows related to the event
                    String whereClauseInstance = "event_id= ? ";
                    dbHelper.deleteFromTable(whereClauseInstance, selctionArg, "DeliverEvents");
                    dbHelper.deleteFromTable(whereClauseInstance, selctionArg, "Instances");
                    dbHelper.deleteFromTable(whereClauseInstance, selctionArg, "Reminders");
                    dbHelper.deleteFromTable(whereClauseInstance, selctionArg, "ExtendedProperties");
                    dbHelper.deleteFromTable(whereClauseInstance, selctionArg, "CalendarAlerts");
                    dbHelper.deleteFromTable(whereClauseInstance, selctionArg, "Attendees");
                    // The cursor is still on its first row, because moveToFirst succeeded on every
                    // path that reaches here. The value must be read before close.
                    String original_sync_id = eventCursor.getString(1);
                    eventCursor.close();
                    // for an exception event, mark the series deleted once none of its events has instances left
                    if (original_sync_id == null || original_sync_id.length() == 0) {
                    } else {
                        // This visits every Events row that shares the parent's _sync_id and stops
                        // at the first one that still has an Instances row. When none has any, the
                        // master (original_sync_id NULL) gets deleted=1, and returnCode becomes
                        // that update's count.
                        Cursor originialEventCursor = dbHelper.queryEventTable(new String[]{"_id"}, "_sync_id=?", new String[]{original_sync_id}, null);
                        if (originialEventCursor != null && originialEventCursor.moveToFirst()) {
                            boolean isExist = false;
                            while (true) {
                                Cursor childinstaneCursor = dbHelper.queryFromTables(new String[]{"event_id"}, "event_id=?", new String[]{originialEventCursor.getString(0)}, null, "Instances");
                                if (childinstaneCursor != null && childinstaneCursor.moveToFirst()) {
                                    childinstaneCursor.close();
                                    isExist = true;
                                    break;
                                } else {
                                    if (childinstaneCursor != null) childinstaneCursor.close();
                                    if (originialEventCursor.moveToNext() == false)
                                        break;
                                }
                            }
                            // isExist stays false only when every sibling row was checked and none
                            // had an Instances row.
                            if (isExist == false) {
                                // Mark delete in local
                                Cursor cursor2 = dbHelper.queryEventTable(new String[]{"_id"}, "_sync_id=? and original_sync_id is NULL", new String[]{original_sync_id}, null);
                                if (cursor2 != null && cursor2.moveToFirst()) {
                                    ContentValues valuesEvent2 = new ContentValues();

                                    valuesEvent2.put("deleted", 1);

                                    returnCode = dbHelper.updateEvents(valuesEvent2, cursor2.getLong(0), getContext());

                                }
                                if (cursor2 != null) cursor2.close();


                            }
                        }
                        if (originialEventCursor != null) originialEventCursor.close();
                    }
                }
                else
                    throw new IllegalArgumentException("Unknown URI " + uri);
                break;
            }

            // Collection delete passes the caller's where clause and arguments to DBHelper
            // unchanged, and so do the ServiceList, TaskList and Task collection branches below.
            case SERVICES_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "Services");
                break;
            }

            // The id branches for services, service lists, task lists and tasks share one shape:
            // the numeric segment becomes "_id=?", the caller's where clause is ignored, and a URI
            // without "/digits" throws IllegalArgumentException.
            case SERVICES_UPDATE_MATCH_ID: {

                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {

                    String id = matcher.group(1).trim();
                    String whereCaluse = "_id=?";
                    String[] selWhereCaluseArgs = new String[1];
                    selWhereCaluseArgs[0] = id;

                    returnCode = dbHelper.deleteFromTable(whereCaluse, selWhereCaluseArgs, "Services");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);

                break;
            }

            case SERVICELISTS_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "ServiceList");
                break;
            }

            case SERVICELISTS_UPDATE_MATCH_ID: {

                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {

                    String id = matcher.group(1).trim();
                    String whereCaluse = "_id=?";
                    String[] selWhereCaluseArgs = new String[1];
                    selWhereCaluseArgs[0] = id;

                    returnCode = dbHelper.deleteFromTable(whereCaluse, selWhereCaluseArgs, "ServiceList");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);

                break;
            }

            case TASKLISTS_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "TaskList");
                break;
            }

            case TASKLISTS_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {
                    String id = matcher.group(1).trim();
                    String whereCaluse = "_id=?";
                    String[] selWhereCaluseArgs = new String[1];
                    selWhereCaluseArgs[0] = id;

                    returnCode = dbHelper.deleteFromTable(whereCaluse, selWhereCaluseArgs, "TaskList");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);
                break;
            }

            case TASKS_MATCH_ID: {
                returnCode = dbHelper.deleteFromTable(where, selectionArgs, "Task");
                break;
            }

            case TASKS_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {
                    String id = matcher.group(1).trim();
                    String whereCaluse = "_id=?";
                    String[] selWhereCaluseArgs = new String[1];
                    selWhereCaluseArgs[0] = id;

                    returnCode = dbHelper.deleteFromTable(whereCaluse, selWhereCaluseArgs, "Task");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // This runs for every branch that did not throw, even when returnCode is 0. Cursors
        // registered with setNotificationUri on this URI in query are told to reload.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnCode;
    }

    /**
     * Runs the same caller check as the other methods, then returns null for every URI, so no MIME
     * type is reported for any path.
     */
    @Override
    public String getType(final Uri uri) {

        // Allow only selective packages
        enforcePermission(getContext());

        return null;
    }

    /**
     * Returns the content URI of the new row, built from the resource's base URI and the row id. A
     * branch whose insert yields a row id of 0 or less leaves the switch and ends in SQLException.
     * Id paths and the "when" path are not handled here and throw IllegalArgumentException.
     */
    @Override
    public Uri insert(final Uri uri, ContentValues initialValues) {

        long rowId = 0;
        Uri insertedID = null;

        // Allow only selective packages
        enforcePermission(getContext());
        ContentValues values;
        // A null argument is replaced by an empty ContentValues, so the branches below can call
        // containsKey and put on it.
        if (initialValues != null)
            values = initialValues;
        else values = new ContentValues();
        QuatefenSync myApp = ((QuatefenSync) getContext());
        DBHelper dbHelper = myApp.getDBHelper();

        // Insert the record into the db and return the new record's row.

        switch (this.uriMatcher.match(uri)) {

            case CALENDAR_MATCH_ID: {
                rowId = dbHelper.insertToTables(values, "Calendars");


                if (rowId > 0) {
                    insertedID = ContentUris.withAppendedId(CALENDAR_CONTENT_URI, rowId);

                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;

            }

            // All-day events get a duration when none is given. A missing duration key becomes
            // "1D". A null or empty one is computed from dtstart and dtend when dtend is present,
            // and becomes "1D" otherwise. A non-empty duration is kept. The computation expects
            // dtstart whenever dtend is present, because both are read as longs.
            case EVENTS_MATCH_ID: {
                if (values != null && values.containsKey("allDay")) {
                    if (values.containsKey("duration")) {
                        String duration = values.getAsString("duration");
                        if (duration == null || duration.length() == 0) {
                            if (values.containsKey("dtend")) {
                                long dtendTime = values.getAsLong("dtend");
                                long dtstartTime = values.getAsLong("dtstart");
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(dtstartTime);
                                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                                // Both instants are formatted as yyyyMMdd day strings, so the time
                                // of day is dropped. ical4j builds Dates from those strings, and
                                // Duration holds the gap between the two days; its getValue()
                                // string is stored.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                                String startDateStr = sdf.format(calendar.getTime());

                                calendar.setTimeInMillis(dtendTime);
                                String endDateStr = sdf.format(calendar.getTime());

                                try {
                                    Duration durationObj = new Duration(new Date(startDateStr), new Date(endDateStr));
                                    values.put("duration", durationObj.getValue());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    values.put("duration", "1D");
                                }
                            } else {
                                values.put("duration", "1D");
                            }
                        }
                    } else {
                        values.put("duration", "1D");
                    }
                }

                // The new row is read back by its rowId. The _id found there becomes the id used
                // for instance creation, for updates to this row and for the returned URI.
                rowId = dbHelper.insertToTables(values, "Events");


                if (rowId > 0) {
                    String id = null;
                    String eventId = null;
                    String what = "rowId = ?";
                    Cursor cursor = dbHelper.queryEventTable(new String[]{"_id"}, what, new String[]{String.valueOf(rowId)}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        id = cursor.getString(0);
                        rowId = cursor.getLong(0);

                        eventId = cursor.getString(0);
                        // Instance rows for the new event are created from the same values. The
                        // final false argument differs from the true that the "when" query passes.
                        dbHelper.insertInstance(values, eventId, getContext(), false);

                        // Both keys together mark the new row as an exception of a recurring
                        // series. The master's Instances row at originalInstanceTime is removed,
                        // because the exception replaces that occurrence, and the master is
                        // flagged dirty=1.
                        if (values.containsKey("original_sync_id") && values.containsKey("originalInstanceTime")) {
                            // it is an exception event. Need to mark the original event to dirty
                            String whereOriginalEvent = "_sync_id =? and original_sync_id is NULL";
                            String originalEventId = null;
                            String[] selectionArgs = new String[1];
                            selectionArgs[0] = values.getAsString("original_sync_id");
                            // The first cursor is closed before the variable is reused for the
                            // master lookup, so only one cursor stays open at a time.
                            cursor.close();
                            cursor = dbHelper.queryEventTable(new String[]{"_id"}, whereOriginalEvent, selectionArgs, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                originalEventId = cursor.getString(0);
                                String whereInstance = "event_id=? and begin = ?";
                                String[] instanceSelectionArg = {originalEventId, values.getAsString("originalInstanceTime")};
                                dbHelper.deleteFromTable(whereInstance, instanceSelectionArg, "Instances");

                                ContentValues valuesEvent = new ContentValues();
                                valuesEvent.put("dirty", 1);
                                String whereEvent = "_id=?";

                                dbHelper.updateEvents(valuesEvent, whereEvent, new String[]{originalEventId}, getContext());

                            }

                            // calendar_id comes from the inserted values, so the account type
                            // checked is that of the calendar the exception was written to.
                            String calendarId = values.getAsString("calendar_id");
                            // get the calendars table info and evaluate the account types
                            if (cursor != null) cursor.close();
                            cursor = dbHelper.queryFromTables(new String[]{"account_type"}, "_id = ? ", new String[]{calendarId}, null, "Calendars");
                            if (cursor != null && cursor.moveToFirst()) {
                                // For other accounts, the exception also takes the series' sync id
                                // as its own _sync_id. Delete relies on this pairing of _sync_id
                                // and original_sync_id to find exceptions. For the MS account
                                // type, the dirty flag set on the master above is reset to 0.
                                if (!cursor.getString(0).equals("jp.co.quatefen.sync.msexchange")) {
                                    ContentValues valuesEvent = new ContentValues();
                                    valuesEvent.put("_sync_id", values.getAsString("original_sync_id"));
                                    String whereEvent = "_id=?";

                                    dbHelper.updateEvents(valuesEvent, whereEvent, new String[]{id}, getContext());
                                } else { //clear dirty on the recurring ms series
                                    ContentValues valuesEvent = new ContentValues();
                                    valuesEvent.put("dirty", 0);
                                    String whereEvent = "_id=?";
                                    dbHelper.updateEvents(valuesEvent, whereEvent, new String[]{String.valueOf(originalEventId)}, getContext());
                                    Log.i("Microsoft account", "recuring series event");
                                }
                            }

                        }
                    }
                    // This closes whichever cursor the variable last referred to, the first one or
                    // the calendar lookup.
                    if (cursor != null) cursor.close();

                    // A new event whose eventStatus is "2" goes straight through delete. For
                    // example, uri .../events with rowId 15 becomes .../events/15, which matches
                    // the events/<id> pattern and so gets the full sync-aware removal. The insert
                    // URI is still returned afterwards.
                    if (values.containsKey("eventStatus") && values.getAsString("eventStatus").equals("2")) {
                        Uri deleteUri = Uri.parse(uri.toString() + "/" + rowId);
                        delete(deleteUri, null, null);
                    }

                    insertedID = ContentUris.withAppendedId(EVENTS_CONTENT_URI, rowId);

                    // Insert notifies on the new row's URI, unlike update and delete, which notify
                    // on the request URI.
                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;
            }

            // The branches from here on are plain inserts into one table each and differ only in
            // table name and base URI.
            case REMINDERS_MATCH_ID: {
                rowId = dbHelper.insertToTables(values, "Reminders");


                if (rowId > 0) {
                    insertedID = ContentUris.withAppendedId(REMINDERS_CONTENT_URI, rowId);

                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;
            }

            case INSTANCES_MATCH_ID: {
                rowId = dbHelper.insertToTables(values, "Instances");


                if (rowId > 0) {
                    insertedID = ContentUris.withAppendedId(INSTANCES_CONTENT_URI, rowId);

                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;
            }

            case DELETEDEVENTS_MATCH_ID: {
                rowId = dbHelper.insertToTables(values, "DeletedEvents ");


                if (rowId > 0) {
                    insertedID = ContentUris.withAppendedId(DELETEDEVENTS_CONTENT_URI, rowId);

                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;
            }

            case EXTENTEDPROPERTIES_MATCH_ID: {
                rowId = dbHelper.insertToTables(values, "ExtendedProperties");


                if (rowId > 0) {
                    insertedID = ContentUris.withAppendedId(EXTENTEDPROPERTIES_CONTENT_URI, rowId);

                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;
            }

            case ATTENDEES_MATCH_ID: {
                rowId = dbHelper.insertToTables(values, "Attendees");


                if (rowId > 0) {
                    insertedID = ContentUris.withAppendedId(ATTENDEES_CONTENT_URI, rowId);

                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;
            }

            case BUSYBITS_MATCH_ID: {
                rowId = dbHelper.insertToTables(values, "BusyBits");


                if (rowId > 0) {
                    insertedID = ContentUris.withAppendedId(BUSYBITS_CONTENT_URI, rowId);

                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;
            }

            case CALENDARALERTS_MATCH_ID: {
                rowId = dbHelper.insertToTables(values, "CalendarAlerts");


                if (rowId > 0) {
                    insertedID = ContentUris.withAppendedId(CALENDARALERTS_CONTENT_URI, rowId);

                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;
            }

            case SERVICES_MATCH_ID: {
                rowId = dbHelper.insertToTables(values, "Services");


                if (rowId > 0) {
                    insertedID = ContentUris.withAppendedId(SERVICES_CONTENT_URI, rowId);

                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;
            }

            case SERVICELISTS_MATCH_ID: {
                rowId = dbHelper.insertToTables(values, "ServiceList");


                if (rowId > 0) {
                    insertedID = ContentUris.withAppendedId(SERVICELISTS_CONTENT_URI, rowId);

                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;
            }

            case TASKLISTS_MATCH_ID: {
                rowId = dbHelper.insertToTables(values, "TaskList");


                if (rowId > 0) {
                    insertedID = ContentUris.withAppendedId(TASKLISTS_CONTENT_URI, rowId);

                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;
            }

            case TASKS_MATCH_ID: {
                rowId = dbHelper.insertToTables(values, "Task");


                if (rowId > 0) {
                    insertedID = ContentUris.withAppendedId(TASKS_CONTENT_URI, rowId);

                    getContext().getContentResolver().notifyChange(insertedID, null);

                    return insertedID;
                }
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached only when a handled branch got a row id of 0 or less from insertToTables.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        // Registers 21 patterns with codes 1 to 21. A code registered here but missing from a
        // method's switch reaches that method's default and throws. For example, delete on
        // "calendars/3" or update on "instances/when/1/2" throws IllegalArgumentException.
        this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, CALENDAR_URI, CALENDAR_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, EVENTS_URI, EVENTS_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, REMINDERS_URI, REMINDERS_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, INSTANCES_URI, INSTANCES_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, DELETEDEVENTS_URI, DELETEDEVENTS_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, EXTENTEDPROPERTIES_URI, EXTENTEDPROPERTIES_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, ATTENDEES_URI, ATTENDEES_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, BUSYBITS_URI, BUSYBITS_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, CALENDARALERTS_URI, CALENDARALERTS_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, INSTANCESWHEN_URI, INSTANCESWHEN_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, EVENTS_UPDATE_URI, EVENTS_UPDATE_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, CALENDAR_UPDATE_URI, CALENDAR_UPDATE_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, EXTENTEDPROPERTIES_UPDATE_URI, EXTENTEDPROPERTIES_UPDATE_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, SERVICES_URI, SERVICES_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, SERVICES_UPDATE_URI, SERVICES_UPDATE_MATCH_ID);

        this.uriMatcher.addURI(DbProvider.AUTHORITY, SERVICELISTS_URI, SERVICELISTS_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, SERVICELISTS_UPDATE_URI, SERVICELISTS_UPDATE_MATCH_ID);

        this.uriMatcher.addURI(DbProvider.AUTHORITY, TASKLISTS_URI, TASKLISTS_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, TASKLISTS_UPDATE_URI, TASKLISTS_UPDATE_MATCH_ID);

        this.uriMatcher.addURI(DbProvider.AUTHORITY, TASKS_URI, TASKS_MATCH_ID);
        this.uriMatcher.addURI(DbProvider.AUTHORITY, TASKS_UPDATE_URI, TASKS_UPDATE_MATCH_ID);

        return false;
    }

    /**
     * Returns a cursor from DBHelper for the matched table. Id paths replace the caller's
     * selection with "_id = ?" and keep its projection and sort order. The "when" path first
     * creates any instance rows that are needed for the requested range, then reads the range.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection,
                        final String selection, final String[] selectionArgs, final String sortOrder) {

        Cursor queryResult = null;

        // Allow only selective packages
        enforcePermission(getContext());
        QuatefenSync myApp = ((QuatefenSync) getContext());
        DBHelper dbHelper = myApp.getDBHelper();

        switch (this.uriMatcher.match(uri)) {


            case CALENDAR_MATCH_ID: {
                queryResult = dbHelper.queryFromTables(projection, selection, selectionArgs, sortOrder, "Calendars");
                break;
            }

            case EVENTS_MATCH_ID: {
                queryResult = dbHelper.queryEventTable(projection, selection, selectionArgs, sortOrder);
                break;
            }

            case REMINDERS_MATCH_ID: {
                queryResult = dbHelper.queryFromTables(projection, selection, selectionArgs, sortOrder, "Reminders");
                break;
            }

            case INSTANCES_MATCH_ID: {
                queryResult = dbHelper.queryFromTables(projection, selection, selectionArgs, sortOrder, "Instances");
                break;
            }

            case DELETEDEVENTS_MATCH_ID: {
                queryResult = dbHelper.queryFromTables(projection, selection, selectionArgs, sortOrder, "DeletedEvents ");
                break;
            }

            case EXTENTEDPROPERTIES_MATCH_ID: {
                queryResult = dbHelper.queryFromTables(projection, selection, selectionArgs, sortOrder, "ExtendedProperties");
                break;
            }

            case ATTENDEES_MATCH_ID: {
                queryResult = dbHelper.queryFromTables(projection, selection, selectionArgs, sortOrder, "Attendees");
                break;
            }

            case BUSYBITS_MATCH_ID: {
                queryResult = dbHelper.queryFromTables(projection, selection, selectionArgs, sortOrder, "BusyBits");
                break;
            }

            case CALENDARALERTS_MATCH_ID: {
                queryResult = dbHelper.queryFromTables(projection, selection, selectionArgs, sortOrder, "CalendarAlerts");
                break;
            }

            // Requires two numeric segments; without them the regex fails and
            // IllegalArgumentException is thrown. Instance rows are created only when the
            // requested end is at or beyond the value getEndtimeFromDeliverevents(true) returns;
            // otherwise the existing Instances rows are read as they are.
            case INSTANCESWHEN_MATCH_ID: {

                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {
                    String begin = matcher.group(1).trim();
                    String end = matcher.group(2).trim();
                    String[] selctionArg = new String[2];

                    selctionArg[0] = begin;
                    selctionArg[1] = end;
                    long lowestendtime = dbHelper.getEndtimeFromDeliverevents(true);
                    long currentendtime = Long.parseLong(end);
                    if (currentendtime >= lowestendtime) {

                        //retrieving undelivered results
                        Cursor deliverCursor = dbHelper.queryDelivereeventsTable(end);
                        if (deliverCursor != null && deliverCursor.moveToFirst()) {
                            do {
                                //create instances
                                String eventid = deliverCursor.getString(5);
                                ContentValues values = new ContentValues();
                                values.put("rrule", deliverCursor.getString(0));
                                values.put("dtstart", deliverCursor.getString(1));
                                values.put("duration", deliverCursor.getString(2));
                                values.put("allDay", deliverCursor.getString(3));
                                values.put("actual_dtstart", deliverCursor.getLong(6));
                                // Both sides are in milliseconds, and integer division gives whole
                                // days. For example, a gap of 90 days (7,776,000,000 ms) gives 90,
                                // which is more than 60, so needed_dtend becomes end plus
                                // 5,184,000,000 ms. A gap of 60.9 days truncates to 60 and sets
                                // nothing. The trailing "l" keeps that product in long arithmetic.
                                if ((currentendtime - lowestendtime) / (1000 * 60 * 60 * 24) > 60) { //if instances for more than 60 days to be created.
                                    values.put("needed_dtend", currentendtime + (60 * 24 * 60 * 60 * 1000l));
                                }
                                dbHelper.insertInstance(values, eventid, getContext(), true);


                                //removing instance from exdate field if parent->exdate!=null
                                String exdate = deliverCursor.getString(7);
                                if (exdate != null && exdate.length() != 0) {
                                    String[] exdatesarray = exdate.split(",");
                                    for (String timeinMilliseconds : exdatesarray) {
                                        String deleteWhereClause = "event_id =? and begin = ?";
                                        dbHelper.deleteFromTable(deleteWhereClause, new String[]{eventid, timeinMilliseconds}, "Instances");

                                    }
                                }

                                //also removing all exception cases present in the local db
                                String synid = deliverCursor.getString(8);
                                if (synid != null && synid.length() != 0) {
                                    //getting exceptions based on synid
                                    Cursor childcursor = dbHelper.queryEventTable(new String[]{"originalInstanceTime"}, "_sync_id=? and original_sync_id=?", new String[]{synid, synid}, null);
                                    String deleteWhereClause;
                                    if (childcursor != null && childcursor.moveToFirst()) {
                                        do {
                                            deleteWhereClause = "event_id =? and begin = ?";
                                            dbHelper.deleteFromTable(deleteWhereClause, new String[]{eventid, childcursor.getString(0)}, "Instances");
                                        } while (childcursor.moveToNext());

                                    }
                                    if (childcursor != null) childcursor.close();

                                }
                            } while (deliverCursor.moveToNext());
                        }
                        if (deliverCursor != null) deliverCursor.close();
                    }
                    // The final read receives begin and end as its two bound arguments, together
                    // with the caller's selection and sort order.
                    queryResult = dbHelper.queryInstancesWhenTable(selctionArg, sortOrder, selection);
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);
                break;
            }

            case EVENTS_UPDATE_MATCH_ID: {

                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {

                    String eventId = matcher.group(1).trim();
                    String whereClause = "";
                    String[] selctionArg = new String[1];
                    whereClause = "_id=?";
                    selctionArg[0] = eventId;

                    queryResult = dbHelper.queryEventTable(projection, whereClause, selctionArg, sortOrder);
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);
                break;
            }

            case CALENDAR_UPDATE_MATCH_ID: {

                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {

                    String calendarId = matcher.group(1).trim();
                    String whereClause = "";
                    String[] selctionArg = new String[1];
                    whereClause = "_id = ?";
                    selctionArg[0] = calendarId;

                    queryResult = dbHelper.queryFromTables(projection, whereClause, selctionArg, sortOrder, "Calendars");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);
                break;
            }

            case SERVICES_MATCH_ID: {
                queryResult = dbHelper.queryFromTables(projection, selection, selectionArgs, sortOrder, "Services");
                break;
            }

            case SERVICES_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {
                    String id = matcher.group(1).trim();
                    String whereClause = "";
                    String[] selctionArg = new String[1];
                    whereClause = "_id = ?";
                    selctionArg[0] = id;

                    queryResult = dbHelper.queryFromTables(projection, whereClause, selctionArg, sortOrder, "Services");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);
                break;
            }

            case SERVICELISTS_MATCH_ID: {
                queryResult = dbHelper.queryFromTables(projection, selection, selectionArgs, sortOrder, "ServiceList");
                break;
            }

            case SERVICELISTS_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {
                    String id = matcher.group(1).trim();
                    String whereClause = "";
                    String[] selctionArg = new String[1];
                    whereClause = "_id = ?";
                    selctionArg[0] = id;

                    queryResult = dbHelper.queryFromTables(projection, whereClause, selctionArg, sortOrder, "ServiceList");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);
                break;
            }

            case TASKLISTS_MATCH_ID: {
                queryResult = dbHelper.queryFromTables(projection, selection, selectionArgs, sortOrder, "TaskList");
                break;
            }

            case TASKLISTS_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {
                    String id = matcher.group(1).trim();
                    String whereClause = "";
                    String[] selctionArg = new String[1];
                    whereClause = "_id = ?";
                    selctionArg[0] = id;

                    queryResult = dbHelper.queryFromTables(projection, whereClause, selctionArg, sortOrder, "TaskList");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);
                break;
            }

            case TASKS_MATCH_ID: {
                queryResult = dbHelper.queryFromTables(projection, selection, selectionArgs, sortOrder, "Task");
                break;
            }

            case TASKS_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {
                    String id = matcher.group(1).trim();
                    String whereClause = "";
                    String[] selctionArg = new String[1];
                    whereClause = "_id = ?";
                    selctionArg[0] = id;

                    queryResult = dbHelper.queryFromTables(projection, whereClause, selctionArg, sortOrder, "Task");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Ties the cursor to the request URI, so the notifyChange calls in update and delete on
        // that URI tell its observers to reload.
        queryResult.setNotificationUri(getContext().getContentResolver(), uri);
        return queryResult;
    }

    /**
     * Returns the count DBHelper reports for the matched table. Collection paths pass the caller's
     * where clause through. Id paths build "_id = ?" from the numeric segment and throw when there
     * is none. "events" goes through updateEvents with the Context instead of the generic
     * updateTables.
     */
    @Override
    public int update(final Uri uri, final ContentValues values,
                      final String where, final String[] selectionArgs) {

        int count = 0;

        // Allow only selective packages
        enforcePermission(getContext());
        QuatefenSync myApp = ((QuatefenSync) getContext());
        DBHelper dbHelper = myApp.getDBHelper();

        switch (this.uriMatcher.match(uri)) {


            case CALENDAR_MATCH_ID: {
                count = dbHelper.updateTables(values, where, selectionArgs, "Calendars");
                break;
            }

            case EVENTS_MATCH_ID: {
                count = dbHelper.updateEvents(values, where, selectionArgs, getContext());
                break;
            }

            case REMINDERS_MATCH_ID: {
                count = dbHelper.updateTables(values, where, selectionArgs, "Reminders");
                break;
            }

            case INSTANCES_MATCH_ID: {
                count = dbHelper.updateTables(values, where, selectionArgs, "Instances");
                break;
            }

            case DELETEDEVENTS_MATCH_ID: {
                count = dbHelper.updateTables(values, where, selectionArgs, "DeletedEvents ");
                break;
            }

            case EXTENTEDPROPERTIES_MATCH_ID: {
                count = dbHelper.updateTables(values, where, selectionArgs, "ExtendedProperties");
                break;
            }

            case ATTENDEES_MATCH_ID: {
                count = dbHelper.updateTables(values, where, selectionArgs, "Attendees");
                break;
            }

            case BUSYBITS_MATCH_ID: {
                count = dbHelper.updateTables(values, where, selectionArgs, "BusyBits");
                break;
            }

            // The plain calendar_alerts path contains no "/digits", so this branch uses the
            // caller's where clause and arguments. The id form is taken only if the URI string
            // does contain such a run.
            case CALENDARALERTS_MATCH_ID: {

                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {

                    String id = matcher.group(1).trim();
                    String whereCaluse = "_id = ?";
                    String[] selWhereCaluseArgs = new String[1];
                    selWhereCaluseArgs[0] = id;

                    count = dbHelper.updateTables(values, whereCaluse, selWhereCaluseArgs, "CalendarAlerts");
                } else
                    count = dbHelper.updateTables(values, where, selectionArgs, "CalendarAlerts");

                break;
            }

            // Applies the same all-day duration rules as insert, then reads the row's current
            // _sync_id and exdate. A stored exdate is carried into the values unless the caller
            // supplies one. A row that has a non-empty _sync_id also gets dirty=1. When the row
            // does not exist, nothing is updated and count stays 0.
            case EVENTS_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {
                    if (values != null && values.containsKey("allDay")) {
                        if (values.containsKey("duration")) {
                            String duration = values.getAsString("duration");
                            if (duration == null || duration.length() == 0) {
                                if (values.containsKey("dtend")) {
                                    long dtendTime = values.getAsLong("dtend");
                                    long dtstartTime = values.getAsLong("dtstart");
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(dtstartTime);
                                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                                    String startDateStr = sdf.format(calendar.getTime());

                                    calendar.setTimeInMillis(dtendTime);
                                    String endDateStr = sdf.format(calendar.getTime());

                                    try {
                                        Duration durationObj = new Duration(new Date(startDateStr), new Date(endDateStr));
                                        values.put("duration", durationObj.getValue());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        values.put("duration", "1D");
                                    }
                                } else {
                                    values.put("duration", "1D");
                                }
                            }
                        } else {
                            values.put("duration", "1D");
                        }
                    }
                    String whereClause = "";
                    String eventId = matcher.group(1).trim();
                    String[] selctionArg = new String[1];
                    whereClause = "_id = ?";
                    selctionArg[0] = eventId;

                    // Only columns 0 (_sync_id) and 1 (exdate) are read; the "_id=?" lookup uses
                    // the same id as the update below.
                    Cursor cursor = dbHelper.queryEventTable(new String[]{"_sync_id", "exdate"}, "_id=?", selctionArg, null);
                    if (cursor.moveToFirst()) {
                        if (cursor.getString(1) != null && !values.containsKey("exdate")) {
                            values.put("exdate", cursor.getString(1));
                        }
                        // Both branches make the same updateEvents call. They differ only in
                        // whether dirty=1 was added to the values first, which happens only for
                        // rows that already carry a sync id.
                        if (cursor.getString(0) != null && cursor.getString(0).length() != 0) {
                            values.put("dirty", 1);
                            count = dbHelper.updateEvents(values, whereClause, selctionArg, getContext());
                        } else {
                            count = dbHelper.updateEvents(values, whereClause, selctionArg, getContext());
                        }
                    }
                    cursor.close();
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);

                break;
            }

            // The calendar, extended-property, service, service-list, task-list and task id
            // branches share one shape: the numeric segment becomes "_id = ?", and the caller's
            // where clause and arguments are ignored.
            case CALENDAR_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {

                    String id = matcher.group(1).trim();
                    String whereClause = "_id = ?";
                    String[] selWhereClause = new String[1];
                    selWhereClause[0] = id;

                    count = dbHelper.updateTables(values, whereClause, selWhereClause, "Calendars");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);

                break;
            }

            case EXTENTEDPROPERTIES_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {

                    String id = matcher.group(1).trim();
                    String whereClause = "_id = ?";
                    String[] selWhereClause = new String[1];
                    selWhereClause[0] = id;

                    count = dbHelper.updateTables(values, whereClause, selWhereClause, "ExtendedProperties");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);

                break;
            }

            case SERVICES_MATCH_ID: {
                count = dbHelper.updateTables(values, where, selectionArgs, "Services");
                break;
            }

            case SERVICES_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {

                    String id = matcher.group(1).trim();
                    String whereClause = "_id = ?";
                    String[] selWhereClause = new String[1];
                    selWhereClause[0] = id;

                    count = dbHelper.updateTables(values, whereClause, selWhereClause, "Services");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);

                break;
            }

            case SERVICELISTS_MATCH_ID: {
                count = dbHelper.updateTables(values, where, selectionArgs, "ServiceList");
                break;
            }

            case SERVICELISTS_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {

                    String id = matcher.group(1).trim();
                    String whereClause = "_id = ?";
                    String[] selWhereClause = new String[1];
                    selWhereClause[0] = id;

                    count = dbHelper.updateTables(values, whereClause, selWhereClause, "ServiceList");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);

                break;
            }

            case TASKLISTS_MATCH_ID: {
                count = dbHelper.updateTables(values, where, selectionArgs, "TaskList");
                break;
            }

            case TASKLISTS_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {

                    String id = matcher.group(1).trim();
                    String whereClause = "_id = ?";
                    String[] selWhereClause = new String[1];
                    selWhereClause[0] = id;

                    count = dbHelper.updateTables(values, whereClause, selWhereClause, "TaskList");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);

                break;
            }

            case TASKS_MATCH_ID: {
                count = dbHelper.updateTables(values, where, selectionArgs, "Task");
                break;
            }

            case TASKS_UPDATE_MATCH_ID: {
                String str = uri.toString();
                Pattern patern = Pattern.compile("\\/(\\d+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = patern.matcher(str);

                if (matcher.find()) {

                    String id = matcher.group(1).trim();
                    String whereClause = "_id = ?";
                    String[] selWhereClause = new String[1];
                    selWhereClause[0] = id;

                    count = dbHelper.updateTables(values, whereClause, selWhereClause, "Task");
                } else
                    throw new IllegalArgumentException("Unknown URI " + uri);

                break;
            }

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // As in delete, the change is signalled on the request URI for every branch that did not
        // throw, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Binder.getCallingPid returns this process's own pid for calls that are not cross-process, so
     * in-process callers always pass. Any other caller's UID is mapped to a package name, which
     * must equal one of the four literals listed here. A null or different name throws a
     * SecurityException with no message before any table is touched.
     */
    private void enforcePermission(Context ctx) {

        int callingPid = Binder.getCallingPid();
        int thisPid = android.os.Process.myPid();
        int callingUid = Binder.getCallingUid();

        PackageManager pm = ctx.getPackageManager();
        String packageForCallingUid = pm.getNameForUid(callingUid);

        if (callingPid != thisPid) {
            if (packageForCallingUid == null
                    || !(packageForCallingUid.equals("jp.co.johospace.quatefen") ||
                    packageForCallingUid.equals("jp.co.johospace.quatefen_nojs") ||
                    packageForCallingUid.equals("jp.co.johospace.quatefen_au") ||
                    packageForCallingUid.equals("jp.co.johospace.quatefen_biz"))) {
                throw new SecurityException();
            }

        }

    }

    /**
     * Walks the running app processes and returns the processName of the last entry whose pid
     * equals pID, or "" when none matches. Exceptions raised while reading an entry are printed
     * and the loop goes on.
     */
    private String getPackageNameFromPid(int pID, Context ctx) {

        String processName = "";

        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();

        while (i.hasNext()) {

            ActivityManager.RunningAppProcessInfo info = i.next();

            try {
                if (info.pid == pID)

                    processName = info.processName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return processName;
    }

}
