/*
 * Copies Moves daily activity summaries into a local calendar as one all-day event per day.
 * doSyncCalendar checks the network, fetches summaries over HTTP with getMovesSummary, maps the
 * calendar's existing events by _sync_id, then updates or inserts an event for each day and
 * finally trims the calendar to 1000 events. The access token is refreshed before the request when
 * the stored expiry is within 10 days, and again on a 401 response. The expiry and refresh token
 * are kept in QuatefenPreferences, written by setAccessExpiryInPreference and read by
 * isRefreshTokenNeeded. getCalendarId and createCalendar create the calendar row and its Services
 * row on first use.
 */
package jp.co.quatefen.moves;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.sync.QuatefenSync;
import jp.co.quatefen.sync.MovesLoginActivity;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.QuatefenPreferences;
import jp.co.quatefen.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MovesCore {

	

	public MovesCore()
	{
		
		
	}
	
	
	
	
	
	/***
	 * This method gets the calendarID from a given account, and creates a 
	 * new one in case it doesn't exist
	 * @param acc account in question
	 * @param context App context
	 * @return calendarID 
	 * @throws Exception
	 */
	public long getCalendarId(Account acc, Context context) throws Exception {
		QuatefenSync app = (QuatefenSync) (context.getApplicationContext());
		DBHelper dbHelper = app.getDBHelper();
		long calID = acc.getCalendarId();
		// An id of -1 means no calendar has been created yet. The new id is written back to the
		// Accounts row matched by name, user and host, so later calls reuse it.
		if (calID == -1) {
			
			// The account name is URL-decoded as UTF-8 before it becomes the calendar name.
			calID = createCalendar(acc, context, String.valueOf(URLDecoder.decode(acc.getName(),"utf-8"))); 
			ContentValues contentvalues = new ContentValues();
			contentvalues.put("calendarid", calID);
			String[] whereArgs = new String[] { acc.getName(), acc.getUser(), acc.getHost() };
			dbHelper.updateTables(contentvalues, "calendarname=? and username=? and host=?", whereArgs, "Accounts");
		}
		return calID;
	}
	
	
	private static final String MOVES_CALENDAR_METADATA_ACCOUNT_TYPE = "jp.co.quatefen.sync.moves";
	private static final String MOVES_CALENDAR_METADATA_SERVICE_ID = "jp.co.quatefen.moves";
	
	public long createCalendar(Account jortecalAcc, Context context,
			String strname) throws Exception {
		
		String UTF_8 = "utf-8";
		
		ContentValues cv = new ContentValues();
		cv.put("account_name", jortecalAcc.getUser());
		cv.put("account_type", MOVES_CALENDAR_METADATA_ACCOUNT_TYPE);
		cv.put("name", String.valueOf(URLDecoder.decode(jortecalAcc.getName(),
				UTF_8)));
		if (!Locale.JAPAN.equals(Locale.getDefault())
				&& !Locale.JAPANESE.equals(Locale.getDefault()))
			cv.put("calendar_displayName", "Moves");
		else
			cv.put("calendar_displayName", "Moves");

		cv.put("calendar_color", -6467420); // keeping static
		cv.put("calendar_access_level", 200);
		cv.put("ownerAccount", jortecalAcc.getUser());
		cv.put("visible", 1);
		cv.put("sync_events", 1);
		// The calendar takes the device's default time zone.
		cv.put("calendar_timezone", Calendar.getInstance().getTimeZone().getID());
		cv.put("_sync_id",
				String.valueOf(URLDecoder.decode(jortecalAcc.getName(), UTF_8)));
		cv.put("service_id", MOVES_CALENDAR_METADATA_SERVICE_ID);

		QuatefenSync app = (QuatefenSync) context.getApplicationContext();
		DBHelper dbHelper = app.getDBHelper();
		// The calendar must be inserted first because its returned id links the Services row
		// below.
		long calid = dbHelper.insertCalendar(cv);
		cv = new ContentValues();

		// The language is "ja" when the default locale is Japan or Japanese, otherwise "en".
		if (!Locale.JAPAN.equals(Locale.getDefault())
				&& !Locale.JAPANESE.equals(Locale.getDefault())) {
			cv.put("service_name","Moves");
			cv.put("language", "en");
		} else {
			cv.put("service_name","Moves");
			cv.put("language", "ja");
		}
		cv.put("service_id", MOVES_CALENDAR_METADATA_SERVICE_ID);
		cv.put("calendarid", calid);
		dbHelper.insertToTables(cv, "Services");
		return calid;
	}
	
	
	/***
	 * This method is responsible for downloading and performing a sync of all
	 * the activities in moves account to QuatefenCal
	 * @param acc account in question
	 * @param calID calendar ID
	 * @param ctx context of application
	 */
	public void doSyncCalendar(Account acc,long calID, Context ctx) throws UnknownHostException,
			Exception {

		if (!Utilities.isConnectedToNet(ctx))
			throw new UnknownHostException();
		// The account's protocol field holds the distance unit: "km", in any case, selects
		// kilometres and anything else selects miles.
		boolean isUnitsInKM = acc.getProtocol().equalsIgnoreCase(
				MV_SummaryList.MOVES_DST_UNIT_KM);

		ArrayList<MV_SummaryList> summaryList;

		summaryList =
				getMovesSummary(acc.getHome(),acc.getHost(), acc.getPassword(), ctx);

		// A null list comes from a non-200, non-401 response or a body that is not a JSON array,
		// and the sync is aborted.
		if (summaryList == null)
			throw new Exception();
		
		//calendar_id
		String[] whereArgs = new String[] { String.valueOf(calID)};

		// Maps each existing event's _sync_id to its row id, so each day can be matched to an
		// event already stored.
		HashMap<String, Integer> eventsdata = new HashMap<String, Integer>();
		String[] projection = new String[] { "_id", "_sync_id" };
		QuatefenSync app = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = app.getDBHelper();

		Cursor cursor = dbHelper.queryEventTable(projection, "calendar_id = ?",
				whereArgs, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String sync_id = cursor.getString(1);
				int _id = (cursor.getInt(0));
				// If two rows share a _sync_id, the later row's id replaces the earlier one in the
				// map.
				eventsdata.put(sync_id, _id);
			} while (cursor.moveToNext()); // processing with each event
		}
		if (cursor != null) cursor.close();

		
		for (MV_SummaryList mv_SummaryList : summaryList) {
			if (mv_SummaryList == null)
				continue;
			mv_SummaryList.desc = mv_SummaryList
					.getDescription(mv_SummaryList.summaries, ctx, isUnitsInKM);
			// A day with no walking, running or cycling entry creates no event, and an existing
			// event for that day is left as it is.
			if (mv_SummaryList.desc == null || mv_SummaryList.desc.length() == 0) {
				continue;
			}
			
			mv_SummaryList.titile = mv_SummaryList
					.getTitile(mv_SummaryList.summaries, ctx, isUnitsInKM);
			// The day's yyyyMMdd date is the event's sync id, giving one event per day across
			// syncs.
			String source_id = mv_SummaryList.date;
			// Example: "20140315" gives midnight UTC of that day in milliseconds; an unparseable
			// date falls back to the current time.
			String startDate = getTimeInMillis(mv_SummaryList.date,
					MV_SummaryList.DATEFORMAT).toString();

			ContentValues jortecalData = new ContentValues();
			jortecalData.clear();
			jortecalData.put("_sync_id",source_id);
			jortecalData.put("calendar_id", calID);
			jortecalData.put("title", mv_SummaryList.titile);
			jortecalData.put("description", mv_SummaryList.desc);
			// The event is all-day in UTC, with start equal to end and zero duration.
			jortecalData.put("eventTimezone", "UTC");
			jortecalData.put("dtstart", startDate);
			jortecalData.put("allDay", 1);
			jortecalData.put("dtend", startDate);
			jortecalData.put("duration", 0);
			jortecalData.put("hasExtendedProperties", 0);

			if (eventsdata.containsKey(source_id)) {
				long eventId = eventsdata.get(source_id);
				dbHelper.updateEvents(jortecalData, eventId, ctx);
				eventsdata.remove(source_id);
			} else {
				dbHelper.insertEvents(jortecalData, ctx);
			}
			
		}
		// keep only the newest 1000 events of this calendar
		deleteOldCheckins( calID, ctx);

	}
	
	
	public static Long getTimeInMillis(String Date, String Dformat)
	{
		// Locale.US makes the digit parsing independent of the device locale, and UTC matches the
		// events' UTC all-day time zone.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(Dformat, Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    Date d = null;
    try {
        d = dateFormatter.parse(Date);
    } catch (Exception e) { 
    	e.printStackTrace();
        d = new Date(); // in case error occurs, provide current date time by default
    }
   return d.getTime();
	}
	
	
	/***
	 * This method starts the communication with Moves to fetch activity data,
	 * and returns a list of MV_SummaryList objects
	 * @param homeURL path of the summary resource
	 * @param hostURL host url
	 * @param strtockenVal access token
	 * @param ctx context
	 * @return returns a list of summaries
	 * @throws Exception
	 */
	public  ArrayList<MV_SummaryList> getMovesSummary(String homeURL , String hostURL, String strtockenVal,
			Context ctx) throws Exception {
		
		// A token from a proactive refresh replaces the stored one; a null or empty result keeps
		// the token passed in.
		String newAccesstoken = refreshAccessTokenIfNeeded(ctx);
		String accessToken = strtockenVal;
		if(newAccesstoken!= null && newAccesstoken.length()>0)
		{
			accessToken = newAccesstoken;
		}
		
		
		
		String targetURL = hostURL + homeURL;
		HttpURLConnection con = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("access_token", accessToken);
		// Each request asks for the past 31 days of summaries.
		params.put("pastDays", "31");
		URL url = new URL(targetURL + "?" + Utilities.encodeUrl(params));
		con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("GET");
		con.setDoInput(true);
		con.connect();
		
		// A 401 refreshes the token whatever its stored expiry, and the request is repeated only if
		// the refresh returns a new token. The retried response code is not checked. If no new
		// token is obtained, the 401 connection is read below, and HttpURLConnection throws an
		// IOException for statuses of 400 and above.
		if (con.getResponseCode() == 401) // unauthusorized user, means access tocken wrong or expires
		{
			newAccesstoken = MovesLoginActivity.refreshAccessToken(ctx);
			if(newAccesstoken!= null && newAccesstoken.length()>0)
			{
				accessToken = newAccesstoken;
				targetURL = hostURL + homeURL;
				params = new HashMap<String, String>();
				params.put("access_token", accessToken);
				params.put("pastDays", "31");
				url = new URL(targetURL + "?" + Utilities.encodeUrl(params));
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				con.setDoInput(true);
				con.connect();
			}
		}
		else if (con.getResponseCode()!=200) // any other unsuccessful response
		{
			
			Log.e(getClass().getCanonicalName(), "getMovesSummary() : HTTP Response not success. Bad Request.");
			return null;
		}
		String response = Utilities.readStream(con.getInputStream());
		// Only a top-level JSON array produces a list; any other value leaves it null. Array
		// elements that are not objects are skipped.
		Object json = new JSONTokener(response).nextValue();
		ArrayList<MV_SummaryList> list = null;
		if(json instanceof JSONArray){
			JSONArray array = (JSONArray) json;
			list = new ArrayList<MV_SummaryList>();
	         if(array != null){
	             JSONObject summary = null;
	                
	                for(int i = 0; i < array.length(); i++){
	                    summary = array.optJSONObject(i);
	                    if(null != summary){
	                    	list.add(MV_SummaryList.parse(summary));
	                    }
	                }
	            }   
		}
		
		return list;
	}
	
	
	public String refreshAccessTokenIfNeeded(Context ctx)
	{
		String strNewTocken = null;
		if(isRefreshTokenNeeded(ctx))
		{
			strNewTocken = MovesLoginActivity.refreshAccessToken(ctx);
		}
		
		return strNewTocken;
		
	}
	
	public static void setAccessExpiryInPreference(String expires_in ,String refresh_token, Context ctx )
	{
		try
		{
			// expires_in is in seconds: "3600" stores now plus one hour in milliseconds. A
			// non-numeric value throws, which is caught, so neither the expiry nor the refresh
			// token is stored.
			int secondToExpire = Integer.parseInt(expires_in);
			Calendar expiryTime = Calendar.getInstance();
			expiryTime.add(Calendar.SECOND, secondToExpire);
			String expiresInMillis = String.valueOf(expiryTime.getTimeInMillis());
			// The context is set before each preference call, as the same pattern is used in
			// isRefreshTokenNeeded.
			QuatefenPreferences.setContext(ctx);
			
			QuatefenPreferences.setPreference("moves_access_expires", expiresInMillis);
			QuatefenPreferences.setPreference("moves_refresh_tocken", refresh_token);
			
		}catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}
	
	public static boolean isRefreshTokenNeeded(Context ctx)
	{
		// A refresh is assumed unless a stored expiry parses and is far enough away, so a missing
		// or unreadable expiry leads to a refresh.
		boolean refreshNeeded = true ;
		try
		{
			QuatefenPreferences.setContext(ctx);
			String expiresInMillis_String = QuatefenPreferences.getPreference("moves_access_expires");
			long expiresInMillis = Long.parseLong(expiresInMillis_String);
			Calendar expiryTime = Calendar.getInstance();
			expiryTime.setTimeInMillis(expiresInMillis);
			// Example: an expiry on the 31st gives a threshold on the 21st. No refresh is needed
			// while the threshold is not before now, including the exact same instant.
			expiryTime.add(Calendar.DAY_OF_MONTH, -10); //check if  10 days to expire.
			
			if(!expiryTime.before(Calendar.getInstance()))
			{
				refreshNeeded = false;
			}
		}
		catch (Exception e) {
			
		}
		
		return refreshNeeded;
	}
	
	
	private void removeLocalEvent(int eventid,Context ctx, long calID )
	{
		QuatefenSync app = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = app.getDBHelper();
		// The row is deleted by its event id alone; calID is not used.
		dbHelper.deleteEvent(eventid);
		
	}
	
	private void deleteOldCheckins(long calID,Context ctx) {
		String[] whereArgs = new String[] { String.valueOf(calID) };
		String[] projection = new String[] { "_id" };
		QuatefenSync app = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = app.getDBHelper();
		Cursor cursor = dbHelper.queryEventTable(projection, "calendar_id = ?",
				whereArgs, "dtstart ASC");

		// With no events in the calendar there is nothing to trim.
		if (cursor == null || !cursor.moveToFirst()) {
			if (cursor != null) cursor.close();
			return;
		}
		
		// Rows are ordered by dtstart ascending, so with 1005 events the 5 earliest-starting ones
		// are deleted and the latest 1000 remain.
		int rowToRemove = cursor.getCount() - 1000;
		
		if(rowToRemove > 0)
		{		 
			do{
			
				int	eventid = cursor.getInt(0);
				removeLocalEvent(eventid, ctx, calID);
				// The loop stops once the excess is removed or the cursor runs out.
				rowToRemove--;
				
			}
			while (cursor.moveToNext() && rowToRemove > 0);			
		
		}
		cursor.close();
		
	}
	
}
