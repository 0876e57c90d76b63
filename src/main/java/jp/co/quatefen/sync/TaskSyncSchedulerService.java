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
import java.util.HashMap;
import java.util.Locale;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.caldavutil.CaldavSerices;
import jp.co.quatefen.util.Constants;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.Utilities;
import jp.co.yahoo.yconnect.YConnectExplicit;
import jp.co.yahoo.yconnect.core.oauth2.TokenException;

import org.osaf.caldav4j.CalDAVCalendarCollection;

/**
 * TODOリスト同期用サービス
 *
 */
public class TaskSyncSchedulerService extends Service {
	private static final String TAG = "Quatefen Sync ";
	/**
	 * Created in onCreate on the main thread, so Runnables posted from the sync thread, such as
	 * the toasts, run on the UI thread.
	 */
	private Handler mHandle;

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();

	/**
	 * クライアントにバインダを提供
	 */
	public class LocalBinder extends Binder {
		TaskSyncSchedulerService getService() {
			// Return this service instance so bound clients can reach it
			return TaskSyncSchedulerService.this;
		}
	}

	@Override
	public void onCreate() {
		mHandle = new Handler();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service; any other action starts
		// nothing.
		if (intent != null
			&& "jp.co.quatefen.sync.START_TODOSYNC".equalsIgnoreCase(intent.getAction())) {
			// The sync does network and database work, so it runs on its own thread instead of the
			// main thread that delivers onStartCommand.
			Thread t = new Thread() {
				public void run() {
					UpdaterTask.run();
				}
			};
			t.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 全アカウントの同期が終了したことを知らせるintentをブロードキャスト
	 */
	private void broadCastSyncEndIntent() {
		Log.d(TAG, "Broadcasting sync complete intent");
		Intent brodIntent = new Intent();
		brodIntent
			.setAction("jp.co.quatefen.sync.END_SYNC");
		this.sendBroadcast(brodIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * 同期対象カレンダーの情報を取得する
	 *
	 * @param cursor
	 * @return　同期対象カレンダアカウント情報
	 */
	private ArrayList<Account> getAccounts(Cursor cursor) {
		// Reads columns 1 through 10 by position, so the query must return the Accounts columns in
		// this order; column 0 is skipped. Returns an empty list for a null or empty cursor,
		// rewinds a cursor that was already moved, and leaves closing it to the caller.
		ArrayList<Account> items = new ArrayList<Account>();
		if(cursor!=null&&cursor.moveToFirst()){
			do{
				Account acc = new Account(getBaseContext());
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
			}while(cursor.moveToNext());
		}
		return	items;
	}

	private Runnable UpdaterTask = new Runnable() {
		public void run() {
			// Any exception from the reconciliation step, including the token refresh, lands here,
			// so doSync is skipped for the whole run.
			try {
				updateTodoListStatus();
			} catch (Exception e) {
				Constants.mbStartSyncing = false;
				e.printStackTrace();
				Utilities.broadCastSyncFailedIntent(getBaseContext());
				// Even after a failure, queued sync requests start a new run.
				if(Constants.SyncQueueCount>0){
					Intent newIntent = new Intent("jp.co.quatefen.sync.START_SYNC_FROM_INSIDE");
					newIntent.setPackage(getPackageName());
					startService(newIntent);
				}

				mHandle.post(new Runnable() {
					public void run() {
						Toast toast =
						Toast.makeText(
							getBaseContext(),
							getString(R.string.sync_error),
							Toast.LENGTH_SHORT
						);
						toast.show();
					}
				});
			}
		}
	};

	/**
	 * 同期対象TODOリストのステータスを更新する
	 *
	 * @throws Exception
	 */
	private void updateTodoListStatus() throws Exception {
		QuatefenSync myApp = (QuatefenSync) getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		Cursor cursor = dBHelper.getAccounts(null, null, null, "username,host",null,"collection, calendarname");
		if(cursor!=null&&cursor.moveToFirst()){
			do{
				String service_name = cursor.getString(9);
				String collection = cursor.getString(7);

				// Only rows whose service name is one of these three labels and whose collection
				// is "1" are reconciled; all other rows are left unchanged.
				if((service_name.equals("Yahoo!カレンダー")||service_name.equals("Yahoo! Japan Calendar")||service_name.equals("Yahoo Calendar"))&&collection.equals("1")) {
					//サービスがYahooカレンダーの場合カレンダリスト、TODOリストを取得する
					String username = cursor.getString(1);
					String host = cursor.getString(4);

					String where = "username=? and host=?";
					String[] whereArgs = { username , host };
					String orderBy = "calendarname";
					// All rows sharing this username and host, the lists already stored for the
					// account.
					Cursor crs = dBHelper.getAccounts(null, where, whereArgs, null,null,orderBy);
					if(crs!=null&&crs.moveToFirst()){
						// crs.moveToFirst succeeded, so accs holds at least one element and
						// accs.get(0) is safe below.
						ArrayList<Account> accs = getAccounts(crs);
						HashMap<String,Object> calListMap = new HashMap<String,Object>();
						for(Account acc : accs) {
							//カレンダカレンダーに登録されているものはTODOリストとしているのでカレンダのみをMapに格納する
							if(acc.getCollection().equals("1")){
								// Keyed by name, so if two rows share a name, only the last one
								// read is kept in the map.
								calListMap.put(acc.getName(),acc);
							}
						}
						CalDAVCalendarCollection calendarcollection = new CalDAVCalendarCollection();
						String[] calList = null;
						// Lists are fetched only for this host; for any other host calList stays
						// null and the check below throws.
						if(accs.get(0).getHost().equals("caldav.calendar.yahooapis.jp")){
							SharedPreferences sharedPreferences = this.getBaseContext().getSharedPreferences("QuatefenSync", Context.MODE_PRIVATE);
							// Refresh tokens are stored per user under the key "refresh_token"
							// followed by the username.
							String refreshtokenParam = "refresh_token" + accs.get(0).getUser();
							YConnectExplicit yConnent = YConnectExplicit.getInstance();
							String refreshToken = sharedPreferences.getString(refreshtokenParam, null);
							try {
								yConnent.refreshToken(refreshToken, YConnectWebViewActivity.clientId);
								String access_token = yConnent.getAccessToken();
								// The fresh access token replaces the password only on this
								// in-memory Account; getTodoLists uses it, and it is copied into
								// any row inserted below.
								accs.get(0).setPassword(access_token);
							} catch (TokenException e) {
							    e.printStackTrace();
								// Rethrown so that UpdaterTask reports the failure and doSync does
								// not run with a stale token.
								throw e;
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							}
							calList = calendarcollection.getTodoLists(accs.get(0).getUser(), accs.get(0).getPassword());
						}
						if(calList==null||calList.length==0){
							// TODO　Exceptionを新規作成するなど、カレンダーリストが帰ってこなかった場合にエラー表示させなといけない。
							throw new Exception();
						}
						// Example: the server returns [A, B, C] and the map holds {B, D}. A and C
						// are inserted, B is removed from the map, and D is left, so its task list
						// is deleted below.
						for(int i=0,len=calList.length;i<len;i++){
							String calname1 = calList[i];
							if(!calListMap.containsKey(calname1)){
								String home = "/dav/"+accs.get(0).getUser()+"/Calendar/"+calname1+"/";
								Account acc = new Account(getBaseContext(),calname1,accs.get(0).getUser(),accs.get(0).getPassword() , accs.get(0).getHost() , accs.get(0).getProtocol(),home,"1",accs.get(0).getPort());
								addCalendar(acc);
							}
							//残ったものが追加されているカレンダーなのでremoveしていく
							calListMap.remove(calname1);
						}
						CaldavSerices caldavservices = new CaldavSerices();
						for(String key : calListMap.keySet() )
						{
							Account acc = (Account) calListMap.get(key);
							//アカウント情報が無くなったので、todolistからもレコードを削除
							caldavservices.doRemoveTaskList(acc.getCalendarId() , getBaseContext());
						}
					}
					if(crs!=null)crs.close();
				}
			} while(cursor.moveToNext());
		}
		if(cursor!=null)cursor.close();
		// Reached only when every reconciliation completed without throwing.
		doSync();
	}

	/**
	 * 同期処理本体
	 */
	private void doSync() {
		QuatefenSync myApp = (QuatefenSync) getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		Cursor synccursor = dBHelper.getAccounts( null, null, null, null,null,null);
		ArrayList<Account> accs = getAccounts(synccursor);
		// The cursor can be closed right away because every row has already been copied into
		// Account objects.
		if(synccursor!=null)synccursor.close();
		for(final Account acc : accs) {
			String service_name = acc.getServicename();
			// A try inside the loop, so one account's failure is reported without stopping the
			// remaining accounts.
			try{
				if((service_name.equals("Yahoo!カレンダー")||service_name.equals("Yahoo! Japan Calendar"))&&acc.getCollection().equals("1")){
					CaldavSerices service = new CaldavSerices();
					// Looks up the local task-list id for this list name, then syncs the tasks
					// against it.
					long tasklistid = service.getTodoListId(acc, getBaseContext(), acc.getName());
					service.doSyncTasks(acc, tasklistid ,getBaseContext());
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Utilities.broadCastSyncFailedIntent(getBaseContext());
				mHandle.post(new Runnable() {
					public void run() {
						Toast toast =
						Toast.makeText(
							getBaseContext(),
							getString(R.string.network_error),
							Toast.LENGTH_SHORT
						);
						toast.show();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				Utilities.broadCastSyncFailedIntent(getBaseContext());
				mHandle.post(new Runnable() {
					public void run() {
						Toast toast = null;
						if(e.getMessage()!=null && e.getMessage().equals("409 error")){
							toast = Toast.makeText(
									getBaseContext(),
									String.format(getString(R.string.yahoo_todo_sync_error),service_name),
									Toast.LENGTH_SHORT
								);
						}
						else{
							toast =
							Toast.makeText(
								getBaseContext(),
								String.format(getString(R.string.all_sync_error),service_name),
								Toast.LENGTH_SHORT
							);
						}
						toast.show();
					}
				});
			}
		}

		// The flag is cleared and END_SYNC is broadcast even when some accounts failed.
		Constants.mbStartSyncing = false;
		broadCastSyncEndIntent();
		if(Constants.SyncQueueCount>0){
			Intent newIntent = new Intent("jp.co.quatefen.sync.START_SYNC_FROM_INSIDE");
			newIntent.setPackage(getPackageName());
			startService(newIntent);
		}
	}

	/**
	 * 同期対象カレンダーのアカウントをDBに追加する
	 * @param acc
	 * @return DBへの追加の成否。trueなら追加成功。
	 */
	private boolean addCalendar(Account acc) {
		QuatefenSync myApp = (QuatefenSync) getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		ContentValues values = new ContentValues();
		values.put("username" , acc.getUser());
		values.put("password" , acc.getPassword());
		values.put("calendarname" , acc.getName());
		values.put("host" , acc.getHost());
		values.put("protocol" , acc.getProtocol());
		values.put("home" , acc.getHome());
		values.put("collection" , acc.getCollection());
		values.put("port" , acc.getPort());

		// Example: host caldav.calendar.yahooapis.jp with default locale ja_JP gives
		// "Yahoo!カレンダー", and with en_US gives "Yahoo! Japan Calendar". Any other host gives "Yahoo
		// Calendar".
		if(acc.getHost().equals("caldav.calendar.yahooapis.jp")){
			if(Locale.JAPAN.equals(Locale.getDefault())||Locale.JAPANESE.equals(Locale.getDefault())){
				values.put("servicename" , "Yahoo!カレンダー");
			}else{
				values.put("servicename" , "Yahoo! Japan Calendar");
			}
		}else{
			values.put("servicename" , "Yahoo Calendar");
		}
		values.put("calendarid" , -1);
		// True unless insertToTables returns -1.
		return dBHelper.insertToTables(values, "Accounts") != -1;
	}
}
