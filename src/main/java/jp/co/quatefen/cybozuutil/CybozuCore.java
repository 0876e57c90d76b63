/*
 * Talks to a Cybozu SOAP endpoint and mirrors one user's schedule into the app's local calendar
 * tables. getUserLoginDetails sends a login request and returns an Account. getCalendarId and
 * createCalendar make sure a local calendar and its Services row exist, writing a new id back to
 * the Accounts table. doSyncCalendar fetches events in chunks of up to 12 months through
 * getUserSchedules, matches them to local events by sync id and start time, updates or inserts
 * each one, and deletes the local ones left unmatched. Request XML comes from two private
 * builders; responses go through CybozuLoginParser and CybozuScheduleParser, and all storage goes
 * through the DBHelper held by the QuatefenSync application.
 */
package jp.co.quatefen.cybozuutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.caldavutil.Preferences;
import jp.co.quatefen.sync.QuatefenSync;
import jp.co.quatefen.sync.R;
import jp.co.quatefen.util.DBHelper;

import net.fortuna.ical4j.model.property.Duration;

import org.apache.commons.lang.StringEscapeUtils;

public class CybozuCore {

	public static final String TAG = "CybozuCore";
	
	
	public static final String CYBOZUAPI_LOGIN_SERVICE = "Base";
	public static final String CYBOZUAPI_LOGIN_METHOD = "BaseGetUsersByLoginName";
	public static final String CYBOZUAPI_SCHEDULE_SERVICE = "Schedule";
	public static final String CYBOZUAPI_SCHEDULE_METHOD = "ScheduleGetEventsByTarget";
	
	public static final String[] LICENCE_ERROR_TYPES = new String[]{"GRN_CBPAPI_63006","19107"};
	public static final String LICENCE_ERROR_MESSAGE = "ライセンスの有効期限を過ぎています。";
	
	/**
	 * Product types passed to callSoapApi; the URL checks below pick them by index, so reordering
	 * this array changes which type each URL pattern maps to.
	 */
	public static final String[] CYBOZUTYPES = new String[]{"Office", "Garoon", "GaroonCloud"};
	
