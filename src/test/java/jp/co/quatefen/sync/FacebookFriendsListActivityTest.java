/*
 * Robolectric tests for the screen that lists a signed-in Facebook user's friends and adds a
 * selected friend's posts as a calendar. Each test seeds the fake Graph server, stores an
 * own-posts account for user 1001 and then opens the screen. Loading and syncing happen off the
 * main thread, so results are awaited through Waits before being checked in the list adapter, the
 * database or the latest toast.
 */
package jp.co.quatefen.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import jp.co.quatefen.facebook.FacebookUserDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.FacebookStandIn;

@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsListActivityTest {
	final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	FacebookStandIn fb;

	@Before
	public void setUp() throws Exception {
		// Starts a fresh fake server with user 1001, friends 1002 and 1003, and one post by 1002.
		fb = FacebookTest.seed();
	}

	private FacebookFriendsListActivity open(String token) {
		// The account row must exist before the activity is built, because the screen takes its
		// token from stored accounts.
		FacebookTest.account(app, app.getString(R.string.myposts), token, "me?fields=statuses", "1001");
		return Robolectric.buildActivity(FacebookFriendsListActivity.class).setup().get();
	}

	private static String[] names(ListAdapter adapter) {
		String[] names = new String[adapter.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((FacebookUserDetails) adapter.getItem(i)).getUsername();
		return names;
	}

	@Test
	public void listsFriendsAndStoresAndSyncsTheSelectedOne() throws Exception {
		FacebookFriendsListActivity activity = open(fb.token("1001"));
		final ListView list = activity.findViewById(R.id.friends_list);
		// The adapter fills only after the friends request returns.
		Waits.until(() -> list.getAdapter().getCount() > 0);
		assertArrayEquals(new String[] { "Jiro Tanaka", "Taro Suzuki" }, names(list.getAdapter()));

		// Row 1 is "Taro Suzuki", user 1002. Its checkbox is clicked on a view taken from the
		// adapter, and Done then saves the selection.
		list.getAdapter().getView(1, null, list).findViewById(R.id.user_sel_check).performClick();
		activity.findViewById(R.id.done_txt).performClick();

		// Joins the new account for friend 1002 to the events in its calendar. Waiting for a row
		// proves both the save and the sync happened.
		final String sql = "SELECT a.calendarname, a.home, e.title FROM Accounts a JOIN Events e ON e.calendar_id = a.calendarid WHERE a.collection = '1002'";
		Waits.until(() -> Waits.rows(sql).size() > 0);
		List<String[]> rows = Waits.rows(sql);
		assertEquals(1, rows.size());
		// The calendar is named after the friend. Home drops the "me" prefix, and titles carry the
		// friend's name.
		assertArrayEquals(new String[] { "Taro Suzuki's posts", "?fields=statuses", "Taro Suzuki posted: Taro here" }, rows.get(0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedTokenShowsCantConnect() throws Exception {
		// The fake server rejects the token "refused", so loading friends fails and the screen
		// reports it with a toast.
		open("refused");
		Waits.until(() -> app.getString(R.string.cantconnecttofb).equals(ShadowToast.getTextOfLatestToast()));
	}
}
