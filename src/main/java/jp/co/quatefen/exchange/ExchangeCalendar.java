/*
 * Keeps a local calendar, reached through DBHelper, in step with an Exchange calendar folder,
 * using the EWS Java API for the server and ical4j for RRULE and duration text. doSyncCalendar
 * first sorts the local events of the sync window set in preferences into new, changed, deleted
 * and unchanged maps keyed by sync id. It pushes the first three to the server through
 * insertEventOnServer, updateEventOnServer and deleteEventOnServer, then pulls the window's
 * appointments with getAppointmentsFromServer and writes them back through getEventDetails and
 * createRRULE. The maps are the state shared between push and pull: a pushed row joins the
 * unchanged map under its new server id, each server item that matches a row is taken out of it,
 * and whatever is left at the end is deleted locally. getAppointmentsFromServer tags each
 * appointment's culture field as "Master" or "Single", and the pull branches on that tag.
 */
package jp.co.quatefen.exchange;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.caldavutil.Preferences;
import jp.co.quatefen.cybozuutil.CybozuUtil;
import jp.co.quatefen.sync.QuatefenSync;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.QuatefenSyncCalendar;

import microsoft.exchange.webservices.data.Appointment;
import microsoft.exchange.webservices.data.AppointmentSchema;
import microsoft.exchange.webservices.data.AppointmentType;
import microsoft.exchange.webservices.data.BasePropertySet;
import microsoft.exchange.webservices.data.CalendarFolder;
import microsoft.exchange.webservices.data.ConflictResolutionMode;
import microsoft.exchange.webservices.data.DayOfTheWeek;
import microsoft.exchange.webservices.data.DayOfTheWeekIndex;
import microsoft.exchange.webservices.data.DeleteMode;
import microsoft.exchange.webservices.data.DeletedOccurrenceInfo;
import microsoft.exchange.webservices.data.ExchangeCredentials;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.FindFoldersResults;
import microsoft.exchange.webservices.data.FindItemsResults;
import microsoft.exchange.webservices.data.Folder;
import microsoft.exchange.webservices.data.FolderId;
import microsoft.exchange.webservices.data.FolderSchema;
import microsoft.exchange.webservices.data.FolderTraversal;
import microsoft.exchange.webservices.data.FolderView;
import microsoft.exchange.webservices.data.Item;
import microsoft.exchange.webservices.data.ItemId;
import microsoft.exchange.webservices.data.ItemView;
import microsoft.exchange.webservices.data.MessageBody;
import microsoft.exchange.webservices.data.Month;
import microsoft.exchange.webservices.data.OccurrenceInfo;
import microsoft.exchange.webservices.data.PropertySet;
import microsoft.exchange.webservices.data.Recurrence;
import microsoft.exchange.webservices.data.SearchFilter;
import microsoft.exchange.webservices.data.SendInvitationsMode;
import microsoft.exchange.webservices.data.SendInvitationsOrCancellationsMode;
import microsoft.exchange.webservices.data.ServiceLocalException;
import microsoft.exchange.webservices.data.TimeSpan;
import microsoft.exchange.webservices.data.TimeZoneDefinition;
import microsoft.exchange.webservices.data.WebCredentials;
import microsoft.exchange.webservices.data.WellKnownFolderName;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.WeekDayList;
import net.fortuna.ical4j.model.property.Duration;

import org.jsoup.Jsoup;

/**
 * Holds no fields. Each method that talks to the server builds its own ExchangeService from the
 * account's user, password and host, and each local read or write goes through the application's
 * DBHelper.
 */
public class ExchangeCalendar extends QuatefenSyncCalendar {

	/**
	 * Returns the calendar id held by the account. When that id is -1 it creates the calendar
	 * first and writes the new id into the Accounts row whose calendarname, username and host
	 * match the account.
	 */
	@Override
	public long getCalendarId(Account account, Context ctx) throws Exception {


		QuatefenSync myApp = (QuatefenSync)ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();

		long cal_id = account.getCalendarId();

		if(cal_id == -1L ){
			// The stored account name is URL-decoded as UTF-8 before it is used as the calendar's
			// name, so "My%20Cal" becomes "My Cal". The Accounts row below is still matched by the
			// raw, encoded name.
			cal_id = createCalendar(account, ctx, String.valueOf(URLDecoder.decode(account.getName(), "utf-8")));
			ContentValues values = new ContentValues();
			values.put("calendarid", cal_id);
			String[] selArgs = {account.getName(), account.getUser(), account.getHost()};
			dBHelper.updateTables(values, "calendarname=? and username=? and host=?", selArgs, "Accounts");

		}

		return cal_id;
	}


	/**
	 * Inserts the Calendars row and then a Services row that links the service id to the new
	 * calendar id, and returns the id that insertCalendar gave back. The Services insert needs
	 * that id, so the two inserts must stay in this order.
	 */
	@Override
	public long createCalendar(Account account, Context ctx, String calname) throws Exception {

		ContentValues cv = new ContentValues();

		cv.put("account_name", account.getUser());
		cv.put("account_type", "jp.co.quatefen.sync.msexchange");
		cv.put("name", String.valueOf(URLDecoder.decode(account.getName(), "utf-8")));
		if(Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())){
			cv.put("calendar_displayName", "Microsoft Exchange");
		}else{
			cv.put("calendar_displayName", "Microsoft Exchange");
		}
		cv.put("calendar_color", -6467420);
		cv.put("calendar_access_level", 700);
		cv.put("ownerAccount", account.getUser());
		cv.put("visible", 1);
		cv.put("sync_events", 1);
		// The calendar's time zone is the device default zone at the moment the calendar is
		// created.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cv.put("calendar_timezone", cal.getTimeZone().getID());
		// The calendar's _sync_id is the decoded account name, the same value as its name column.
		cv.put("_sync_id",String.valueOf(URLDecoder.decode(account.getName(), "utf-8")));
		cv.put("service_id", "jp.co.quatefen.msexchange");

		QuatefenSync myApp = (QuatefenSync)ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		long cal_id = dBHelper.insertCalendar(cv);

