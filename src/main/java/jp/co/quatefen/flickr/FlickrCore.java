package jp.co.quatefen.flickr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.sync.QuatefenSync;
import jp.co.quatefen.sync.R;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.QuatefenPreferences;
import jp.co.quatefen.util.Utilities;

import net.fortuna.ical4j.model.property.Duration;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.scribe.services.HMACSha1SignatureService;
import org.scribe.services.TimestampServiceImpl;
import org.scribe.utils.OAuthEncoder;

public class FlickrCore {
	// The application's key and secret from Flickr's App Garden.
	private static final String CONSUMER_KEY = "YOUR_FLICKR_API_KEY";
	private static final String CONSUMER_SECRET = "YOUR_FLICKR_API_SECRET";

	/**
	 * Returns the account's calendar, creating it on first use. A value of -1 from the account
	 * means none exists yet. The owner and the contacts share username and host, so the Accounts
	 * row is matched on its collection (the Flickr user id) too.
	 */
	public long getCalendarId(Account acc, Context ctx)
			throws Exception {

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		long cal_id = acc.getCalendarId();
		if(cal_id == -1){
			cal_id = createCalendar(acc, ctx);
			ContentValues cv = new ContentValues();
			cv.put("calendarid", cal_id);
			String[] selArgs = new String[]{
					acc.getName(), acc.getUser(), acc.getHost(), acc.getCollection()
			};
			dbHelper.updateTables(cv, "calendarname=? and username=? and host=? and collection=?", selArgs,
					"Accounts");
		}
		return cal_id;
	}

	/**
	 * The Services row needs the new calendar id, so it is written after the calendar insert.
	 */
	public long createCalendar(Account acc, Context ctx)
			throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("account_name", acc.getUser());
		cv.put("account_type", "jp.co.quatefen.sync.flickr");
		cv.put("name", acc.getName());
		cv.put("calendar_displayName", "Flickr");
		cv.put("calendar_color", 0xFF9D50A4);
		cv.put("calendar_access_level", 200);
		cv.put("ownerAccount", acc.getUser());
		cv.put("visible", 1);
		cv.put("sync_events", 1);
		cv.put("calendar_timezone", Calendar.getInstance().getTimeZone().getID());
		// The calendar's sync id is the account name.
		cv.put("_sync_id", acc.getName());
		cv.put("service_id", "jp.co.quatefen.flickr");

		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		long calendarId = dbHelper.insertCalendar(cv);

