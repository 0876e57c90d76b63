/*
 * Syncs an account's Facebook status posts, uploaded photos and shared links into a local calendar
 * stored through DBHelper. getCalendarId creates the calendar on first use and records its id in
 * the Accounts table. doSyncCalendar then fetches posts through getFacebookPosts,
 * getFacebookPostResponse and parsePosts. It upserts one zero-length event per post keyed by the
 * post id, attaches icon and picture URLs as extended properties, and trims the calendar to its
 * newest 1000 events. Afterwards, icon URLs are resolved to their redirect targets and rewritten
 * in place. getFriendsList and getServerResponse separately fetch the friend list or search it by
 * name.
 */
package jp.co.quatefen.facebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.sync.QuatefenSync;
import jp.co.quatefen.sync.R;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.Utilities;

import net.fortuna.ical4j.model.property.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookCore {

	/**
	 * An account calendar id of -1 means no calendar exists yet. In that case it creates one and
	 * writes the new id back to the Accounts row matching name, user, host and collection, so
	 * later calls reuse it.
	 */
	public long getCalendarId(Account account, Context ctx) throws Exception{

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		long cal_id= account.getCalendarId();

		if(cal_id == -1){
			// The stored account name is URL-encoded, so "My%20Cal" becomes "My Cal" before it is
			// used as the calendar name.
			cal_id = createCalendar(account,ctx,String.valueOf(URLDecoder.decode(account.getName(),"utf-8")));
			ContentValues values = new ContentValues();
			values.put("calendarid",cal_id);
			String[] selArgs = {account.getName(), account.getUser(),
								account.getHost(),account.getCollection()};
			dBHelper.updateTables(values, "calendarname=? and username=? and host=? and collection=?", selArgs, "Accounts");
		}

		return cal_id;
	}

	public long createCalendar(Account account,Context ctx,String calname) throws Exception{

		// create content values
		ContentValues cv = new ContentValues();
		// account name (login id)
		cv.put("account_name",account.getUser());
		// account type
		cv.put("account_type","jp.co.quatefen.sync.facebook");
		// calendar name this is the name that's stored on the device
		cv.put("name", String.valueOf(URLDecoder.decode(account.getName(),"utf-8")));
		// calendar's display name for accounts with multiple calendars, use that
		if (Locale.JAPAN.equals(Locale.getDefault()) ||
				Locale.JAPANESE.equals(Locale.getDefault()))
			cv.put("calendar_displayName", "Facebook");
		else
			cv.put("calendar_displayName", "Facebook");
		// color
		cv.put("calendar_color", 0xFF9D50A4);
		// access
		cv.put("calendar_access_level", Integer.valueOf(200));
		//Recording owner account
		cv.put("ownerAccount",account.getUser());
		// calendar visible?
		cv.put("visible",1);
		// is calendar synced?
		cv.put("sync_events",1);
		// Calendar Time Zone
		cv.put("calendar_timezone",Calendar.getInstance().getTimeZone().getID());

		//Insert _sync_id Unique
		cv.put("_sync_id",String.valueOf(URLDecoder.decode(account.getName(),"utf-8")));
		cv.put("service_id","jp.co.quatefen.facebook");

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		// The calendar row must be inserted first, because the Services row below needs the id it
		// returns.
		long cal_id = dBHelper.insertCalendar(cv);

		// Insert into the Services table with calendar_id
		cv = new ContentValues();
		// Both locale branches use the same service name and differ only in the language code,
		// "ja" or "en".
		if (Locale.JAPAN.equals(Locale.getDefault()) ||
				Locale.JAPANESE.equals(Locale.getDefault())){
			cv.put("service_name", "Facebook");
			cv.put("language","ja");
		} else {
			cv.put("service_name", "Facebook");
			cv.put("language","en");
		}
		cv.put("service_id", "jp.co.quatefen.facebook");
		cv.put("calendarid", cal_id);
		dBHelper.insertToTables(cv, "Services");

		return cal_id;
	}

	public void doSyncCalendar(Account acc, long calId, Context ctx) throws UnknownHostException,Exception {

		// Fails fast with UnknownHostException when no network is connected, before any request is
		// made.
		if(!isNetWorkAvailable(ctx))
			throw new UnknownHostException();

		ArrayList<FBPosts> postItems = getFacebookPosts(acc.getHome(), acc.getHost(), acc.getPassword(),ctx,acc.getCollection());

		if(postItems == null)
			throw new Exception();

		String[] selArgs = new String[1];
		selArgs[0] = String.valueOf(calId);


		String[] proj = {"_id","_sync_id"};

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		// Loads a map from each existing event's _sync_id, the Facebook post id, to its row id.
		// Each post then decides between update and insert by a lookup instead of a query.
		Cursor cursor = dBHelper.queryEventTable(proj,"calendar_id = ?",selArgs, null);

		HashMap<String,Integer> eventsInDBMap = new HashMap<String,Integer>();
		if (cursor != null && cursor.moveToFirst())
		{
			do {
				String key = cursor.getString(1);
				eventsInDBMap.put(key,cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		//Facebook profile icon URLs.
		List<String> fbIconsList = new ArrayList<String>();

		//loop through the posts
		for (FBPosts item : postItems)
		{

			if(item != null)
			{
				//Get start time
				String dtstart = getTimeInMilliseconds(item.getUpdatedTime());

				//End time is the same as the start time
				String dtend = dtstart;

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(Long.parseLong(dtstart));
				Date startDate =	cal.getTime();

				cal.setTimeInMillis(Long.parseLong(dtend));
				Date endDate =	cal.getTime();


				// get duration between date and time
				Duration difftime = new Duration(startDate, endDate);
				ContentValues cv = new ContentValues();
				//Insert _sync_id Unique
				cv.put("_sync_id",item.getId());
				cv.put("calendar_id", calId);

				String mes = item.getMessage();
				// Messages longer than 50 characters keep only their first 49 characters, followed
				// by the fb_message suffix. A 60-character message becomes 49 characters plus the
				// suffix.
				if(mes != null && mes.length() > 50)
				{
					mes = mes.substring(0, 49)+ctx.getString(R.string.fb_message);
				}

				String eventTitle = null;
				if(item.getUserinfo().getUserid().equalsIgnoreCase(acc.getCollection())){
					if(acc.getHome().equalsIgnoreCase("me?fields=statuses"))
						eventTitle=ctx.getString(R.string.iposted)+mes;
					else
						eventTitle=item.getUserinfo().getUsername()+ctx.getString(R.string.posted)+mes;
				}
				else
					eventTitle=item.getUserinfo().getUsername()+ctx.getString(R.string.posted)+mes;




				cv.put("title", eventTitle);

				String pic = item.getPicture();
				// A photo's URL is kept out of the description because it is stored as a
				// _jortesync_picurl property below. For links, the picture field holds the link
				// target, which stays in the text.
				if(pic == null || item.isPicture()){
					pic="";
				}
				String desc=ctx.getString(R.string.postedupdate)+item.getMessage()+" "+pic+ctx.getString(R.string.link)+item.getLinkurl();

				cv.put("description", desc);

				cv.put("eventTimezone", "GMT");

				cv.put("dtstart", dtstart);

				cv.put("allDay", 0);

				cv.put("dtend", dtend);

				cv.put("duration", difftime.getValue());
				cv.put("hasExtendedProperties", 1);

				long eventId = -1;
				// Existing events are updated and removed from the map. Their old extended
				// properties are deleted so the inserts below don't pile up duplicates on each
				// sync.
				if (eventsInDBMap.containsKey(item.getId()))
				{
					eventId = eventsInDBMap.get(item.getId());
					dBHelper.updateEvents(cv, eventId, ctx);
					eventsInDBMap.remove(item.getId());

					//Remove ExtendedProperties for the event.
					String Sel = "event_id = ? ";
					String[] SelArgs = {String.valueOf(eventId)};
					dBHelper.deleteFromTable(Sel, SelArgs, "ExtendedProperties");
				}
				else
				{
					eventId = dBHelper.insertEvents(cv, ctx);
				}

				// Runs only when a valid row id is known. Every stored event gets an icon-URL
				// property, and photos also get a picture-URL property.
				if (eventId != -1)
				{
					//Insert event extended properties.
					ContentValues cValues = new ContentValues();
					cValues.put("event_id", eventId);
					cValues.put("name", "_jortesync_iconurl");
					cValues.put("value", item.getUserinfo().getUser_icon());
					dBHelper.insertToTables(cValues, "ExtendedProperties");
					addUniqueIconURLs(fbIconsList, item.getUserinfo().getUser_icon());

					if(item.isPicture())
					{
						cValues.clear();
						cValues.put("event_id", eventId);
						cValues.put("name", "_jortesync_picurl");
						cValues.put("value", item.getPicture());
						dBHelper.insertToTables(cValues, "ExtendedProperties");
					}
				}

			}

		}

		//Delete the oldest events beyond the newest 1000.
		deleteOldCheckins(calId,ctx);

		if(fbIconsList != null && fbIconsList.size() > 0)
		{
			// An icon-resolution failure is only logged, so the events already written stay in
			// place.
			try
			{
				updateFacebookProfileIconURL(dBHelper, fbIconsList, acc.getPassword());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Case-insensitive de-duplication, so each distinct icon URL is resolved only once.
	 */
	private void addUniqueIconURLs(List<String> fbIconsList,
			String iconURL)
	{
		for(String existingURL:fbIconsList)
		{
			if(existingURL.equalsIgnoreCase(iconURL))
			{
				return;
			}
		}

		fbIconsList.add(iconURL);
	}

	/**
	 * Handles only graph v2.0 URLs. The part after "v2.0/" becomes the request path, so
	 * ".../v2.0/123/picture" becomes "123/picture". With redirect=false the reply's data.url holds
	 * the target, and every property row holding the old URL is rewritten to it.
	 */
	private void updateFacebookProfileIconURL(DBHelper dBHelper,List<String> fbIconsList, String accessTocken) throws Exception
	{
		Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		mFacebook.setAccessToken(accessTocken);

		for(String iconURL:fbIconsList)
		{
			if(iconURL.startsWith("http://graph.facebook.com/v2.0/") || iconURL.startsWith("https://graph.facebook.com/v2.0/"))
			{
				String graphPath = iconURL.substring(iconURL.indexOf("v2.0/")+5);

				if(graphPath != null && graphPath.length() > 0)
				{
					Bundle params = new Bundle();
					params.putString("redirect", "false");
					String response = mFacebook.request(graphPath, params);

					JSONObject jsonResponse = Util.parseJson(response);
					if(jsonResponse != null)
					{
						JSONObject jsonData = jsonResponse.optJSONObject("data");
						if(jsonData != null)
						{
							String targetURL = jsonData.optString("url");

							if(targetURL != null && targetURL.length() > 0)
							{
								updateFacebookProfileIconURL(dBHelper, iconURL, targetURL);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Matches on the value alone, so every extended property holding oldURL is updated, whichever
	 * event it belongs to.
	 */
	private void updateFacebookProfileIconURL(DBHelper dBHelper, String oldURL, String newURL)
	{
		ContentValues cValues = new ContentValues();
		cValues.put("value", newURL);
		String[] selectionArgs = {oldURL};
		dBHelper.updateTables(cValues, "value=?", selectionArgs, "ExtendedProperties");
	}

	/**
	 * Rows are sorted oldest first by dtstart and the surplus over 1000 is deleted from the front.
	 * With 1005 events, rowCount starts at 5 and the five oldest are removed.
	 */
	private void deleteOldCheckins(long calId,Context ctx) {

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();

		String[] selArgs = new String[1];
		selArgs[0] = String.valueOf(calId);
		String[] proj = {"_id"};

		Cursor cursor = dBHelper.queryEventTable(proj,"calendar_id = ?",selArgs, "dtstart ASC");


		if (cursor != null && cursor.moveToFirst())
		{
			int rowCount = cursor.getCount()-1000;
			if(rowCount>0)
			{
				do {
					removeLocalEvent(cursor.getInt(0),ctx,calId);
					rowCount--;
				} while (cursor.moveToNext() && rowCount>0);
			}

		}
		if (cursor != null)
			cursor.close();
	}

	//Remove existing local event
	private void removeLocalEvent(int eventid,Context ctx,long calId) {

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		dBHelper.deleteEvent(eventid);
	}

	/**
	 * Statuses are fetched only for the two home forms below; any other home skips them. Uploaded
	 * photos and links are always fetched and appended, so the result can be empty but is never
	 * null.
	 */
	public ArrayList<FBPosts> getFacebookPosts(String home,
			String jortehome, String access_token,Context ctx,String userid) throws Exception {

		ArrayList<FBPosts> items = new ArrayList<FBPosts>();
		String url = "https://graph.facebook.com/v2.0/" + home;


		String response = null;
		if(home.equalsIgnoreCase("me?fields=statuses"))
		{
			response = getFacebookPostResponse(access_token,url,false);
		}
		else if(home.equalsIgnoreCase("?fields=statuses"))
		{
			url = "https://graph.facebook.com/v2.0/" + userid + home;
			response = getFacebookPostResponse(access_token,url,false);
		}

		if(response != null) {
			JSONTokener tokener = new JSONTokener(response);
			JSONObject jsonObj = (JSONObject) tokener.nextValue();
			if(jsonObj.has("statuses"))
			{
				// A response without a "statuses" key leaves items as the empty list created
				// above.
				JSONObject statuses = (JSONObject) jsonObj.get("statuses");
				if (statuses!=null)
				{
					JSONArray statusArray = statuses.optJSONArray("data");
					items = parsePosts(statusArray,false,false);
				}
			}
		}

		//Update timeline photos.
		url="https://graph.facebook.com/v2.0/"+userid+"/photos/uploaded";

		response = getFacebookPostResponse(access_token,url,true);

		if(response != null) {
			JSONTokener t = new JSONTokener(response);
			JSONObject jsonObj = (JSONObject) t.nextValue();
			if(jsonObj.has("data")){
				JSONArray photos = jsonObj.optJSONArray("data");
				if (photos != null)
				items.addAll(parsePosts(photos, false, false));
			}
		}


		//Update Links
		url="https://graph.facebook.com/v2.0/"+userid+"/links";

		response = getFacebookPostResponse(access_token,url,true);

		if(response != null) {
			JSONTokener t = new JSONTokener(response);
			JSONObject jsonObj = (JSONObject) t.nextValue();
			if(jsonObj.has("data")){
				JSONArray links = jsonObj.optJSONArray("data");
				if (links != null)
				items.addAll(parsePosts(links, true, false));
			}
		}

		return items;
	}

	//Get Facebook Posts records
	private String getFacebookPostResponse(String access_token, String api_URL_PATH, boolean forPhotosOrLinks) throws Exception {

		HashMap <String,String> nameValuePairs = new HashMap <String,String>();
		nameValuePairs.put("access_token", access_token);
		nameValuePairs.put("method", "GET");
		nameValuePairs.put("format", "json");

		String callURL = api_URL_PATH;
		if(!forPhotosOrLinks)
		{
			//Get only statuses.
			nameValuePairs.put("fields", "statuses");

			//Strip the query string, e.g. ?fields=statuses .
			callURL = callURL.replaceAll("\\?(.*?)$", "");

		}

		URL url = new URL(callURL+"?" + Utilities.encodeUrl(nameValuePairs));

		HttpURLConnection urlConnection =  (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoInput(true);
		urlConnection.connect();

		return Utilities.readStream(urlConnection.getInputStream());
	}

	/*Convert a date string into epoch milliseconds, read as GMT */
	private String getTimeInMilliseconds(String date) {

		// The trailing "+SSSS" consumes the offset digits as milliseconds. The fields are then
		// rebuilt without milliseconds and reinterpreted as a GMT wall-clock time.
		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS",Locale.getDefault());
		// Stays -1 when parsing fails, and the caller receives "-1".
		long timeinMilli = -1;
		Date d;
		try { d = sdf.parse(date);
			Calendar ca = Calendar.getInstance();
			ca.setTime(d);

			GregorianCalendar cal = new GregorianCalendar(ca.get(Calendar.YEAR),
					ca.get(Calendar.MONTH),ca.get(Calendar.DAY_OF_MONTH),
					ca.get(Calendar.HOUR_OF_DAY),ca.get(Calendar.MINUTE),ca.get(Calendar.SECOND)
			);

			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			timeinMilli = cal.getTimeInMillis();

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return String.valueOf(timeinMilli);
	}

	//Parse Posts data
	public ArrayList<FBPosts> parsePosts(JSONArray jsonposts, boolean forLinks,boolean forCheckins) {

		ArrayList<FBPosts> posts = new ArrayList<FBPosts>();

		if (jsonposts != null)
		{
			for (int i=0;i < jsonposts.length();i++)
			{
				FBPosts fbPost = new FBPosts();
				fbPost.setPicture(false);
				JSONObject postsJson = jsonposts.optJSONObject(i);

				// optString returns "" for a missing key, so absent fields become empty strings
				// rather than null.
				fbPost.setId(postsJson.optString("id"));

				if(!forLinks && !forCheckins)
					fbPost.setUpdatedTime(postsJson.optString("updated_time"));
				else
					fbPost.setUpdatedTime(postsJson.optString("created_time"));

				fbPost.setMessage(postsJson.optString("message"));

				JSONObject user = postsJson.optJSONObject("from");
				if (user != null)
				fbPost.setUserinfo(new FacebookUserDetails(user.optString("name")
						,user.optString("id")));

				String picUrl = null;
				if (forLinks)
				{
					picUrl = postsJson.optString("link");
					if(picUrl != null && !picUrl.startsWith("http"))
					{
						picUrl = picUrl.replaceFirst("/", "");
						picUrl="http://www.facebook.com/"+picUrl;
					}
					fbPost.setPicture(picUrl);
					fbPost.setPicture(false);
				}
				else if(forCheckins)
				{
					picUrl = postsJson.optJSONObject("place").optString("name");
					fbPost.setPicture(picUrl);
					fbPost.setPicture(false);
				}
				else
				{
					picUrl = postsJson.optString("source");
					if(picUrl != null && picUrl.length() != 0)
					{
						fbPost.setPicture(picUrl);
						fbPost.setPicture(true);
					}
				}

				// Posts without a message, such as some photos and links, fall back to their
				// "name" field as the text.
				if(fbPost.getMessage() == null || fbPost.getMessage().length() == 0)
				{
					fbPost.setMessage(postsJson.optString("name"));
				}

				fbPost.setLinkurl("http://www.facebook.com/"+fbPost.getId());

				posts.add(fbPost);
			}
		}

		return posts;
	}

	//DownLoad Friends List
	public ArrayList<FacebookUserDetails> getFriendsList( String key, String access_token) {

		ArrayList<FacebookUserDetails> friendsList = new ArrayList<FacebookUserDetails>();

		try {

			String response= getServerResponse(access_token,	"https://graph.facebook.com/v2.0/",key);

			JSONTokener tokener = new JSONTokener(response);
			JSONObject jsonObj = (JSONObject) tokener.nextValue();
			JSONArray friendsListArr = jsonObj.optJSONArray("data");

			if (friendsListArr != null) {
				for (int i=0;i < friendsListArr.length();i++) {
					JSONObject FriendsJson = friendsListArr.optJSONObject(i);
					FacebookUserDetails obj = new FacebookUserDetails();

					obj.setUsername(FriendsJson.optString("name"));
					obj.setUserid(FriendsJson.optString("id"));
					obj.setUser_icon("https://graph.facebook.com/v2.0/"
							+obj.getUserid()+"/picture");

					if(friendsList.contains(obj.getUserid()))
						obj.setUser_Sel(true);
					else
						obj.setUser_Sel(false);

					friendsList.add(obj);
				}
			}

		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}

		return friendsList;

	}

	public String getServerResponse(String access_token, String api_URL_PATH, String key) throws Exception {

		HashMap <String,String> nameValuePairs = new HashMap <String,String>();


		String api_path = api_URL_PATH;
		String limit = "5000";


		// An empty or null key lists friends through me/friends, up to 5000 at a time. Otherwise
		// an FQL query filters friends whose name contains the key.
		if(key == null || key.length() == 0)
		{
			api_path = api_path + "me/friends";
			nameValuePairs.put("method", "GET");
			nameValuePairs.put("limit", limit);

		}
		else
		{
			api_path = api_path+"fql";
			String fqlQuery = "select uid, name from user where " +
					"uid in (SELECT uid2 FROM friend WHERE uid1 = me()) and " +
					"(strpos(lower(name),'%s')>=0 OR strpos(name,'%s')>=0)";
			// Escape the search key so it stays inside the quoted FQL string
			String escapedKey = key.replace("\\", "\\\\").replace("'", "\\'");
			fqlQuery = String.format(fqlQuery, escapedKey, escapedKey);
			nameValuePairs.put("q", fqlQuery);
		}

		nameValuePairs.put("format", "json");

		nameValuePairs.put("access_token", access_token);

		URL url = new URL(api_path+"?" + Utilities.encodeUrl(nameValuePairs));

		HttpURLConnection urlConnection =  (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoInput(true);
		urlConnection.connect();

		return Utilities.readStream(urlConnection.getInputStream());
	}

	public boolean isNetWorkAvailable(Context ctx) {
		boolean bStatus = false;
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						bStatus = true;
						break;
					}

				}
			}
		}
		return bStatus;
	}
}
