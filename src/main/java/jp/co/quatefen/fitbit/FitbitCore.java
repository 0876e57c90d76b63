/*
 * Pulls seven days of Fitbit activity or sleep data over OAuth 1.0a and writes them as all-day
 * events into a local calendar held by DBHelper. The class also serves as the scribe API
 * definition, giving the request, access and authorization endpoints that doSyncCalendar's
 * ServiceBuilder uses to sign its requests. getCalendarId returns the account's stored calendar
 * id, creating the calendar and its Services row through createCalendar when none is recorded. For
 * each day, doSyncCalendar deletes events already at that day's start, inserts fresh ones
 * formatted by the distance and duration helpers, and finally trims the calendar through
 * deleteOldCheckins.
 */
package jp.co.quatefen.fitbit;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.sync.FitbitLoginActivity;
import jp.co.quatefen.sync.QuatefenSync;
import jp.co.quatefen.sync.R;
import jp.co.quatefen.util.DBHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * scribe builds an instance from the class passed to ServiceBuilder.provider, so the class keeps
 * its implicit no-argument constructor; the three overrides supply the OAuth 1.0a endpoints.
 */
public class FitbitCore extends DefaultApi10a {

	public static final String PROFILE_URL = "https://api.fitbit.com/1/user/-/profile.json";

	private static final String AUTHORIZATION_URL = "https://www.fitbit.com/oauth/authorize?oauth_token=%s";
	private static final int FITBIT_DST_DECIMAL_POINTS_REQUIRED = 2;
	/**
	 * Kilometres are multiplied by this factor to get miles; see getDistanceText.
	 */
	private static final float FITBIT_DST_CONVERSION_FACTOR = 0.62137F;

	public static final String FITBIT_DST_UNIT_KM = "km";
	public static final String FITBIT_DST_UNIT_MI = "mi";

	@Override
	public String getRequestTokenEndpoint() {
		return "https://api.fitbit.com/oauth/request_token";
	}

	@Override
	public String getAccessTokenEndpoint() {
		return "https://api.fitbit.com/oauth/access_token";
	}

	@Override
	public String getAuthorizationUrl(Token requestToken) {
		return String.format(AUTHORIZATION_URL, requestToken.getToken());
	}