	/**
	 * 
	 * @param username user name
	 * @param password password
	 * @param url domain url
	 * @return return a Quatefen Account object if the method executes successfully, otherwise return null
	 */
	public Account getUserLoginDetails(String username,String password, String url){
		CybozuUtil util =new CybozuUtil();
		Account user = null;
		String type ="";
		
		// The URL decides the product type, tested in this order so the first matching fragment
		// wins: "/ag." gives Office, "/grn." gives Garoon, ".cybozu.com/g/" gives GaroonCloud; any
		// other URL returns null before a request is built.
		if(url.indexOf("/ag.")>= 0){
			type = CYBOZUTYPES[0];
		}
		else if( url.indexOf("/grn.")>= 0){
			type = CYBOZUTYPES[1];
		}
		else if( url.indexOf(".cybozu.com/g/")>= 0){
			type = CYBOZUTYPES[2];
		}
		else{
			Log.d(TAG, "cant use cybozu api");
			return null;
		}
		
		
		// A single trailing '?' is dropped, so the URL is both called and saved as the host
		// without it.
		if(url.charAt(url.length()-1) =='?'){
			url = url.substring(0,url.length()-1);
		}
		
		
		String requestBody = getRequestBodyForLogin(username, password);
		String reponse;
		try {
			// Any exception from the call or the parser is caught below, so the caller sees null,
			// the same as for a null response or an unparsed user.
			reponse = util.callSoapApi(url, requestBody, type, CYBOZUAPI_LOGIN_SERVICE, CYBOZUAPI_LOGIN_METHOD);
			
			if(reponse == null){
				Log.d(TAG, "Failure responcse from server");
			}else{
				CybozuLoginParser loginParser = new CybozuLoginParser();
				user = loginParser.parse(reponse);
				// The parsed account gets the trimmed URL as host and the plain password, which
				// doSyncCalendar later passes back to getUserSchedules.
				if(user !=null){ 
					user.setHost(url);
					user.setPassword(password);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}
	
	/**
	 * 
	 * @param url
	 * @param username 
	 * @param password
	 * @param userId
	 * @return an ArrayList of schedules When the Function Runs succesfully, otherwise returns null
	 * @throws UnknownHostException 
	 */
	public ArrayList<CybozuScheduleDetails> getUserSchedules(String url,String username, String password, String userId, Context ctx, long start_date, long end_date) throws UnknownHostException, Exception{
		CybozuUtil util =new CybozuUtil();
		ArrayList<CybozuScheduleDetails>  schedules = null;
		String type ="";
		
		// Same URL-to-type mapping and '?' trimming as getUserLoginDetails; an unrecognised URL
		// returns null, which doSyncCalendar turns into an exception.
		if(url.indexOf("/ag.")>= 0){
			type = CYBOZUTYPES[0];
		}
		else if( url.indexOf("/grn.")>= 0){
			type = CYBOZUTYPES[1];
		}
		else if( url.indexOf(".cybozu.com/g/")>= 0){
			type = CYBOZUTYPES[2];
		}
		else{
			Log.d(TAG, "cant use cybozu api");
			return null;
		}
		
		if(url.charAt(url.length()-1) =='?'){
			url = url.substring(0,url.length()-1);
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(start_date);
		// Both bounds go through getFormattedTime and then lose every "Z" character, so the
		// schedule parameters carry times without the suffix that the header timestamps keep.
		String startTime = util.getFormattedTime(cal.getTimeInMillis()).replace("Z","");
		
		cal.setTimeInMillis(end_date);
		String endTime = util.getFormattedTime(cal.getTimeInMillis()).replace("Z","");
	
		String requestBody = getRequestBodyForSchedule(username, password, startTime, endTime, userId);
		String reponse;
		try {	
			
			// Failures from the call or the parser are caught and logged, leaving schedules null;
			// a response with no schedule_event elements gives an empty list instead.
			reponse = util.callSoapApi(url, requestBody, type, CYBOZUAPI_SCHEDULE_SERVICE, CYBOZUAPI_SCHEDULE_METHOD);
			
			if(reponse == null){
				Log.d(TAG, "Failure responcse from server");
			}else{
				CybozuScheduleParser scheduleParser = new CybozuScheduleParser();
				schedules = scheduleParser.parse(reponse);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return schedules;
	}
	
	/**
	 * Builds the SOAP envelope for BaseGetUsersByLoginName: the credentials go into the
	 * WS-Security UsernameToken and the login name into the body, each XML-escaped, so "a&b" is
	 * sent as "a&amp;b".
	 */
	private String getRequestBodyForLogin(String username, String password){
		CybozuUtil util = new CybozuUtil();
		
		// The timestamp runs from now until 24 hours later: 1000*60*60*24 = 86,400,000 ms, which
		// still fits in an int.
		long time = Calendar.getInstance().getTimeInMillis();
		String created = util.getFormattedTime(time);
		time = time + (1000*60*60*24);
		String expires = util.getFormattedTime(time);

		
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Header>"
				+ "<Action soap:mustUnderstand=\"1\" xmlns=\"http://schemas.xmlsoap.org/ws/2003/03/addressing\">BaseGetUsersByLoginName</Action>"
				+ "<Timestamp soap:mustUnderstande=\"1\" xmlns=\"http://schemas.xmlsoap.org/ws/2002/07/utility\">" 
				+"<Created>" + created +"</Created>" 
				+ "<Expires>" + expires +"</Expires>"
				+ "</Timestamp>"
				+ "<Security xmlns:wsu=\"http://schemas.xmlsoap.org/ws/2002/07/utility\" soap:mustUnderstand=\"1\" xmlns=\"http://schemas.xmlsoap.org/ws/2002/12/secext\">" 
				+ "     <UsernameToken>" 
				+ "     <Username>" + StringEscapeUtils.escapeXml(username) +"</Username>" 
				+ "     <Password>" + StringEscapeUtils.escapeXml(password) +"</Password>" 
				+ "    </UsernameToken>"
				+ "</Security>"
				+ "</soap:Header>"
				+ "<soap:Body>" 
				+ "<BaseGetUsersByLoginName xmlns=\"http://wsdl.cybozu.co.jp/base/2008\">" 
				+ "<parameters xmlns=\"\">"
				+ "<login_name>" + StringEscapeUtils.escapeXml(username) + "</login_name>" 
				+ " </parameters>" 
				+ "</BaseGetUsersByLoginName>"
				+ "</soap:Body>"
				+ "</soap:Envelope>";
	}

	/**
	 * Same envelope as the login request, but the body asks ScheduleGetEventsByTarget for one user
	 * id between the start and end values prepared by getUserSchedules.
	 */
	private String getRequestBodyForSchedule(String username, String password, String startDate, String endDate,String userId){
		CybozuUtil util = new CybozuUtil();
		
		long time = Calendar.getInstance().getTimeInMillis();
		String created = util.getFormattedTime(time);
		time = time + (1000*60*60*24);
		String expires = util.getFormattedTime(time);

		
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" "
				+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Header>"
				+ "<Action soap:mustUnderstand=\"1\" xmlns=\"http://schemas.xmlsoap.org/ws/2003/03/addressing\">ScheduleGetEventsByTarget</Action>"
				+ "<Timestamp soap:mustUnderstande=\"1\" xmlns=\"http://schemas.xmlsoap.org/ws/2002/07/utility\">" 
				+"<Created>" + created +"</Created>" 
				+ "<Expires>" + expires +"</Expires>"
				+ "</Timestamp>"
				+ "<Security xmlns:wsu=\"http://schemas.xmlsoap.org/ws/2002/07/utility\" soap:mustUnderstand=\"1\" xmlns=\"http://schemas.xmlsoap.org/ws/2002/12/secext\">" 
				+ "     <UsernameToken>" 
				+ "     <Username>" + StringEscapeUtils.escapeXml(username) +"</Username>" 
				+ "     <Password>" + StringEscapeUtils.escapeXml(password) +"</Password>" 
				+ "    </UsernameToken>"
				+ "</Security>"
				+ "</soap:Header>"
				+ "<soap:Body>" 
				+ "<ScheduleGetEventsByTarget xmlns=\"http://wsdl.cybozu.co.jp/base/2008\">" 
				+ "<parameters xmlns=\"\" start=\"" + startDate +"\" end=\""+ endDate+"\">"
				+ "<user id=\""+StringEscapeUtils.escapeXml(userId)+"\">"
				+ "</user>"
				+ "</parameters>" 
				+ "</ScheduleGetEventsByTarget>"
				+ "</soap:Body>"
				+ "</soap:Envelope>";
	}
	
	/**
	 * Returns the account's local calendar id, creating the calendar on first use: -1 means none
	 * exists yet, so one is created and its id is written to the Accounts row matched by calendar
	 * name, user and host.
	 */
	public long getCalendarId(Account account,Context ctx) throws Exception{


		QuatefenSync myApp = (QuatefenSync)ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
    	long cal_id = account.getCalendarId();
    	
    	if(cal_id == -1){
    		// The calendar is named with the URL-decoded account name, while the Accounts row is
    		// looked up with the name as stored, still encoded.
    		cal_id = createCalendar(account, ctx,String.valueOf(URLDecoder.decode(account.getName(),"utf-8")));
    		ContentValues values = new ContentValues();
            values.put("calendarid", cal_id);
            String[] selArgs = new String[] { account.getName() , account.getUser(),account.getHost()};
            dBHelper.updateTables(values, "calendarname=? and username=? and host=?", selArgs, "Accounts");
    	}
    	return cal_id;
	}
	/**
     * create a calendar and a service and returns the calendar id
     * @param account Quatefen Account 
     * @param ctx Context
     * @param calname calendar name
     * @return calendar id
     * @throws Exception 
     */
    
    public long createCalendar(Account account,Context ctx,String calname) throws Exception {
    	
    	// Calendar row: account name and owner are the user, name and _sync_id are the URL-decoded
    	// account name, and the time zone is the device default.
    	ContentValues cv = new ContentValues();
		cv.put("account_name", account.getUser());
		cv.put("account_type", "jp.co.quatefen.sync.cybozu");
		cv.put("name", String.valueOf(URLDecoder.decode(account.getName(),"utf-8")));
		// The display name is Japanese when the default locale equals Locale.JAPAN or
		// Locale.JAPANESE, and English otherwise.
		if (Locale.JAPAN.equals(Locale.getDefault()) 
				|| Locale.JAPANESE.equals(Locale.getDefault())) 
			cv.put("calendar_displayName", "サイボウズカレンダー");
		else
			cv.put("calendar_displayName", "Cybozu Calendar");
		cv.put("calendar_color", -6467420);
		cv.put("calendar_access_level", 200);
		cv.put("ownerAccount", account.getUser());
		cv.put("visible", 1);
		cv.put("sync_events", 1);
		cv.put("calendar_timezone", Calendar.getInstance().getTimeZone().getID());
		cv.put("_sync_id", String.valueOf(URLDecoder.decode(account.getName(),"utf-8")));
		cv.put("service_id", "jp.co.quatefen.cybozu");
		

		QuatefenSync myApp = (QuatefenSync)ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		long cal_id;
		
		// The calendar row must be inserted first because its returned id becomes the calendarid
		// of the Services row added next.
		cal_id = dBHelper.insertCalendar(cv);
		

		cv = new ContentValues();
		if (Locale.JAPAN.equals(Locale.getDefault()) 
				|| Locale.JAPANESE.equals(Locale.getDefault())) 
			cv.put("service_name", "サイボウズカレンダー");
		else
			cv.put("service_name", "Cybozu Calendar");
		cv.put("language", "ja");
		cv.put("service_id", "jp.co.quatefen.cybozu");
		cv.put("calendarid", cal_id);
		// The Services row carries the same service_id as the calendar row and points back to it
		// through calendarid.
		dBHelper.insertToTables(cv, "Services");
		
		return cal_id;
    }

    /**
     * Get the user schedules and synchronize with local calednar events
     * @param acc user account
     * @param calId local calendar id
     * @param ctx Context
     * @throws Exception 
     */
    public void doSyncCalendar(Account acc, long calId,Context ctx) throws UnknownHostException, Exception {
    	CybozuUtil util = new CybozuUtil();
    	// Lack of network is reported as UnknownHostException before any preference or database
    	// work.
    	if(!util.isNetWorkAvailable(ctx)){
    		throw new UnknownHostException();
    	}
    	
    	Preferences mPreference =  Preferences.getPreferences(ctx);
    	
    	// The sync range comes from the yahoo_sync_start_date and yahoo_sync_end_date preferences
    	// in milliseconds; if either is unset (-1) the sync stops with a plain Exception.
    	long start_date = mPreference.getPreference().getLong("yahoo_sync_start_date", -1 );
    	long end_date = mPreference.getPreference().getLong("yahoo_sync_end_date", -1 );
    	
    	if(start_date == -1 || end_date == -1){
    		throw new  Exception();
    	}
    	
    	ArrayList<CybozuScheduleDetails> eventsList = new ArrayList<CybozuScheduleDetails>();
    	ArrayList<CybozuScheduleDetails> temp ;
    	
    	// fetch the schedules in chunks of at most 12 months
    	long start =start_date;
    	long end;
    	// Example: a 30-month range is requested as 12, 12 and 6 months; the last chunk is clipped
    	// to end_date, after which start equals end_date and the loop ends.
    	while(start<end_date){

        	Calendar calendar = Calendar.getInstance();
        	calendar.setTimeInMillis(start);
        	calendar.add(Calendar.MONTH, 12);
        	end = calendar.getTimeInMillis();
        	if(end > end_date){
        		end = end_date;
        	}
        	
        	temp = getUserSchedules(acc.getHost(), acc.getUser(), acc.getPassword(),acc.getHome(), ctx, start, end);
        
        	// A null chunk means an unrecognised URL or a failed call; throwing here stops the
        	// sync before the delete pass, which would otherwise remove every local event in the
        	// range that the partial list lacks.
        	if(temp == null){
        		throw new Exception();
        	}
        	eventsList.addAll(temp);
        
	    	start =end;

    	}
    	
    	
    	// Placeholder order matters: the calendar id, then the range for events starting inside
    	// [start_date, end_date], then start_date twice for events that start before it and end on
    	// or after it.
    	String[] selArgs = new String[5];
		selArgs[0] = String.valueOf(calId);
		selArgs[1] = String.valueOf(start_date);
		selArgs[2] = String.valueOf(end_date);
		selArgs[3] = String.valueOf(start_date);
		selArgs[4] = String.valueOf(start_date);


		String[] proj = new String[] { "_id","_sync_id", "dtstart" };
		QuatefenSync myApp = (QuatefenSync)ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		Cursor cursor = dBHelper.queryEventTable(proj
				, "calendar_id = ?"+
						" and ((dtstart >= ? and dtstart <= ?) "
						+ " OR ( dtstart <= ? and dtend >= ?))", selArgs, "dtstart");
        
        HashMap<String,Integer> eventsInDBMap = new HashMap<String,Integer>();
        HashMap<String,Integer> eventsInServerMap = new HashMap<String,Integer>();
        
        if(cursor !=null && cursor.moveToFirst()){
        	do{
        		// The local key is the sync id read as an int plus the start millis, built to
        		// match the server key made from event id and dtstart below; the value is the
        		// local row id.
        		String key = cursor.getInt(1) + " " + cursor.getString(2);
        		eventsInDBMap.put(key, cursor.getInt(0));
        	}while(cursor.moveToNext());
        }
        if(cursor != null){
        	cursor.close();
        }
     	
        int i=0;
        
        
        
        
        for(CybozuScheduleDetails item : eventsList){

        	if(item !=null ){
        		
        		// Start and end become UTC millisecond strings; an empty or missing end makes the
        		// event zero-length, with dtend equal to dtstart.
        		String dtstart = getTimeinMilliseconds(item.getEvent_start());
                String dtend;
                if(item.getEvent_end() == null || item.getEvent_end().length() == 0){
                	dtend = dtstart;
                }else{
                	dtend = getTimeinMilliseconds(item.getEvent_end());
                }
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(Long.parseLong(dtstart));
                Date startDate = cal.getTime();
                cal.setTimeInMillis(Long.parseLong(dtend));
                Date endDate = cal.getTime();
                // ical4j's Duration property formats the gap between start and end, which is
                // stored below in the duration column.
                Duration difftime = new Duration(startDate, endDate); 
                
                

                // All-day events end one day later: a one-day event whose start and end are the
                // same midnight gets dtend = dtstart + 86,400,000 and a one-day duration.
                if(item.getEvent_allday() !=null && item.getEvent_allday().equals("1")){
                	cal.add(Calendar.DATE, 1);
                	endDate =cal.getTime();
                	difftime = new Duration(startDate,endDate);
                	dtend = String.valueOf(Long.parseLong(dtend) + (1000*60*60*24));
                }
                
        		// An occurrence is keyed by event id and start millis, so repeats of one id at
        		// different times stay separate, while a second entry with the same id and start
        		// is skipped.
        		String key = item.getEvent_id() + " " + dtstart;
        		
        		if(eventsInServerMap.containsKey(key)){
        			continue;
        		}
        		eventsInServerMap.put(key, i);
            	
        		i++;
            	ContentValues cv = new ContentValues();
            	cv.clear();
            	cv.put("_sync_id", item.getEvent_id());
            	cv.put("calendar_id", calId);
            	
            	
            	String eventTitle = "";
            	// Title: plan and detail are joined by " : " when both are non-empty, so plan
            	// "Meeting" and detail "Sales" give "Meeting : Sales"; otherwise the non-empty one
            	// is used, or "" when neither has text.
            	if(((item.getEvent_plan() ==null) || (item.getEvent_plan().length()==0)) && ((item.getEvent_detail() ==null) || (item.getEvent_detail().length() ==0))){
            		eventTitle = "";
            	}
            	else{
            		if(item.getEvent_plan() !=null && item.getEvent_plan().length() !=0){
                		if(item.getEvent_detail()!=null && item.getEvent_detail().length() !=0){
                			eventTitle = item.getEvent_plan() +" : " + item.getEvent_detail();
                		}else{
                			eventTitle =item.getEvent_plan();
                		}
                	}
                	else{
                		eventTitle = item.getEvent_detail();
                	}
            	}
            	
            	// Events whose public_type is "private" get the cybozu_event_private string
            	// resource appended to the title.
            	if(item.getEvent_public_type().equals("private")){
            		eventTitle = eventTitle + ctx.getString(R.string.cybozu_event_private);
            	}
            	
            		
                	
                cv.put("title", eventTitle );
                cv.put("description", item.getEvent_description());
                // All-day times were computed as UTC midnights by getTimeinMilliseconds, so those
                // events are tagged UTC; the others keep the zone sent by the server.
                if(item.getEvent_allday() !=null && item.getEvent_allday().equals("1")){
            		cv.put("eventTimezone", "UTC");
            	}
                else
                	cv.put("eventTimezone", item.getEvent_timezone());
                	
                cv.put("dtstart", dtstart);
                
                cv.put("allDay",item.getEvent_allday());
                
                
                cv.put("dtend", dtend);
                cv.put("duration", difftime.getValue());
                
                
               

                // A key found locally updates that row and leaves the map; keys not found are
                // inserted. Whatever remains in eventsInDBMap after the loop was absent from the
                // server data.
                if(eventsInDBMap.containsKey(key)){
                	
					int eventId = eventsInDBMap.get(key);
                	dBHelper.updateEvents(cv, eventId, ctx);
                	eventsInDBMap.remove(key);
                }
                else{
                	dBHelper.insertEvents(cv, ctx);
                	eventsInDBMap.remove(key);
                }
        	}

        }
        

        // local events no longer present on the server are deleted
        for(String id :  eventsInDBMap.keySet()){
        	
        	removeLocalEvent(eventsInDBMap.get(id), ctx,calId);
        }


     }
    
    /**
     * convert a UTC date or date-time string to milliseconds
     * @param date timestring
     * @return timeInMilliSeconds as a String
     */
    
    private String getTimeinMilliseconds(String date){
    	// Expects yyyy-MM-ddTHH:mm:ss at fixed positions; a value without 'T' is taken as a plain
    	// date and gets "T00:00:00Z" appended, so its hours, minutes and seconds read as zero.
    	TimeZone tz = TimeZone.getTimeZone("UTC");
    	if(!date.matches("(.*?)T(.*?)")){
    		date = date + "T00:00:00Z";
    	}
    	// The month is reduced by one because Calendar months start at 0; characters after the
    	// seconds, such as a zone suffix, are not read, and a string shorter than 19 characters
    	// throws.
    	GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7))-1, 
    			Integer.parseInt(date.substring(8, 10)), Integer.parseInt(date.substring(11, 13)), Integer.parseInt(date.substring(14, 16)), 
    			Integer.parseInt(date.substring(17, 19)));
    	cal.setTimeZone(tz);

    	return String.valueOf(cal.getTimeInMillis());
    }
    
    /**
     * Deletes the local event row by its id through the application's DBHelper.
     */
    private void removeLocalEvent(int eventid, Context ctx, long calId){
    	QuatefenSync myApp = (QuatefenSync)ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		dBHelper.deleteEvent(eventid);
    }
    
}