		cv = new ContentValues();
		cv.put("service_name", "Flickr");
		if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())) {
			cv.put("language", "ja");
		} else {
			cv.put("language", "en");
		}
		cv.put("service_id", "jp.co.quatefen.flickr");
		cv.put("calendarid", calendarId);
		dbHelper.insertToTables(cv, "Services");

		return calendarId;
	}

	/**
	 * Copies the photos of the account's Flickr user (its collection) into the calendar, one event
	 * per photo at its upload time. Throws UnknownHostException when no network is connected.
	 */
	public void doSyncCalendar(Account acc, long calId, Context ctx)
			throws UnknownHostException, Exception {
		if (!Utilities.isConnectedToNet(ctx))
			throw new UnknownHostException();

		// The access token is the account's password; its secret is kept in the preferences.
		QuatefenPreferences.setContext(ctx);
		String tokenSecret = QuatefenPreferences.getPreference("oauth_token_secret");
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("method", "flickr.people.getPhotos");
		params.put("user_id", acc.getCollection());
		params.put("extras", "date_upload,description,url_m");
		params.put("per_page", "500");
		Element photos = getRestResponse(acc.getHost(), params, acc.getPassword(), tokenSecret).getChild("photos");

		String[] selArgs = new String[] { String.valueOf(calId) };
		String[] proj = new String[]{ "_id", "_sync_id" };
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		Cursor cur = dbHelper.queryEventTable(proj, "calendar_id = ?", selArgs, null);

		// Maps each stored event's sync id to its row id, so fetched photos update existing events
		// instead of duplicating them.
		HashMap<String, Integer> eventsInDBMap = new HashMap<String, Integer>();
		if (cur != null && cur.moveToFirst()) {
			do {
				eventsInDBMap.put(cur.getString(1), cur.getInt(0));
			} while (cur.moveToNext());
		}

		for (Object child : photos.getChildren("photo")) {
			Element photo = (Element) child;
			String id = photo.getAttributeValue("id");

			// Photos are instants: the upload time (in seconds) is both start and end.
			String dtstart = photo.getAttributeValue("dateupload") + "000";
			String dtend = dtstart;
			Date dstart = new Date(Long.parseLong(dtstart));
			Duration difftime = new Duration(dstart, new Date(Long.parseLong(dtend)));

			ContentValues cv = new ContentValues();
			cv.put("_sync_id", id);
			cv.put("calendar_id", calId);
			String title = photo.getAttributeValue("title", "");
			String mes = title;
			if (mes.length() > 50) {
				mes = mes.substring(0, 49) + ctx.getString(R.string.flickr_message);
			}
			// The owner's own photos read "I posted", a contact's carry the contact's name.
			if (acc.getHome().equals("acc_owner"))
				cv.put("title", ctx.getString(R.string.flickr_iposted) + mes);
			else
				cv.put("title", acc.getHome() + ctx.getString(R.string.flickr_posted) + mes);

			// A photo without a description is described by its title.
			String text = photo.getChildText("description");
			if (text == null || text.length() == 0)
				text = title;
			String link = "https://www.flickr.com/photos/" + acc.getCollection() + "/" + id;
			cv.put("description", ctx.getString(R.string.flickr_postedupdate) + text
					+ ctx.getString(R.string.flickr_link) + link);

			cv.put("eventTimezone", "UTC");
			cv.put("dtstart", dtstart);
			cv.put("allDay", 0);
			cv.put("dtend", dtend);
			cv.put("duration", difftime.getValue());
			cv.put("hasExtendedProperties", 1);

			long eventId = -1;
			// For an existing event: update it and clear its extended properties so the inserts
			// below don't duplicate them.
			if (eventsInDBMap.containsKey(id)) {
				eventId = eventsInDBMap.get(id);
				dbHelper.updateEvents(cv, eventId, ctx);
				eventsInDBMap.remove(id);
				dbHelper.deleteFromTable("event_id = ? ", new String[] { String.valueOf(eventId) }, "ExtendedProperties");
			} else {
				eventId = dbHelper.insertEvents(cv, ctx);
			}

			if (eventId != -1) {
				// The icon URL of the account's user is kept in its protocol column.
				ContentValues cValues = new ContentValues();
				cValues.put("event_id", eventId);
				cValues.put("name", "_jortesync_iconurl");
				cValues.put("value", acc.getProtocol());
				dbHelper.insertToTables(cValues, "ExtendedProperties");
				cValues.clear();

				cValues.put("event_id", eventId);
				cValues.put("name", "_jortesync_picurl");
				cValues.put("value", photo.getAttributeValue("url_m"));
				dbHelper.insertToTables(cValues, "ExtendedProperties");
			}
		}
		// Events missing from this fetch are kept. Only the 1000-event cap removes them.
		deleteOldPhotos(calId, ctx);
	}

	// keeps at most 1000 events in the calendar, deleting the oldest first
	private void deleteOldPhotos(long calId, Context ctx) {
		String[] selArgs = new String[] { String.valueOf(calId) };
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dbHelper = myApp.getDBHelper();
		Cursor cur = dbHelper.queryEventTable(new String[]{"_id"}, "calendar_id = ?", selArgs, "dtstart ASC");
		if (cur != null && cur.moveToFirst()) {
			int total = cur.getCount() - 1000;
			if (total > 0)
				do {
					dbHelper.deleteEvent(cur.getInt(0));
					--total;
				} while (cur.moveToNext() && total > 0);
		}
	}

	/**
	 * The user's contacts, page by page. Null when they could not be fetched.
	 */
	public ArrayList<FlickrContactDetails> getFriendsList(String accessToken, String accessTokenSecret) {
		ArrayList<FlickrContactDetails> contacts = new ArrayList<FlickrContactDetails>();
		try {
			int pages = 1;
			for (int page = 1; page <= pages; page++) {
				TreeMap<String, String> params = new TreeMap<String, String>();
				params.put("method", "flickr.contacts.getList");
				params.put("per_page", "1000");
				params.put("page", String.valueOf(page));
				Element list = getRestResponse("https://api.flickr.com/services/rest", params,
						accessToken, accessTokenSecret).getChild("contacts");
				pages = Integer.parseInt(list.getAttributeValue("pages"));
				for (Object child : list.getChildren("contact")) {
					Element contact = (Element) child;
					FlickrContactDetails item = new FlickrContactDetails();
					item.setUserid(contact.getAttributeValue("nsid"));
					item.setUsername(contact.getAttributeValue("username"));
					item.setFullname(contact.getAttributeValue("realname"));
					// A contact without a buddy icon (icon server 0) gets Flickr's default one.
					if ("0".equals(contact.getAttributeValue("iconserver", "0")))
						item.setUser_icon("http://www.flickr.com/images/buddyicon.gif");
					else
						item.setUser_icon("https://farm" + contact.getAttributeValue("iconfarm") + ".staticflickr.com/"
								+ contact.getAttributeValue("iconserver") + "/buddyicons/" + item.getUserid() + ".jpg");
					contacts.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return contacts;
	}

	/**
	 * The RSS feed of the user's public photos, whose channel image is the user's buddy icon.
	 */
	public String getProfilePhoto(String userNsid) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", userNsid);
		params.put("format", "rss_200");
		return read(new URL("https://api.flickr.com/services/feeds/photos_public.gne?" + Utilities.encodeUrl(params)));
	}

	/**
	 * A signed call of Flickr's REST API; the root element of an "ok" answer, else an Exception
	 * with Flickr's message.
	 */
	private Element getRestResponse(String url, TreeMap<String, String> params, String token, String tokenSecret)
			throws Exception {
		Element rsp = new SAXBuilder(false).build(new StringReader(
				getServerResponse(url, params, token, tokenSecret))).getRootElement();
		if (!"ok".equals(rsp.getAttributeValue("stat"))) {
			Element err = rsp.getChild("err");
			throw new Exception(err == null ? "Flickr call failed" : err.getAttributeValue("msg"));
		}
		return rsp;
	}

	/**
	 * A GET signed with OAuth 1.0a (HMAC-SHA1) by the consumer secret and the token secret. The
	 * given parameters (oauth_callback, oauth_verifier or the REST method's) are sent and signed
	 * along with the oauth_* ones; a null token leaves oauth_token out.
	 * @return the response body as it came
	 */
	public String getServerResponse(String url, TreeMap<String, String> oauthParams, String token,
			String tokenSecret) throws Exception {
		TimestampServiceImpl timestamp = new TimestampServiceImpl();
		TreeMap<String, String> params = new TreeMap<String, String>(oauthParams);
		params.put("oauth_consumer_key", CONSUMER_KEY);
		params.put("oauth_nonce", timestamp.getNonce());
		params.put("oauth_timestamp", timestamp.getTimestampInSeconds());
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_version", "1.0");
		if (token != null)
			params.put("oauth_token", token);

		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (query.length() > 0)
				query.append('&');
			query.append(OAuthEncoder.encode(param.getKey())).append('=').append(OAuthEncoder.encode(param.getValue()));
		}
		String baseString = "GET&" + OAuthEncoder.encode(url) + "&" + OAuthEncoder.encode(query.toString());
		String signature = new HMACSha1SignatureService().getSignature(baseString, CONSUMER_SECRET,
				tokenSecret == null ? "" : tokenSecret);
		return read(new URL(url + "?" + query + "&oauth_signature=" + OAuthEncoder.encode(signature)));
	}

	private String read(URL url) throws Exception {
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoInput(true);
		urlConnection.connect();
		return Utilities.readStream(urlConnection.getInputStream());
	}
}