	@SuppressLint("SimpleDateFormat")
	public void doSyncCalendar(Account acc, long calId, Context ctx) throws UnknownHostException ,Exception {
		// Throwing UnknownHostException when no network is connected lets callers tell an offline
		// device from other failures before any local event is touched.
		if (!isNetWorkAvailable(ctx)) {
			throw new UnknownHostException();
		}
		// The account's protocol field carries the distance unit: "km" in any letter case selects
		// kilometres, and any other value selects miles.
		boolean isUnitsInKM = acc.getProtocol().equalsIgnoreCase(FITBIT_DST_UNIT_KM);
		String response;
		OAuthService service;
		OAuthRequest request;
		Token accessToken;
		Verb apiVerb;
		// The context is cast directly, so callers must pass the QuatefenSync application object
		// itself; the other methods go through getApplicationContext instead.
		QuatefenSync myApp = (QuatefenSync) ctx;
		DBHelper dBHelper = myApp.getDBHelper();
		Cursor cursor = null;
		String[] selArgs = { String.valueOf(calId) };
		String[] proj = { "_id", "dtstart" };
		cursor = dBHelper.queryEventTable(proj, "calendar_id = ?", selArgs, null);
		SparseArray<Long> eventsInDBMap = new SparseArray<Long>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				eventsInDBMap.put(cursor.getInt(1), cursor.getLong(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		service = new ServiceBuilder().provider(FitbitCore.class)
				.apiKey(FitbitLoginActivity.mClientID)
				.apiSecret(FitbitLoginActivity.mClientSecret).build();
		// The account's password and collection fields hold the OAuth access token and its secret.
		accessToken = new Token(acc.getPassword(), acc.getCollection());

		apiVerb = Verb.GET;
		request = new OAuthRequest(apiVerb, FitbitCore.PROFILE_URL);
		service.signRequest(accessToken, request);
		response = request.send().getBody();
		// The profile call uses the same signed token; if the body is not a JSON object the cast
		// throws and the sync stops before any event is deleted.
		JSONObject jobject = (JSONObject) new JSONTokener(response)
				.nextValue();
		apiVerb = Verb.GET;
		// Starts at local midnight today; each pass of the loop below steps back one day, so index
		// 0 is today and index 6 is six days earlier.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// one all-day event per day for the last seven days
		for (int index = 0; index < 7; index++) {

			// The day is formatted in the default time zone and then reparsed as UTC, so dtstart
			// is UTC midnight of the local calendar day, matching the UTC event time zone and
			// allDay flag set below.
			final String date = new SimpleDateFormat("yyyy-MM-dd",
					Locale.US).format(cal.getTime());

			final long eventTimeInMillis = getTimeInMillis(date, "yyyy-MM-dd");
			final String[] selArgs1 = { String.valueOf(eventTimeInMillis),
					String.valueOf(calId) };
			final String[] eventsIds = { "_id" };
			cursor = dBHelper.queryFromTables(eventsIds,
					"dtstart =? and calendar_id =?", selArgs1, null, "Events");
			// Every event already stored at this dtstart is deleted, with its instances, before
			// the day's new ones are inserted.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					final String eventid = cursor.getString(0);
					dBHelper.deleteFromTable("_id=?",
							new String[] { eventid }, "Events");
					dBHelper.deleteFromTable("event_id=?",
							new String[] { eventid }, "Instances");
				} while (cursor.moveToNext());
			}
			if (cursor != null) cursor.close();
			ContentValues values = new ContentValues();
			values.put("dtstart", eventTimeInMillis);
			values.put("eventTimezone", "UTC");
			values.put("calendar_id", calId);
			// A timestamp serves as the sync id for activity events; the sleep branch overwrites
			// it with each log's logId.
			values.put("_sync_id", System.currentTimeMillis());
			// dtend equals dtstart and duration is 0 because the row is marked all-day.
			values.put("dtend", eventTimeInMillis);
			values.put("duration", 0);
			values.put("allDay", 1);
			// The account's home path chooses the data type: the activity template yields one
			// summary event per day and the sleep template one event per sleep log; any other path
			// inserts nothing for that day after the deletion above.
			if (acc.getHome().equalsIgnoreCase(
					"/1/user/-/activities/date/%s.json")) {// fitbit calendar
				request = new OAuthRequest(apiVerb, "https://api.fitbit.com"
						+ String.format("/1/user/-/activities/date/%s.json", date));
				service.signRequest(accessToken, request);
				response = request.send().getBody();
				JSONObject json = (JSONObject) new JSONTokener(response)
						.nextValue();
				JSONObject summary = json.getJSONObject("summary");
				StringBuffer content = new StringBuffer();
				StringBuffer titile = new StringBuffer();
				final int caloriesBMR = Integer.parseInt(summary
						.getString("caloriesBMR"));

				final int caloriesOut = Integer.parseInt(summary
						.getString("caloriesOut"));
				// These are the calories burned beyond the basal rate; for example, caloriesOut
				// 2400 and caloriesBMR 1600 give 800.
				final int activityCalories = caloriesOut - caloriesBMR;
				final int steps = Integer.parseInt(summary.getString("steps"));

				double distance = 0;

				JSONArray distances = summary.getJSONArray("distances");

				final int il=distances.length();
				// Only the entry whose activity is "total" is used; if none exists, the distance
				// stays 0 and is shown as 0.00.
				for(int i=0;i<il;i++){
					final JSONObject distanceObject =distances.getJSONObject(i);
					if (distanceObject.getString("activity").equals("total")) {
						distance = distanceObject.getDouble("distance");
					}
				}
				// The title is a one-line summary of steps, distance and total calories out, while
				// the description lists each figure on its own line.
				titile.append((String.valueOf(steps))
						+ ctx.getResources().getString(R.string.step) + " ");

				titile.append(getDistanceText(ctx, distance, isUnitsInKM)
						+ " ");

				titile.append((String.valueOf(caloriesOut))
						+ ctx.getResources().getString(R.string.calorieUnit)
						+ " ");
				content.append(ctx.getResources().getString(R.string.steps)
						+ ": " + steps
						+ ctx.getResources().getString(R.string.step) + "\n");

				content.append(ctx.getResources().getString(R.string.distance)
						+ ": " + getDistanceText(ctx, distance, isUnitsInKM) + "\n");

				content.append(ctx.getResources().getString(
						R.string.activityCalorie)
						+ ": " + activityCalories
						+ ctx.getResources().getString(R.string.calorieUnit)
						+ "\n");

				content.append(ctx.getResources()
						.getString(R.string.caloriesBMR)
						+ ": "
						+ caloriesBMR
						+ ctx.getResources().getString(R.string.calorieUnit)
						+ "\n");

				values.put("title", titile.toString());
				values.put("description", content.toString());
				dBHelper.insertEvents(values, ctx);

			} else if (acc.getHome().equalsIgnoreCase(
					"/1/user/-/sleep/date/%s.json")) {
				request = new OAuthRequest(apiVerb, "https://api.fitbit.com"
						+ String.format("/1/user/-/sleep/date/%s.json", date));
				service.signRequest(accessToken, request);
				response = request.send().getBody();
				JSONObject json = (JSONObject) new JSONTokener(response)
						.nextValue();
				JSONArray sleep = json.getJSONArray("sleep");
				// Each sleep log becomes its own event at the same day start; the shared values
				// object is reused, so title, description and _sync_id are replaced on every pass
				// before insertion.
				for (int i = 0; i < sleep.length(); i++) {
					StringBuffer content = new StringBuffer();
					StringBuffer titile = new StringBuffer();
					String timeInBed = ((JSONObject) sleep.get(i))
							.getString("timeInBed");
					content.append((timeInBed != null) ? (ctx.getResources().getString(
							R.string.timeInBed)
							+ ": " + minutesToHrAndMin(timeInBed, ctx) + "\n") : "");
					// For a Japanese default locale the duration comes before the sleep label;
					// otherwise the label comes first.
					if (Locale.JAPAN.equals(Locale.getDefault())
							|| Locale.JAPANESE
									.equals(Locale.getDefault()))
						titile.append((timeInBed != null) ? (minutesToHrAndMin(timeInBed, ctx) + " "
								+ ctx.getResources().getString(R.string.sleep) + " ")
								: "");
					else
						titile.append((timeInBed != null) ? (ctx.getResources().getString(
								R.string.sleep)
								+ " " + minutesToHrAndMin(timeInBed, ctx) + " ")
								: "");

					String startTime = ((JSONObject) sleep.get(i)).getString(
							"startTime");
					// The start time is parsed in the default time zone with no fraction part;
					// hours and minutes are printed unpadded, so a start at 23:05 shows as 23:5.
					SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
					Date dateTime = sdfSource.parse(startTime);
					content.append((startTime != null) ? (ctx.getResources().getString(
							R.string.startTime)
							+ ": "
							+ dateTime.getHours()
							+ ":"
							+ dateTime.getMinutes()
							+ "\n") : "");

					String minutesToFallAsleep = ((JSONObject) sleep.get(i))
							.getString("minutesToFallAsleep");
					content.append((minutesToFallAsleep != null) ? (ctx.getResources().getString(
							R.string.minutesToFallasleep)
							+ ": "
							+ minutesToFallAsleep
							+ ctx.getResources().getString(R.string.min) + "\n") : "");

					String minutesAsleep = ((JSONObject) sleep.get(i))
							.getString("minutesAsleep");
					content.append((minutesAsleep != null) ? (ctx.getResources().getString(
							R.string.minutesaSleep)
							+ ": "
							+ minutesToHrAndMin(minutesAsleep, ctx) + "\n") : "");

					String awakeningsCount = ((JSONObject) sleep.get(i))
							.getString("awakeningsCount");
					content.append((awakeningsCount != null) ? (ctx.getResources().getString(
							R.string.awakeningsCount)
							+ ": "
							+ awakeningsCount
							+ ctx.getResources().getString(R.string.times) + "\n") : "");

					String minutesAwake = ((JSONObject) sleep.get(i))
							.getString("minutesAwake");
					content.append((minutesAwake != null) ? (ctx.getResources().getString(
							R.string.minutesaWake)
							+ ": "
							+ minutesAwake
							+ ctx.getResources().getString(R.string.min) + "\n") : "");

					String efficiency = ((JSONObject) sleep.get(i))
							.getString("efficiency");
					content.append((efficiency != null) ? (ctx.getResources().getString(
							R.string.efficiencyContent)
							+ ": "
							+ efficiency
							+ ctx.getResources().getString(R.string.percentage) + "\n") : "");
					titile.append((efficiency != null) ? (ctx.getResources().getString(
							R.string.efficiencyTitile)
							+ " "
							+ efficiency
							+ ctx.getResources().getString(R.string.percentage) + " ") : "");

					// Fitbit's logId gives each sleep event of the day its own sync id.
					String eventid = ((JSONObject) sleep.get(i))
							.getString("logId");
					values.put("_sync_id", eventid);
					values.put("title", titile.toString());
					values.put("description", content.toString());
					dBHelper.insertEvents(values, ctx);
				}
			}
			cal.add(Calendar.DATE, -1);
		}
		// Trimming runs once after all seven days are written, so the newly inserted events count
		// toward the limit.
		deleteOldCheckins(calId, ctx);
	}
	/**
	 * Parses with the given pattern in UTC, so "yyyy-MM-dd" text yields that day's UTC midnight;
	 * text that cannot be parsed falls back to the current time instead of throwing.
	 */
	public static Long getTimeInMillis(String dateValue, String currentFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(currentFormat, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date dt = null;
		try {
			dt = sdf.parse(dateValue);
		} catch (Exception e) {
			e.printStackTrace();
			dt = new Date();
		}
		return dt.getTime();
	}
	// this function imports the DST numerical value in *kilo-meters* and
	// returns it in either *Kilo-Meters* or *Miles*
	// depending upon the user preference
	private String getDistanceText(Context ctx, final double dst_value,
			boolean isUnitsInKM) {
		// Kilometres are rounded as they are; for miles the value is first multiplied by 0.62137,
		// so 5.0 km gives 3.106850 and rounds to 3.11. In both cases the number is followed by its
		// localized unit string.
		return (isUnitsInKM ? ((roundOff(dst_value,
				FITBIT_DST_DECIMAL_POINTS_REQUIRED)
				.toString() + ctx.getResources().getString(R.string.distanceUnit)))
				: (roundOff((dst_value * FITBIT_DST_CONVERSION_FACTOR),
						FITBIT_DST_DECIMAL_POINTS_REQUIRED)+ ctx.getResources().getString(
								R.string.distanceUnitFitbitMI)));
	}

	public BigDecimal roundOff(double source, final int decimalPoints) {
		// Building from Double.toString keeps the decimal digits as printed, so HALF_UP rounds
		// 2.345 to 2.35 instead of acting on the binary expansion just below it.
		final BigDecimal bigDecimalBeforeConverstion = new BigDecimal(
				Double.toString(source));
		return bigDecimalBeforeConverstion
				.setScale(decimalPoints, BigDecimal.ROUND_HALF_UP);
	}

	private String minutesToHrAndMin(String minites, Context ctx) {
		// Minutes are converted to milliseconds and split back, so "510" gives 8 hours 30 minutes.
		// Hours are taken modulo 24, so 1500 minutes shows as 1 hour 0 minutes. Non-numeric text
		// throws NumberFormatException.
		long milliSeconds = Long.parseLong(minites) * 60 * 1000;
		int hours = (int) TimeUnit.MILLISECONDS.toHours(milliSeconds) % 24;
		int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(milliSeconds) % 60;
		return hours + ctx.getResources().getString(R.string.hours) + minutes
				+ ctx.getResources().getString(R.string.min);
	}

	// keeps at most 1000 events in the calendar, removing the oldest first
	private void deleteOldCheckins(long calId, Context ctx) {
		String[] selArgs = { String.valueOf(calId) };
		String[] proj = { "_id" };
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		// Rows come oldest first, so the loop below deletes from the start of the cursor.
		Cursor cursor = dBHelper.queryEventTable(proj, "calendar_id = ?",
				selArgs, "dtstart ASC");
		if (cursor != null && cursor.moveToFirst()) {
			// This is the number of surplus events; for example, 1003 rows give 3, so the three
			// earliest are removed and the loop stops when the count reaches 0.
			int rowCount = cursor.getCount() - 1000;
			if (rowCount > 0) {
				do {
					removeLocalEvent(cursor.getInt(0), ctx, calId);
					rowCount--;
				} while (cursor.moveToNext() && rowCount > 0);
			}
		}
		if (cursor != null) cursor.close();
	}

	private void removeLocalEvent(int eventid, Context ctx, long calId) {
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		dBHelper.deleteEvent(eventid);
	}

	public boolean isNetWorkAvailable(Context ctx) {
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true as soon as any network reports CONNECTED; a missing service or a null info
		// array counts as offline.
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public long getCalendarId(Account account, Context ctx)
			throws Exception {
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		long cal_id = account.getCalendarId();
		// -1 marks an account with no calendar yet; the new id is written to the Accounts row
		// matching the account's name, user, host and home.
		if (cal_id == -1) {
			cal_id = createCalendar(account, ctx,
					String.valueOf(URLDecoder.decode(account.getName(),"utf-8")));

			ContentValues values2 = new ContentValues();
			values2.put("calendarid", cal_id);

			String[] values_args = { account.getName(),
					account.getUser(), account.getHost(),
					account.getHome() };
			dBHelper.updateTables(values2,
					"calendarname=? and username=? and host=? and home=?",
					values_args, "Accounts");
		}
		return cal_id;
	}

	public long createCalendar(Account account, Context ctx,
			String calname) throws Exception {
		// The account name is stored URL-decoded as the calendar's name and sync id, and the
		// account user is stored as its account name and owner.
		ContentValues cv = new ContentValues();
		cv.put("account_name", account.getUser());
		cv.put("account_type", "jp.co.quatefen.sync.fitbit");
		cv.put("name", String.valueOf(URLDecoder.decode(account.getName(),"utf-8")));

		if (Locale.JAPAN.equals(Locale.getDefault())
				|| Locale.JAPANESE.equals(Locale.getDefault()))
			cv.put("calendar_displayName", "Fitbit");
		else
			cv.put("calendar_displayName", "Fitbit");
		cv.put("calendar_color", -6467420);
		cv.put("calendar_access_level", 200);
		cv.put("ownerAccount", account.getUser());
		cv.put("visible", 1);
		cv.put("sync_events", 1);
		cv.put("calendar_timezone", Calendar.getInstance()
				.getTimeZone().getID());
		cv.put("_sync_id", String.valueOf(URLDecoder.decode(account.getName(),"utf-8")));
		cv.put("service_id", "jp.co.quatefen.fitbit");
		QuatefenSync myApp = (QuatefenSync) ctx.getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		long cal_id = dBHelper.insertCalendar(cv);

		// A Services row links the new calendar id to the service id, with the language taken from
		// the default locale: ja for Japanese and en otherwise.
		cv = new ContentValues();
		if (Locale.JAPAN.equals(Locale.getDefault())
				|| Locale.JAPANESE.equals(Locale.getDefault())) {
			cv.put("service_name", "Fitbit");
			cv.put("language", "ja");
		} else {
			cv.put("service_name", "Fitbit");
			cv.put("language", "en");
		}
		cv.put("service_id", "jp.co.quatefen.fitbit");
		cv.put("calendarid", cal_id);
		dBHelper.insertToTables(cv, "Services");

		return cal_id;
	}

}