		cv = new ContentValues();
		if(Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())){
			cv.put("service_name", "Microsoft Exchange");
		}else{
			cv.put("service_name", "Microsoft Exchange");
		}
		cv.put("language", "ja");
		cv.put("service_id", "jp.co.quatefen.msexchange");
		cv.put("calendarid", cal_id);
		dBHelper.insertToTables(cv, "Services");

		return cal_id;
	}



	/**
	 * Pushing comes before pulling, so the pulled server state already holds this run's local
	 * edits. The pull then overwrites every matched row with server values. Throws
	 * UnknownHostException when no network is available.
	 */
	@Override
	public void doSyncCalendar(Account acc, long calId, Context ctx) throws UnknownHostException, Exception {

		boolean status;
		CybozuUtil util = new CybozuUtil();
		if (util.isNetWorkAvailable(ctx)) {
			// Each of the four maps goes from a sync id to a local event _id, and each row of the
			// window lands in exactly one of them.
			HashMap<String, Long> localevs = new HashMap<String, Long>();// sync id -> event id of unchanged local events

			HashMap<String, Long> removedevs = new HashMap<String, Long>();// sync id -> event id of deleted local events

			HashMap<String, Long> dirtyevs = new HashMap<String, Long>();// sync id -> event id of updated local events

			// For new rows the key is a random UUID made up below. It only serves to keep the
			// entries apart and is never sent to the server.
			HashMap<String, Long> newevs = new HashMap<String, Long>();

			QuatefenSync myApp = (QuatefenSync)ctx.getApplicationContext();
			DBHelper dBHelper = myApp.getDBHelper();

			Preferences mPreference = Preferences.getPreferences(ctx);
			// The sync window comes from the two preferences and is -1 when unset. With an unset
			// window getAppointmentsFromServer returns null, so nothing is pulled and no local row
			// is cleaned up.
			long start_date = mPreference.getPreference().getLong("yahoo_sync_start_date", -1);
			long end_date = mPreference.getPreference().getLong("yahoo_sync_end_date", -1);

			// Rows of the calendar in the window. Columns read below: 0 is the event _id, 1 the
			// sync id, 2 the deleted flag and 3 the dirty flag.
			Cursor c = dBHelper.queryInstancesForSyncExchange(new String[]{String.valueOf(calId), String.valueOf(start_date), String.valueOf(end_date), String.valueOf(calId), String.valueOf(calId)});

			long eventId;
			String eventSyncId;
			if (c != null && c.moveToFirst()) {

				do{
					eventId = c.getLong(0);
					eventSyncId =c.getString(1);
					// The deleted flag is checked first, so a deleted row goes to removedevs
					// whether or not it is dirty. A deleted row without a sync id gets a random
					// key so that it still enters the map.
					if(c.getInt(2) != 0){
						if(eventSyncId == null || eventSyncId.length() == 0){
							eventSyncId = UUID.randomUUID().toString();
						}
						removedevs.put(eventSyncId, eventId);
					}else if(eventSyncId == null){
						eventSyncId = UUID.randomUUID().toString();
						newevs.put(eventSyncId, eventId);
					}else{
						if(c.getInt(3) != 0){
							dirtyevs.put(eventSyncId, eventId);
						}else{
							localevs.put(eventSyncId, eventId);
						}
					}
				}while(c.moveToNext());
			}
			if (c != null) {
				c.close();
			}

			// After a successful insert the row gets the server's unique id as _sync_id and dirty
			// 0, and it enters localevs under that id, so the pull updates it instead of inserting
			// it a second time. When the insert returns null the row keeps its null sync id and
			// counts as new again on the next sync.
			if(newevs.size() != 0){
				String id;
				for(String key : newevs.keySet()){
					id = insertEventOnServer(newevs.get(key), ctx, acc);
					if(id != null){
						ContentValues cv = new ContentValues();
						cv.put("dirty", 0);
						cv.put("_sync_id", id);
						dBHelper.updateEvents(cv, newevs.get(key), ctx);

						localevs.put(id, newevs.get(key));
					}
				}
			}

			if(dirtyevs.size() != 0){
				// Putting -1 under a key that is already present is not a structural change to the
				// HashMap, so iterating over keySet while doing it does not throw
				// ConcurrentModificationException.
				for(String key : dirtyevs.keySet()){
					// A row whose update failed maps to -1, so the pull below neither overwrites
					// it nor inserts it again; it stays dirty for the next sync.
					if(!updateEventOnServer(dirtyevs.get(key), ctx, acc)){
						dirtyevs.put(key, -1L);
					}
				}
			}

			// The local row is deleted only when deleteEventOnServer returns true. That method
			// also returns true when there was nothing on the server to delete, for example a row
			// that was never pushed. On false the row stays marked deleted and is tried again next
			// time.
			if(removedevs.size() != 0){
				for(String key : removedevs.keySet()){
					status = deleteEventOnServer(removedevs.get(key), key, ctx, acc);
					if(status){
						removeLocalEvent(removedevs.get(key), ctx, calId);
					}
				}
			}

			// Serves only to check that a Calendars row with this id exists. The pull and the
			// cleanup below run only when it does.
			Cursor cursor = dBHelper.queryFromTables(new String[]{"account_type"}, "_id=?", new String[]{String.valueOf(calId)}, null, "Calendars");

			if (cursor != null && cursor.moveToFirst()) {

				// Null when the window is unset or the server query threw; in that case neither
				// the pull nor the cleanup of localevs runs.
				ArrayList<Appointment> events = getAppointmentsFromServer(acc, ctx);

				if(events != null){
					Log.d("Exchange", "No events in server" + events.size());
					ContentValues cv;
					boolean isOriginalAllDayEvent;
					long originalEventId;
					for (Appointment appt : events) {
						// The culture field is only a tag written in getAppointmentsFromServer:
						// "Master" marks a recurring series master, and every other appointment,
						// tagged "Single", takes the else branch.
						if (appt.getCulture() != null && appt.getCulture().equals("Master")) {
							// Loads the full property set before the all-day flag is read.
							// getEventDetails calls load again.
							appt.load();

							isOriginalAllDayEvent = false;
							if (appt.getIsAllDayEvent()) {
								isOriginalAllDayEvent = true;
							}

							cv = getEventDetails(appt, calId);
							// As for a single event, a series whose details fail to load or parse
							// is skipped.
							if (cv == null) {
								continue;
							}

							// The zone id chosen by getEventDetails. Below, it turns all-day
							// original starts into midnight UTC of their day in that zone.
							String timezone = cv.getAsString("eventTimezone");
							//Exception Dates
							String exdates = null;
							// exdate becomes a comma-separated list of milliseconds, one per
							// deleted occurrence. All-day starts go through convertTime and timed
							// starts keep their instant, so two deleted occurrences at t1 and t2
							// give "t1,t2".
							if (appt.getDeletedOccurrences() != null) {
								Iterator<DeletedOccurrenceInfo> items = appt.getDeletedOccurrences().iterator();
								while (items.hasNext()) {
									DeletedOccurrenceInfo item = items.next();
									if (isOriginalAllDayEvent) {
										if (exdates == null) {
											exdates = String.valueOf(convertTime(item.getOriginalStart(), TimeZone.getTimeZone(timezone)).getTime());
										} else {
											exdates += "," + String.valueOf(convertTime(item.getOriginalStart(), TimeZone.getTimeZone(timezone)).getTime());
										}
									} else {

										if (exdates == null) {
											exdates = String.valueOf(convertTimeToUTC(item.getOriginalStart()).getTime());
										} else {
											exdates += "," + String.valueOf(convertTimeToUTC(item.getOriginalStart()).getTime());
										}
									}
								}
							}

							if (exdates != null && exdates.length() != 0) {
								cv.put("exdate", exdates);
							}
							//RRULE
							String rrule = createRRULE(appt.getRecurrence());
							cv.put("rrule", rrule);

							// The server's unique id is the only key used to match a server item
							// to a local row.
							String eventUniqeId = appt.getId().getUniqueId();
							originalEventId = -1;
							// A server id found in neither map is inserted. A match in localevs is
							// updated and removed from the map, so the cleanup loop at the end
							// keeps it. A match in dirtyevs is overwritten with the server values,
							// and getEventDetails sets dirty back to 0, unless its update failed
							// (-1).
							if (!(localevs.containsKey(eventUniqeId)) && !(dirtyevs.containsKey(eventUniqeId))) {
								originalEventId = dBHelper.insertEvents(cv, ctx);
							} else {
								if (localevs.containsKey(eventUniqeId)) {
									originalEventId = localevs.get(eventUniqeId);
									localevs.remove(eventUniqeId);
								} else if (dirtyevs.containsKey(eventUniqeId)) {
									originalEventId = dirtyevs.get(eventUniqeId);
								}

								// originalEventId stays -1 only when the matched row is a dirty
								// row whose update failed. Nothing is written then, and the
								// Instances deletes below match event_id -1.
								if (originalEventId != -1) {
									dBHelper.updateEvents(cv, originalEventId, ctx);
								}
							}

							// A separate service is built for each master, only to bind its
							// modified occurrences by item id.
							ExchangeService service = new ExchangeService();
							ExchangeCredentials credentials = new WebCredentials(acc.getUser(), acc.getPassword());
							service.setCredentials(credentials);
							service.setUrl(new URI(acc.getHost()));

							// Each modified occurrence becomes its own local row, linked to the
							// master by original_sync_id and originalInstanceTime. The master's
							// generated Instances row at that original start is then deleted, so
							// the day does not show both the regular occurrence and the changed
							// one.
							if (appt.getModifiedOccurrences() != null) {
								Iterator<OccurrenceInfo> items = appt.getModifiedOccurrences().iterator();
								Appointment modifiedItem;
								while (items.hasNext()) {
									OccurrenceInfo item = items.next();

									modifiedItem = Appointment.bind(service, item.getItemId());

									cv = getEventDetails(modifiedItem, calId);
									if (cv == null) {
										continue;
									}
									// insertEventOnServer, updateEventOnServer and
									// deleteEventOnServer read these two columns to find the
									// master and to count the exception starts.
									cv.put("original_sync_id", appt.getId().getUniqueId());
									if (isOriginalAllDayEvent) {
										// originalInstanceTime is converted the same way as the
										// exdate values: midnight UTC for all-day series, the
										// unchanged instant otherwise. This keeps both comparable
										// with the Instances begin values.
										cv.put("originalInstanceTime", convertTime(item.getOriginalStart(), TimeZone.getTimeZone(timezone)).getTime());
									} else {
										cv.put("originalInstanceTime", convertTimeToUTC(item.getOriginalStart()).getTime());
									}
									eventUniqeId = modifiedItem.getId().getUniqueId();

									// An occurrence row is matched by its own unique id, with the
									// same insert, update or skip rules as the master.
									if (!(localevs.containsKey(eventUniqeId)) && !(dirtyevs.containsKey(eventUniqeId))) {
										dBHelper.insertEvents(cv, ctx);
									} else {
										eventId = -1;
										if (localevs.containsKey(eventUniqeId)) {
											eventId = localevs.get(eventUniqeId);
											localevs.remove(eventUniqeId);
										} else if (dirtyevs.containsKey(eventUniqeId)) {
											eventId = dirtyevs.get(eventUniqeId);
										}
										if (eventId != -1) {
											dBHelper.updateEvents(cv, eventId, ctx);
										}
									}

									if (isOriginalAllDayEvent) {
										// Deletes the master's Instances row whose begin equals
										// the occurrence's original start, converted the same way
										// as originalInstanceTime.
										dBHelper.deleteFromTable("event_id=? and begin = ?", new String[]{String.valueOf(originalEventId), String.valueOf(convertTime(modifiedItem.getOriginalStart(), TimeZone.getTimeZone(timezone)).getTime())}, "Instances");
									} else {
										dBHelper.deleteFromTable("event_id=? and begin = ?", new String[]{String.valueOf(originalEventId), String.valueOf(convertTimeToUTC(modifiedItem.getOriginalStart()).getTime())}, "Instances");
									}
								}
							}
						} else {
							// Single appointments: the row is written first, then its reminder is
							// replaced.
							long EventId = -1;
							cv = getEventDetails(appt, calId);
							if (cv != null) {

								// hasAlarm is set only when the server's reminder minutes are not
								// -1.
								int reminder = appt.getReminderMinutesBeforeStart();
								if (reminder != -1) {
									cv.put("hasAlarm", 1);
								}

								String eventUniqeId = appt.getId().getUniqueId();

								if (!(localevs.containsKey(eventUniqeId)) && !(dirtyevs.containsKey(eventUniqeId))) {
									EventId = dBHelper.insertEvents(cv, ctx);
								} else {
									if (localevs.containsKey(eventUniqeId)) {
										EventId = localevs.get(eventUniqeId);
										localevs.remove(eventUniqeId);
									} else if (dirtyevs.containsKey(eventUniqeId)) {
										EventId = dirtyevs.get(eventUniqeId);
									}
									if (EventId != -1) {
										dBHelper.updateEvents(cv, EventId, ctx);
									}
								}
								// Reminders are replaced on every pull: the old rows for the event
								// are deleted and the server value is inserted as the only row. A
								// row whose update failed (-1) keeps its own.
								if (EventId != -1) {
									dBHelper.deleteFromTable("event_id=?", new String[]{String.valueOf(EventId)}, "Reminders");
									ContentValues values = new ContentValues();
									values.put("event_id", EventId);
									values.put("minutes", reminder);
									dBHelper.insertToTables(values, "Reminders");
								}
							}
						}
					}

					// Whatever is still in localevs was unchanged locally, or pushed in this run,
					// and matched no master, occurrence or single item from the pull; each of
					// these rows is deleted locally. A row pushed in this run therefore has to
					// come back in the pull to be kept. Dirty rows are never deleted here.
					for (String uid : localevs.keySet()) {
						removeLocalEvent(localevs.get(uid), ctx, calId);
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}else{
			// Raised when no network is available, so the caller can tell an offline run from a
			// server error.
			throw new UnknownHostException();
		}
	}


	/**
	 * Lists the calendar folders that these credentials can reach, each entry as the display name
	 * and the folder id joined by a comma. On any server or parsing failure the exception is
	 * printed and the entries gathered so far are returned, often none. Throws
	 * UnknownHostException when no network is available.
	 */
	public ArrayList<String> authenticate(String email, String password, String serverUrl, Context ctx) throws UnknownHostException {

		CybozuUtil util = new CybozuUtil();
		if (util.isNetWorkAvailable(ctx)) {

			ArrayList<String> calendarNames = new ArrayList<String>();
			try
			{
				ExchangeService service = new ExchangeService();
				ExchangeCredentials credentials = new WebCredentials(email, password);
				service.setCredentials(credentials);
				service.setUrl(new URI(serverUrl));

				// A single request returning at most 1000 folders; no further pages are fetched.
				FolderView view = new FolderView(1000);
				// Only the id, the display name and the effective rights are requested, instead of
				// every folder property.
				PropertySet set = new PropertySet(BasePropertySet.IdOnly);
				set.add(FolderSchema.DisplayName);
				set.add(FolderSchema.EffectiveRights);
				view.setPropertySet(set);

				// TotalCount of 0 or more matches any folder that reports a count; together with
				// the deep traversal, it searches the whole tree under Root.
				SearchFilter searchFilter = new SearchFilter.IsGreaterThanOrEqualTo(FolderSchema.TotalCount, Integer.valueOf(0));
				view.setTraversal(FolderTraversal.Deep);
				FindFoldersResults findFolderResults = service.findFolders(WellKnownFolderName.Root, searchFilter, view);
				for (Folder folder : findFolderResults) {
					// The instanceof check keeps only calendar folders, dropping mail, contacts
					// and other folder types from the result.
					if (folder instanceof CalendarFolder) {
						System.out.println("Calendar folder: " + folder.getDisplayName());
						calendarNames.add(folder.getDisplayName() + "," + folder.getId());
					}
				}
				return calendarNames;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return calendarNames;
		}else{
			throw new UnknownHostException();
		}
	}

	/**
	 * Fetches the appointments of the account's home folder whose Start lies in the sync window,
	 * both ends included. Returns null when either end of the window is -1 or when any server call
	 * throws. Otherwise it returns a list of series masters and single appointments whose culture
	 * field is set to "Master" or "Single".
	 */
	private ArrayList<Appointment> getAppointmentsFromServer(Account exchangeAccount, Context ctx){
		ArrayList<Appointment> events = new ArrayList<Appointment>();

		Preferences mPreference = Preferences.getPreferences(ctx);
		long start = mPreference.getPreference().getLong("yahoo_sync_start_date", -1);
		long end = mPreference.getPreference().getLong("yahoo_sync_end_date", -1);

		if(start == -1 || end == -1){
			return null;
		}

		try
		{
			ExchangeService service = new ExchangeService();
			ExchangeCredentials credentials = new WebCredentials(exchangeAccount.getUser(), exchangeAccount.getPassword());
			service.setCredentials(credentials);
			service.setUrl(new URI(exchangeAccount.getHost()));

			Date start_date = new Date(start);
			Date end_date = new Date(end);
			// The account's home value is used as the calendar folder id; insertEventOnServer
			// saves new items into the same folder.
			FolderId id = new FolderId(exchangeAccount.getHome());
			// A single page of at most 15000 items.
			ItemView view = new ItemView(15000);
			// First-class properties plus IsRecurring. Body and other detail properties are loaded
			// later by load in doSyncCalendar and getEventDetails.
			view.setPropertySet(new PropertySet(BasePropertySet.FirstClassProperties, AppointmentSchema.IsRecurring));
			SearchFilter.SearchFilterCollection searchFilter = new SearchFilter.SearchFilterCollection();

			searchFilter.add(new SearchFilter.IsGreaterThanOrEqualTo(AppointmentSchema.Start, start_date));
			searchFilter.add(new SearchFilter.IsLessThanOrEqualTo(AppointmentSchema.Start, end_date));

			FindItemsResults<Item> results = service.findItems(id, searchFilter, view);

			Appointment app;
			Appointment recur;
			for (Item item : results.getItems()) {
				app = (Appointment)item;
				// Masters and singles are added as returned. An occurrence or an exception is
				// replaced by its series master, fetched from the server, and that master is added
				// only when its unique id is not in the list yet, so a series met through several
				// occurrences appears once.
				if (app.getAppointmentType() == AppointmentType.RecurringMaster) {
					app.setCulture("Master");
					events.add(app);
				}
				else if(app.getAppointmentType() == AppointmentType.Occurrence || app.getAppointmentType() == AppointmentType.Exception){
					recur = Appointment.bindToRecurringMaster(service, app.getId());
					if (!isAllReadyAdded(events, recur.getId().getUniqueId())) {
						recur.setCulture("Master");
						events.add(recur);
					}
				}else if(app.getAppointmentType() == AppointmentType.Single){
					app.setCulture("Single");
					events.add(app);
				}
			}
		}
		catch (Exception e)
		{
			events = null;
			e.printStackTrace();
		}
		return events;
	}

	/**
	 * Deletes the local event by _id through DBHelper. The calendar id is not used.
	 */
	private void removeLocalEvent(long eventId, Context ctx, long calId) {

		QuatefenSync myApp = (QuatefenSync)ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();

		dBHelper.deleteEvent(eventId);
	}

	/**
	 * Creates the server item for a local row and returns its unique id, or null when the row is
	 * missing, deleted or the server call throws. A row with an original_sync_id is an exception
	 * of a series: the matching occurrence of the master is bound by its 1-based position and
	 * updated. Any other row becomes a new appointment saved in the home folder.
	 */
	private String insertEventOnServer(long eventId, Context ctx, Account exchangeAccount) {

		// Column indexes used below: 0 title, 1 description, 2 dtstart, 3 dtend, 4 eventTimezone,
		// 5 duration, 6 eventLocation, 7 rrule, 8 allDay, 9 original_sync_id, 10
		// originalInstanceTime, 11 _id, 13 exdate, 15 _sync_id.
		String[] proj = new String[]{"title", "description", "dtstart", "dtend", "eventTimezone", "duration", "eventLocation", "rrule", "allDay", "original_sync_id", "originalInstanceTime", "_id", "originalAllDay", "exdate", "categories", "_sync_id"};
		try
		{
			QuatefenSync myApp = (QuatefenSync)ctx.getApplicationContext();
			DBHelper dBHelper = myApp.getDBHelper();

			ExchangeService service = new ExchangeService();
			ExchangeCredentials credentials = new WebCredentials(exchangeAccount.getUser(), exchangeAccount.getPassword());
			service.setCredentials(credentials);
			service.setUrl(new URI(exchangeAccount.getHost()));

			Cursor c = dBHelper.queryEventTable(proj, "_id=? and deleted <> 1 ORDER BY _id", new String[]{String.valueOf(eventId)}, null);

			if(c != null && c.moveToFirst()){

				Appointment newAppointment = null;
				boolean IsReccuringEvent, IsChildEvent = false;

				// A non-empty rrule marks a recurring row, whose end is derived from its duration
				// instead of dtend.
				if(c.getString(7) != null && c.getString(7).length() != 0){
					IsReccuringEvent = true;
				}else{
					IsReccuringEvent = false;
				}

				if(c.getString(9) != null && c.getString(9).length() != 0){
					IsChildEvent = true;

					// Finds the master row by its server id so that its Instances and exdate can
					// be read.
					Cursor cursor = dBHelper.queryEventTable(proj, "_sync_id=?", new String[]{c.getString(9)}, null);

					if(cursor != null && cursor.moveToFirst()){

						String sRecurringMasterId = c.getString(9);

						// The master's generated starts, ordered by begin. The pull deleted from
						// Instances the starts of modified occurrences, and deleted occurrences
						// are not generated, so both are added back below.
						Cursor cur = dBHelper.queryFromTables(new String[]{"begin"}, "event_id=?", new String[]{cursor.getString(11)}, "begin", "Instances");

						ArrayList<Long> originalInstances = new ArrayList<Long>();

						if(cur != null && cur.moveToFirst()){
							do{
								originalInstances.add(cur.getLong(0));
							}while(cur.moveToNext());
						}

						String exdates = cursor.getString(13);

						if(exdates != null && exdates.length() != 0){

							String[] exdatesArray = exdates.split(",");
							for(String s : exdatesArray){
								originalInstances.add(Long.parseLong(s));
							}
						}
						cur = dBHelper.queryFromTables(new String[]{"originalInstanceTime"}, "original_sync_id=?", new String[]{sRecurringMasterId}, null, "Events");
						if(cur != null && cur.moveToFirst()){
							do{
								originalInstances.add(cur.getLong(0));
							}while(cur.moveToNext());
						}

						// 1-based index of the occurrence within the series. Sorted, each start
						// once: a locally deleted exception's start is both in the master's exdate
						// and in its own row until that row is removed.
						originalInstances = new ArrayList<Long>(new TreeSet<Long>(originalInstances));
						// Example: sorted starts 100, 200, 300, 400 and an originalInstanceTime of
						// 300 give i = 3, since only 100 and 200 lie before it.
						int i = 1;
						long originalInstanceTime = c.getLong(10);
						Iterator<Long> iterator = originalInstances.iterator();

						while(iterator.hasNext()){
							if(iterator.next() < originalInstanceTime){
								i++;
							}else{
								break;
							}
						}
						// When no master row is found, newAppointment stays null; the next call
						// then throws, the exception is caught below and the method returns null.
						newAppointment = Appointment.bindToOccurrence(service, new ItemId(sRecurringMasterId), i);
					}

				}else{
					newAppointment = new Appointment(service);
				}

				newAppointment.setSubject(c.getString(0));

				String desc;
				if(c.getString(1) == null){
					desc = "";
				}else{
					desc = c.getString(1);
				}
				// Line breaks are sent as <br> tags. The pull turns the body back into plain text
				// with Jsoup.
				newAppointment.setBody(MessageBody.getMessageBodyFromText(desc.replaceAll("\n", "<br>")));

				newAppointment.setLocation(c.getString(6));

				// When the zone lookup returns null, no start or end zone is set on the
				// appointment.
				TimeZoneDefinition timeZoneDefinition = TimezoneMapping.getTimeZoneFromTimeZoneId(c.getString(4));

				if(timeZoneDefinition != null){
					newAppointment.setStartTimeZone(timeZoneDefinition);
					newAppointment.setEndTimeZone(timeZoneDefinition);
				}

				Date startDate;
				Date EndDate;
				// For all-day rows both ends pass through convertTimeDifferentTimezone, which
				// turns midnight UTC of a day into midnight of that day in the device zone.
				if(c.getInt(8) == 1){
					newAppointment.setIsAllDayEvent(true);
					startDate = convertTimeDifferentTimezone(c.getLong(2), "UTC");

					if(IsReccuringEvent){

						// The row's duration is parsed with ical4j. For example "P1D" gives 1 day,
						// that is 86,400,000 ms added to dtstart to get the end.
						Dur dur = new Dur(c.getString(5));

						long diffSeconds = dur.getSeconds() * 1000;
						long diffMinutes = dur.getMinutes() * 60 * 1000;
						long diffHours = dur.getHours() * 60 * 60 * 1000;
						long diffDays = dur.getDays() * 24 * 60 * 60 * 1000;

						Long duration = diffDays + diffHours + diffMinutes + diffSeconds;

						EndDate = convertTimeDifferentTimezone(c.getLong(2) + duration, "UTC");

					}else{
						EndDate = convertTimeDifferentTimezone(c.getLong(3), "UTC");

					}

					newAppointment.setStart(startDate);
					newAppointment.setEnd(EndDate);
				}else{
					newAppointment.setIsAllDayEvent(false);
					startDate = new Date(c.getLong(2));

					if(IsReccuringEvent){

						Dur dur = new Dur(c.getString(5));

						long diffSeconds = dur.getSeconds() * 1000;
						long diffMinutes = dur.getMinutes() * 60 * 1000;
						long diffHours = dur.getHours() * 60 * 60 * 1000;
						long diffDays = dur.getDays() * 24 * 60 * 60 * 1000;

						Long duration = diffDays + diffHours + diffMinutes + diffSeconds;

						EndDate = new Date(c.getLong(2) + duration);

					}else{
						EndDate = new Date(c.getLong(3));
					}

					newAppointment.setStart(startDate);
					newAppointment.setEnd(EndDate);
				}

				// The pattern is built from the row's rrule, starting at the raw dtstart; a null
				// result from getRecurrenceFromRRULE is passed on as it is.
				if(IsReccuringEvent){
					Recurrence rec = getRecurrenceFromRRULE(c, new Date(c.getLong(2)));
					newAppointment.setRecurrence(rec);
				}

				String[] rem_proj = new String[]{"minutes"};

				// Only the first reminder is sent.
				int[] reminders = dBHelper.getReminderDetails(rem_proj, eventId);

				if(reminders != null && reminders.length != 0){
					newAppointment.setIsReminderSet(true);
					newAppointment.setReminderMinutesBeforeStart(reminders[0]);
				}

				// An exception row updates the bound occurrence, and the occurrence's id is
				// returned and becomes the row's _sync_id. Any other row is saved as a new item in
				// the home folder.
				if(IsChildEvent){
					newAppointment.update(ConflictResolutionMode.AutoResolve, SendInvitationsOrCancellationsMode.SendToNone);
				}
				else{
					FolderId calendarFolderId = new FolderId(exchangeAccount.getHome());
					newAppointment.save(calendarFolderId, SendInvitationsMode.SendToNone);
				}
				return newAppointment.getId().getUniqueId();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Turns the rrule in column 7 of the cursor into an EWS pattern for DAILY, WEEKLY, MONTHLY or
	 * YEARLY. It returns null for an empty rrule, any other frequency or a parse error. UNTIL is
	 * used when present; otherwise a COUNT other than 0 or -1 sets the number of occurrences, and
	 * with neither the pattern has no end.
	 */
	private Recurrence getRecurrenceFromRRULE(Cursor c, Date startDate) {

		Recurrence recurrence = null;

		String rrule = c.getString(7);

		if(rrule == null || c.getString(7).length() == 0){
			return null;
		}

		try {
			Recur rec = new Recur(rrule);

			int interval;

			// ical4j reports a missing INTERVAL as -1, which is read as 1. Example:
			// "FREQ=DAILY;COUNT=5" gives a daily pattern with interval 1 and 5 occurrences.
			if(rec.getInterval() == -1){
				interval = 1;
			}else{
				interval = rec.getInterval();
			}

			if(rec.getFrequency().equals( "DAILY")){
				recurrence = new Recurrence.DailyPattern(startDate, interval);

				Date until = rec.getUntil();
				int count = rec.getCount();

				if(until != null){

					// For all-day rows UNTIL is converted through "UTC". Otherwise it is sent as
					// its instant.
					if(c.getInt(8) == 1){
						recurrence.setEndDate(convertTimeDifferentTimezone(until.getTime(), "UTC"));
					}else{
						recurrence.setEndDate(until);
					}

				}else if(count != 0 && count != -1){
					recurrence.setNumberOfOccurrences(count);
				}


			}
			else if(rec.getFrequency().equals("WEEKLY")){
				// One array slot for each BYDAY entry, in rule order, so "BYDAY=MO,WE" gives
				// Monday and Wednesday.
				WeekDayList list = rec.getDayList();
				DayOfTheWeek[] days = new DayOfTheWeek[list.size()];

				int i = 0;
				for(Object object : list){
					WeekDay day = (WeekDay)object;
					if(day.equals(WeekDay.SU)){
						days[i] = DayOfTheWeek.Sunday;
					}else if(day.equals(WeekDay.MO)){
						days[i] = DayOfTheWeek.Monday;
					}else if(day.equals(WeekDay.TU)){
						days[i] = DayOfTheWeek.Tuesday;
					}else if(day.equals(WeekDay.WE)){
						days[i] = DayOfTheWeek.Wednesday;
					}else if(day.equals(WeekDay.TH)){
						days[i] = DayOfTheWeek.Thursday;
					}else if(day.equals(WeekDay.FR)){
						days[i] = DayOfTheWeek.Friday;
					}else if(day.equals(WeekDay.SA)){
						days[i] = DayOfTheWeek.Saturday;
					}
					i++;
				}
				recurrence = new Recurrence.WeeklyPattern(startDate, interval, days);

				Date until = rec.getUntil();
				int count = rec.getCount();

				if(until != null){

					if(c.getInt(8) == 1){
						recurrence.setEndDate(convertTimeDifferentTimezone(until.getTime(), "UTC"));
					}else{
						recurrence.setEndDate(until);
					}

				}else if(count != 0 && count != -1){
					recurrence.setNumberOfOccurrences(count);
				}

			}
			else if(rec.getFrequency().equals("MONTHLY")){

				WeekDayList list = rec.getDayList();

				if(list != null && list.size() != 0)
				{
					// Only the first BYDAY entry is used. Offsets 1 to 4 and -1 (last) map to
					// an index; any other offset leaves index null.
					WeekDay day = (WeekDay)list.get(0);

					DayOfTheWeek dayOfTheWeek = null;
					DayOfTheWeekIndex index = null;

					// Only the two-letter day code is compared, so the offset does not change the
					// day. "2TU" gives Tuesday with index Second.
					if(day.getDay().equals(WeekDay.SU.getDay())){
						dayOfTheWeek = DayOfTheWeek.Sunday;
					}else if(day.getDay().equals(WeekDay.MO.getDay())){
						dayOfTheWeek = DayOfTheWeek.Monday;
					}else if(day.getDay().equals(WeekDay.TU.getDay())){
						dayOfTheWeek = DayOfTheWeek.Tuesday;
					}else if(day.getDay().equals(WeekDay.WE.getDay())){
						dayOfTheWeek = DayOfTheWeek.Wednesday;
					}else if(day.getDay().equals(WeekDay.TH.getDay())){
						dayOfTheWeek = DayOfTheWeek.Thursday;
					}else if(day.getDay().equals(WeekDay.FR.getDay())){
						dayOfTheWeek = DayOfTheWeek.Friday;
					}else if(day.getDay().equals(WeekDay.SA.getDay())){
						dayOfTheWeek = DayOfTheWeek.Saturday;
					}

					if(day.getOffset() == 1){
						index = DayOfTheWeekIndex.First;
					}else if(day.getOffset() == 2){
						index = DayOfTheWeekIndex.Second;
					}else if(day.getOffset() == 3){
						index = DayOfTheWeekIndex.Third;
					}else if(day.getOffset() == 4){
						index = DayOfTheWeekIndex.Fourth;
					}else if(day.getOffset() == -1){
						index = DayOfTheWeekIndex.Last;
					}
					recurrence = new Recurrence.RelativeMonthlyPattern(startDate, interval, dayOfTheWeek, index);
				}
				else
				{
					// Without BYDAY the day of the month comes from the start date, read in the
					// device default zone: a start on the 15th gives day 15.
					Calendar cal = Calendar.getInstance();
					cal.setTime(startDate);
					recurrence = new Recurrence.MonthlyPattern(startDate, interval, cal.get(Calendar.DAY_OF_MONTH));
				}

				Date until = rec.getUntil();
				int count = rec.getCount();

				if(until != null){

					if(c.getInt(8) == 1){
						recurrence.setEndDate(convertTimeDifferentTimezone(until.getTime(), "UTC"));
					}else{
						recurrence.setEndDate(until);
					}

				}else if(count != 0 && count != -1){
					recurrence.setNumberOfOccurrences(count);
				}
			}
			else if(rec.getFrequency().equals("YEARLY")){

				Calendar cal = Calendar.getInstance();
				cal.setTime(startDate);
				// The month and day come from the start date. No interval is passed to the yearly
				// pattern.
				recurrence = new Recurrence.YearlyPattern(startDate, getMonth(cal.get(Calendar.MONTH)), cal.get(Calendar.DAY_OF_MONTH));

				Date until = rec.getUntil();
				int count = rec.getCount();

				if(until != null){

					if(c.getInt(8) == 1){
						recurrence.setEndDate(convertTimeDifferentTimezone(until.getTime(), "UTC"));
					}else{
						recurrence.setEndDate(until);
					}

				}else if(count != 0 && count != -1){
					recurrence.setNumberOfOccurrences(count);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recurrence;
	}

	/** Returns false when the update threw, true otherwise. */
	private boolean updateEventOnServer(long eventId, Context ctx, Account exchangeAccount) {

		String[] proj = new String[]{"title", "description", "dtstart", "dtend", "eventTimezone", "duration", "eventLocation", "rrule", "allDay", "original_sync_id", "originalInstanceTime", "_id", "originalAllDay", "exdate", "categories", "_sync_id"};
		try
		{
			QuatefenSync myApp = (QuatefenSync)ctx.getApplicationContext();
			DBHelper dBHelper = myApp.getDBHelper();

			ExchangeService service = new ExchangeService();
			ExchangeCredentials credentials = new WebCredentials(exchangeAccount.getUser(), exchangeAccount.getPassword());
			service.setCredentials(credentials);
			service.setUrl(new URI(exchangeAccount.getHost()));

			Cursor c = dBHelper.queryEventTable(proj, "_id=? and deleted <> 1 ORDER BY _id", new String[]{String.valueOf(eventId)}, null);

			if(c != null && c.moveToFirst()){

				Appointment newAppointment = null;
				boolean IsReccuringEvent, IsChildEvent = false;

				if(c.getString(7) != null && c.getString(7).length() != 0){
					IsReccuringEvent = true;
				}else{
					IsReccuringEvent = false;
				}

				// Same occurrence lookup as in insertEventOnServer: the master's Instances starts,
				// its exdate starts and its exception rows' original starts, counted up to this
				// row's originalInstanceTime.
				if(c.getString(9) != null && c.getString(9).length() != 0){
					IsChildEvent = true;

					Cursor cursor = dBHelper.queryEventTable(proj, "_sync_id=?", new String[]{c.getString(9)}, null);

					if(cursor != null && cursor.moveToFirst()){

						String sRecurringMasterId = c.getString(9);

						Cursor cur = dBHelper.queryFromTables(new String[]{"begin"}, "event_id=?", new String[]{cursor.getString(11)}, "begin", "Instances");

						ArrayList<Long> originalInstances = new ArrayList<Long>();

						if(cur != null && cur.moveToFirst()){
							do{
								originalInstances.add(cur.getLong(0));
							}while(cur.moveToNext());
						}

						String exdates = cursor.getString(13);

						if(exdates != null && exdates.length() != 0){

							String[] exdatesArray = exdates.split(",");
							for(String s : exdatesArray){
								originalInstances.add(Long.parseLong(s));
							}
						}
						cur = dBHelper.queryFromTables(new String[]{"originalInstanceTime"}, "original_sync_id=?", new String[]{sRecurringMasterId}, null, "Events");
						if(cur != null && cur.moveToFirst()){
							do{
								originalInstances.add(cur.getLong(0));
							}while(cur.moveToNext());
						}

						// 1-based index of the occurrence within the series. Sorted, each start
						// once: a locally deleted exception's start is both in the master's exdate
						// and in its own row until that row is removed.
						originalInstances = new ArrayList<Long>(new TreeSet<Long>(originalInstances));
						// Example: sorted starts 100, 200, 300 and an originalInstanceTime of 200
						// give i = 2.
						int i = 1;
						long originalInstanceTime = c.getLong(10);
						Iterator<Long> iterator = originalInstances.iterator();

						while(iterator.hasNext()){
							if(iterator.next() < originalInstanceTime){
								i++;
							}else{
								break;
							}
						}
						newAppointment = Appointment.bindToOccurrence(service, new ItemId(sRecurringMasterId), i);
					}

				}else{
					// A row that is not an exception is bound by the server id stored in its
					// _sync_id.
					newAppointment = Appointment.bind(service, new ItemId(c.getString(15)));
				}

				newAppointment.setSubject(c.getString(0));

				String desc;
				if(c.getString(1) == null){
					desc = "";
				}else{
					desc = c.getString(1);
				}
				newAppointment.setBody(MessageBody.getMessageBodyFromText(desc.replaceAll("\n", "<br>")));

				newAppointment.setStart(new Date(c.getLong(2)));
				newAppointment.setEnd(new Date(c.getLong(3)));
				newAppointment.setLocation(c.getString(6));

				TimeZoneDefinition timeZoneDefinition = TimezoneMapping.getTimeZoneFromTimeZoneId(c.getString(4));

				if(timeZoneDefinition != null){
					newAppointment.setStartTimeZone(timeZoneDefinition);
					newAppointment.setEndTimeZone(timeZoneDefinition);
				}

				Date startDate;
				Date EndDate;
				// All-day ends follow the same path as in insertEventOnServer, with the device
				// default zone id passed in place of "UTC".
				if(c.getInt(8) == 1){
					newAppointment.setIsAllDayEvent(true);
					startDate = convertTimeDifferentTimezone(c.getLong(2), TimeZone.getDefault().getID());

					if(IsReccuringEvent){

						Dur dur = new Dur(c.getString(5));

						long diffSeconds = dur.getSeconds() * 1000;
						long diffMinutes = dur.getMinutes() * 60 * 1000;
						long diffHours = dur.getHours() * 60 * 60 * 1000;
						long diffDays = dur.getDays() * 24 * 60 * 60 * 1000;

						Long duration = diffDays + diffHours + diffMinutes + diffSeconds;

						EndDate = convertTimeDifferentTimezone(c.getLong(2) + duration, TimeZone.getDefault().getID());

					}else{
						EndDate = convertTimeDifferentTimezone(c.getLong(3), TimeZone.getDefault().getID());

					}

					newAppointment.setStart(startDate);
					newAppointment.setEnd(EndDate);
				}else{
					newAppointment.setIsAllDayEvent(false);
					startDate = new Date(c.getLong(2));

					if(IsReccuringEvent){

						Dur dur = new Dur(c.getString(5));

						long diffSeconds = dur.getSeconds() * 1000;
						long diffMinutes = dur.getMinutes() * 60 * 1000;
						long diffHours = dur.getHours() * 60 * 60 * 1000;
						long diffDays = dur.getDays() * 24 * 60 * 60 * 1000;

						Long duration = diffDays + diffHours + diffMinutes + diffSeconds;

						EndDate = new Date(c.getLong(2) + duration);

					}else{
						EndDate = new Date(c.getLong(3));
					}

					newAppointment.setStart(startDate);
					newAppointment.setEnd(EndDate);
				}

				if(IsReccuringEvent){
					Recurrence rec = getRecurrenceFromRRULE(c, new Date(c.getLong(2)));
					newAppointment.setRecurrence(rec);
				}

				String[] rem_proj = new String[]{"minutes"};

				// As on insert, only the first reminder is sent.
				int[] reminders = dBHelper.getReminderDetails(rem_proj, eventId);

				if(reminders != null && reminders.length != 0){
					newAppointment.setIsReminderSet(true);
					newAppointment.setReminderMinutesBeforeStart(reminders[0]);
				}

				if(IsChildEvent){
					newAppointment.update(ConflictResolutionMode.AutoResolve, SendInvitationsOrCancellationsMode.SendToNone);
				}
				else{
					newAppointment.update(ConflictResolutionMode.AutoResolve, SendInvitationsOrCancellationsMode.SendToNone);
				}
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes the server item behind a local row, moving it to Deleted Items. A row without
	 * original_sync_id is bound by its own _sync_id, and one without a _sync_id sends nothing. An
	 * exception row is bound as the occurrence of its master at its 1-based position. Returns true
	 * unless an exception is thrown.
	 */
	private boolean deleteEventOnServer(long eventId, String syncId, Context ctx, Account exchangeAccount) {
		try
		{
			ExchangeService service = new ExchangeService();
			ExchangeCredentials credentials = new WebCredentials(exchangeAccount.getUser(), exchangeAccount.getPassword());
			service.setCredentials(credentials);
			service.setUrl(new URI(exchangeAccount.getHost()));

			QuatefenSync myApp = (QuatefenSync)ctx.getApplicationContext();
			DBHelper dBHelper = myApp.getDBHelper();

			// Column indexes: 0 original_sync_id, 1 originalInstanceTime, 2 _id, 3 _sync_id, 4
			// exdate.
			String[] proj = new String[]{"original_sync_id", "originalInstanceTime", "_id", "_sync_id", "exdate"};

			Cursor c = dBHelper.queryEventTable(proj, "_id=?", new String[]{String.valueOf(eventId)}, null);

			if(c != null && c.moveToFirst() && (c.getString(0) == null || c.getString(0).length() == 0)){
				// A row never pushed has no server item to delete.
				if(c.getString(3) != null){
					Appointment newAppointment = Appointment.bind(service, new ItemId(c.getString(3)));
					newAppointment.delete(DeleteMode.MoveToDeletedItems);
				}
			}
			else{
				// Finds the master row whose _sync_id is this row's original_sync_id.
				Cursor cursor = dBHelper.queryEventTable(proj, "_sync_id=?", new String[]{c.getString(0)}, null);

				if(cursor != null && cursor.moveToFirst()){

					String sRecurringMasterId = cursor.getString(3);

					Cursor cur = dBHelper.queryFromTables(new String[]{"begin"}, "event_id=?", new String[]{cursor.getString(2)}, "begin", "Instances");

					ArrayList<Long> originalInstances = new ArrayList<Long>();

					// Unlike the insert and update paths, the exdate and exception starts are
					// gathered, and the delete is sent, only when the master has at least one
					// Instances row.
					if(cur != null && cur.moveToFirst()){
						do{
							originalInstances.add(cur.getLong(0));
						}while(cur.moveToNext());

						String exdates = cursor.getString(4);

						if(exdates != null && exdates.length() != 0){

							String[] exdatesArray = exdates.split(",");
							for(String s : exdatesArray){
								originalInstances.add(Long.parseLong(s));
							}
						}
						// The exception rows' original starts, deleted from Instances by the pull.
						cur = dBHelper.queryFromTables(new String[]{"originalInstanceTime"}, "original_sync_id=?", new String[]{sRecurringMasterId}, null, "Events");
						if(cur != null && cur.moveToFirst()){
							do{
								originalInstances.add(cur.getLong(0));
							}while(cur.moveToNext());
						}

						// 1-based index of the occurrence within the series. Sorted, each start
						// once: a locally deleted exception's start is both in the master's exdate
						// and in its own row until that row is removed.
						originalInstances = new ArrayList<Long>(new TreeSet<Long>(originalInstances));
						// Same 1-based index as in insertEventOnServer. i is one more than the
						// number of starts strictly before the row's originalInstanceTime.
						int i = 1;
						for(Long instances : originalInstances){
							if(instances >= c.getLong(1)){
								break;
							}
							i++;
						}

						Appointment newAppointment = Appointment.bindToOccurrence(service, new ItemId(sRecurringMasterId), i);

						newAppointment.delete(DeleteMode.MoveToDeletedItems);
					}
				}
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds the local row for a server appointment: sync id, calendar, title, location,
	 * plain-text description, zone, start, end and duration, with dirty 0. Returns null when
	 * loading or any conversion throws, and callers skip the item then.
	 */
	private ContentValues getEventDetails(Appointment appt, long calendarId) {

		ContentValues cv = new ContentValues();
		try{
			appt.load();
			String eventUniqeId = appt.getId().getUniqueId();

			cv.put("_sync_id", eventUniqeId);
			cv.put("calendar_id", calendarId);
			cv.put("title", appt.getSubject());
			cv.put("eventLocation", appt.getLocation());
			// The HTML body is reduced to its text with Jsoup, HTML comment markup is stripped,
			// and leading and trailing newlines are trimmed.
			String desc = Jsoup.parse(appt.getBody().toString()).text();
			desc = desc.replaceAll("<!--.*?-->", "");
			while(desc.startsWith("\n")){
				desc = desc.substring(1, desc.length());
			}
			while(desc.endsWith("\n")){
				desc = desc.substring(0, desc.lastIndexOf("\n"));
			}
			cv.put("description", desc);
			// The zone name is mapped to a Java zone. A null name, one shorter than 4 characters
			// or an unmapped one falls back to UTC, and UTC is then replaced by the device
			// default. A server zone that maps to "UTC" is therefore stored as the device zone.
			String timezone = appt.getTimeZone();
			TimeZone timeZone = TimezoneMapping.getTimeZone(timezone);
			if(timezone == null || timezone.length() < 4 || timeZone == null){
				timeZone = TimeZone.getTimeZone("UTC");
			}
			if(timeZone != null && timeZone.getID().equals("UTC")){
				timeZone = TimeZone.getDefault();
			}
			cv.put("eventTimezone", timeZone.getID());
			// dirty 0 means that a pulled update also clears the local dirty flag of the row it
			// overwrites.
			cv.put("dirty", 0);

			// All-day ends are stored as midnight UTC of their day in the event zone; timed ends
			// keep their instant.
			if(appt.getIsAllDayEvent()){
				cv.put("allDay", 1);
				cv.put("dtstart", convertTime(appt.getStart(), timeZone).getTime());
				cv.put("dtend", convertTime(appt.getEnd(), timeZone).getTime());
			}else{
				cv.put("allDay", 0);
				cv.put("dtstart", convertTimeToUTC(appt.getStart()).getTime());
				cv.put("dtend", convertTimeToUTC(appt.getEnd()).getTime());
			}

			TimeSpan span = appt.getDuration();

			// The duration is split into days, hours, minutes and seconds. Example: 90 minutes,
			// 5,400,000 ms, give 0 days, 1 hour, 30 minutes and 0 seconds, stored as ical4j's
			// duration text such as "PT1H30M".
			long diffSeconds = span.getTotalMilliseconds()/ 1000 % 60;
			long diffMinutes = span.getTotalMilliseconds() / (60 * 1000) % 60;
			long diffHours = span.getTotalMilliseconds() / (60 * 60 * 1000) % 24;
			long diffDays = span.getTotalMilliseconds() / (24 * 60 * 60 * 1000);

			net.fortuna.ical4j.model.Dur dur = new net.fortuna.ical4j.model.Dur((int)diffDays, (int)diffHours, (int)diffMinutes, (int)diffSeconds);
			Duration duration = new Duration();
			duration.setDuration(dur);
			cv.put("duration", duration.getValue());

			return cv;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Linear scan by unique id. An item whose id cannot be read is logged and skipped.
	 */
	private boolean isAllReadyAdded(ArrayList<Appointment> events, String eventId) {

		Iterator<Appointment> iter = events.iterator();
		while (iter.hasNext()) {
			try {
				if (iter.next().getId().getUniqueId().equals(eventId)) {
					return true;
				}
			} catch (ServiceLocalException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Builds RRULE text from an EWS pattern, with each part ending in ";". Yearly patterns carry
	 * BYMONTH and INTERVAL=1. Monthly ones carry BYMONTHDAY from the start date, or BYDAY with the
	 * week index. Weekly: if the days' text is "Monday,Wednesday", interval 2 and 10 occurrences
	 * give "FREQ=WEEKLY;BYDAY=MO,WE;INTERVAL=2;COUNT=10;".
	 */
	private String createRRULE(Recurrence rec) throws Exception {
		// RRULE value
		String rrule = null;

		if (rec instanceof Recurrence.DailyPattern) {
			rrule = "FREQ=DAILY;";

			Recurrence.DailyPattern temp = (Recurrence.DailyPattern)rec;
			rrule += "INTERVAL=" + temp.getInterval() + ";";
		} else if (rec instanceof Recurrence.WeeklyPattern) {
			Recurrence.WeeklyPattern temp = (Recurrence.WeeklyPattern)rec;

			rrule = "FREQ=WEEKLY;";
			rrule += "BYDAY=" + convertToRRULEByDay(temp.getDaysOfTheWeek().toString()) + ";";
			rrule += "INTERVAL=" + temp.getInterval() + ";";
		} else if (rec instanceof Recurrence.MonthlyPattern) {
			rrule = "FREQ=MONTHLY;";

			Recurrence.MonthlyPattern temp = (Recurrence.MonthlyPattern)rec;

			// Date.getDate gives the start's day of the month in the device default zone.
			rrule += "BYMONTHDAY=" + temp.getStartDate().getDate() + ";";
			rrule += "INTERVAL=" + temp.getInterval() + ";";
		} else if (rec instanceof Recurrence.RelativeMonthlyPattern) {
			Recurrence.RelativeMonthlyPattern temp = (Recurrence.RelativeMonthlyPattern)rec;
			rrule = "FREQ=MONTHLY;";
			// The index comes before the day code, so the Second Tuesday gives "BYDAY=2TU;".
			rrule += "BYDAY=" + convertDayofTheWeekToIndex(temp.getDayOfTheWeekIndex()) + convertToRRULEByDay(temp.getDayOfTheWeek().toString()) + ";";
			rrule += "INTERVAL=" + temp.getInterval() + ";";
		} else if (rec instanceof Recurrence.YearlyPattern) {
			rrule = "FREQ=YEARLY;";

			Recurrence.YearlyPattern temp = (Recurrence.YearlyPattern)rec;

			rrule += "BYMONTH=" + convertMonthToIndex(temp.getMonth()) + ";";
			rrule += "INTERVAL=1;";
		} else if (rec instanceof Recurrence.RelativeYearlyPattern) {
			rrule = "FREQ=YEARLY;";

			Recurrence.RelativeYearlyPattern temp = (Recurrence.RelativeYearlyPattern)rec;

			rrule += "BYMONTH=" + convertMonthToIndex(temp.getMonth()) + ";";
			rrule += "BYDAY=" + convertDayofTheWeekToIndex(temp.getDayOfTheWeekIndex()) + convertToRRULEByDay(temp.getDayOfTheWeek().toString()) + ";";
			rrule += "INTERVAL=1;";
		}

		// A number of occurrences other than null or 0 gives COUNT. Otherwise an end date, when
		// the pattern has one, gives UNTIL, and with neither the rule has no limit.
		if(rec.getNumberOfOccurrences()==null || rec.getNumberOfOccurrences() == 0 ){
			if (rec.hasEnd()) {
				Date endDate = rec.getEndDate();

				if (endDate != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'",Locale.getDefault());
					String until = sdf.format(endDate);
					rrule += "UNTIL=" + until + ";";
				}
			}
		}else{
			rrule += "COUNT=" + rec.getNumberOfOccurrences() + ";";
		}

		return rrule;
	}

	/**
	 * exchange-ws-api reads EWS times as UTC instants already, so the instant is kept as it is,
	 * whatever the device zone.
	 */
	private Date convertTimeToUTC(Date date){
		return date;
	}

	/**
	 * Shifts the instant by the zone's raw offset plus its DST savings, whether or not daylight
	 * time applies at that moment. It then reads the calendar day in UTC and returns midnight UTC
	 * of that day. Example with a +9h zone and no DST: 16:00 UTC shifts to 01:00 the next day,
	 * so the result is the next day's midnight UTC.
	 */
	private Date convertTime(Date date, TimeZone timeZone){

		Date newdate = new Date(date.getTime() + timeZone.getRawOffset() + timeZone.getDSTSavings());

		Calendar calendar =Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(newdate);
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	/**
	 * For all-day rows: formats the instant as UTC wall-clock text and re-parses it with
	 * Date(String), which reads the text in the device zone, so midnight UTC of a day becomes
	 * midnight of that day in the device zone. cal.getTime() is the same instant whatever zone
	 * cal holds. Timed rows are sent as their instants.
	 */
	private Date convertTimeDifferentTimezone(long timeinMilliseconds, String timeZoneId){

		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone(timeZoneId));
		cal.setTimeInMillis(timeinMilliseconds);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new Date(sdf.format(cal.getTime()));
	}

	/**
	 * Maps comma-separated English day names, in any letter case, to two-letter RRULE codes in
	 * input order. Names that match no day are dropped, and null input or no match at all gives
	 * null. Example: "Monday,Friday" gives "MO,FR".
	 */
	private String convertToRRULEByDay(String dayofWeek) {
		String daysOfWeek = null;
		if(dayofWeek!=null){
			String[] days = dayofWeek.split(",");

			for(String day : days){
				if(day.equalsIgnoreCase("SUNDAY")){
					if(daysOfWeek==null){
						daysOfWeek = "SU";
					}
					else{
						daysOfWeek += ",SU";
					}
				}
				else if(day.equalsIgnoreCase("MONDAY")){
					if(daysOfWeek==null){
						daysOfWeek = "MO";
					}
					else{
						daysOfWeek += ",MO";
					}
				}
				else if(day.equalsIgnoreCase("TUESDAY")){
					if(daysOfWeek==null){
						daysOfWeek = "TU";
					}
					else{
						daysOfWeek += ",TU";
					}
				}
				else if(day.equalsIgnoreCase("WEDNESDAY")){
					if(daysOfWeek==null){
						daysOfWeek = "WE";
					}
					else{
						daysOfWeek += ",WE";
					}
				}
				else if(day.equalsIgnoreCase("THURSDAY")){
					if(daysOfWeek==null){
						daysOfWeek = "TH";
					}
					else{
						daysOfWeek += ",TH";
					}
				}
				else if(day.equalsIgnoreCase("FRIDAY")){
					if(daysOfWeek==null){
						daysOfWeek = "FR";
					}
					else{
						daysOfWeek += ",FR";
					}
				}
				else if(day.equalsIgnoreCase("SATURDAY")){
					if(daysOfWeek==null){
						daysOfWeek = "SA";
					}
					else{
						daysOfWeek += ",SA";
					}
				}
			}
		}
		return daysOfWeek;
	}

	/**
	 * First to Fourth give "1" to "4" and Last gives "-1", the prefix used in BYDAY; any other
	 * index gives null.
	 */
	private String convertDayofTheWeekToIndex(DayOfTheWeekIndex per) {
		String dayOfIndex = null;
		if(per.equals(DayOfTheWeekIndex.First))
		{
			dayOfIndex = "1";
		}
		else if(per.equals(DayOfTheWeekIndex.Second))
		{
			dayOfIndex = "2";
		}
		else if(per.equals(DayOfTheWeekIndex.Third))
		{
			dayOfIndex = "3";
		}
		else if(per.equals(DayOfTheWeekIndex.Fourth))
		{
			dayOfIndex = "4";
		}
		else if(per.equals(DayOfTheWeekIndex.Last))
		{
			dayOfIndex = "-1";
		}
		return dayOfIndex;
	}

	/**
	 * January to December give "1" to "12", the BYMONTH value.
	 */
	private String convertMonthToIndex(Month month) {
		String dayOfIndex = null;
		if(month.equals(Month.January))
		{
			dayOfIndex = "1";
		}
		else if(month.equals(Month.February))
		{
			dayOfIndex = "2";
		}
		else if(month.equals(Month.March))
		{
			dayOfIndex = "3";
		}
		else if(month.equals(Month.April))
		{
			dayOfIndex = "4";
		}
		else if(month.equals(Month.May))
		{
			dayOfIndex = "5";
		}
		else if(month.equals(Month.June))
		{
			dayOfIndex = "6";
		}
		else if(month.equals(Month.July))
		{
			dayOfIndex = "7";
		}
		else if(month.equals(Month.August))
		{
			dayOfIndex = "8";
		}
		else if(month.equals(Month.September))
		{
			dayOfIndex = "9";
		}
		else if(month.equals(Month.October))
		{
			dayOfIndex = "10";
		}
		else if(month.equals(Month.November))
		{
			dayOfIndex = "11";
		}
		else if(month.equals(Month.December))
		{
			dayOfIndex = "12";
		}

		return dayOfIndex;
	}

	/**
	 * Takes the 0-based month of Calendar.MONTH: 0 gives January and 11 gives December. Any other
	 * value throws ArrayIndexOutOfBoundsException.
	 */
	private Month getMonth(int i) {
		Month[] months = new Month[]{Month.January, Month.February, Month.March, Month.April, Month.May, Month.June,
				Month.July, Month.August, Month.September, Month.October, Month.November, Month.December};
		return months[i];
	}
}
