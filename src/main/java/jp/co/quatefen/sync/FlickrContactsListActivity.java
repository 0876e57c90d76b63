/*
 * Lets the user pick which Flickr contacts of the stored owner account to follow, keeping each
 * followed contact as its own row in the accounts table. onCreate reads the stored Flickr rows,
 * separating the owner row from the user ids of contacts already followed, then starts
 * UserSearchTask to fetch the owner's contacts. The fetched list is sorted, pre-checked against
 * the followed ids and kept in mainContactsList, while the adapter shows either all of it or a
 * username-filtered subset of the same objects. The done button runs saveFriendsList on a worker
 * thread, which inserts or removes contact rows, reloads them, starts a background sync and
 * finishes with RESULT_OK.
 */
package jp.co.quatefen.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.emory.mathcs.backport.java.util.Collections;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.caldavutil.CaldavSerices;
import jp.co.quatefen.flickr.FlickrContactDetails;
import jp.co.quatefen.flickr.FlickrCore;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.ImageDownloader;
import jp.co.quatefen.util.QuatefenPreferences;

import org.apache.commons.lang.StringUtils;

public class FlickrContactsListActivity extends Activity {
	private FriendsListAdapter listAdapter;
	private ImageDownloader imageDownloader;
	/**
	 * Set to null by back, destroy, onCancelled and onPostExecute; onPostExecute applies the
	 * fetched list only while this is still set.
	 */
	private UserSearchTask mUserSearchTask = null;
	/**
	 * Flickr user ids (the collection column) of contacts already stored; used to pre-check rows
	 * and, on save, to choose between inserting and removing.
	 */
	private	ArrayList<String> contactsList = new ArrayList<String>();
	/**
	 * Full sorted fetch result; the adapter's list holds the same objects, so a selection toggled
	 * in a filtered view is also seen here.
	 */
	private ArrayList<FlickrContactDetails> mainContactsList=new ArrayList <FlickrContactDetails>();
	private EditText searchEdit;
	private ProgressDialog mDialog;
	/**
	 * The row whose home is "acc_owner"; if none exists it stays null, the fetch then throws
	 * inside its try block and the connection-failure toast is shown.
	 */
	private Account mainFlickrAccount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  

		imageDownloader = new ImageDownloader(getBaseContext());
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
		
		final QuatefenSync myApp= (QuatefenSync)getApplicationContext();
		DBHelper dBHelper =  myApp.getDBHelper();

		// AND binds tighter than OR in SQL, so this reads as servicename = 'Flickr' OR
		// (servicename = 'Flickr' AND host = the REST URL), matching every Flickr-named row.
		String[] selArgs = {"Flickr","Flickr", "https://api.flickr.com/services/rest"};
		Cursor cursor = dBHelper.getAccounts(
				null, "servicename =? or servicename =? and host=?",
				selArgs, null, null, "calendarname");  

		// The owner account is the main one; every other Flickr account is a followed contact
		ArrayList<Account> accs = getAccountDetails(cursor);
		if(accs!=null && accs.size()!=0)	{
			for(Account acc : accs){
				if(acc.getHome().equals("acc_owner")){
					mainFlickrAccount = acc;
				}
				else{			
					// The collection column holds the contact's user id, as written by
					// addFlickrAccount.
					contactsList.add(acc.getCollection());
				}
			}
		}

		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View view = inflater.inflate(R.layout.activity_facebookfriendslist,null);

