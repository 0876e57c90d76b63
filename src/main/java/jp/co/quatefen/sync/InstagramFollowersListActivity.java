/*
 * Shows the people returned by InstagramCore.getFriendsList for the stored main Instagram account
 * as a searchable, checkable list, and turns the choices into account rows. onCreate reads the
 * Instagram accounts from the database. It keeps the one whose home is the self feed as the main
 * account, stores the collection values of the others as already-saved user ids, and then starts
 * UserSearchTask. When the task succeeds, the sorted users whose id is already saved are marked
 * selected, and all of them are added to both mainFriendsList (the full list) and the adapter's
 * mData (the filtered view). Pressing done runs saveFriendsList on a worker thread, which inserts
 * or removes rows to match the check boxes; finishInstagramLogin then resolves calendars, starts
 * syncing and finishes with RESULT_OK.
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

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import jp.co.quatefen.caldavutil.Account;
import jp.co.quatefen.caldavutil.CaldavSerices;
import jp.co.quatefen.instagram.IN_UserInfo;
import jp.co.quatefen.instagram.InstagramCore;
import jp.co.quatefen.util.DBHelper;
import jp.co.quatefen.util.ImageDownloader;

import org.apache.commons.lang.StringUtils;

public class InstagramFollowersListActivity extends Activity {
	/**
	 * Shown by both the initial load and the done button; showProgressDialog and
	 * killProgressDialog post to the UI thread, so worker threads can call them.
	 */
	private ProgressDialog mDialog;
	/**
	 * Set to null when the task finishes or is cancelled, or when the activity leaves;
	 * onPostExecute treats null as a signal to drop late results.
	 */
	private UserSearchTask mUserSearchTask = null;
	private EditText searchEdit;
	private FriendsListAdapter listAdapter;
	/**
	 * Collection values of saved friend accounts, which are the user ids written by
	 * addInstagramAccount; used to preselect users and to decide between insert and removal when
	 * saving.
	 */
	private ArrayList<String> friendsList = new ArrayList<String>();
	/**
	 * Full, unfiltered search result; filtering rebuilds the adapter's list from it, and saving
	 * iterates it.
	 */
	private ArrayList<IN_UserInfo> mainFriendsList = new ArrayList<IN_UserInfo>();
	/**
	 * Stays null when no account has the self-feed home, which makes UserSearchTask return false.
	 */
	private Account mainInstagramAccount;
	private ImageDownloader imageDownloader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageDownloader = new ImageDownloader(getBaseContext());
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
		
		QuatefenSync myApp = (QuatefenSync) getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();
		
		// In SQL, AND binds tighter than OR, so with these arguments the condition matches every
		// row whose servicename is Instagram, whatever its host.
		String accDetailSelection = "servicename =? or servicename =? and host=?";
		
		String[] accDetailArgs = { "Instagram" , "Instagram", "https://api.instagram.com/v1/" };
		
		Cursor cursor = dBHelper.getAccounts(null,
				accDetailSelection, accDetailArgs, null, null, "calendarname");
		
		ArrayList<Account> accs = getAccountDetails(cursor);
		if (accs != null && accs.size() != 0) {
			for (Account acc : accs) {
				if(acc.getHome().equals("users/self/media/recent")) {
					mainInstagramAccount = acc;
				}
				else friendsList.add(acc.getCollection());
			}
		}
		LayoutInflater inflater = (LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.activity_instagramfollowerslist,
				null);

		float scale = getBaseContext().getResources().getDisplayMetrics().density;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Sizes the content view to the screen minus 30dp in width and 120dp in height, rounded to
		// pixels; at density 2.0, 30*2+0.5 gives 60, so a 1080 px wide screen leaves 1020 px.
		int width = displayMetrics.widthPixels - (int) (30 * scale + 0.5f);
		int height = displayMetrics.heightPixels - (int) (120 * scale + 0.5f);
		setContentView(view, new LinearLayout.LayoutParams(width, height));
		
		mDialog = new ProgressDialog(InstagramFollowersListActivity.this);
		mDialog.setMessage(getString(R.string.loading));
		mDialog.setCancelable(false);
		searchEdit = view.findViewById(R.id.search_Edit);
		// The adapter starts empty and is filled by UserSearchTask.onPostExecute.
		listAdapter = new FriendsListAdapter(getBaseContext(), new ArrayList<IN_UserInfo>()); 

		ListView	friends_List = view.findViewById(R.id.friends_list);
		ImageView	clear_Btn = view.findViewById(R.id.clear_btn);
		ImageView	done_Txt = view.findViewById(R.id.done_txt);
		
		done_Txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InstagramFollowersListActivity.this.showProgressDialog();
				// Saving does database and network work, so it runs off the UI thread; the dialog
				// stays up until finishInstagramLogin dismisses it.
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
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-filters the already-loaded list locally; no new request is made.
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
		
		mUserSearchTask = new UserSearchTask();
		mUserSearchTask.searchKey = null;
		mUserSearchTask.execute();
		showProgressDialog();
	}
	
	/**
	 * Rebuilds the adapter's list from mainFriendsList using the text read from searchEdit. Empty
	 * text restores every user; otherwise it keeps users whose fullName contains the text ignoring
	 * case, so "ann" matches "Joanna". Does nothing before the first successful load.
	 */
	private void attemptSearch(String key){
		String searchKey = searchEdit.getText().toString();
		
		if(mainFriendsList==null || mainFriendsList.size()==0) return;
		listAdapter.mData.clear();
		
		if(searchKey==null || searchKey.length()==0) {
			listAdapter.mData.addAll(mainFriendsList);
		}
		else {
			ArrayList<IN_UserInfo> temp = new ArrayList<IN_UserInfo>();
			for (IN_UserInfo item : mainFriendsList) {
				if(StringUtils.containsIgnoreCase(item.fullName, searchKey)) {
					temp.add(item);
				}
			}
			listAdapter.mData.addAll(temp);
		}
		
		listAdapter.notifyDataSetChanged();
	}
	
	private void showProgressDialog() {
		if (mDialog != null && !mDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					mDialog.show();
				}
			});
		}
	}

	/**
	 * Removes the progress dialog
	 */
	private void killProgressDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					mDialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * Cached child views of one list row, stored in the row's tag so that recycled rows skip
	 * findViewById.
	 */
	private class ItemHolder {
		TextView user_Name;
		ImageView user_Image;
		CheckBox user_SelCheck;
	}

	private class FriendsListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<IN_UserInfo> mData;

		public FriendsListAdapter(Context mContext,
				ArrayList<IN_UserInfo> mData) {
			mInflater = LayoutInflater.from(mContext);
			this.mData = mData;
		}

		public int getCount() {
			return ((mData == null) ? 0 : mData.size());
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				holder = new ItemHolder();
				convertView = mInflater.inflate(
						R.layout.activity_instagramfollowerslist_list_child,
						null);
				holder.user_Name = convertView
						.findViewById(R.id.username_txt);
				holder.user_Image = convertView
						.findViewById(R.id.user_image);
				holder.user_SelCheck = convertView
						.findViewById(R.id.user_sel_check);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			// Rows are recycled, so the current position is stored on the check box and the click
			// listener reads it back from the tag.
			holder.user_SelCheck.setTag(position);
			IN_UserInfo item = mData.get(position);

			holder.user_Image.setTag(position);
			holder.user_Name.setText(item.fullName);
			
			imageDownloader.download(item.profile_picture, holder.user_Image);
			
			if (item.isSelected()) {
				holder.user_SelCheck.setChecked(true);
			} else {
				holder.user_SelCheck.setChecked(false);
			}

			holder.user_SelCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = ((Integer) v.getTag()).intValue();
					// Flips the clicked user's flag, mirrors it into the full list and redraws.
					boolean status = mData.get(pos).isSelected()?false:true;
					mData.get(pos).setSelected(status);
					updateTheMainList(mData.get(pos).id, status );
					listAdapter.notifyDataSetChanged();
				}
				
				private void updateTheMainList(String userid , boolean status) {
					// Matching sizes mean the adapter is showing the whole list, so the lookup by
					// id runs only for a filtered view.
					if(mData.size() != mainFriendsList.size()) {
						for (IN_UserInfo item : mainFriendsList) {
							if(item.id.equals(userid)) {
								item.setSelected(status);
								break;
							}
						}
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * Orders users by fullName ignoring case; used to sort the search result before display.
	 */
	public class CustomComparator implements Comparator<IN_UserInfo> {
		@Override
		public int compare(IN_UserInfo o1, IN_UserInfo o2) {
			return o1.fullName.compareToIgnoreCase(o2.fullName);
		}
	}
	
	/**
	 * Fetches the main account's friends off the UI thread, passing the main account's stored
	 * password to getFriendsList; the result is applied in onPostExecute.
	 */
	public class UserSearchTask extends AsyncTask<Void, Void, Boolean> {
		public String searchKey;
		private ArrayList<IN_UserInfo> userList;
		@Override
		protected Boolean doInBackground(Void... params) {
			InstagramFollowersListActivity.this.showProgressDialog();
			InstagramCore inUtil = new InstagramCore();
			if(mainInstagramAccount == null) {
				return false;
			}
			userList = inUtil.getFriendsList(mainInstagramAccount.getPassword(), null);
			try {
				// Waits two seconds after the fetch; an interrupt, such as one from cancel(true),
				// ends the task with failure.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return false;
			}
			
			if (userList == null) {	return false;}
			
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// A null field means the activity has already dropped this task, so the result is
			// ignored.
			if (mUserSearchTask != null) {
				mUserSearchTask = null;
				killProgressDialog();

				if (success) {
					Collections.sort(userList, new CustomComparator());
					for (IN_UserInfo item :userList) {
						// Users whose id is already saved start checked.
						if(friendsList.contains(item.id)) item.setSelected(true);
					}
					listAdapter.mData.addAll(userList);
					mainFriendsList.addAll(userList);
					listAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getBaseContext(),
							getString(R.string.cantconnecttoinstagram),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		@Override
		protected void onCancelled() {
			killProgressDialog();
			mUserSearchTask = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (mUserSearchTask != null) {
			// Cancels a running load and clears the field before leaving, so later callbacks find
			// no task.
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
	 * Compares each user's check state with friendsList. A newly checked user gets a new account
	 * row with home "users/<id>/media/recent", for example "users/42/media/recent" for id 42. For
	 * an unchecked user that was saved, the first row matching the main credentials, home and
	 * collection is removed through CaldavSerices. Users whose state did not change are skipped.
	 */
	private void saveFriendsList() {
		QuatefenSync myApp = (QuatefenSync) getApplicationContext();
		DBHelper dBHelper = myApp.getDBHelper();

		String homeURL;

		for (IN_UserInfo item : mainFriendsList) {
			if (item.isSelected()) {
				if(!friendsList.contains(item.id)) {
					homeURL = "users/"+item.id+"/media/recent";
					addInstagramAccount(dBHelper,item.fullName,getString(R.string.posts),homeURL, item.id);
				}
			} else {
				// if removed..
				if (friendsList.contains(item.id)) {
					homeURL = "users/"+item.id+"/media/recent";
					String accDetailSelection = "username = ? and password = ? and home = ? and collection =? ";
					String[] accDetailArgs = { mainInstagramAccount.getUser(),
							mainInstagramAccount.getPassword(), homeURL, item.id };
					Cursor cursor = dBHelper.getAccounts(null,
							accDetailSelection, accDetailArgs, null, null,
							"calendarname");
					ArrayList<Account> accs = getAccountDetails(cursor);
					if (accs != null && accs.size() != 0) {
						CaldavSerices services = new CaldavSerices();
						services.remove(getBaseContext(), accs.get(0));
					}
				}
			}
		}
		// Called even when nothing changed, so the screen always closes through the same path.
		finishInstagramLogin();
	}
	
	/**
	 * Loads every friend account under the main credentials (any home other than the self feed)
	 * and resolves each calendar id; a per-account failure shows a toast and moves on. It then
	 * starts syncing, dismisses the dialog and returns RESULT_OK. Any exception outside the
	 * per-account try, such as a null main account, only dismisses the dialog and leaves the
	 * activity open.
	 */
	protected void finishInstagramLogin() {
		final Context ctx = getBaseContext();
		try {
			QuatefenSync myApp = (QuatefenSync) getApplicationContext();
			DBHelper dBHelper = myApp.getDBHelper();

			String accDetailSelection = "username = ? and password = ? and home <> ?";
			String[] accDetailArgs = { mainInstagramAccount.getUser(),
					mainInstagramAccount.getPassword(), "users/self/media/recent" };

			Cursor cursor = dBHelper.getAccounts(null, accDetailSelection,
					accDetailArgs, null, null,
					"calendarname");

			final ArrayList<Account> accs = getAccountDetails(cursor);
			for (Account acc : accs) {
				
				try {
					InstagramCore inService = new InstagramCore();
					long calid = inService.getCalendarId(acc, ctx);
					acc.setCalendarId(calid);
					
				} catch (UnknownHostException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(ctx,
									getString(R.string.network_error),
									Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									ctx,
									getString(R.string.instagram_sync_error),
									Toast.LENGTH_SHORT).show();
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
	 * Maps each row to an Account by fixed column positions 1 to 10, skipping column 0, so the
	 * column order of the Accounts table must stay the same. Returns an empty list, never null,
	 * for a null or empty cursor, and closes the cursor in both cases.
	 */
	private ArrayList<Account> getAccountDetails(Cursor cursor) {
		ArrayList<Account> accs = new ArrayList<Account>();
		if (cursor != null && cursor.moveToFirst()) {
			Account acc;
			do {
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
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return accs;
	}

	/**
	 * Inserts one Accounts row for a followed user under the main account's credentials;
	 * calendarname is the user's name followed by the posts string, and collection holds the user
	 * id that onCreate later reads back into friendsList.
	 */
	public void addInstagramAccount(DBHelper dBHelper, String username,String calendarName,String homeURL, String userid) {
		ContentValues values = new ContentValues();
		values.put("username",mainInstagramAccount.getUser());
		values.put("password", mainInstagramAccount.getPassword());
				
		values.put("calendarname",(username+getString(R.string.posts)));
		values.put("host","https://api.instagram.com/v1/");
		values.put("home", homeURL);
		values.put("collection", userid);
		if (java.util.Locale.JAPAN.equals(Locale.getDefault())
				|| java.util.Locale.JAPANESE.equals(Locale.getDefault())) {
			values.put("servicename", "Instagram");
		} else {
			values.put("servicename", "Instagram");
		}
		// The row starts with calendar id -1; the id used for syncing is obtained through
		// getCalendarId.
		values.put("calendarid", -1);
		dBHelper.insertToTables(values, "Accounts");

	}
	
	/**
	 * Syncs the accounts one at a time on a new thread that may outlive the activity, which
	 * finishes right after starting it, so it uses the application context; a failed account shows
	 * a toast and the loop continues.
	 */
	private void syncinBackground(final ArrayList<Account> accs) {
		new Thread(new Runnable() {
			public void run() {
				for (final Account acc : accs) {
					try {
						InstagramCore inService = new InstagramCore();
						long calid = inService.getCalendarId(acc,getApplicationContext());
						inService.doSyncCalendar(acc, calid, getApplicationContext());
					
					} catch (UnknownHostException e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(
										getApplicationContext(),getString(R.string.network_error),
										Toast.LENGTH_SHORT).show();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.instagram_sync_error),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		}).start();
	}
}
