package jp.co.quatefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.quatefen.util.QuatefenPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlickrContactsListActivityTest {
	final FlickrTest test = new FlickrTest();

	/** The owner's account as FlickrLoginActivity stores it, with a token the stand-in issued or refuses. */
	void signIn(boolean refused) throws Exception {
		// JUnit runs @Before only on this class, so the borrowed FlickrTest must be seeded by
		// hand.
		test.seed();
		String[] token = refused ? new String[] { "refused", "no" } : test.flickr.grant(test.alice);
		new FlickrLoginActivity().addFlickrAccount(test.app.getDBHelper(), "alice", token[0], "Alice Liddell", test.alice.nsid, test.alice.icon());
		QuatefenPreferences.setContext(test.app);
		// The token secret is kept in preferences, not in the account row, so both must be set.
		QuatefenPreferences.setPreference("oauth_token_secret", token[1]);
	}

	/** Opens the list and waits for both contacts with their icons. */
	FlickrContactsListActivity open() throws Exception {
		FlickrContactsListActivity activity = Robolectric.buildActivity(FlickrContactsListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.friends_list);
		// Waiting on the second row's icon covers icons that load after the names.
		Waits.until(() -> list.getChildCount() == 2 && ((ImageView) list.getChildAt(1).findViewById(R.id.user_image)).getDrawable() != null);
		return activity;
	}

	/** Each shown row's name and icon width (the stand-in's icons are as wide as the user's number). */
	static List<Object> rows(FlickrContactsListActivity activity) {
		// Idling the main looper lets the list redraw after a filter change before its rows are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(R.id.friends_list);
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.username_txt)).getText().toString());
			BitmapDrawable icon = (BitmapDrawable) ((ImageView) list.getChildAt(i).findViewById(R.id.user_image)).getDrawable();
			// null marks a row whose icon has not loaded.
			rows.add(icon == null ? null : icon.getBitmap().getWidth());
		}
		return rows;
	}

	/** Ticks or unticks Bob (the first row) and presses Done. */
	static void toggleBobAndSave(FlickrContactsListActivity activity) throws Exception {
		ListView list = activity.findViewById(R.id.friends_list);
		list.getChildAt(0).findViewById(R.id.user_sel_check).performClick();
		activity.findViewById(R.id.done_txt).performClick();
		Waits.until(activity::isFinishing);
	}

	List<String> bobsRow() {
		// Column 10 of an Accounts row holds its calendar id; an empty list means the contact has
		// no account row.
		return FlickrTest.column(test.app.getDBHelper().getAccounts(null, "collection = ?", new String[] { test.bob.nsid }, null, null, null), 10);
	}

	@Test
	public void listsSearchesSelectsAndUnselectsContacts() throws Exception {
		signIn(false);
		FlickrContactsListActivity activity = open();
		// Before the search, both contacts show; "CAR" then matches carol regardless of case.
		assertEquals(Arrays.asList("Bob", test.bob.number, "carol", test.carol.number), rows(activity));
		((EditText) activity.findViewById(R.id.search_Edit)).setText("CAR");
		assertEquals(Arrays.asList("carol", test.carol.number), rows(activity));
		activity.findViewById(R.id.clear_btn).performClick();
		assertEquals(4, rows(activity).size());

		toggleBobAndSave(activity);
		String calId = bobsRow().get(0);
		// Ticking Bob creates a calendar that fills with his two photos after the screen closes.
		Waits.until(() -> test.titles(calId).size() == 2);
		assertEquals(Arrays.asList("Bob Builder posted: First", "Bob Builder posted: Second"), test.titles(calId));

		activity = open();
		// Reopened, the list shows Bob still ticked, and unticking him removes his account row and
		// his events.
		assertTrue(((CheckBox) ((ListView) activity.findViewById(R.id.friends_list)).getChildAt(0).findViewById(R.id.user_sel_check)).isChecked());
		toggleBobAndSave(activity);
		assertEquals(0, bobsRow().size());
		assertEquals(0, test.titles(calId).size());
	}

	@Test
	public void aRefusedTokenShowsCantConnect() throws Exception {
		signIn(true);
		Robolectric.buildActivity(FlickrContactsListActivity.class).setup();
		// The failure shows only as a toast, so the test waits for that text.
		Waits.until(() -> test.app.getString(R.string.cantconnecttoflickr).equals(ShadowToast.getTextOfLatestToast()));
	}
}
