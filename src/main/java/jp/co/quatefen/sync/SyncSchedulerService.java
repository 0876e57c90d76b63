/*
 * Runs calendar synchronisation off the main thread when started with a sync action. A worker
 * thread first reconciles the stored Yahoo and Exchange calendar lists with what each server
 * reports, adding and removing local calendar rows. It then syncs every stored account through the
 * client class that matches its service name. A static flag in Constants keeps a second START_SYNC
 * from starting a parallel run, and a queue count lets a failed run restart itself. Toasts are
 * posted through a Handler made on the main thread, and after the account pass the service starts
 * the START_TODOSYNC action in its own package.
 */
package jp.co.quatefen.sync;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.caldavutil.CaldavSerices;
import jp.co.quatefen.cybozuutil.CybozuCore;
import jp.co.quatefen.exchange.ExchangeCalendar;
import jp.co.quatefen.facebook.FacebookCore;
import jp.co.quatefen.fitbit.FitbitCore;
import jp.co.quatefen.flickr.FlickrCore;
import jp.co.quatefen.instagram.InstagramCore;
import jp.co.quatefen.moves.MovesCore;
import jp.co.quatefen.util.Constants;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.QuatefenSyncCalendar;
import jp.co.quatefen.util.Utilities;
import jp.co.yahoo.yconnect.YConnectExplicit;
import jp.co.yahoo.yconnect.core.oauth2.TokenException;

import org.osaf.caldav4j.CalDAVCalendarCollection;

public class SyncSchedulerService extends Service {


	private static final String TAG = "Quatefen Sync ";

	/**
	 * Created in onCreate, which runs on the main thread, so runnables posted to it from worker
	 * threads (the error toasts) run on the main looper; it is null until onCreate has run.
	 */
	private Handler mHandle;

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		mHandle = new Handler();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_SYNC starts a worker only when no sync is flagged as running; otherwise it sets
		// SyncQueueCount to 1, which the shown code reads only in UpdaterTask's failure path to
		// start one follow-up run.
		if (intent != null && "jp.co.quatefen.sync.START_SYNC".equalsIgnoreCase(intent.getAction())) {
			if(!Constants.mbStartSyncing) {
				Constants.mbStartSyncing = true;
				Thread t = new Thread() {
					@Override
					public void run() {
						UpdaterTask.run();
					}
				};
				t.start();
			} else {
				Constants.SyncQueueCount = 1;
			}
		}
		else if (intent != null && "jp.co.quatefen.sync.START_SYNC_FROM_INSIDE".equalsIgnoreCase(intent.getAction())) {
			// The internal restart clears the queue count and starts a worker without checking
			// mbStartSyncing, because the failed run has already cleared that flag before
			// requesting it.
			Constants.SyncQueueCount = 0;
			Thread t = new Thread() {
				@Override
				public void run() {
					UpdaterTask.run();
				}
			};
			t.start();
		}
		// Any other action, or a null intent, starts nothing; both actions return the superclass
		// result.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Body of each worker thread; it sets the running flag itself because the
	 * START_SYNC_FROM_INSIDE path arrives here without setting it. Any exception escaping
	 * updateCalendarStatus ends the run: the flag is cleared, a failure broadcast is sent, a
	 * queued request (count above zero) becomes a START_SYNC_FROM_INSIDE start, and a sync_error
	 * toast is posted.
	 */
	private Runnable UpdaterTask = new Runnable() {
		@Override
		public void run() {
				Constants.mbStartSyncing = true;
				try{
					updateCalendarStatus();
				}catch(Exception ex){
					Constants.mbStartSyncing = false;
					ex.printStackTrace();
					Utilities.broadCastSyncFailedIntent(getBaseContext());
					if(Constants.SyncQueueCount>0) {
						Intent newIntent = new Intent("jp.co.quatefen.sync.START_SYNC_FROM_INSIDE");
						newIntent.setPackage(getPackageName());

						startService(newIntent);
					}
					// A Toast needs a thread with a looper, so it is posted to mHandle rather than
					// shown from this worker.
					mHandle.post(new Runnable(){
						@Override
						public void run(){
							Toast.makeText(
								getBaseContext(),
								getString(R.string.sync_error),
								Toast.LENGTH_SHORT
							).show();
						}
					});
				}
		}
	};

