/*
 * Lets the user choose which Facebook friends get their own stored account rows, each synced into
 * a calendar of that friend's statuses. On create it reads stored Facebook accounts from the
 * database. The row whose home is "me?fields=statuses" becomes the main account, and every other
 * row is a stored friend keyed by its collection value. A background task fetches the friend list,
 * marks stored friends as selected and shows them in a filterable checklist. Pressing done runs
 * saveFriendsList on a worker thread, which inserts or removes rows, resolves calendar ids, starts
 * a sync thread and finishes with RESULT_OK.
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
import java.util.HashMap;
import java.util.Locale;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.caldavutil.CaldavSerices;
import jp.co.quatefen.facebook.FacebookCore;
import jp.co.quatefen.facebook.FacebookUserDetails;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.ImageDownloader;

import org.apache.commons.lang.StringUtils;

public class FacebookFriendsListActivity extends Activity{
	private UserSearchTask mUserSearchTask=null;
	private EditText searchEdit;
	private ProgressDialog mDialog;
	private FriendsListAdapter listAdapter;
	/**
	 * Ids (collection values) of friends that already have a stored row; used to preselect list
	 * entries and to choose between insert and remove when saving.
	 */
	private ArrayList<String> friendsList=new ArrayList<String>();
	private Account mainFbAccount;
	private ImageDownloader imageDownloader;
	/**
	 * Stored friend rows keyed by friend id, used to build list entries for stored friends that
	 * the fetch did not return.
	 */
	private HashMap<String, Account> friendsDetailsList=new HashMap<String, Account>();
	/**
	 * Unfiltered list of every entry. The adapter's mData holds the shown subset, and filtering
	 * copies the same objects, so a selection toggled in a filtered view also changes the entry
	 * here.
	 */
	private ArrayList<FacebookUserDetails> mainFriendsList=new ArrayList<FacebookUserDetails>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageDownloader = new ImageDownloader(getBaseContext());
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
		QuatefenSync myApp = (QuatefenSync) getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		String Selection = "servicename =? or servicename =? and (host=? or host = ?)";
		String[] SelectionArg = {"Facebook","Facebook","https://graph.facebook.com/v2.0/","https://graph.facebook.com/"};
		// Rows come back ordered by calendarname.
		Cursor cursor = dBHelper.getAccounts(null, Selection, SelectionArg, null, null, "calendarname");
		ArrayList<Account> accs = getAccountDetails(cursor);
		if(accs!=null && accs.size()!=0){
			for (Account account : accs) {
				// Only the home value decides which row is the main account; if several match, the
				// last one wins.
				if(account.getHome().equals("me?fields=statuses")){
					mainFbAccount = account;
				}	else {
					friendsList.add(account.getCollection());
					friendsDetailsList.put(account.getCollection(), account);
				}
				
			}
		}
		
		LayoutInflater inflater = (LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.activity_facebookfriendslist, null);

		float density = getBaseContext().getResources().getDisplayMetrics().density;
		DisplayMetrics dm = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(dm);
		 int Width = dm.widthPixels;
		 int Height = dm.heightPixels;
		 // Margins of 30dp and 120dp are converted to pixels with rounding. For example, density 2
		 // on a 1080x1920 screen gives 1080-60=1020 by 1920-240=1680.
		 Width = Width - (int) (30 * density + 0.5f);
		Height = Height- (int) (120 * density + 0.5f);
		setContentView(view, new LinearLayout.LayoutParams(Width, Height));
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.loading));
		mDialog.setCancelable(false);
		searchEdit = view.findViewById(R.id.search_Edit);
		// The adapter starts empty and is filled only when the fetch succeeds.
		listAdapter = new FriendsListAdapter(getBaseContext(), new ArrayList<FacebookUserDetails>());
		ListView friends_List = view.findViewById(R.id.friends_list);
		ImageView clear_Btn = view.findViewById(R.id.clear_btn);
		ImageView done_Txt = view.findViewById(R.id.done_txt);
		done_Txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is dismissed by finishFacebookLogin once the worker thread ends.
				showProgressDialog();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						saveFriendsList();
						
					}
				}).start();

				
			}
		});
		friends_List.setAdapter(listAdapter);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				attemptSearch(s.toString());
			}
		});
		
		clear_Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				attemptSearch("");
				
			}
		});
		// A null search key is passed through to getFriendsList.
		mUserSearchTask = new UserSearchTask();
		mUserSearchTask.searchKey =null;
		mUserSearchTask.execute();
		
		showProgressDialog();
		
		
		
				
	}
	
	

	/**
	 * Reads the filter from the search field, not from the argument; for the clear button the
	 * field has just been emptied, so both agree. Nothing happens until the fetch has filled
	 * mainFriendsList. Matching is a case-insensitive substring test on the username, so "ann"
	 * matches "Joanna".
	 */
	private void attemptSearch(String key){
		String searchKey = searchEdit.getText().toString();
		
		if(mainFriendsList!=null && mainFriendsList.size()!=0){
			listAdapter.mData.clear();
				if(searchKey!=null && searchKey.length()!=0){
					ArrayList<FacebookUserDetails> temp = new ArrayList<FacebookUserDetails>();
					for (FacebookUserDetails item : mainFriendsList){
						if(StringUtils.containsIgnoreCase(item.getUsername(), searchKey)){
							temp.add(item);
						}
					}
					listAdapter.mData.addAll(temp);
				} else {
					listAdapter.mData.addAll(mainFriendsList);
				}
				
			
			listAdapter.notifyDataSetChanged();
		}
	}
	
	
	 /**
	  * Posts to the UI thread, so it can be called from doInBackground and from worker threads; it
	  * does nothing while the dialog is already showing.
	  */
	 private void showProgressDialog() {
			if (mDialog == null || mDialog.isShowing()) {
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDialog.show();
					}
				});
			}
	 }
	 
	 
	 /**
	  * Like showProgressDialog, this may be called off the UI thread; it does nothing when the
	  * dialog is not showing.
	  */
	 private void killProgressDialog() {
			if (mDialog == null || !mDialog.isShowing()) {
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDialog.dismiss();
					}
				});
			}
	 }
	 
	 /**
	  * Reads fixed column indexes 1 to 10 (column 0 is never read) and always closes the cursor.
	  * It returns an empty list, never null, for a null or empty cursor.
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
			// Cancelling with interruption cuts the two-second sleep short, and clearing the field
			// stops any later result handler from filling the list.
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
	 * UserSearchTask class will fetch the friends list from facebook server in background.
	 *
	 */
	 public class UserSearchTask extends AsyncTask<Void, Void, Boolean> {
		 private ArrayList<FacebookUserDetails> userList;
		 public String searchKey;

			@Override
			protected Boolean doInBackground(Void... params) {
				showProgressDialog();
					FacebookCore fbUtil = new FacebookCore();
					if(mainFbAccount==null){
						return false;
					}	else {
						userList=fbUtil.getFriendsList(searchKey, mainFbAccount.getPassword());
					try {
						// Waits two seconds after the fetch before reporting the result.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						return false;
					}

					if(userList==null){
						return false;
					}	else {
						return true;
					}
						
					}
				
				
			}

			@Override
			protected void onPostExecute(final Boolean success) {
				// A field cleared by back or destroy means the result is ignored.
				if (mUserSearchTask != null) {
					mUserSearchTask = null;
					killProgressDialog();
					if (success) {
						// Only fetched entries are sorted by name; stored friends added below go
						// after them, unsorted.
						Collections.sort(userList, new CustomComparator());
						// The clone starts with every stored id, and each one found among the
						// fetched friends is removed. With stored {a, b} and fetched a and c, a is
						// preselected, c is left unselected and b is appended as a selected entry.
						ArrayList<String> tempUsersList=(ArrayList<String>)friendsList.clone();
						for (FacebookUserDetails item :userList){
							if(friendsList.contains(item.getUserid())){
								item.setUser_Sel(true);
								tempUsersList.remove(item.getUserid());
							}
							
						}
						listAdapter.mData.addAll(userList);
						mainFriendsList.addAll(userList);
						for (String userId : tempUsersList) {
							FacebookUserDetails obj =new FacebookUserDetails();
							// addFacebookAccount stores the calendar name as username plus the
							// posts string, so removing that string recovers the display name.
							obj.setUsername(friendsDetailsList.get(userId).getName().replace(getString(R.string.posts), ""));
							obj.setUserid(friendsDetailsList.get(userId).getCollection());
							obj.setUser_icon("https://graph.facebook.com/v2.0/"+ friendsDetailsList.get(userId).getCollection()+"/picture");
							obj.setUser_Sel(true);
							listAdapter.mData.add(obj);
							mainFriendsList.add(obj);
						}
						listAdapter.notifyDataSetChanged();
					
					} else {
						Toast.makeText(getBaseContext(), getString(R.string.cantconnecttofb), Toast.LENGTH_SHORT).show();
					}
						
						
					
				}

			}

			@Override
			protected void onCancelled() {
				killProgressDialog();
				mUserSearchTask = null;
			}
		}
	
	 private class FriendsListAdapter extends BaseAdapter{
		 /**
		  * Rows currently shown; attemptSearch clears and refills it from mainFriendsList.
		  */
		 private ArrayList<FacebookUserDetails> mData;
		    private LayoutInflater mInflater;
		 
		    public FriendsListAdapter(Context mContext,
		                            ArrayList<FacebookUserDetails> mData) {
		        
		        this.mInflater = LayoutInflater.from(mContext);
		        this.mData = mData;
		       

	}
		 
		    
		    
		    @Override
			public int getCount() {
		    	return mData == null ? 0 : mData.size();
			}

			@Override
			public Object getItem(int position) {
				return mData.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycles row views through ItemHolder, so inflation and view lookups happen only
				// for new rows.
				ItemHolder holder= null;
				
				if(convertView==null){
					holder =new ItemHolder();
					convertView = mInflater.inflate(R.layout.activity_facebookfriendslist_list_child, null);
					holder.user_Name=convertView.findViewById(R.id.username_txt);
					holder.user_Image=convertView.findViewById(R.id.user_image);
					holder.user_SelCheck=convertView.findViewById(R.id.user_sel_check);
					convertView.setTag(holder);
					
				} else {
					holder = (ItemHolder)convertView.getTag();
				}
				 // The position goes into the checkbox tag so the click listener acts on the row
				 // currently bound to this recycled view.
				 holder.user_SelCheck.setTag(position);
				 FacebookUserDetails item = mData.get(position);
				holder.user_Image.setTag(position);
				holder.user_Name.setText(item.getUsername());
				// The image downloader loads the icon URL into this row's image view.
				imageDownloader.download(item.getUser_icon(), holder.user_Image);
				// The checkbox state is set on every bind because recycled views keep their
				// previous state.
				if(item.isUser_Sel()){
					holder.user_SelCheck.setChecked(true);
				} else
					holder.user_SelCheck.setChecked(false);
				holder.user_SelCheck.setOnClickListener(new View.OnClickListener() {
					private void updateTheMainList(String userid, boolean status) {
					
						// Runs only when the shown list differs in size from the full list (a
						// filter is active). It sets the selection on the first full-list entry
						// with a matching id.
						if(mData.size()!=mainFriendsList.size()){
							for (FacebookUserDetails item :mainFriendsList){
								if(item.getUserid().equals(userid)){
									item.setUser_Sel(status);
									return;
								}
							}
						}
					
					}

					@Override
					public void onClick(View v) {
						// Flips the entry's selection, copies it to the full list and redraws so
						// the checkbox matches the entry.
						int pos= (Integer) v.getTag();
						boolean flag = false;
						if(mData.get(pos).isUser_Sel())
							flag=false;
						else 
							flag=true;
						mData.get(pos).setUser_Sel(flag);
						updateTheMainList(mData.get(pos).getUserid(), flag);
						listAdapter.notifyDataSetChanged();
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
	 
	 
	 public class CustomComparator implements Comparator<FacebookUserDetails> {
		 
		    @Override
		    public int compare(FacebookUserDetails object1, FacebookUserDetails object2) {
		        // Orders by username, ignoring case, so "bob" sorts before "Carol".
		        return object1.getUsername().compareToIgnoreCase(object2.getUsername());
		    }
		}
	 
	 /**
	  * Runs on a worker thread. A selected entry without a stored row gets a new row. An
	  * unselected entry with a stored row is matched by the main account's user and password, the
	  * statuses home and the friend id, and the first match is removed. Selected stored entries
	  * and unselected unstored ones are left alone.
	  */
	 private void saveFriendsList(){
		 QuatefenSync myApp = (QuatefenSync) getApplicationContext();
			DBHelper dBHelper = myApp.getDBHelper();
			for (FacebookUserDetails item : mainFriendsList) {
				if(item.isUser_Sel()){
					if(!friendsList.contains(item.getUserid()))
						addFacebookAccount(dBHelper, item.getUsername(), getString(R.string.posts), "?fields=statuses", item.getUserid());
				}	else {
					if(friendsList.contains(item.getUserid())){
						String Selection="username = ? and password = ? and home = ? and collection =? ";
						String[] SelArgs = {mainFbAccount.getUser(),mainFbAccount.getPassword(),"?fields=statuses",item.getUserid()};
						Cursor cursor = dBHelper.getAccounts(null, Selection, SelArgs, null, null, "calendarname");
						ArrayList<Account> accs = getAccountDetails(cursor);
						if(accs!=null && accs.size()!=0){
							CaldavSerices services = new CaldavSerices();
							services.remove(getBaseContext(), accs.get(0));
						} 
					}
				}
			}
			// Always called after the loop, and it finishes the activity.
			finishFacebookLogin();
	 }
	 
	 /**
	  * Loads every friend row of the main account, including rows just inserted, and resolves each
	  * one's calendar id. A failure on one row shows a toast and moves on to the next. Sync then
	  * starts on its own thread, so the activity finishes without waiting. If an exception
	  * escapes, only the dialog is closed and the activity stays open.
	  */
	 protected void finishFacebookLogin() {
			final Context ctx = getBaseContext();
			try {
				QuatefenSync myApp = (QuatefenSync) getApplicationContext();
				DBHelper dBHelper = myApp.getDBHelper();
				String Selection="username = ? and password = ? and home = ?";
				String[] SelArgs = {mainFbAccount.getUser(),mainFbAccount.getPassword(),"?fields=statuses"};
				Cursor cursor = dBHelper.getAccounts(null, Selection, SelArgs, null, null, "calendarname");
				long calid;
				// The calendar ids resolved below are set on these same objects before they are
				// handed to syncinBackground.
				ArrayList<Account> accs = getAccountDetails(cursor);
				for (Account acc : accs) {

					try {
						FacebookCore fbService = new FacebookCore();
						calid = fbService.getCalendarId(acc, ctx);
						acc.setCalendarId(calid);
					} catch (UnknownHostException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(ctx, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(ctx, getString(R.string.facebook_sync_error), Toast.LENGTH_SHORT).show();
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
	  * Inserts a friend row that reuses the main account's user and password. Its calendar name is
	  * the username plus the posts string, its collection is the friend id and its calendarid is
	  * -1, which getCalendarId then resolves.
	  */
	 public void addFacebookAccount(DBHelper dBHelper,String username,String calendarName,String homeURL,String userid){
		 
			ContentValues contentkey =new ContentValues();
			contentkey.put("username", mainFbAccount.getUser());
			contentkey.put("password", mainFbAccount.getPassword());
			contentkey.put("calendarname",username+getString(R.string.posts));
			contentkey.put("host", "https://graph.facebook.com/");
			contentkey.put("home",homeURL);
			contentkey.put("collection", userid);
			if(Locale.JAPAN.equals(Locale.getDefault()) || Locale.JAPANESE.equals(Locale.getDefault())){
				contentkey.put("servicename", "Facebook");
			} else{
				contentkey.put("servicename", "Facebook");
			}
			contentkey.put("calendarid", -1);
			dBHelper.insertToTables(contentkey, "Accounts");
		}
	 
	 /**
	  * Each account gets its calendar id resolved again on a new thread before it is synced. A
	  * failure shows a toast on the UI thread and moves on to the next account.
	  */
	 private void syncinBackground(final ArrayList<Account> accs) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					long calid;
					for (Account acc : accs) {
						try {
							FacebookCore fbService = new FacebookCore();
							calid = fbService.getCalendarId(acc, getApplicationContext());
							fbService.doSyncCalendar(acc, calid, getApplicationContext());
						} catch (UnknownHostException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), getString(R.string.facebook_sync_error), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}

					
				}
			}).start();
		}

}
