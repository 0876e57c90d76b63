/*
 * Lets the user choose which Fitbit data, workout activities or sleep log, is kept as a synced
 * calendar account. Each kind is one row in the Accounts table, told apart by its home path, with
 * the token in password, the secret in collection and the unit in protocol. Credentials come from
 * intent extras after a fresh login, with workout preselected. Without a token extra they are read
 * from existing rows, and flags record which kinds are already stored. Pressing done saves on a
 * background thread: it adds newly checked kinds, deletes unchecked stored kinds, then rereads the
 * Fitbit rows and syncs each one through FitbitCore on another thread.
 */
package jp.co.quatefen.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.fitbit.FitbitCore;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.Utilities;

public class FitbitSyncSelectActivity extends Activity {
	private String token,secret,username;
	
	/**
	 * Defaults to true when the extra is missing; saved as protocol "km" or "mi".
	 */
	private boolean isUnitsInKM;
	/**
	 * Set only when a row of that kind was loaded from the database; saveAccounts compares these
	 * with the checkboxes to decide between insert and delete.
	 */
	private boolean 	isWorkOut_Already_Added = false,
						isSleep_Already_Added = false;
	
	private ProgressDialog mDialog;
	
	private CheckBox myWorkOut_Chk,mySleepLog_Chk;
	
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		token =getIntent().getStringExtra("token");
		secret=getIntent().getStringExtra("secret");
		username = getIntent().getStringExtra("username");		
		isUnitsInKM = getIntent().getBooleanExtra("isUnitsInKM", true);

		LayoutInflater inflater;
		inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View selectionVw = inflater.inflate(R.layout.activity_fitbitsyncselection, null);

		final float scale = getBaseContext().getResources().getDisplayMetrics().density;
		DisplayMetrics metrics;
		int width;
		int height;
		
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width =  metrics.widthPixels;
		height =  metrics.heightPixels;
		