	/**
	 * Sends an implicit broadcast with action END_SYNC; in this class it is sent only when the
	 * account query returns no rows.
	 */
	private void broadCastSyncEndIntent() {
		Log.d(TAG, "Broadcasting sync complete intent" );
		Intent brodIntent = new Intent();
		brodIntent.setAction("jp.co.quatefen.sync.END_SYNC");
		sendBroadcast(brodIntent);
	}


	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		SyncSchedulerService getService() {
			// Return this instance so clients can call public methods
			return SyncSchedulerService.this;
		}
	}

	/**
	 * Copies each row of the cursor into a new Account, reading columns 1 to 10 by position, so
	 * the query's column order must match this mapping (column 0 is not read). A null or empty
	 * cursor gives an empty list; the cursor is left open for the caller to close.
	 */
	private ArrayList<Account> getAccounts(Cursor cursor) {
		ArrayList<Account> items = new ArrayList<Account>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Account acc = new Account(this.getBaseContext());
					acc.setUser(cursor.getString(1));
					acc.setPassword(cursor.getString(2));
					acc.setName(cursor.getString(3));
					acc.setHost(cursor.getString(4));
					acc.setProtocol(cursor.getString(5));
					acc.setHome(cursor.getString(6));
					acc.setCollection(cursor.getString(7));
					acc.setPort(cursor.getInt(8));
					acc.setServicename(cursor.getString(9));
					acc.setCalendarId(cursor.getLong(10));
					items.add(acc);
				} while (cursor.moveToNext());
			}
		}
		return items;
	}

	/**
	 * Inserts a new Accounts row copied from acc, storing calendarid as -1 rather than acc's id;
	 * returns true unless insertToTables returns -1.
	 */
	private boolean addCalendar(Account acc) {
		QuatefenSync myApp = ((QuatefenSync)getApplicationContext());

		DBHelper dBHelper = myApp.getDBHelper();
		ContentValues values = new ContentValues();
		values.put("username", acc.getUser());
		values.put("password", acc.getPassword());
		values.put("calendarname", acc.getName());
		values.put("host", acc.getHost());
		values.put("protocol", acc.getProtocol());
		values.put("home", acc.getHome());
		values.put("collection", acc.getCollection());
		values.put("port", acc.getPort());
		values.put("servicename", acc.getServicename());
		values.put("calendarid", -1);
		if (dBHelper.insertToTables(values, "Accounts") != -1)
			return true;
		else
			return false;
	}

	/**
	 * Walks the account rows ordered by calendarname and uses each row's username and host
	 * (columns 1 and 4) to reload every calendar for that login, reconciling Yahoo and Exchange
	 * logins with their servers. Rows with other service names are skipped. An empty server list
	 * throws, which ends the whole run in UpdaterTask's handler. With no rows it clears the
	 * running flag and broadcasts END_SYNC instead of syncing.
	 */
	private void updateCalendarStatus() throws Exception {
		QuatefenSync myApp = ((QuatefenSync)getApplicationContext());

		DBHelper dBHelper = myApp.getDBHelper();

		Cursor cursor = dBHelper.getAccounts(null, null, null, "username,host", null, "calendarname");
		boolean isCybozuPurAsked=false;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String service_name = cursor.getString(9);
				String[] selArgs;
				Cursor childCursor;
				ArrayList<Account> accs;

				// Cybozu rows only set the flag here; in a do-while, continue jumps to the
				// moveToNext test, so the loop still advances.
				if (service_name.equals("Cybozu Calendar") || service_name.equals("サイボウズカレンダー")) {
					isCybozuPurAsked=true;//サイボウズだけ購入判定必要のため最後に同期するようにする
					continue;
				} else if (service_name.equals("Yahoo!カレンダー") || service_name.equals("Yahoo! Japan Calendar") || service_name.equals("Yahoo Calendar")) {
					selArgs = new String[]{cursor.getString(1), cursor.getString(4)};
					childCursor = dBHelper.getAccounts(null, "username=? and host=?",
							selArgs, null, null, "calendarname");
					if (childCursor != null) {
						if (childCursor.moveToFirst()) {
							accs = getAccounts(childCursor);
							// Only calendars with an empty collection are keyed by name, and
							// doSync syncs only those; rows with a collection are never matched or
							// removed.
							HashMap<String, Object> calListMap = new HashMap<String, Object>();
							for (Account acc : accs) {
								if (acc.getCollection() == null || acc.getCollection().length() == 0) {
									calListMap.put(acc.getName(), acc);
								}

							}

							CalDAVCalendarCollection calendarCollection = new CalDAVCalendarCollection();
							String[] calList;

							// For this host, the first account's password is replaced by an access
							// token obtained from the refresh token saved under refresh_token plus
							// the user name; token errors are rethrown so the run fails.
							if (accs.get(0).getHost().equals("caldav.calendar.yahooapis.jp")) {
								SharedPreferences sharedPreferences = this.getBaseContext().getSharedPreferences("QuatefenSync", Context.MODE_PRIVATE);
								String refreshtokenParam = "refresh_token" + accs.get(0).getUser();
								YConnectExplicit yConnent = YConnectExplicit.getInstance();
								String refreshToken = sharedPreferences.getString(refreshtokenParam, null);
								try {
									yConnent.refreshToken(refreshToken, YConnectWebViewActivity.clientId);
									String access_token = yConnent.getAccessToken();
									accs.get(0).setPassword(access_token);
								} catch (TokenException e) {
									e.printStackTrace();
									throw e;
								} catch (Exception e) {
									e.printStackTrace();
									throw e;
								}
								calList = calendarCollection.getCalendarLists(accs.get(0).getUser(), accs.get(0).getPassword());
							} else {
								calList = calendarCollection.getCalendarLists(accs.get(0).getUser(), accs.get(0).getPassword(), accs.get(0).getHost());
							}


							if (calList == null || calList.length == 0)
								throw new Exception();


							// This takes a set difference by name. A server name that is missing
							// locally is inserted as a new row, and every server name is then
							// removed from the map, so what remains are local calendars the server
							// no longer lists. Example: local A and B with server B and C inserts
							// C and passes A to doRemoveCalendar.
							for (String calname : calList) {
								if (!calListMap.containsKey(calname)) {
									// New rows copy the first account's login and port, and so
									// also carry the access token set above for the token host.
									String home = "/dav/" + accs.get(0).getUser() + "/Calendar/" + calname + "/";
									Account acc = new Account(this.getBaseContext(), calname, accs.get(0).getUser(), accs.get(0).getPassword(), accs.get(0).getHost(), accs.get(0).getProtocol(), home, "", accs.get(0).getPort());
									// The service name follows the host, and for the token host
									// also the default locale, so new rows match the Yahoo names
									// tested at the top of this branch and in doSync.
									if (acc.getHost().equals("caldav.calendar.yahooapis.jp")) {
										if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault()))
											acc.setServicename("Yahoo!カレンダー");
										else
											acc.setServicename("Yahoo! Japan Calendar");
									} else
										acc.setServicename("Yahoo Calendar");
									addCalendar(acc);
								}
								calListMap.remove(calname);
							}

							CaldavSerices calDavServices = new CaldavSerices();
							for (String key : calListMap.keySet()) {
								Account acc = (Account) calListMap.get(key);
								calDavServices.doRemoveCalendar(acc.getCalendarId(), this.getBaseContext());
							}
						}
						// Closed whether or not moveToFirst found rows.
						childCursor.close();
					}
				} else if (service_name.equals("Microsoft Exchange")) {
					selArgs = new String[]{cursor.getString(1), cursor.getString(4)};
					childCursor = dBHelper.getAccounts(null, "username=? and host=?",
							selArgs, null, null, "calendarname");
					if (childCursor != null) {
						if (childCursor.moveToFirst()) {
							accs = getAccounts(childCursor);
							// Unlike the Yahoo branch, every calendar of this login is keyed, with
							// no collection filter.
							HashMap<String, Object> calListMap = new HashMap<String, Object>();
							for (Account acc : accs) {

								calListMap.put(acc.getName(), acc);


							}
							ExchangeCalendar ec = new ExchangeCalendar();
							ArrayList<String> calNamesList = ec.authenticate(accs.get(0).getUser(), accs.get(0).getPassword(), accs.get(0).getHost(), this.getBaseContext());
							if (calNamesList == null || calNamesList.size() == 0)
								throw new Exception();

							for (String s : calNamesList) {
								// Each entry is split at commas, with index 0 used as the calendar
								// name and index 1 as the home; an entry Work,/x gives a new row
								// named Work with home /x.
								String[] nameDetails = s.split(",");
								if (!calListMap.containsKey(nameDetails[0])) {
									Account acc = new Account(this.getBaseContext(), nameDetails[0], accs.get(0).getUser(), accs.get(0).getPassword(), accs.get(0).getHost(), accs.get(0).getProtocol(), nameDetails[1], "", accs.get(0).getPort());
									if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault()))
										acc.setServicename("Microsoft Exchange");
									else
										acc.setServicename("Microsoft Exchange");
									addCalendar(acc);
								}
								calListMap.remove(nameDetails[0]);
							}

							CaldavSerices calDavServices = new CaldavSerices();
							for (String key : calListMap.keySet()) {
								Account acc = (Account) calListMap.get(key);
								calDavServices.doRemoveCalendar(acc.getCalendarId(), this.getBaseContext());
							}
						}
						childCursor.close();
					}
				} else {
					continue;
				}


			} while (cursor.moveToNext());
			cursor.close();

			// Cybozu accounts are synced only when a Cybozu row was seen and
			// Utilities.cybozuExpiryCheckAndDelete returns true; otherwise doSync skips them.
			if(!isCybozuPurAsked){
				doSync(false);
			}else if(Utilities.cybozuExpiryCheckAndDelete(getBaseContext())) {
				doSync(true);
			}else{
				doSync(false);
			}

		}
		else {
			if (cursor != null) cursor.close();
			Constants.mbStartSyncing = false;
			broadCastSyncEndIntent();
		}
	}



	/**
	 * Reloads every account after reconciliation, so rows added above are included, and dispatches
	 * each one by service name to its client's getCalendarId and doSyncCalendar. Each account has
	 * its own try block, so a failure posts a toast and broadcasts failure while the loop moves on
	 * to the next account. Names that match no branch are passed over.
	 */
	private void doSync(boolean IsCybozuAccountSyncNeeded) {

		QuatefenSync myApp = ((QuatefenSync)getApplicationContext());

		DBHelper dBHelper = myApp.getDBHelper();


		Cursor synccursor = dBHelper.getAccounts(null, null, null, null, null, null);
		ArrayList<Account> accs = getAccounts(synccursor);
		// The list is fully built before the cursor is closed, so the loop below does not depend
		// on it.
		if (synccursor != null) synccursor.close();
		Context ctx = this.getBaseContext();
		for (Account acc : accs){
			String service_name =  acc.getServicename();
			try {
				CaldavSerices service = null;
				QuatefenSyncCalendar calendar = null;
				FacebookCore fbService = null;

				FitbitCore fitbitService = null;
				InstagramCore inService = null;
				FlickrCore flickrService = null;
				MovesCore movesService = null;
				CybozuCore cybozuService = null;

				if (service_name.equals("Cybozu Calendar") || service_name.equals("サイボウズカレンダー")) {
					if(IsCybozuAccountSyncNeeded) {
						cybozuService = new CybozuCore();
						long calid = cybozuService.getCalendarId(acc, this.getBaseContext());
						cybozuService.doSyncCalendar(acc, calid, this.getBaseContext());
					}
					continue;
				}

				if (service_name.equals("Yahoo!カレンダー") || service_name.equals("Yahoo! Japan Calendar") || service_name.equals("Yahoo Calendar")) {
					// Yahoo rows with a non-empty collection are not synced, and both name
					// variants reach the same doSyncCalendar call.
					if (acc.getCollection() != null && acc.getCollection().length() != 0)
						continue;

					service = new CaldavSerices();
					long calid = service.getCalendarId(acc, this.getBaseContext(), acc.getName());
					if (service_name.equals("Yahoo Calendar"))
						service.doSyncCalendar(acc, calid, this.getBaseContext());
					else
						service.doSyncCalendar(acc, calid, this.getBaseContext());

					continue;

				}

				// Foursquare accounts are deleted from the database instead of synced.
				if ("Foursquare".equals(service_name)) {
					ArrayList<Account> accs2 = new ArrayList<Account>(Arrays.asList(new Account[]{ acc }));
					dBHelper.deleteAccounts(accs2, ctx);
					continue;
				}
				if (service_name.equals("Facebook")) {
					fbService = new FacebookCore();
					long calid = fbService.getCalendarId(acc, this.getBaseContext());
					fbService.doSyncCalendar(acc, calid, this.getBaseContext());
					continue;
				}
				if (service_name.equals("Instagram")) {
					inService = new InstagramCore();
					long calid = inService.getCalendarId(acc, this.getBaseContext());
					inService.doSyncCalendar(acc, calid, this.getBaseContext());
					continue;
				}
				if (service_name.equals("Flickr")) {
					flickrService = new FlickrCore();
					long calid = flickrService.getCalendarId(acc, this.getBaseContext());
					flickrService.doSyncCalendar(acc, calid, this.getBaseContext());
					continue;
				}
				if (service_name.equals("Microsoft Exchange")) {
					calendar = QuatefenSyncCalendar.getInstance("Microsoft Exchange");
					long calid = calendar.getCalendarId(acc, ctx);
					calendar.doSyncCalendar(acc, calid, ctx);
					continue;
				}
				if (service_name.equals("Fitbit")) {
					fitbitService = new FitbitCore();
					// Fitbit is the only client given the application context rather than the base
					// context.
					long calid = fitbitService.getCalendarId(acc, this.getApplicationContext());
					fitbitService.doSyncCalendar(acc, calid, this.getApplicationContext());
					continue;
				}
				if (service_name.equals("Moves")) {
					movesService = new MovesCore();
					long calid = movesService.getCalendarId(acc, this.getBaseContext());
					movesService.doSyncCalendar(acc, calid, this.getBaseContext());
					continue;
				}

			}catch (UnknownHostException e) {
				e.printStackTrace();
				Utilities.broadCastSyncFailedIntent(this.getBaseContext());

				mHandle.post(new Runnable(){
					@Override
					public void run(){
						Toast.makeText(
								getBaseContext(),
								getString(R.string.network_error),
								Toast.LENGTH_SHORT
						).show();
					}
				});
			}catch (Exception ex){

				ex.printStackTrace();
				Utilities.broadCastSyncFailedIntent(this.getBaseContext());
				mHandle.post(new Runnable(){
					@Override
					public void run(){
						Toast.makeText(
							getBaseContext(),
							String.format(getString(R.string.all_sync_error), service_name),
							Toast.LENGTH_SHORT
						).show();
					}
				});
			}

		}

		// Started after every account has been tried, whatever their results; setPackage limits
		// the intent to this app.
		Intent newIntent = new Intent("jp.co.quatefen.sync.START_TODOSYNC");
		newIntent.setPackage(getPackageName());

		startService(newIntent);

	}

}
