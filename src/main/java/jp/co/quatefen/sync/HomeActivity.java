/*
 * Shows the user's linked sync accounts as a sectioned list and runs the sign-in flow for each
 * supported service. On every resume the list is rebuilt from the Accounts table through the
 * application's DBHelper. Each section header carries a "service/name" string, or a
 * "service/caption/code" string for a sign-in row, and getHeaderView splits that string on "/" to
 * choose between delete mode and sign-in mode. Tapping a sign-in row starts a login activity under
 * a request code. onActivityResult (or the Facebook listener) then writes Accounts rows and syncs
 * them on a worker thread, between showProgressDialog and killProgressDialog; killProgressDialog
 * also refreshes the list. Deleting asks for confirmation, then removes every calendar row of that
 * account on a background thread.
 */
package jp.co.quatefen.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.caldavutil.CaldavSerices;
import jp.co.quatefen.caldavutil.Preferences;
import jp.co.quatefen.facebook.DialogError;
import jp.co.quatefen.facebook.Facebook;
import jp.co.quatefen.facebook.FacebookCore;
import jp.co.quatefen.facebook.FacebookError;
import jp.co.quatefen.facebook.Util;
import jp.co.quatefen.instagram.InstagramCore;
import jp.co.quatefen.moves.MovesCore;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.SectionedAdapter;
import jp.co.quatefen.util.Utilities;

import org.json.JSONObject;
import org.osaf.caldav4j.CalDAVCalendarCollection;

public class HomeActivity extends Activity {

	/**
	 * Holds the sectioned adapter plus an empty footer view added in onCreate.
	 */
	private ListView mAccountsList;
	/**
	 * Link text that stays tappable through LinkMovementMethod; isQuatefenSyncApplicable replaces
	 * its text with the message for whichever matching package it finds installed.
	 */
	private TextView mQuatefenNeededStatustxt;
	
	/**
	 * Each login activity is started under its own request code so that onActivityResult can tell
	 * which service's result has arrived.
	 */
	private static final int YAHOO_LOGIN_REQUEST_CODE = 1001;
	private static final int YAHOO_JAPN_LOGIN_REQUEST_CODE = 1002;
	private static final int CYBOZU_LOGIN_REQUEST_CODE = 1003;
	private static final int INSTAGRAM_LOGIN_REQUEST_CODE = 1005;
	private static final int FLICKR_LOGIN_REQUEST_CODE = 1006;
	private static final int EXCHANGE_LOGIN_REQUEST_CODE = 1007;
	private static final int MOVES_LOGIN_REQUEST_CODE = 1008;
	private static final int FITBIT_LOGIN_REQUEST_CODE = 1009;
	/**
	 * Service codes used as keys of the SparseArray built in getCaptionStatusForUpdateLoginView.
	 * Each one is appended as the third "/" field of a sign-in header string, parsed back when the
	 * header is clicked and switched on in launchAddAccountsProcedure; for example ACC_FLICKR
	 * gives "Flickr/<caption>/7".
	 */
	private static final int ACC_YAHOO = 1;
	private static final int ACC_YAHOO_JP = 2;
	private static final int ACC_CYBOZU = 3;
	private static final int ACC_FOURSQUARE = 4;
	private static final int ACC_FACEBOOK = 5;
	private static final int ACC_INSTAGRAM = 6;
	private static final int ACC_FLICKR = 7;
	private static final int ACC_EXCHANGE = 8;
	private static final int ACC_MOVES = 9;
	private static final int ACC_FITBIT = 10;
 
	
	/**
	 * Shared, non-cancelable dialog for the login flows; showProgressDialog shows it and
	 * killProgressDialog dismisses it and refreshes the list.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Every section pairs a header string with a CustomAdapter of that account's calendars;
	 * sign-in sections get an empty child adapter, so only their header is shown.
	 */
	SectionedAdapter mAccountsAdapter;
	