		this.setContentView(selectionVw, new LinearLayout.LayoutParams((width - (int) (30 * scale + 0.5f)), (height - (int) (120 * scale + 0.5f))));

		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.loading));
		mDialog.setCancelable(false);

		myWorkOut_Chk = selectionVw.findViewById(R.id.workout_check);
		mySleepLog_Chk = selectionVw.findViewById(R.id.sleep_log_check);
		
		// Both start unchecked; the branch below decides which ones to check.
		myWorkOut_Chk.setChecked(false);
		mySleepLog_Chk.setChecked(false);
		
		if(token == null || token.length() == 0){
			QuatefenSync myApp = (QuatefenSync) getApplicationContext();
			DBHelper dBHelper = myApp.getDBHelper();

			String[] selArgs = {"Fitbit","Fitbit","https://api.fitbit.com"};
			Cursor cursor = dBHelper.getAccounts(null,
			           "servicename =? or servicename =? and host=?",
			           selArgs,
			           null,
			           null,
			           "calendarname");			

			
			ArrayList<Account> accs = getAccountDetails(cursor);

			// Credentials are copied from every matching row, so the values of the last matching
			// row remain.
			for (Account acc : accs) {
				if(acc.getHome().equalsIgnoreCase("/1/user/-/activities/date/%s.json")){
					myWorkOut_Chk.setChecked(true);
					token = acc.getPassword();
					secret =acc.getCollection();
					username = acc.getUser();
					// The protocol column holds the distance unit, not a network protocol.
					isUnitsInKM = acc.getProtocol().equalsIgnoreCase("km");
					isWorkOut_Already_Added = true;
				}else if(acc.getHome().equalsIgnoreCase("/1/user/-/sleep/date/%s.json")){
					mySleepLog_Chk.setChecked(true);
					token = acc.getPassword();
					secret =acc.getCollection();
					username = acc.getUser();
					isUnitsInKM = acc.getProtocol().equalsIgnoreCase("km");
					isSleep_Already_Added = true;
				}
			}						
		}else{
			// Default: Workout log selected
			myWorkOut_Chk.setChecked(true);
			mySleepLog_Chk.setChecked(false);		
		}
				
		ImageView done_Txt = selectionVw.findViewById(R.id.done_txt);
		done_Txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				showProgressDialog();
				
				// The database work runs off the UI thread; finish() is called even when nothing
				// was checked and nothing was saved.
				new Thread(new Runnable(){
					public void run() {
						saveAccounts();
						killProgressDialog();
						finish();
					}	
				}).start();
			}
		});
	}
	
	private void saveAccounts(){
		if( (!myWorkOut_Chk.isChecked()) && (!mySleepLog_Chk.isChecked()) ){
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getBaseContext(), R.string.you_must_atleast_one_item, Toast.LENGTH_SHORT).show();
				}

			});
		}else{
			QuatefenSync myApp = (QuatefenSync) getApplicationContext();
			DBHelper dBHelper = myApp.getDBHelper();
			
			// A checked kind already stored is left unchanged; only changes against the loaded
			// state touch the database.
			if(myWorkOut_Chk.isChecked() && !isWorkOut_Already_Added){		

				addAccount(dBHelper,
						username,
						token,
						getString(R.string.my_workout_activity),
						"/1/user/-/activities/date/%s.json",
						secret);
				
			}else if((!myWorkOut_Chk.isChecked()) && isWorkOut_Already_Added){				

				// Matches only rows of this kind, by host and home path.
				String[] selArgs = {"Fitbit","Fitbit","https://api.fitbit.com","/1/user/-/activities/date/%s.json"};
				Cursor cursor = dBHelper.getAccounts(null,
				           "(servicename =? or servicename =? ) and host=? and home = ?",
				           selArgs,
				           null,
				           null,
				           "calendarname");			

				
				ArrayList<Account> accs = getAccountDetails(cursor);
				
	            // A failed delete is logged, and the save continues with the sleep kind and the
	            // sync.
	            try {
					dBHelper.deleteAccounts(accs,getBaseContext());
	            } catch (Exception e) {
					e.printStackTrace();
				}	            
			}

			if(mySleepLog_Chk.isChecked() && !isSleep_Already_Added){				

				addAccount(dBHelper,
						username,
						token,
						getString(R.string.my_sleep_activity),
						"/1/user/-/sleep/date/%s.json",
						secret);
			}else if(!mySleepLog_Chk.isChecked()  && isSleep_Already_Added){				

				String[] selArgs = {"Fitbit","Fitbit","https://api.fitbit.com","/1/user/-/sleep/date/%s.json"};
				Cursor cursor = dBHelper.getAccounts(null,
				           "(servicename =? or servicename =?)  and host=? and home = ?",
				           selArgs,
				           null,
				           null,
				           "calendarname");			

				
				ArrayList<Account> accs = getAccountDetails(cursor);
				
	            try {
					dBHelper.deleteAccounts(accs,getBaseContext());
	            } catch (Exception e) {
					e.printStackTrace();
				}	            
			}
			
			// Reread after the inserts and deletes so the sync covers exactly the rows now stored,
			// including new ones.
			String[] selArgs = {"Fitbit","Fitbit","https://api.fitbit.com"};
			Cursor cursor = dBHelper.getAccounts(null,
			           "servicename =? or servicename =? and host=?",
			           selArgs,
			           null,
			           null,
			           "calendarname");			

			
			final ArrayList<Account> accs = getAccountDetails(cursor);
	        
			// A separate thread lets saveAccounts return and the activity finish without waiting
			// for the sync.
			new Thread(new Runnable(){
				public void run() {	
					// One exception stops only the sync of its own account.
					for(Account acc:accs){
						try {
				            FitbitCore fitbitCore = new FitbitCore();
				            // Each account's calendar id is obtained before doSyncCalendar and
				            // passed into it.
				            final long calId = fitbitCore.getCalendarId(acc,FitbitSyncSelectActivity.this.getApplicationContext());
				            fitbitCore.doSyncCalendar(acc,calId,FitbitSyncSelectActivity.this.getApplicationContext());									
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}	
			}).start();			
		}
	}

	public void deleteAccount(DBHelper dbHelper, String params){
		
	}
	
	/**
	 * Write new values to DB.
	 */	
	public void addAccount(
			DBHelper dBHelper,
			String username,
			String password,
			String calendarName,
			String home,
			String secret
			){

		// Column mapping matches what getAccountDetails and onCreate read back: token in password,
		// secret in collection, unit in protocol.
		ContentValues cv = new ContentValues();

		cv.put("username", username);
		cv.put("password", password);
		cv.put("calendarname", calendarName);
		cv.put("host", "https://api.fitbit.com");
		cv.put("home", home);
		cv.put("collection", secret);
		cv.put("protocol", (isUnitsInKM ? "km" : "mi"));

		// Both locale branches store the same servicename. Logs are sent only while neither kind
		// was already stored, so checking both kinds on a fresh login sends them twice.
		if(Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())){
			cv.put("servicename", "Fitbit");
			if(!isWorkOut_Already_Added && !isSleep_Already_Added){					
				Utilities.sendLogs(this, "Fitbit");
			}
		}else{
			cv.put("servicename", "Fitbit");
			if(!isWorkOut_Already_Added && !isSleep_Already_Added){					
				Utilities.sendLogs(this, "Fitbit");
			}
		}

		// New rows start with calendarid -1; the sync loop calls getCalendarId for each account
		// before syncing.
		cv.put("calendarid", -1);
		dBHelper.insertToTables(cv, "Accounts");

	}	
	
    /**
     * Same rule as in the login screen: check on the calling thread, show on the UI thread; it is
     * safe to call from the save thread.
     */
    private void showProgressDialog(){
    	if(mDialog!=null){
    		if (!mDialog.isShowing()){
    			this.runOnUiThread(new Runnable() {
                    public void run() {
                            mDialog.show();
                    }
    			});
    		}
    	}
    }
    
    private void killProgressDialog(){
    	if(mDialog!=null){
    		if(mDialog.isShowing()){
    			this.runOnUiThread(new Runnable() {
                    public void run() {
                            mDialog.dismiss();
                    }
    			});
    		}
    	}
    }	
	
    /**
     * Reads columns 1 to 10 by position, so this depends on the column order that getAccounts
     * returns; column 0 is not read. A null or empty cursor gives an empty list, and the cursor is
     * always closed here.
     */
    private ArrayList<Account> getAccountDetails(Cursor cursor){
        final ArrayList<Account> accs = new ArrayList<Account>();
        
		if(cursor!=null && cursor.moveToFirst()){
			
			do{
		        Account acc = new Account();
		        acc = new Account(getBaseContext());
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
        		accs.add(acc);
	        }while(cursor.moveToNext());
		}	
		if(cursor!=null)cursor.close();

		return accs;
	}	
    
	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog window does not outlive the activity.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		super.onDestroy();
	}    
}
