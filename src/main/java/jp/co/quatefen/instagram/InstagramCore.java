/*
 * Mirrors Instagram posts into a local calendar stored through the application's DBHelper.
 * getCalendarId creates the calendar and its Services row on first use and records the id on the
 * account. doSyncCalendar then fetches one page of posts, inserts or updates one event per post
 * keyed by the post id, and re-adds icon and photo URLs as extended properties. Finally it trims
 * the calendar to its newest 1000 events. getFriendsList separately walks the follows endpoint
 * page by page through next_cursor.
 */
package jp.co.quatefen.instagram;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.sync.QuatefenSync;
import jp.co.quatefen.sync.R;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.Utilities;

import net.fortuna.ical4j.model.property.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InstagramCore {
	public long getCalendarId(Account acc, Context ctx)
			throws Exception {

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
        // select calendar for this account
        long cal_id = acc.getCalendarId();
        // A value of -1 means no calendar exists yet. The new id is written back to the Accounts
        // row matching name, user and host, so later syncs reuse the same calendar instead of
        // creating another.
        if(cal_id == -1){
        	// create only one calendar
            cal_id = createCalendar(acc, ctx);
            // update account info
            ContentValues cv = new ContentValues();
            cv.put("calendarid", cal_id);
            String sel = "calendarname=? and username=? and host=?";
            String[] selArgs = new String[]{
                    acc.getName(), acc.getUser(), acc.getHost()
            };
            dbHelper.updateTables(cv, sel, selArgs,
            		"Accounts");

        }
        return cal_id;
	}
	
	public long createCalendar(Account acc, Context ctx)
			throws Exception {
		// insert calendar data
        ContentValues cv = new ContentValues();
		cv.put("account_name", acc.getUser());
		cv.put("account_type", "jp.co.quatefen.sync.instagram");
		cv.put("name", acc.getName());
        
		// Either locale branch stores the same display name. The locale only changes the language
		// code written to the Services row below.
		if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())) {
			cv.put("calendar_displayName", "Instagram");
		} else {
			cv.put("calendar_displayName", "Instagram");
		}
		
		cv.put("calendar_color", 0xFF9D50A4);
		cv.put("calendar_access_level", 200);
		cv.put("ownerAccount", acc.getUser());
		cv.put("visible", 1);
		cv.put("sync_events", 1);
		cv.put("calendar_timezone", Calendar.getInstance().getTimeZone().getID());

		// The account name becomes the calendar's sync id.
		cv.put("_sync_id", acc.getName());
		cv.put("service_id", "jp.co.quatefen.instagram");

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		// insert calendar
		long calendarId = dbHelper.insertCalendar(cv);
		
		// A fresh ContentValues is needed so that no calendar columns leak into the Services row,
		// which links the service id to the new calendar.
		cv = new ContentValues();
		if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())) {
			cv.put("service_name", "Instagram");
			cv.put("language", "ja");
		} else {
			cv.put("service_name", "Instagram");
			cv.put("language", "en");
		}
		cv.put("service_id", "jp.co.quatefen.instagram");
		cv.put("calendarid", calendarId);
		dbHelper.insertToTables(cv, "Services");

		return calendarId;
	}

   
	public void doSyncCalendar(Account acc, long calId, Context ctx)
			throws UnknownHostException, Exception {
		// Reports a missing connection as UnknownHostException, and a null post list as a plain
		// Exception, so callers can distinguish the two failures.
		if (!isNetWorkAvailable(ctx))
			throw new UnknownHostException();

		ArrayList<IN_Feed> feedItems = getInstagramPosts(acc.getHome(),acc.getHost(), acc
				.getPassword(), ctx);

		if (feedItems == null)
			throw new Exception();
		
		String[] selArgs = new String[] { String.valueOf(calId) };
    	String[] proj = new String[]{
                "_id",
                "_sync_id", 
                
                };
        QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
        DBHelper dbHelper = myApp.getDBHelper();

		Cursor cur = dbHelper.queryEventTable(proj,
				"calendar_id = ?", selArgs, null);
		
		// Maps each existing event's _sync_id (column 1 of proj) to its _id (column 0). This lets
		// a post that is already stored be updated rather than inserted twice. If two rows share a
		// sync id, the later row wins.
		HashMap<String, Integer> eventsInDBMap = new HashMap<String, Integer>();
		if (cur != null && cur.moveToFirst()) {
			do {
				String syncId = cur.getString(1);
				eventsInDBMap.put(syncId, cur.getInt(0));
			} while (cur.moveToNext());
		}
		if (cur != null)
			cur.close();
    	
    	for (IN_Feed item : feedItems) {
    		if (item == null)
    			continue;

    		// convert time : start time
            String dtstart = item.createdAt + "000";
    		String dtend = dtstart;
    		
    		Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Long.parseLong(dtstart));
            Date dstart = cal.getTime();

            cal.setTimeInMillis(Long.parseLong(dtend));
            Date dend = cal.getTime();
    		
            // Start and end are the same instant, so the stored duration is zero length.
            Duration difftime = new Duration(dstart, dend);
            
            // Add event
			ContentValues cv = new ContentValues();
			cv.clear();
			cv.put("_sync_id", item.id);
			cv.put("calendar_id", calId);
			String mes = item.message;
			// Only the title is shortened. A 60-character message keeps its first 49 characters
			// plus the "more" resource string, while the description below uses the full message.
			if(mes != null && mes.length() > 50) {
				mes = mes.substring(0, 49) + ctx.getString(R.string.instagram_moretext); 
			}
			String titleString = "";
			if (acc.getHome()
					.equalsIgnoreCase("users/self/media/recent")) {
				if (acc.getCollection().equals(item.userInfo.id))
					titleString = ctx.getString(R.string.iposted)
							+ mes;
				else
					titleString = item.userInfo.fullName
							+ ctx.getString(R.string.posted) + mes;
			} else {
				titleString = item.userInfo.fullName
						+ ctx.getString(R.string.posted) + mes;
			}
			
			cv.put("title", titleString);
			
			String postedText = null;
			// Maps the post type to a description prefix: image gives the photo text and video
			// gives the video text. Empty or any other type gives the generic update text.
			if (item.postType == null || item.postType.length() == 0)
				postedText = ctx.getString(R.string.postedupdate);
			else {
				if (item.postType.equalsIgnoreCase("image"))
					postedText = ctx.getString(R.string.postedphoto);
				else if (item.postType.equalsIgnoreCase("video"))
					postedText = ctx.getString(R.string.postedvideo);
				else
					postedText = ctx.getString(R.string.postedupdate);
			}
			
			String description = postedText + item.message
					+ ctx.getString(R.string.link) + item.link;

			cv.put("description", description );

			cv.put("eventTimezone", "UTC");
			cv.put("dtstart", dtstart);
			cv.put("allDay", 0);
			cv.put("dtend", dtend);
			// Add duration
			cv.put("duration", difftime.getValue());
			cv.put("hasExtendedProperties", 1);
			
			long eventId = -1;
			// For an existing post the event is updated, and its old ExtendedProperties rows are
			// deleted before the two below are inserted again, so they are not duplicated. Events
			// whose posts are absent from this fetch are not touched here.
			if (eventsInDBMap.containsKey(item.id)) {
				eventId = eventsInDBMap.get(item.id);
				dbHelper.updateEvents(cv, eventId, ctx);
				eventsInDBMap.remove(item.id);
				String Sel = "event_id = ? ";
				String[] SelArgs = new String[] { String.valueOf(eventId) };
				dbHelper.deleteFromTable(Sel, SelArgs, "ExtendedProperties");

			} else {
				eventId = dbHelper.insertEvents(cv, ctx);
			}
			
			// Add extended properties
			if (eventId != -1) {
				// Add icon and picture URLs
				ContentValues cValues = new ContentValues();
				cValues.put("event_id", eventId);
				cValues.put("name", "_jortesync_iconurl");
				cValues.put("value", item.userInfo.profile_picture);
				dbHelper.insertToTables(cValues,"ExtendedProperties");
				cValues.clear();
				
				cValues.put("event_id", eventId);
				cValues.put("name", "_jortesync_picurl");
				cValues.put("value", item.photo);
				dbHelper.insertToTables(cValues, "ExtendedProperties");
			}
			
		}
		// Runs once after all posts are written, so the trim sees both the new and the updated
		// events.
		deleteOldCheckins(calId, ctx);
	}
	
	
	/**
	 * Returns true as soon as any network reported by the ConnectivityManager is CONNECTED, and
	 * false if the manager or its list is null.
	 */
	public boolean isNetWorkAvailable(Context ctx) {
		boolean result = false;
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectivity != null){
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if(info != null){
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Both branches do the same thing. The URL is host plus home, and the response's "data" array
	 * goes to IN_Feed.parse. The result is null only when the tokenizer yields null; a response
	 * without "data" gives an empty list.
	 */
	public ArrayList<IN_Feed> getInstagramPosts(String home,
			String instagramHost, String accessToken, Context ctx)
			throws Exception {
		ArrayList<IN_Feed> instagramFeedList = null;
		String url = instagramHost + home;
		if (home.equalsIgnoreCase("users/self/media/recent")) {
			String response = getInstagramPostsResponse(accessToken, url, null);
			JSONObject instagramResponse = (JSONObject) new JSONTokener(response).nextValue();
			if (instagramResponse != null) {
				JSONArray feedsArray = instagramResponse.optJSONArray("data");
				instagramFeedList = IN_Feed.parse(feedsArray);			
			}
		} else {
			String response = getInstagramPostsResponse(accessToken, url, null);
			JSONObject instagramResponse = (JSONObject) new JSONTokener(response).nextValue();
			if (instagramResponse != null) {
				JSONArray feedsArray = instagramResponse.optJSONArray("data");
				instagramFeedList = IN_Feed.parse(feedsArray);
			}
		}
		return instagramFeedList;
	}

	private String getInstagramPostsResponse(String accessToken, String url, String cursor)
			throws Exception {
		
		// Sends the token, count=100 and an optional cursor as a GET query, then returns the raw
		// response body. Only one page is requested for posts, because getInstagramPosts always
		// passes a null cursor.
		HashMap<String, String> responseParams = new HashMap<String, String>();
		responseParams.put("access_token", accessToken);
		responseParams.put("count", "100");
		
		if(cursor != null && cursor.length() > 0) {
			responseParams.put("cursor", cursor);
		}

		URL toUrl = new URL(url + "?" + Utilities.encodeUrl(responseParams));
		HttpURLConnection urlConnection = (HttpURLConnection) toUrl.openConnection();
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoInput(true);
		urlConnection.connect();
		return Utilities.readStream(urlConnection.getInputStream());

	}
	
    /**
     * Deletes by event id alone; calId is not used.
     */
    private void removeLocalEvent(int eventid, Context ctx ,long calId){
    	QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
    	DBHelper dbHelper = myApp.getDBHelper();
    	dbHelper.deleteEvent(eventid);
    }

    // keeps at most 1000 events in the calendar, deleting the oldest first
    private void deleteOldCheckins(long calId,Context ctx) {
    	String[] selArgs = new String[] { String.valueOf(calId) };
    	String[] proj = new String[]{"_id"};
    	QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
    	DBHelper dbHelper = myApp.getDBHelper(); 
		Cursor cur = dbHelper.queryEventTable(proj,
    			"calendar_id = ?", selArgs, "dtstart ASC");
    	if (cur != null && cur.moveToFirst()) {
    		int total = cur.getCount();
    		// The number to delete is the count minus 1000. For example, 1003 events sorted by
    		// dtstart ascending gives 3, so the three oldest are removed and 1000 remain. At 1000
    		// or fewer, nothing is deleted.
    		total -= 1000;
    		if(total > 0)
    			do {
    				removeLocalEvent(cur.getInt(0), ctx, calId);
    				--total;
    			} while (cur.moveToNext()&& total > 0);
    	}
    	if (cur != null)
    		cur.close();
    }
	
	
    public ArrayList<IN_UserInfo> getFriendsList(String accessToken, String cursor) {
    	ArrayList<IN_UserInfo> followsList = new ArrayList<IN_UserInfo>();
        try {
            // Always queries the fixed follows endpoint, whatever host the account uses, and
            // passes the cursor from the previous page.
            String response = getInstagramPostsResponse(accessToken, "https://api.instagram.com/v1/users/self/follows", cursor);
            JSONObject jsonResponse = (JSONObject)new JSONTokener(response).nextValue();
            JSONArray jsonUsersList = jsonResponse.optJSONArray("data");
            // add followed users into the arraylist
            if (jsonUsersList != null) {
                for (int i = 0; i < jsonUsersList.length(); i++) {
                    JSONObject jsonUser = jsonUsersList.optJSONObject(i);
                    IN_UserInfo instaUser = new IN_UserInfo(); 
                    instaUser.parse(jsonUser);
                    followsList.add(instaUser);
                }
            }
            
            // check pagination
            JSONObject pagination = jsonResponse.optJSONObject("pagination");
            if (pagination != null) {
            	String next_cursor = pagination.optString("next_cursor");
            	if(next_cursor != null && next_cursor.length() > 0) {
            		// Recurses once per page until next_cursor is empty. If a later page fails,
            		// that call returns null, and this level still returns the pages it already
            		// collected.
            		ArrayList<IN_UserInfo> remainingFollowsList = getFriendsList(accessToken, next_cursor);
            		if(remainingFollowsList != null && remainingFollowsList.size() > 0) {
            			followsList.addAll(remainingFollowsList);
            		}
            	}            	
            }
            
            return followsList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
