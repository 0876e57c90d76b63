package jp.co.quatefen.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import jp.co.quatefen.instagram.IN_UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.InstagramStandIn;

@RunWith(RobolectricTestRunner.class)
public class InstagramFollowersListActivityTest {
	final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
	InstagramStandIn ig;

	@Before
	public void setUp() throws Exception {
		ig = InstagramTest.seed();
	}

	private InstagramFollowersListActivity open(String token) {
		InstagramTest.mainAccount(app, token);
		return Robolectric.buildActivity(InstagramFollowersListActivity.class).setup().get();
	}

	private static String[] names(ListAdapter adapter) {
		String[] names = new String[adapter.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((IN_UserInfo) adapter.getItem(i)).fullName;
		return names;
	}

	@Test
	public void listsBothPagesFiltersAndSyncsTheSelectedFollowee() throws Exception {
		InstagramFollowersListActivity activity = open(ig.token("501"));
		final ListView list = activity.findViewById(R.id.friends_list);
		Waits.until(() -> list.getAdapter().getCount() > 0);
		// The third followee comes from the second page; ken_ig has an empty full name, so its
		// fullName holds the user name instead.
		assertArrayEquals(new String[] { "Jiro Tanaka", "ken_ig", "Taro Suzuki" }, names(list.getAdapter()));

		((EditText) activity.findViewById(R.id.search_Edit)).setText("TARO");
		// The filter ignores case.
		assertArrayEquals(new String[] { "Taro Suzuki" }, names(list.getAdapter()));
		list.getAdapter().getView(0, null, list).findViewById(R.id.user_sel_check).performClick();
		activity.findViewById(R.id.done_txt).performClick();

		// This joins the followee's account row to its events through calendarid; 502 is Taro's
		// user id.
		final String sql = "SELECT a.calendarname, a.home, e.title FROM Accounts a JOIN Events e ON e.calendar_id = a.calendarid WHERE a.collection = '502'";
		Waits.until(() -> Waits.rows(sql).size() > 0);
		List<String[]> rows = Waits.rows(sql);
		assertEquals(1, rows.size());
		// The new account is named after the followee, points at their recent media, and its one
		// event is Taro's single post.
		assertArrayEquals(new String[] { "Taro Suzuki's posts", "users/502/media/recent", "Taro Suzuki posted: Mount Fuji" }, rows.get(0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedTokenShowsCantConnect() throws Exception {
		open("refused");
		Waits.until(() -> app.getString(R.string.cantconnecttoinstagram).equals(ShadowToast.getTextOfLatestToast()));
	}
}