		float scale = getBaseContext().getResources().getDisplayMetrics().density;  		

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// Screen size minus 30dp wide and 120dp tall, with dp turned into pixels by density plus
		// 0.5 rounding; at density 2.0 on 1080x1920 this gives 1020x1680.
		setContentView(view, new LinearLayout.LayoutParams(width - (int) ((30 * scale) + 0.5f), height - (int) ((120 * scale) + 0.5f)));

		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.loading));
		mDialog.setCancelable(false); 		

		searchEdit = view.findViewById(R.id.search_Edit);
		// The adapter gets its own empty list, separate from mainContactsList, so filtering can
		// clear it without losing fetched data.
		listAdapter = new FriendsListAdapter(getBaseContext(), new ArrayList<FlickrContactDetails>());
		ListView contacts_List = view.findViewById(R.id.friends_list);
		ImageView clear_Btn = view.findViewById(R.id.clear_btn);
		ImageView done_Txt  = view.findViewById(R.id.done_txt);
		// Saving does database and network work, so it runs on a plain thread; the dialog shown
		// here is dismissed in finishFlickrLogin.
		done_Txt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showProgressDialog();
				new Thread(new Runnable() {
					public void run() {
						saveFriendsList();						
					}
				}).start();				
			}
		});  

		contacts_List.setAdapter(listAdapter);

		searchEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}  
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}  

			public void afterTextChanged(Editable s) {
				attemptSearch(s.toString());
			}  
		});

		clear_Btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				searchEdit.setText("");
				attemptSearch("");
			}
		});

		mUserSearchTask = new UserSearchTask();
		mUserSearchTask.searchKey  = null;
		mUserSearchTask.execute(); 
		showProgressDialog();
	}  

	/**
	 * Rebuilds the visible list from mainContactsList on each call; the filter text is read from
	 * searchEdit, which both callers have just set or changed.
	 */
	private void attemptSearch(String key) {
		String searchKey = searchEdit.getText().toString();
		// Until the fetch fills the main list, typing leaves the visible list as it is.
		if(mainContactsList==null || mainContactsList.size()==0)
			return;
		listAdapter.mData.clear();

		if(searchKey==null || searchKey.length()==0){
			listAdapter.mData.addAll(mainContactsList);
		}else{			
			ArrayList<FlickrContactDetails> temp = new ArrayList<FlickrContactDetails>();
			for(FlickrContactDetails item :mainContactsList)
			{
				// Case-insensitive substring match on username; key "ann" keeps "Joanna" and drops
				// "Bob".
				if(StringUtils.containsIgnoreCase(item.getUsername(), searchKey)){
					temp.add(item);
				}
			}			
			listAdapter.mData.addAll(temp);
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Callable from any thread: the show is posted to the UI thread, while the isShowing check
	 * runs on the caller's thread.
	 */
	private void showProgressDialog() {
		if(mDialog==null || mDialog.isShowing())
			return;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mDialog.show();
			}
		});
	}
	private void killProgressDialog() {
		if(mDialog==null || !mDialog.isShowing())
			return;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mDialog.dismiss();
			}
		});	
	}
	/**
	 * Maps each row to an Account by fixed column positions 1 to 10 and closes the cursor; a null
	 * or empty cursor yields an empty list, never null.
	 */
	private ArrayList<Account> getAccountDetails(Cursor cursor) {
		ArrayList<Account> accs = new ArrayList<Account>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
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

				accs.add(acc);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return accs;
	}  

	@Override  
	public void onBackPressed() {  
		// Cancelling with interrupt ends the task's sleep early; onCancelled then dismisses the
		// dialog.
		if (mUserSearchTask != null) {  
			mUserSearchTask.cancel(true);  
			mUserSearchTask = null;  
		}  		
		super.onBackPressed();  
	}  
	
	@Override  
	protected void onDestroy() {  
		if (mUserSearchTask != null) {  
			mUserSearchTask.cancel(true);  
			mUserSearchTask = null;  
		}
		super.onDestroy();
	}  
	
	/**
	 * mData holds only the visible rows; the outer class refills it directly when fetching or
	 * filtering.
	 */
	private class FriendsListAdapter extends BaseAdapter{ 		
		private LayoutInflater mInflater;
		private ArrayList<FlickrContactDetails> mData;  

		public FriendsListAdapter(Context mContext ,ArrayList<FlickrContactDetails>users) {  
			mInflater = LayoutInflater.from(mContext);
			mData = users;

		}
		public int getCount() {  
			return mData == null ? 0 :mData.size();  
		}  

		public Object getItem(int position) {  
			return mData.get(position);  
		}  

		public long getItemId(int position) {  
			return position;  
		}  

		public View getView(int position, View convertView, ViewGroup parent) {  
			ItemHolder holder;  

			if (convertView == null) {  
				holder = new ItemHolder();  
				convertView = mInflater.inflate(R.layout.activity_facebookfriendslist_list_child, null);  
				holder.user_Name  = convertView.findViewById(R.id.username_txt); 
				holder.user_Image  = convertView.findViewById(R.id.user_image);
				holder.user_SelCheck = convertView.findViewById(R.id.user_sel_check);     

				convertView.setTag(holder); 
			}  
			else { 
				holder = (ItemHolder) convertView.getTag();            	
			}  
			// The position tag is reset on every bind because recycled views move between rows;
			// the click listener reads it to find its item.
			holder.user_SelCheck.setTag(position);
			
			FlickrContactDetails item = mData.get(position);

			holder.user_Image.setTag(position);
			holder.user_Name.setText(item.getUsername());
			
			imageDownloader.download(item.getUser_icon(), holder.user_Image);

			if (item.isUser_Sel()){
				holder.user_SelCheck.setChecked(true);
			}else{
				holder.user_SelCheck.setChecked(false);
			}

			// Toggles the item's selection, mirrors it into the full list by user id and redraws.
			holder.user_SelCheck.setOnClickListener(new OnClickListener(){   		
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					boolean staus = mData.get(pos).isUser_Sel() ?
							false : true;
					mData.get(pos).setUser_Sel(staus);
					updateTheMainList(mData.get(pos).getUserid(),staus);
					listAdapter.notifyDataSetChanged();
				}

				// While a search filter is active, mirror the selection into the full list
				private void updateTheMainList(String userid,
						boolean status) {					
					// Equal sizes are taken to mean no filter is active, so the visible item is
					// already the one in the full list.
					if(mData.size() == mainContactsList.size()){						
						return;
					}else{
						for(FlickrContactDetails item: mainContactsList)
						{
							if(item.getUserid().equals(userid)){
								item.setUser_Sel(status);
								return;
							}
						}
					}
				}
			});  
			return convertView;  
		}  

		private class ItemHolder {  
			TextView user_Name;  
			ImageView user_Image;  
			CheckBox user_SelCheck; 
		}  
	}  

	/**
	 * Orders by username ignoring case, so "alice" sorts before "Bob".
	 */
	public class CustomComparator implements Comparator<FlickrContactDetails> {
		public int compare(FlickrContactDetails o1, FlickrContactDetails o2) {
			return  o1.getUsername().compareToIgnoreCase(o2.getUsername());
		}
	}
	public class UserSearchTask extends AsyncTask<Void, Void, Boolean> {   		
		private ArrayList<FlickrContactDetails> userList;  
		public String searchKey;

		@Override  
		protected Boolean doInBackground(Void... params) {  
			// Runs off the UI thread; showProgressDialog posts the show itself.
			showProgressDialog();	

			FlickrCore flickrUtil = new FlickrCore();

			try { 
				QuatefenPreferences.setContext(FlickrContactsListActivity.this);
				String accessTokenSecret = QuatefenPreferences.getPreference("oauth_token_secret");
				
				// Passes the owner row's password column and the stored oauth_token_secret
				// preference to the fetch.
				userList = flickrUtil.getFriendsList(mainFlickrAccount.getPassword(),accessTokenSecret);
				// An interrupt during this pause returns false, like any fetch failure.
				Thread.sleep(2000);
			} catch (InterruptedException e) {  
				return false;  
			} catch (Exception e) {  
				return false;  
			}  

			// Only a null list counts as failure; an empty contact list is a success.
			return userList !=null ? true : false;  
		}  

		@Override  
		protected void onPostExecute(final Boolean success) { 
			if (mUserSearchTask != null) {  
				mUserSearchTask = null;  
				killProgressDialog();

				if (success) {  	

					// Sorting and pre-checking run on the UI thread before both lists are filled
					// with the same objects.
					Collections.sort(userList, new CustomComparator()); 
					for(FlickrContactDetails item: userList)
					{
						if(contactsList.contains(item.getUserid())){
							 item.setUser_Sel(true);
						}					
					}
					listAdapter.mData.addAll(userList);
					mainContactsList.addAll(userList);
					listAdapter.notifyDataSetChanged();  
				}  
				else {    				
					Toast.makeText(getBaseContext(), getString(R.string.cantconnecttoflickr), Toast.LENGTH_SHORT).show();    				
				}  
			}                  
		}  

		@Override  
		protected void onCancelled() {  
			killProgressDialog();
			mUserSearchTask = null;  
		}  
	} 

	/**
	 * Runs on a worker thread; each contact whose checked state differs from contactsList is
	 * inserted as a new row or, when unchecked but stored, its row is found by owner credentials
	 * and user id and the first match passed to CaldavSerices.remove. Unchanged contacts are
	 * skipped. finishFlickrLogin is called in every case.
	 */
	private void saveFriendsList(){
		final QuatefenSync myApp= (QuatefenSync)getApplicationContext();
		DBHelper dBHelper =  myApp.getDBHelper();		
		for(FlickrContactDetails item :mainContactsList)
		{
			if(item.isUser_Sel()){
				if(!contactsList.contains(item.getUserid())){
					String calendarName = item.getFullname();
					// An empty full name falls back to the username; with full name "" and
					// username "photoUser", home becomes "photoUser" and calendarname "photoUser"
					// plus the posts string.
					if(calendarName==null || calendarName.length()==0){
						calendarName = item.getUsername();
					}
					addFlickrAccount(dBHelper ,
							calendarName, item.getUserid(),item.getUser_icon());
				}

			}else{
				if(contactsList.contains(item.getUserid())){
					String[] selArgs = {
							mainFlickrAccount.getUser(), mainFlickrAccount.getPassword(), item.getUserid()};
					Cursor cursor = dBHelper.getAccounts(
							null, "username = ? and password = ? and collection =? ",
							selArgs, null, null, "calendarname");  

					ArrayList<Account> accs = getAccountDetails(cursor);
					if(accs!=null && accs.size()!=0)	{
						CaldavSerices  services = new CaldavSerices() ;	
						services.remove(getBaseContext(),accs.get(0));
					}
				}
			}
		}		
		finishFlickrLogin();
	}


	
	/**
	 * Reloads every non-owner row of this owner, including ones just inserted, and looks up each
	 * calendar id; a failure for one row shows a toast and the loop goes on. It then starts the
	 * background sync, dismisses the dialog and finishes with RESULT_OK; an exception outside the
	 * loop only dismisses the dialog and leaves the activity open.
	 */
	protected void finishFlickrLogin() {
		
		final Context ctx =  getBaseContext();
		try {
			final QuatefenSync myApp= (QuatefenSync)getApplicationContext();
			DBHelper dBHelper =  myApp.getDBHelper();
			String[] selArgs = {
					mainFlickrAccount.getUser(), mainFlickrAccount.getPassword(), "https://api.flickr.com/services/rest", "acc_owner"};
			// home <> 'acc_owner' keeps contact rows and excludes the owner row itself.
			Cursor cursor = dBHelper.getAccounts(
					null, "username = ? and password = ? and host = ? and home <> ?",
					selArgs, null, null, "calendarname");  	     	

			ArrayList<Account> accs = getAccountDetails(cursor);
			for(final Account acc : accs ){ 
				try {
					FlickrCore flickrService = new FlickrCore();
					long calid = flickrService.getCalendarId(acc,ctx);
					// The calendar id is stored on the Account object only; nothing here writes it
					// back to the table.
					acc.setCalendarId(calid);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ctx,getString(R.string.network_error),Toast.LENGTH_SHORT).show();
						}
					});  
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ctx,getString(R.string.flickr_sync_error),Toast.LENGTH_SHORT).show();
						}
					});  
				}
			}

			syncinBackground(accs);
			killProgressDialog();
			Intent intent = new Intent();			
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			killProgressDialog();
			e.printStackTrace();
		}		
	}

	/**
	 * Copies the owner's username and password so the row can later be found by owner; home holds
	 * the display name, collection the contact's user id, protocol the icon URL.
	 */
	public void addFlickrAccount(DBHelper dBHelper, 
			String username, String userid,String icon) {
		ContentValues values = new ContentValues();
		values.put("username", mainFlickrAccount.getUser());
		values.put("password", mainFlickrAccount.getPassword());
		values.put("calendarname", username+
				getString(R.string.posts));
		values.put("host", "https://api.flickr.com/services/rest");
		values.put("home", username);
		values.put("collection", userid);
		values.put("protocol", icon);
		values.put("port", 0);

		// Both locale branches store "Flickr", the value onCreate's query selects on.
		if(Locale.JAPAN.equals(Locale.getDefault())||Locale.JAPANESE.equals(Locale.getDefault()))
			values.put("servicename", "Flickr");
		else
			values.put("servicename", "Flickr");
		values.put("calendarid", -1);

		dBHelper.insertToTables(values,"Accounts");
	}

	/**
	 * Runs on its own thread and may outlive the activity, which finishes right after this call;
	 * each account gets a fresh calendar id lookup and a sync, and a failure shows a toast and
	 * moves on to the next account.
	 */
	private void syncinBackground(final ArrayList<Account> accs) {
		new Thread(new Runnable() {
			public void run() {			
				for(final Account acc : accs){
					try {
						FlickrCore flickrService = new FlickrCore();
						long calid = flickrService.getCalendarId(acc,getApplicationContext());
						flickrService.doSyncCalendar(acc, calid,getApplicationContext());

					} catch (UnknownHostException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(),getString(R.string.network_error),Toast.LENGTH_SHORT).show();
							}

						});
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(),getString(R.string.flickr_sync_error),Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}).start();
	}

}