	/**
	 * Created on the first Facebook sign-in and reused; FacebookAuthListener's worker thread reads
	 * its access token from here.
	 */
	private Facebook mFacebook = null;
	/**
	 * Permission names passed to Facebook.authorize when the Facebook sign-in starts.
	 */
	private static final String FB_PERMISSIONS[] = { "offline_access",
		"user_photos", "user_friends", "user_status" };

	
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        mQuatefenNeededStatustxt = findViewById(R.id.jorteupdatestatustxt);
        mQuatefenNeededStatustxt.setMovementMethod(LinkMovementMethod.getInstance());
        // Header rows are built here; the number of "/" fields in the section string decides
        // whether the header offers delete and settings or acts as a sign-in button.
        mAccountsAdapter = new SectionedAdapter() {
            @SuppressLint("InflateParams")
			protected View getHeaderView(String accountDetailsString, int index, View convertView, ViewGroup parent) {
            	// Reuses the recycled view when the list supplies one, so inflation only happens
            	// on a first use.
            	View headerLayout = convertView;
            	
            	if (convertView == null) {
                	headerLayout = getLayoutInflater().inflate(R.layout.activity_yahoosync_list_header, null);
            	}
            		        		               
                TextView txt_acc_type = headerLayout.findViewById(R.id.acc_type_txt);
                // A recycled view with no acc_type_txt is not a header layout, so a fresh header
                // is inflated to keep the lookups below from returning null.
                if (txt_acc_type == null) {
                	headerLayout = getLayoutInflater().inflate(R.layout.activity_yahoosync_list_header, null);
                	txt_acc_type = headerLayout.findViewById(R.id.acc_type_txt); 
                }
                TextView txt_acc_name = headerLayout.findViewById(R.id.acc_name_txt);
                ImageView image_delete = headerLayout.findViewById(R.id.delete_image);
                ImageView image_settings = headerLayout.findViewById(R.id.settings_image);
                ImageView image_signin = headerLayout.findViewById(R.id.signin_image);
                ImageView image_calendar_type = headerLayout.findViewById(R.id.image_calendar_type);

                // Example: "Moves/Moves/9" splits into three parts and is shown as a sign-in row
                // for code 9, while "Flickr/name" splits into two parts and is shown as an
                // existing account.
                String[] accountInfo = accountDetailsString.split("/");
                txt_acc_type.setText(accountInfo[0]);
                txt_acc_name.setText(accountInfo[1]);
                
				boolean isSignInView = false;				
				if (accountInfo.length > 2)
					isSignInView = true;

				
				// The whole section string rides on the delete icon so that its click listener can
				// split it again to find the username and the service.
				image_delete.setTag(accountDetailsString);
				// The service name picks the icon. Only Facebook, Instagram, Flickr and Fitbit
				// show the settings icon, and the tag set here tells the settings click listener
				// which screen to open. Both Japanese and English spellings are matched because
				// addCalendar stores the service name according to the device locale.
				if (accountInfo[0].equals("Yahoo Calendar")) {
					image_calendar_type.setImageResource(R.drawable.yahoocom);
					image_settings.setVisibility(View.GONE);
				}
				else if (accountInfo[0].equals("Yahoo!カレンダー") || accountInfo[0].equals("Yahoo! Japan Calendar")) {
					image_calendar_type.setImageResource(R.drawable.yahoojp);
					image_settings.setVisibility(View.GONE);
				}
				else if (accountInfo[0].equals("Cybozu Calendar") || accountInfo[0].equals("サイボウズカレンダー")) {
					image_calendar_type.setImageResource(R.drawable.cybozu);
					image_settings.setVisibility(View.GONE);
				}
				else if (accountInfo[0].equals("Facebook")) {
					image_calendar_type.setImageResource(R.drawable.facebook);
					image_settings.setVisibility(View.VISIBLE);
					image_settings.setTag("facebook");
				}
				else if (accountInfo[0].equals("Instagram")) {
					image_calendar_type.setImageResource(R.drawable.instagram);
					image_settings.setVisibility(View.VISIBLE);
					image_settings.setTag("instagram");
				}
				else if (accountInfo[0].equals("Flickr")) {
					image_calendar_type.setImageResource(R.drawable.flickr);
					image_settings.setVisibility(View.VISIBLE);
					image_settings.setTag("flickr");
				}
				else if (accountInfo[0].equals("Microsoft Exchange")) {
					image_calendar_type.setImageResource(R.drawable.exchange);
					image_settings.setVisibility(View.GONE);
				}
				else if (accountInfo[0].equals("Fitbit")) {
					image_calendar_type.setImageResource(R.drawable.fitbit);
					image_settings.setVisibility(View.VISIBLE);
					image_settings.setTag("fitbit");
				}
				else if (accountInfo[0].equals("Moves")) {
					image_calendar_type.setImageResource(R.drawable.moves);
					image_settings.setVisibility(View.GONE);
				}
				
				image_settings.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// The tag was set in the service branch above; a null tag matches none of
						// the branches.
						String tag = (String)v.getTag();
						
						Intent intent = new Intent();
						if (tag != null && tag.equals("facebook")) {
							intent.setClass(HomeActivity.this, FacebookFriendsListActivity.class);        		
						}
						else if (tag != null && tag.equals("instagram")) {
							intent.setClass(HomeActivity.this, InstagramFollowersListActivity.class);
						}
						else if (tag != null && tag.equals("flickr")) {
							intent.setClass(HomeActivity.this, FlickrContactsListActivity.class);
						}
						else if (tag != null && tag.equals("fitbit")) {
							intent.setClass(HomeActivity.this, FitbitSyncSelectActivity.class);
						}
				        startActivity(intent);
					}
				});
                
                // Existing-account mode: the username is shown except for Moves, the sign-in icon
                // is hidden and the delete icon becomes active.
                if (isSignInView == false) {        		
            		txt_acc_name.setVisibility(View.VISIBLE);
            		if (accountInfo[0].equals("Moves"))
            			txt_acc_name.setVisibility(View.GONE);
            		
            		image_signin.setVisibility(View.GONE);
            		
            		image_delete.setVisibility(View.VISIBLE);
            		image_delete.setOnClickListener(new OnClickListener()
                    {
                     	@Override
                    	public void onClick(View v) {
                    		// The argument order, username first and service name second, matches
                    		// the "username=? and servicename=?" selection below.
                    		String[] accountInfo = ((String)v.getTag()).split("/");
                    		String[] selArgs = {accountInfo[1],accountInfo[0]};
                    		ArrayList<Account> accs;
                    	
                    		QuatefenSync myApp = (QuatefenSync)getApplicationContext();
                			DBHelper dBHelper = myApp.getDBHelper();
                	
                			// Every calendar row of that user and service is collected, so a
                			// confirmed delete removes the whole account and not just one
                			// calendar.
                			Cursor cursor = dBHelper.getAccounts(null, "username=? and servicename=?", selArgs, null, null,null);
                    		if (cursor != null && cursor.moveToFirst()) {	           	           		
                	           		accs = getAccountsFromCursor(cursor);
                	           		
                	           		showConfirmationFordelete(accs);
                    		}
                    		// The cursor is closed even when it held no rows.
                    		if (cursor != null) cursor.close();
                    	}
                    });
            		
            		// A recycled header may still hold a sign-in click listener, so it is cleared
            		// for account rows.
            		headerLayout.setOnClickListener(null);
                }
                else {
            		// Sign-in mode hides the name, the settings icon and the delete icon, and
            		// shows only the sign-in icon.
            		txt_acc_name.setVisibility(View.GONE);
            		image_settings.setVisibility(View.GONE);
            		image_delete.setVisibility(View.GONE);
            		image_signin.setVisibility(View.VISIBLE);
            		// Drops any delete listener left on a recycled account header.
            		image_delete.setOnClickListener(null); 
            		
            		// Example: "Flickr/<caption>/7" gives 7, and a click calls
            		// launchAddAccountsProcedure(7), which opens the Flickr login activity.
            		final int whichAccount = Integer.parseInt(accountInfo[2]);
            		headerLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							launchAddAccountsProcedure(whichAccount);
						}
					});
                }
				             
				return headerLayout;
            }
        };
        
        // A single dialog instance is shared by the show and kill helpers, which check isShowing
        // before acting.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setCancelable(false);
        
        // Opens the first installed companion calendar app (see onQuatefenLinkClick).
        findViewById(R.id.image_jortelink).setOnClickListener(onQuatefenLinkClick);
        
        mAccountsList = findViewById(R.id.calname_list); 

        // An empty full-width footer row under the last section.
        ImageView imageView = new ImageView(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(params);
        mAccountsList.addFooterView(imageView); 
        
        mAccountsList.setAdapter(mAccountsAdapter);

        // When another app opens this screen with FromQuatefenCalendar and type "fitbit", the
        // Fitbit login starts at once and its result comes back through onActivityResult under
        // FITBIT_LOGIN_REQUEST_CODE.
        if (getIntent().getBooleanExtra("FromQuatefenCalendar", false)) {
        	String typeOfAccount = getIntent().getStringExtra("type");
        	Intent intentForSignIn = new Intent();
        	
	        if (typeOfAccount.equals("fitbit")) {	        	
	        	intentForSignIn.setClass(HomeActivity.this, FitbitLoginActivity.class);
	            startActivityForResult(intentForSignIn, FITBIT_LOGIN_REQUEST_CODE);      	               	
	        }	
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up rows that were added or removed while another
		// activity, such as a login screen, was in front.
		refreshAccountsList();
	}
	
    @Override
	public void onDestroy(){
    	super.onDestroy();
    }

    /**
     * Uses its own dialog rather than mProgressDialog, so dismissing it does not go through
     * killProgressDialog. It refreshes the list directly on success; on failure it shows a toast.
     */
    private void deleteAccount(final ArrayList<Account> accs) {
    	final ProgressDialog mDialog = new ProgressDialog(HomeActivity.this);
	   	mDialog.setMessage(getString(R.string.deleting_accounts_pleasewait));
	   	mDialog.setCancelable(false);
	   	mDialog.show();
	       
	   	new Thread(new Runnable() {
        	@Override
        	public void run() {
        		 try {
        			 	QuatefenSync myApp = (QuatefenSync)getApplicationContext();
        			 	DBHelper dBHelper = myApp.getDBHelper();
        			 	// The database rows are removed first; the token entries are blanked
        			 	// afterwards for each removed row.
        			 	dBHelper.deleteAccounts(accs, HomeActivity.this);
        			 	
        			 	for (Account acc : accs) {
        			 		// Only accounts on the Yahoo Japan CalDAV host have per-user token
        			 		// entries; every calendar row of that user blanks the same two keys
        			 		// again.
        			 		if (acc.getHost().equals("caldav.calendar.yahooapis.jp")) {
        			 			Preferences mPreference = Preferences.getPreferences(HomeActivity.this);
        			 			SharedPreferences.Editor editor = mPreference.getPreference().edit();

        			 			final String accessTokenKey = "access_token" + acc.getUser();
        			 			final String refreshTokenKey = "refresh_token" + acc.getUser();

        			 			// The entries are set to empty strings rather than removed.
        			 			editor.putString(refreshTokenKey, "");
        			 			editor.putString(accessTokenKey, "");
                            	editor.commit();
        			 		}
        			 	}
        			 		
        			 	// Dialog and list updates are posted to the UI thread because this runs on
        			 	// the worker thread.
        			 	runOnUiThread(new Runnable() {
        					public void run() {                			
        						mDialog.dismiss();
        						refreshAccountsList();
        					}
            			});    			
					} catch (Exception e) {
						// Any failure during the delete or the preference edit ends here; the
						// dialog is still dismissed, but the list is not refreshed.
						e.printStackTrace();
						runOnUiThread(new Runnable() {
        					public void run() {                			
        						mDialog.dismiss();
        						Toast.makeText(HomeActivity.this, getString(R.string.error_occured_pleasetryagain), Toast.LENGTH_SHORT).show();
        					}
            			});
					}      			
        	}
        }).start();
    }
    
    /**
     * Clears every section, adds the sign-in sections first so that they appear at the top, then
     * adds one section per stored account with that account's calendars as child rows.
     */
    private void refreshAccountsList() {
   	    	   	   		
		QuatefenSync myApp = (QuatefenSync)getApplicationContext();
    	DBHelper dBHelper = myApp.getDBHelper();
    	Cursor cursor,calendarCursor;
    	
    	ArrayList<Account> calendarList;
    	String serviceName;
		// Each row of this cursor stands for one account; its calendars are fetched separately in
		// the loop by username and host.
		cursor = dBHelper.getAccounts(null, null, null, "username,host", null, "username");

		// Clearing and notifying before the rebuild keeps the list from drawing stale sections
		// during the DB work.
		mAccountsAdapter.clearSection();
		mAccountsAdapter.notifyDataSetChanged();

		addNeededLoginViewsToAccountList(getCaptionStatusForUpdateLoginView());
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Column indices follow the layout read by getAccountsFromCursor: 1 is username, 4
				// is host and 9 is servicename.
				String[] selArgs = {cursor.getString(1),cursor.getString(4)};
				calendarCursor = dBHelper.getAccounts(null, "username=? and host=?", selArgs, null, null,"collection,calendarname");
		    	if (calendarCursor != null && calendarCursor.moveToFirst()) {		    		
		    		calendarList = getAccountsFromCursor(calendarCursor);
		    		
		    		serviceName = cursor.getString(9);
		    		// Facebook and Cybozu accounts get no section, so they are not listed here
		    		// even though their rows exist.
		    		if (!serviceName.equals("Facebook") && !serviceName.equals("Cybozu Calendar") && !serviceName.equals("サイボウズカレンダー"))
		    			mAccountsAdapter.addSection(cursor.getString(9) + "/" + cursor.getString(1), new CustomAdapter(HomeActivity.this, calendarList));
		    	}
		    	// Closed on every pass so that no per-account cursor is left open.
		    	if (calendarCursor != null) calendarCursor.close();
			} while (cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		
		mAccountsAdapter.notifyDataSetChanged();
    }
    
	/**
	 * Child rows for one section, showing one calendar name per Account.
	 */
	private class CustomAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		/**
		 * The list is kept as passed in; refreshAccountsList builds a new adapter per section on
		 * every rebuild.
		 */
		private ArrayList<Account> mItems;
		
		public CustomAdapter(Context mContext, ArrayList<Account> mItems) {
			this.mInflater = LayoutInflater.from(mContext);
			this.mItems = mItems;
			
		}

		public int getCount() {
			// A null list counts as zero rows, and sign-in sections pass an empty list, so they
			// show only their header.
			return mItems == null ? 0 : mItems.size();
		}

		/**
		 * Returns the position rather than the Account; nothing in this class reads items back
		 * through getItem.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
						 
			if (convertView == null) {
				 convertView = mInflater.inflate(R.layout.yahoo_sync_list_child, null);				 
			}
			TextView mCalNameTxt = convertView.findViewById(R.id.calname_txt);
			// Same recycling guard as the header: a view without calname_txt is replaced by a
			// newly inflated child row.
			if (mCalNameTxt == null) {
				convertView = mInflater.inflate(R.layout.yahoo_sync_list_child, null);				 
				mCalNameTxt = convertView.findViewById(R.id.calname_txt);
			}
			
			Account item = mItems.get(position);			
			if (item != null) {
				String calendarName = item.getName();
				
				if ((item.getServicename().equals("Yahoo!カレンダー") || item.getServicename().equals("Yahoo! Japan Calendar")) && item.getCollection().equals("1"))
	    			calendarName = getString(R.string.type_todo) + calendarName;
				
				// Names are URL-decoded for display; for example "Work%20Plan+A" becomes "Work
				// Plan A", since URLDecoder also turns "+" into a space. If decoding throws, the
				// undecoded name is shown.
				try {
					calendarName = URLDecoder.decode(calendarName,"utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mCalNameTxt.setText(calendarName);				
			}
			
			return convertView;
		}
	}
	
	/**
	 * Adds sign-in sections in a fixed order (Yahoo, Yahoo Japan, Foursquare, Facebook, Cybozu,
	 * Instagram, Flickr, Exchange, Fitbit, Moves); a code with no map entry adds nothing.
	 */
	private void addNeededLoginViewsToAccountList( SparseArray<String> neededLoginViews)
	{
		if(null!=neededLoginViews.get(ACC_YAHOO))
			mAccountsAdapter.addSection(neededLoginViews.get(ACC_YAHOO), new CustomAdapter(HomeActivity.this,new ArrayList<Account>()));
		
		if(null!=neededLoginViews.get(ACC_YAHOO_JP))
			mAccountsAdapter.addSection(neededLoginViews.get(ACC_YAHOO_JP), new CustomAdapter(HomeActivity.this,new ArrayList<Account>()));
						
		if(null!=neededLoginViews.get(ACC_FOURSQUARE))
			mAccountsAdapter.addSection(neededLoginViews.get(ACC_FOURSQUARE), new CustomAdapter(HomeActivity.this,new ArrayList<Account>()));
		
		if(null!=neededLoginViews.get(ACC_FACEBOOK))
			mAccountsAdapter.addSection(neededLoginViews.get(ACC_FACEBOOK), new CustomAdapter(HomeActivity.this,new ArrayList<Account>()));
		
		if(null!=neededLoginViews.get(ACC_CYBOZU))
			mAccountsAdapter.addSection(neededLoginViews.get(ACC_CYBOZU), new CustomAdapter(HomeActivity.this,new ArrayList<Account>()));

		if(null!=neededLoginViews.get(ACC_INSTAGRAM))
			mAccountsAdapter.addSection(neededLoginViews.get(ACC_INSTAGRAM), new CustomAdapter(HomeActivity.this,new ArrayList<Account>()));		
		
		if(null!=neededLoginViews.get(ACC_FLICKR))
			mAccountsAdapter.addSection(neededLoginViews.get(ACC_FLICKR), new CustomAdapter(HomeActivity.this,new ArrayList<Account>()));		
		
		if(null!=neededLoginViews.get(ACC_EXCHANGE))
			mAccountsAdapter.addSection(neededLoginViews.get(ACC_EXCHANGE), new CustomAdapter(HomeActivity.this,new ArrayList<Account>()));
		
		if(null!=neededLoginViews.get(ACC_FITBIT))
			mAccountsAdapter.addSection(neededLoginViews.get(ACC_FITBIT), new CustomAdapter(HomeActivity.this,new ArrayList<Account>()));
		
		if(null!=neededLoginViews.get(ACC_MOVES))
			mAccountsAdapter.addSection(neededLoginViews.get(ACC_MOVES), new CustomAdapter(HomeActivity.this,new ArrayList<Account>()));
	}
	
	/**
	 * Builds the code-to-header map for sign-in rows in the "service/caption/code" format that
	 * getHeaderView parses.
	 */
	private SparseArray<String> getCaptionStatusForUpdateLoginView()
	{
		SparseArray<String> accountNotAddedListItems = new SparseArray<String>();
		
		Cursor cursor;
		
		QuatefenSync myApp = (QuatefenSync)getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
	
		// Both Yahoo entries are added on every call regardless of stored rows, so their sign-in
		// rows always appear. Example value: "Yahoo Calendar/<sync_yahoocom text>/1".
		accountNotAddedListItems.put(ACC_YAHOO, "Yahoo Calendar" + "/" + getString(R.string.sync_yahoocom) + "/" + ACC_YAHOO);
		accountNotAddedListItems.put(ACC_YAHOO_JP, "Yahoo!カレンダー" + "/" + getString(R.string.sync_yahoojp) + "/" + ACC_YAHOO_JP);

		cursor = dBHelper.getAccounts(null, "servicename=? or servicename = ?", new String[] {"Instagram","Instagram"}, null, null,null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		if (cursor != null) cursor.close();
		// The same value fills both placeholders of the "or" selection; any matching row means a
		// Flickr account exists and no sign-in row is added.
		cursor = dBHelper.getAccounts(null, "servicename=? or servicename = ?", new String[] {"Flickr","Flickr"}, null, null,null);
		if (cursor == null || !cursor.moveToFirst()) {
			accountNotAddedListItems.put(ACC_FLICKR, "Flickr" + "/" + getString(R.string.sync_flickr) + "/" + ACC_FLICKR);
		}

		if (cursor != null) cursor.close();
		cursor = dBHelper.getAccounts(null, "servicename=? or servicename = ?", new String[] {"Microsoft Exchange","Microsoft Exchange"}, null, null,null);
		if (cursor == null || !cursor.moveToFirst()) {
			accountNotAddedListItems.put(ACC_EXCHANGE, "Microsoft Exchange" + "/" + getString(R.string.syncwithexchange) + "/" + ACC_EXCHANGE);
		}
		else {
			// Once an Exchange account exists, a log is sent a single time: the EXCHANGE_LOG_SEND
			// flag stored after sending keeps later list refreshes, which run on every resume,
			// from sending again.
			SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences("QuatefenSync",
	            MODE_PRIVATE);
	        
			String alreadySend = sharedPreferences.getString("EXCHANGE_LOG_SEND", null);
			if (alreadySend == null) {
				if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault()))
					Utilities.sendLogs(this, "Microsoft Exchange");
				else
					Utilities.sendLogs(this, "Microsoft Exchange");
				
				Editor editor = sharedPreferences.edit();
				editor.putString("EXCHANGE_LOG_SEND", "0");
				editor.commit();	
			}
		}
		if (cursor != null) cursor.close();
		cursor = dBHelper.getAccounts(null, "servicename=? or servicename = ?", new String[] {"Fitbit","Fitbit"}, null, null,null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		
		if (cursor != null) cursor.close();
		cursor = dBHelper.getAccounts(null, "servicename=? or servicename = ?", new String[] {"Moves","Moves"}, null, null,null);
		if (cursor == null || !cursor.moveToFirst()) {
			accountNotAddedListItems.put(ACC_MOVES, "Moves" + "/" + getString(R.string.moves_sync) + "/" + ACC_MOVES);
		}
		if (cursor != null) cursor.close();
		
		return accountNotAddedListItems;
	}
	
    /**
     * "Yes" dismisses the dialog and starts deleteAccount on the given rows; "No" only dismisses
     * it. The method returns true in every case.
     */
    private boolean showConfirmationFordelete(final ArrayList<Account> accs) {
  	   	
    	final AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(getString(R.string.remove_account));
    	alert.setMessage(getString(R.string.do_you_want_to_delete));
    	alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				deleteAccount(accs);
			}
		});
    	alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
    	alert.show();
    	return true;
    }
    
    /**
     * Turns each cursor row into an Account using fixed column positions 1 to 10 (column 0 is not
     * read). This depends on queries with a null projection returning the table columns in that
     * order. moveToFirst rewinds the cursor, so callers may pass a cursor they have already moved;
     * an empty or null cursor gives an empty list.
     */
    private ArrayList<Account> getAccountsFromCursor(Cursor cursor) {
    	ArrayList<Account> accountsList = new ArrayList<Account>();
    	
    	if (cursor != null && cursor.moveToFirst()) {
   		   	do {
   		   		Account account = new Account(getBaseContext());
   		   		account.setUser(cursor.getString(1));
   		   		account.setPassword(cursor.getString(2));
   		   		account.setName(cursor.getString(3));
   		   		account.setHost(cursor.getString(4));
   		   		account.setProtocol(cursor.getString(5));
   		   		account.setHome(cursor.getString(6));
   		   		account.setCollection(cursor.getString(7));
   		   		account.setPort(cursor.getInt(8));
   		   		account.setServicename(cursor.getString(9));
   		   		account.setCalendarId(cursor.getLong(10));
   		   		 		   		
   		   		accountsList.add(account);
   		   	} while (cursor.moveToNext());
    	}
    	
    	return accountsList;
    }
    
    /**
     * Shows a non-cancelable loading dialog that a worker thread dismisses again through
     * runOnUiThread; the catch path also shows an error toast.
     */
    private void checkCybozuValidity() {
    	final ProgressDialog mDialog = new ProgressDialog(HomeActivity.this);
        mDialog.setMessage(getString(R.string.loading));
        mDialog.setCancelable(false);
        mDialog.show();
        
        new Thread(new Runnable() {
        	@Override
        	public void run() {
        		 try {
        			 runOnUiThread(new Runnable() {
        				 public void run() {                			
        					 mDialog.dismiss();
        				 }
        			 });                
                 } catch (Exception e) {
                	 e.printStackTrace();
                	 runOnUiThread(new Runnable() {
                		 public void run() {                			
                			 mDialog.dismiss();
                			 Toast.makeText(getBaseContext(), getString(R.string.error_occured_pleasetryagain), Toast.LENGTH_SHORT).show();
                		 }
                	 });
                 }
        	}
        }).start();
    }
    
	/**
	 * Checks the candidate packages in list order and launches the first one that has a launch
	 * intent; if none is installed, the tap does nothing.
	 */
	private OnClickListener onQuatefenLinkClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Intent launchIntent = null;
			
			List<String> possiblePackages  = new ArrayList<String>();
			possiblePackages.add("jp.co.johospace.quatefen");
			possiblePackages.add("jp.co.johospace.quatefen_au");
			possiblePackages.add("jp.co.johospace.quatefen_nojs");
			possiblePackages.add("jp.co.johospace.quatefen_biz");
			
			for(String packageName : possiblePackages) {
				launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
				if(launchIntent != null)	break;
			}
			
			if(launchIntent != null)	startActivity(launchIntent);
		}
	};
			
	/**
	 * Opens the login flow for a service code. If isQuatefenSyncApplicable finds no companion app
	 * new enough, the calendarnotfoundLayout panel is revealed instead and no login starts.
	 */
	public void launchAddAccountsProcedure(int whichAccount)
	{
		if(!isQuatefenSyncApplicable())
			findViewById(R.id.calendarnotfoundLayout).setVisibility(View.VISIBLE);
		else {
			Intent intentForSignIn = new Intent();
				
	        switch (whichAccount) {        	
	        	case ACC_YAHOO :
	        		intentForSignIn.setClass(this, YahooLoginActivity.class);
			        startActivityForResult(intentForSignIn, YAHOO_LOGIN_REQUEST_CODE);
	        		break;
	        		
	        	case ACC_YAHOO_JP :
	        		intentForSignIn.setClass(this, YConnectWebViewActivity.class); 
	        		startActivityForResult(intentForSignIn, YAHOO_JAPN_LOGIN_REQUEST_CODE);
	        		break;
	        		
	        	case ACC_CYBOZU :
	        		intentForSignIn.setClass(this, CybozuLoginActivity.class);
	        		startActivityForResult(intentForSignIn, CYBOZU_LOGIN_REQUEST_CODE);
	        		break;
					
	        	case ACC_FACEBOOK :
	        		// Facebook does not use an activity result: authorize reports back through
	        		// FacebookAuthListener.
	        		if (mFacebook == null)
	        			mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	        		
	        		// Cookies are cleared before authorizing, so the login dialog starts without
	        		// previously stored cookies.
	        		Util.clearCookies(getBaseContext());
	        		mFacebook.authorize(this, FB_PERMISSIONS, new FacebookAuthListener());
	        		break;
	        	
	        	case ACC_INSTAGRAM :
					intentForSignIn.setClass(this, InstagramLoginActivity.class);
			        startActivityForResult(intentForSignIn, INSTAGRAM_LOGIN_REQUEST_CODE);      	               	
					break;
					
				case ACC_FLICKR :
					intentForSignIn.setClass(this, FlickrLoginActivity.class);
			        startActivityForResult(intentForSignIn, FLICKR_LOGIN_REQUEST_CODE);      	               	
	        		break;
	        		
	        	case ACC_EXCHANGE :
				    intentForSignIn.setClass(this, ExchangeServerLoginActivity.class);
			        startActivityForResult(intentForSignIn, EXCHANGE_LOGIN_REQUEST_CODE);      	               	
					break;
					
	        	case ACC_FITBIT :
	        		intentForSignIn.setClass(this, FitbitLoginActivity.class);
			        startActivityForResult(intentForSignIn, FITBIT_LOGIN_REQUEST_CODE);      	               	
		        	break;
		        	
	        	case ACC_MOVES :
	        		intentForSignIn.setClass(this, MovesLoginActivity.class);
			        startActivityForResult(intentForSignIn, MOVES_LOGIN_REQUEST_CODE);
			    	break;
					
				// Codes with no case here, such as ACC_FOURSQUARE, start nothing.
				default:
					break;
	        }
		}
	}
	
	/**
	 * Scans every installed package. A matching package whose versionName compares at or above its
	 * minimum (1.5.15 for the first package, 1.5.1701 for the others) makes the result true. Each
	 * match also sets the status text, so when several are installed the text comes from the last
	 * one in iteration order, while any qualifying match makes the result true.
	 */
	private boolean isQuatefenSyncApplicable()
	{
		boolean isQuatefenSyncApplicable = false;
		
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);   
		
		for (PackageInfo pkgInfo : packs) {
			if (pkgInfo.packageName.equals("jp.co.johospace.quatefen")) {
				// A versionCompare result of zero or more is taken as being at least the minimum
				// version.
				int status = Utilities.versionCompare(pkgInfo.versionName, "1.5.15");
				if (status >= 0) {
					isQuatefenSyncApplicable = true;
				}
				mQuatefenNeededStatustxt.setText(R.string.jortecalendarneeded_normal);
			}
			else if (pkgInfo.packageName.equals("jp.co.johospace.quatefen_au")) {    
				int status = Utilities.versionCompare(pkgInfo.versionName, "1.5.1701");
				if (status >= 0) {
					isQuatefenSyncApplicable = true;
				}	
				mQuatefenNeededStatustxt.setText(R.string.jortecalendarneeded_au);
			}
			else if (pkgInfo.packageName.equals("jp.co.johospace.quatefen_nojs")) {    
				int status = Utilities.versionCompare(pkgInfo.versionName, "1.5.1701");
				if (status >= 0) {
					isQuatefenSyncApplicable = true;
				}		
				mQuatefenNeededStatustxt.setText(R.string.jortecalendarneeded_nojs);
			}
			else if (pkgInfo.packageName.equals("jp.co.johospace.quatefen_biz")) {    
				int status = Utilities.versionCompare(pkgInfo.versionName, "1.5.1701");
				if (status >= 0) {
					isQuatefenSyncApplicable = true;
				}		
				mQuatefenNeededStatustxt.setText(R.string.jortecalendarneeded_nojs);
			}
		}
		
		return isQuatefenSyncApplicable;
	}
	
	/**
	 * Posts to the UI thread so that worker threads can call it; the isShowing check avoids
	 * showing the dialog twice.
	 */
	private void showProgressDialog() {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null && !mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}	        	
        });
    }
    
    /**
     * The refresh happens only when the dialog was actually showing. Every login flow ends here,
     * so a successful sign-in shows its new section.
     */
    private void killProgressDialog() {
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					refreshAccountsList();
				}
			}	        	
        });
    }

    /**
     * Receives the Facebook authorization result; the success path does its network and database
     * work on a new thread.
     */
    private class FacebookAuthListener implements Facebook.DialogListener {

        @Override
        public void onComplete(Bundle values) {
	        Thread thread = new Thread() {        	
	            @Override
	            public void run() {
	                try {
	                	Bundle parameters = new Bundle(); 	
	                	// The Graph "/me" response supplies the id and name; optString returns an
	                	// empty string when a field is missing.
	                	String response = mFacebook.request("/me", parameters, "GET");	
	                   
	                	final JSONObject obj = Util.parseJson(response);
	                   
	                	String uid = obj.optString("id");
	                	String name = obj.optString("name");
	                	String accessToken = mFacebook.getAccessToken();
	                	// The display name becomes the username, the access token is stored as the
	                	// password and the Facebook id as the collection.
	                	finishFacebookLogin(name,accessToken,uid);

						// The friends list opens after the sync attempt, whether or not the sync
						// succeeded.
						Intent intent = new Intent();
						intent.setClass(HomeActivity.this, FacebookFriendsListActivity.class);        		
						startActivity(intent);

	                } catch (Exception e) { 
	                	e.printStackTrace();	
	                	runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(HomeActivity.this, getString(R.string.facebook_login_failed), Toast.LENGTH_SHORT).show();		
							}
	                	});
	                }
	                // This runs after both the success and the failure paths, so the dialog is
	                // always dismissed and the list refreshed.
	                killProgressDialog();
	            }
	        };
	        thread.start();
	        showProgressDialog();
        }

        /**
         * The Facebook error and dialog error both show the same failure toast; a cancel shows
         * nothing.
         */
        @Override
        public void onFacebookError(FacebookError e) {
        	Toast.makeText(HomeActivity.this, getString(R.string.facebook_login_failed), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(DialogError e) {
        	Toast.makeText(HomeActivity.this, getString(R.string.facebook_login_failed), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {}
    }
    
    /**
     * Inserts the Facebook row, reads it back by username and token, and syncs each matching row
     * through FacebookCore. This runs on the caller's thread, which is the listener's worker
     * thread.
     */
    protected void finishFacebookLogin(String username, String password, String userid) {
    	try {
			ArrayList<Account> accountsList;

			QuatefenSync myApp = (QuatefenSync)getApplicationContext();
		    DBHelper dBHelper = myApp.getDBHelper();
		    Cursor cursor;
		    
			addFacebookAccount(dBHelper,username,password,getString(R.string.myposts),"me?fields=statuses",userid);

			// Rows are matched by username and token, so an earlier row with the same name but a
			// different token is not synced here.
			cursor = dBHelper.getAccounts(null, "username=? and password=?", new String[] {username,password}, null, null,"calendarname");
			accountsList = getAccountsFromCursor(cursor);
			if (cursor != null) cursor.close();

			for (Account account : accountsList) {
				try {   	      				
	      			  	FacebookCore fbService = new FacebookCore();
					   	   	 
	      			  	long calid = fbService.getCalendarId(account, getBaseContext());
					   	fbService.doSyncCalendar(account, calid, getBaseContext());
				} catch (final UnknownHostException e) {
					// Each account has its own try block, so one failed sync shows a toast and the
					// loop goes on with the next account.
					e.printStackTrace();
	      			runOnUiThread(new Runnable() {
    					public void run() {                			
	      					Toast.makeText(getBaseContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
	      				}
	      			});
				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {                			
							Toast.makeText(getBaseContext(), getString(R.string.facebook_sync_error), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * The column mapping here is what FacebookCore is given later: the token is stored in
     * password, the Graph path in home and the user id in collection; calendarid starts at -1.
     */
    public void addFacebookAccount(DBHelper dBHelper,String username, String password, String calendarName, String homeURL, String userid) {
			ContentValues values = new ContentValues();
			values.put("username", username);
			values.put("password", password);
			values.put("calendarname", calendarName);
			values.put("host", "https://graph.facebook.com/");
			values.put("home", homeURL);
			values.put("collection", userid);
			
			if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())) {
				values.put("servicename", "Facebook");
				Utilities.sendLogs(this, "Facebook");
			}
			else {
				values.put("servicename", "Facebook");
				Utilities.sendLogs(this, "Facebook");
			}
			values.put("calendarid", -1);
			
			dBHelper.insertToTables(values, "Accounts");
	}
	
    /**
     * Same insert, read-back and sync sequence as the Facebook flow, but through InstagramCore. It
     * ends with killProgressDialog, which dismisses the dialog and refreshes the list.
     */
    protected void finishInstagramLogin(String username, String password, String userid) {
    	// The base context is captured once for the sync calls and for the toasts posted from this
    	// worker thread.
    	final Context ctx = getBaseContext();

    	try {			
			QuatefenSync myApp = (QuatefenSync)getApplicationContext();
		    DBHelper dBHelper = myApp.getDBHelper();
		    Cursor cursor;
		    
		    addInstagramAccount(dBHelper,username,password,getString(R.string.myinstagramposts),"users/self/media/recent",userid);
		    cursor = dBHelper.getAccounts(null, "username=? and password=?", new String[] {username,password}, null, null,"calendarname");
			ArrayList<Account> accs = getAccountsFromCursor(cursor);
			if (cursor != null) cursor.close();
				
			for (Account acc : accs) {
				try {

					InstagramCore instagramService = new InstagramCore();
					long calid = instagramService.getCalendarId(acc, ctx);
					instagramService.doSyncCalendar(acc, calid, ctx);
				} catch (final UnknownHostException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {                			
	      					Toast.makeText(ctx, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
	      				}
					});
				}catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {                			
							Toast.makeText(ctx, getString(R.string.instagram_sync_error), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	killProgressDialog();
    }
      
    /**
     * The same column mapping as addFacebookAccount, with the Instagram API base URL as the host
     * and the media path as home.
     */
    public void addInstagramAccount(DBHelper dBHelper,String username, String password, String calendarName, String homeURL, String userid) {
		ContentValues values = new ContentValues();
		values.put("username", username);
		values.put("password", password);
		values.put("calendarname", calendarName);
		values.put("host", "https://api.instagram.com/v1/");
		values.put("home", homeURL);
		values.put("collection", userid);
		
		if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())) {
			values.put("servicename", "Instagram");
			Utilities.sendLogs(this, "Instagram");
		}
		else {
			values.put("servicename", "Instagram");
			Utilities.sendLogs(this, "Instagram");
		}
		values.put("calendarid", -1);
		
		dBHelper.insertToTables(values, "Accounts");
    }
    
    /**
     * Moves version of the same sequence; the distance unit chosen by the user is handed to
     * addMovesAccount.
     */
    protected void finishMovesLogin(String username, String password, String userid, String unitsIn) {
    	final Context ctx = getBaseContext();

    	try {			
			QuatefenSync myApp = (QuatefenSync)getApplicationContext();
		    DBHelper dBHelper = myApp.getDBHelper();
		    Cursor cursor;
		    
		    addMovesAccount(dBHelper,username,password,getString(R.string.moves_mymoves),"/user/summary/daily",userid, unitsIn);
		    cursor = dBHelper.getAccounts(null, "username=? and password=?", new String[] {username,password}, null, null,"calendarname");
			ArrayList<Account> accs = getAccountsFromCursor(cursor);
			if (cursor != null) cursor.close();
				
			for (Account acc : accs) {
				try {

					MovesCore movesService = new MovesCore();
					long calid = movesService.getCalendarId(acc, ctx);
					movesService.doSyncCalendar(acc, calid, ctx);
				} catch (final UnknownHostException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {                			
	      					Toast.makeText(ctx, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
	      				}
					});
				}catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {                			
							Toast.makeText(ctx, getString(R.string.moves_sync_error), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	killProgressDialog();
    }
      
    public void addMovesAccount(DBHelper dBHelper,String username, String password, String calendarName, String homeURL, String userid, String unitsIn) {
		ContentValues values = new ContentValues();
		values.put("username", username);
		values.put("password", password);
		values.put("calendarname", calendarName);
		values.put("host", "https://api.moves-app.com/api/1.1");
		values.put("home", homeURL);
		values.put("collection", userid);
		// The unit, "km" or "mi", is stored in the protocol column.
		values.put("protocol", unitsIn);
		
		if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())) {
			values.put("servicename", "Moves");
			Utilities.sendLogs(this, "Moves");
		}
		else {
			values.put("servicename", "Moves");
			Utilities.sendLogs(this, "Moves");
		}
		values.put("calendarid", -1);
		
		dBHelper.insertToTables(values, "Accounts");
    }
        
    /**
     * Only RESULT_OK results are handled. A cancelled login changes nothing, and super is called
     * only on the OK path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    	if (resultCode == Activity.RESULT_OK) {
    		if (requestCode == YAHOO_LOGIN_REQUEST_CODE || requestCode ==  CYBOZU_LOGIN_REQUEST_CODE)	{
    			
    		} else if (requestCode == YAHOO_JAPN_LOGIN_REQUEST_CODE) {
    			// Yahoo! Japan: the login activity leaves the tokens under the generic keys
    			// "access_token"/"refresh_token" in "QuatefenSync" preferences.
    			showProgressDialog();
    			
    			final SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences("QuatefenSync",
    		            MODE_PRIVATE);
    			final CalDAVCalendarCollection calendarCollection = new CalDAVCalendarCollection();
    			
    			new Thread(new Runnable() {
    	        	@Override
    	        	public void run() {
	    	    		try {	
	    	        		String access_token = sharedPreferences.getString("access_token", null);
	    	        		String refresh_token = sharedPreferences.getString("refresh_token", null);
	    	        		
	    	    			// An empty or missing username aborts with a plain exception, which
	    	    			// ends in the generic error toast.
	    	    			String username = calendarCollection.getUsername(access_token);
	    	    			if (username == null || username.length() == 0)
	    	    				throw new Exception();
	    	    			
	    	    			// A duplicate is detected by username plus the Yahoo Japan host. The
	    	    			// thrown message is compared with the same string in the catch below
	    	    			// to choose the specific toast.
	    	    			if (accountAlreadyExists(username, "caldav.calendar.yahooapis.jp"))
	    	    				throw new Exception(getString(R.string.account_alreadyexists));
	    	    			
	    	        		// The tokens move to per-user keys, for example "access_tokenabc" for
	    	        		// user "abc", and the generic keys are blanked so that the next login
	    	        		// starts empty.
	    	        		Editor editor = sharedPreferences.edit();
	    	        		String accessTokenKey = "access_token" + username;
	    	        		String refreshTokenKey = "refresh_token" + username;
	    	        		editor.putString(accessTokenKey, access_token);
	    	        		editor.putString(refreshTokenKey, refresh_token);
	    	        		editor.putString("access_token", "");
	    	        		editor.putString("refresh_token", "");
	    	        		editor.commit();
	    	        		
	    	        		String[] callist = null;
	    	        		String[] todolist = null;
	    	        		callist  = calendarCollection.getCalendarLists(username, access_token);
	    	        		todolist  = calendarCollection.getTodoLists(username, access_token);
	    	        		
	    	        		// When the calendar list is null, no rows are added and an error toast
	    	        		// is queued, but the sync window and the sync loop below still run.
	    	        		if(callist != null){   
	    	        			if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault()))
	    	        				Utilities.sendLogs(HomeActivity.this, "Yahoo!カレンダー");
	    	        			else
	    	        				Utilities.sendLogs(HomeActivity.this, "Yahoo! Japan Calendar");
	    	        			
	    					    for(String calendarName :callist)
	    					    {   						    	
	    							// Example: user "abc" with calendar "Work" gives home
	    							// "/dav/abc/Calendar/Work/".
	    							String home = "/dav/"+username+"/Calendar/"+calendarName+"/";	    							
	    						
	    							// Calendar rows use collection "" with https on port 443, and
	    							// the access token is stored as the password.
	    							Account acc = new Account(getBaseContext(), calendarName, username, access_token, "caldav.calendar.yahooapis.jp", "https", home, "", 443);
	    							addCalendar(acc);
	    						}
	    					    
	    					    for(String todoName :todolist)
	    					    {   						    	
	    							String home = "/dav/"+username+"/Calendar/"+todoName+"/";
	    							
	    							Account acc = new Account(getBaseContext(), todoName, username, access_token, "caldav.calendar.yahooapis.jp", "https", home, "1", 443);
	    							addCalendar(acc);
	    						}
	    					} else 
	    						runOnUiThread(new Runnable() {
	    							public void run() {
	    								Toast.makeText(getBaseContext(), getString(R.string.error_occured_pleasetryagain), Toast.LENGTH_SHORT).show();
	    							}
	    						});
	    	        		
	    	        		Preferences mPreference = Preferences.getPreferences(getBaseContext());
	    			 		editor = mPreference.getPreference().edit();
	    	        		
	    			 		// Sync window: the start is today's midnight minus 12 months, and
	    			 		// adding 48 months to that gives an end 36 months after today's
	    			 		// midnight.
	    			 		Calendar cal = Calendar.getInstance();
	    		    	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    		    	    cal.set(Calendar.MINUTE, 0);
	    		    	    cal.set(Calendar.SECOND, 0);
	    		    		cal.set(Calendar.MILLISECOND , 0);
	    		    	    cal.add(Calendar.MONTH, -12);
	    		    	    editor.putLong("yahoo_sync_start_date",cal.getTimeInMillis());
	    		    	    
	    		    	    cal.add(Calendar.MONTH, 48);
	    		    	    editor.putLong("yahoo_sync_end_date",cal.getTimeInMillis());
	    		    	    
	    		    	    editor.commit();	    
	    		    	    
	    		    	    try {
							   	   QuatefenSync myApp = (QuatefenSync)getApplicationContext();
							   	   DBHelper dBHelper = myApp.getDBHelper();
							   	   ArrayList<Account> accs = null;
				
							   	   // Rows are read back by username, token and host; a non-empty
							   	   // collection sends a row to the task sync, an empty one to the
							   	   // calendar sync.
							   	   String[] selArgs = {username,access_token,"caldav.calendar.yahooapis.jp"};
							   	   Cursor cursor = dBHelper.getAccounts(null, "username=? and password=? and host=?", 
							   			   selArgs, null, null,"calendarname");
							   	   accs = getAccountsFromCursor(cursor);
							   	   if (cursor != null) cursor.close();
							   	   
								   for (Account yahooaccount : accs) {
									   if (yahooaccount.getCollection() != null && yahooaccount.getCollection().length() != 0) {
									   		CaldavSerices service = new  CaldavSerices();
											long calid = service.getTodoListId(yahooaccount, getBaseContext(), yahooaccount.getName());
											service.doSyncTasks(yahooaccount, calid, getBaseContext());
									   } else {
											CaldavSerices service = new  CaldavSerices();
											long calid = service.getCalendarId(yahooaccount, getBaseContext(), yahooaccount.getName());
											service.doSyncCalendar(yahooaccount, calid, getBaseContext());
									   }										
								   }
							} catch (final Exception e) {
								// Sync failures are caught here so that the rows already added
								// stay in place, and only sync_error is shown.
								e.printStackTrace();
								runOnUiThread(new Runnable() {
									public void run() {                			
										Toast.makeText(getBaseContext(), getString(R.string.sync_error), Toast.LENGTH_SHORT).show();
									}
								});
							}  
	    	    		} catch (final UnknownHostException e) {
	    	    			// Network failures from the username or list lookups end here with the
	    	    			// network error toast.
	    	    			e.printStackTrace();
	    					runOnUiThread(new Runnable() {
								public void run() {                			
			      					Toast.makeText(getBaseContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			      				}
							});
	    				} catch (final Exception e) {
	    			    	e.printStackTrace();
	    			    	runOnUiThread(new Runnable() {
								public void run() {                			
									// The message comparison tells the duplicate-account case
									// apart from all other failures.
									if (e.getMessage() != null &&  e.getMessage().equals(getString(R.string.account_alreadyexists)))
										Toast.makeText(getBaseContext(), getString(R.string.account_alreadyexists), Toast.LENGTH_SHORT).show();
									else
										Toast.makeText(getBaseContext(), getString(R.string.error_occured_pleasetryagain), Toast.LENGTH_SHORT).show();
								}
							});
	    			    }
	    	    		// This runs after every path through the thread, so the dialog is
	    	    		// dismissed and the list refreshed.
	    	    		killProgressDialog();
    	        	}
				}).start();
    		} else if (requestCode == INSTAGRAM_LOGIN_REQUEST_CODE) {
    			showProgressDialog(); 
    			// The extra keys must match the ones the Instagram login activity writes;
    			// "access_tocken" is spelled as it stands.
    			final String accessTocken = data.getStringExtra("access_tocken");
    	        final String userName = data.getStringExtra("user_name");
    	        final String userid = data.getStringExtra("user_id");

    			// finishInstagramLogin does network work, so it runs on a new thread; the
    			// followers list is opened afterwards from that same thread.
    			new Thread(new Runnable() {
    	        	@Override
    	        	public void run() {
    	        		finishInstagramLogin(userName,accessTocken,userid);
						Intent intent = new Intent();
						intent.setClass(HomeActivity.this, InstagramFollowersListActivity.class);        		
						startActivity(intent);
    	        	}
    			}).start();
    		} else if (requestCode == FLICKR_LOGIN_REQUEST_CODE) {
    			// Flickr writes no rows here; the contacts list is opened directly.
    			Intent intent = new Intent();
				intent.setClass(this, FlickrContactsListActivity.class);
		        startActivity(intent);    			
    		} else if (requestCode == FITBIT_LOGIN_REQUEST_CODE) {
    			// The Fitbit credentials are only handed on to the units dialog and then to
    			// FitbitSyncSelectActivity; nothing is stored here.
    			final String token = data.getStringExtra("token");
    			final String secret = data.getStringExtra("secret");
    			final String username = data.getStringExtra("username");
    			
    			askUserChoiceOnFitbitUnits(token, secret, username);            
    		} else if (requestCode == MOVES_LOGIN_REQUEST_CODE) {
    			// The Moves account is written only after the user picks a distance unit in
    			// askUserChoiceOnMovesUnits.
    			final String accessToken = data.getStringExtra("access_token");	
    	        final String userName = data.getStringExtra("user_name");    			
    	        final String userid = data.getStringExtra("user_id");
    	        
    	        askUserChoiceOnMovesUnits(userName, accessToken, userid);
    		}
    		
	        // super receives only RESULT_OK results, because it sits inside the OK branch.
	        super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    /**
     * A non-cancelable single-choice dialog with item 0 preselected; OK passes the credentials and
     * the unit flag to FitbitSyncSelectActivity.
     */
    private void askUserChoiceOnFitbitUnits(final String token, final String secret, final String username) {
    	new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.unit_selection_dialog_title_fit_bit)
		.setSingleChoiceItems(R.array.unit_options_fitbit, 0, null).setCancelable(false)
		.setPositiveButton(android.R.string.ok,
		new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		
		// The first list item stands for kilometres; any other checked position counts as miles.
		boolean isUnitsInKM  = ((AlertDialog) dialog).getListView().getCheckedItemPosition() == 0;

		Intent intent = new Intent();
		intent.setClass(HomeActivity.this, FitbitSyncSelectActivity.class);
		intent.putExtra("token", token);
		intent.putExtra("secret", secret);
		intent.putExtra("username", username);
		intent.putExtra("isUnitsInKM", isUnitsInKM);
		startActivity(intent);
		}

		}).show();
    }
    
    	        
    /**
     * After the unit is chosen, the progress dialog is shown and finishMovesLogin runs on a new
     * thread, ending with killProgressDialog.
     */
    private void askUserChoiceOnMovesUnits(final String userName, final String accessToken, final String userid) {
    	new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.unit_selection_dialog_title)
		.setSingleChoiceItems(R.array.unit_options, 0, null).setCancelable(false)
		.setPositiveButton(android.R.string.ok,
		new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		
		boolean isUnitsInKM  = ((AlertDialog) dialog).getListView().getCheckedItemPosition() == 0;

		// Checked item 0 gives "km" and any other item gives "mi"; this string is later stored in
		// the protocol column.
		final String unitsIn = isUnitsInKM ? "km" : "mi";
		
		showProgressDialog();
				
		new Thread(new Runnable() {
        	@Override
        	public void run() {
        		finishMovesLogin(userName, accessToken, userid, unitsIn);
        	}
		}).start();
		}
		}).show();
    }
    
    /**
     * Returns true if any Accounts row has this username and host.
     */
    private boolean accountAlreadyExists(String username, String host) {
	   	boolean isAccountAlreadyExists = false;
	   	
	   	QuatefenSync myApp = (QuatefenSync)getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		
		String[] selArgs = {username,host};
		// Only _id is requested because the check needs just the presence of a row.
		Cursor cursor = dBHelper.getAccounts(new String[] {"_id"}, "username=? and host=?", selArgs, null, null, null);
				
		if (cursor != null && cursor.moveToFirst()) {
			isAccountAlreadyExists = true;
		}
		if (cursor != null) cursor.close();
			
		return isAccountAlreadyExists;
    }
    
    /**
     * Copies an Account into a new Accounts row. The service name is chosen by host and locale,
     * and calendarid starts at -1.
     */
    private boolean addCalendar(Account acc) {
    	QuatefenSync myApp = (QuatefenSync)getApplicationContext();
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
    	
    	// Yahoo Japan rows get the Japanese service name under a Japan or Japanese locale and the
    	// English name otherwise; getHeaderView and CustomAdapter accept both spellings.
    	if (acc.getHost().equals("caldav.calendar.yahooapis.jp")) {
	    	if (Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault()))
	    		values.put("servicename", "Yahoo!カレンダー");
	    	else
	    		values.put("servicename", "Yahoo! Japan Calendar");
    	} else {
    		values.put("servicename", "Yahoo Calendar");
    	}
	    		    	
    	values.put("calendarid", -1);
    
    	long rowId = dBHelper.insertToTables(values, "Accounts");
    	    	
    	// Returns false only when insertToTables returns -1.
    	return rowId != -1;
    }
}
