/*
 * Tests the account list screen built by HomeActivity. It checks the sign-in rows, one header per
 * stored login followed by its calendars, the calendar-app version gate before a sign-in, and
 * deleting an account together with its calendars and events. Static helpers here are shared with
 * the other test classes. installCalendarApp registers the companion app with the shadow package
 * manager, and addAccount writes an Accounts row directly. rows describes each list row as text,
 * so a whole screen can be compared in one assertion.
 */
package jp.co.quatefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account list screen: its rows, the calendar-app gate, and deleting an account. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private final QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();

	/** Registers the companion calendar app as installed, with a launcher activity. */
	static void installCalendarApp(String version) {
		QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "jp.co.johospace.quatefen";
		info.versionName = version;
		// The package entry carries the version the screen checks; the launcher entry lets an
		// Intent for the package's main activity resolve.
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = info.packageName;
		launcher.activityInfo.name = info.packageName + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName), launcher);
	}

	/** Stores an Accounts row as the sign-in screens do. */
	static void addAccount(String service, String user, String calendar, String collection, long calendarId) {
		QuatefenSync app = (QuatefenSync) RuntimeEnvironment.getApplication();
		ContentValues row = new ContentValues();
		row.put("username", user);
		row.put("password", "secret");
		row.put("calendarname", calendar);
		row.put("host", service + ".example");
		row.put("home", "/" + calendar);
		row.put("collection", collection);
		row.put("servicename", service);
		// Pass -1 when no calendar exists; a real id ties the account to Calendars and Events
		// rows.
		row.put("calendarid", calendarId);
		app.getDBHelper().insertToTables(row, "Accounts");
	}

	static HomeActivity start() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** The views of the list's rows, footer left out. */
	static List<View> rowViews(HomeActivity home) {
		ListView list = home.findViewById(R.id.calname_list);
		ListAdapter adapter = list.getAdapter();
		List<View> views = new ArrayList<View>();
		// Rows are built through the adapter rather than read from the ListView's children, so
		// rows off screen are included; the footers sit at the end of the adapter and are cut off
		// by the count.
		for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++)
			views.add(adapter.getView(i, null, list));
		return views;
	}

	/** The header of the section whose text starts with the given words. */
	static View header(HomeActivity home, String text) {
		for (View v : rowViews(home))
			if (describe(v).startsWith(text))
				return v;
		// The test fails with the text sought when no row matches.
		throw new AssertionError("no row " + text);
	}

	/** A header as "service name" (with its icon's resource id), a calendar row as "- name". */
	private static String describe(View row) {
		TextView calendar = row.findViewById(R.id.calname_txt);
		// Only calendar rows have calname_txt, so its presence tells the two kinds of row apart.
		if (calendar != null)
			return "- " + calendar.getText();
		TextView name = row.findViewById(R.id.acc_name_txt);
		ImageView icon = row.findViewById(R.id.image_calendar_type);
		// The icon is named by the resource entry its drawable was made from, e.g. "[flickr]"; a
		// header with no drawable gets no bracket.
		String iconName = icon.getDrawable() == null ? "" : " [" + row.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()) + "]";
		// The user name is included only when visible, which tells sign-in rows ("Flickr
		// [flickr]") from login headers ("Flickr flo [flickr]").
		return ((TextView) row.findViewById(R.id.acc_type_txt)).getText() + (name.getVisibility() == View.VISIBLE ? " " + name.getText() : "") + iconName;
	}

	static List<String> rows(HomeActivity home) {
		List<String> rows = new ArrayList<String>();
		for (View v : rowViews(home))
			rows.add(describe(v));
		return rows;
	}

	@Test
	public void listsTheSignInRowsThenEachLoginWithItsCalendars() {
		// With no accounts, only the five sign-in rows show.
		assertEquals(Arrays.asList("Yahoo Calendar [yahoocom]", "Yahoo!カレンダー [yahoojp]", "Flickr [flickr]", "Microsoft Exchange [exchange]", "Moves [moves]"), rows(start()));

		addAccount("Yahoo Calendar", "ann", "Home", "", -1);
		// "%20" is shown decoded as a space.
		addAccount("Yahoo Calendar", "ann", "Work%20Shifts", "", -1);
		// Collection "1" marks a to-do list, which is shown with a "To-do: " prefix.
		addAccount("Yahoo! Japan Calendar", "taro", "Tasks", "1", -1);
		addAccount("Yahoo! Japan Calendar", "taro", "Home", "", -1);
		addAccount("Flickr", "flo", "Flo", "nsid", -1);
		addAccount("Microsoft Exchange", "mia", "Calendar", "", -1);
		// The Moves header ends up showing no user name, though one is stored.
		addAccount("Moves", "4711", "My moves", "4711", -1);
		addAccount("Instagram", "ina", "My Instagram posts", "501", -1);
		addAccount("Fitbit", "fay", "My sleep", "secret", -1);
		HomeActivity home = start();
		// Sign-in rows remain only for the two Yahoo services, while the Flickr, Exchange and
		// Moves rows give way to login headers; in this data the headers run in user-name order,
		// "4711" first, each followed by its calendars.
		assertEquals(Arrays.asList("Yahoo Calendar [yahoocom]", "Yahoo!カレンダー [yahoojp]",
				"Moves [moves]", "- My moves", "Yahoo Calendar ann [yahoocom]", "- Home", "- Work Shifts",
				"Fitbit fay [fitbit]", "- My sleep", "Flickr flo [flickr]", "- Flo", "Instagram ina [instagram]", "- My Instagram posts",
				"Microsoft Exchange mia [exchange]", "- Calendar", "Yahoo! Japan Calendar taro [yahoojp]", "- Home", "- To-do: Tasks"), rows(home));

		// The gear on the Flickr, Instagram and Fitbit headers opens that service's own picker
		// screen.
		String[][] pickers = { { "Flickr flo", FlickrContactsListActivity.class.getName() },
				{ "Instagram ina", InstagramFollowersListActivity.class.getName() }, { "Fitbit fay", FitbitSyncSelectActivity.class.getName() } };
		for (String[] picker : pickers) {
			header(home, picker[0]).findViewById(R.id.settings_image).performClick();
			assertEquals(picker[1], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void signInNeedsARecentCalendarAppWhichTheLinkOpens() {
		HomeActivity home = start();
		// With no calendar app installed, tapping a sign-in row shows the not-found panel and
		// starts nothing.
		header(home, "Yahoo Calendar").performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.calendarnotfoundLayout).getVisibility());
		assertNull(shadowOf(home).getNextStartedActivity());

		// 1.5.9 is older than 1.5.15: versions compare part by part as numbers.
		installCalendarApp("1.5.9");
		home = start();
		header(home, "Yahoo Calendar").performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.calendarnotfoundLayout).getVisibility());
		// An installed but older app gets the normal "calendar needed" text on the panel.
		assertEquals(app.getString(R.string.jortecalendarneeded_normal), ((TextView) home.findViewById(R.id.jorteupdatestatustxt)).getText().toString());
		assertNull(shadowOf(home).getNextStartedActivity());

		installCalendarApp("1.5.15");
		home = start();
		header(home, "Yahoo Calendar").performClick();
		assertEquals(View.GONE, home.findViewById(R.id.calendarnotfoundLayout).getVisibility());
		assertEquals(YahooLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The panel's link opens the calendar app by its package name.
		home.findViewById(R.id.image_jortelink).performClick();
		assertEquals("jp.co.johospace.quatefen", shadowOf(home).getNextStartedActivity().getPackage());
	}

	@Test
	public void deletingAnAccountAsksFirstThenRemovesItsRowsCalendarsAndEvents() throws Exception {
		ContentValues cal = new ContentValues();
		cal.put("name", "Home");
		long calId = app.getDBHelper().insertToTables(cal, "Calendars");
		ContentValues event = new ContentValues();
		event.put("calendar_id", calId);
		event.put("title", "Gym");
		app.getDBHelper().insertToTables(event, "Events");
		addAccount("Yahoo Calendar", "ann", "Home", "", calId);
		addAccount("Yahoo Calendar", "ann", "Work", "", -1);
		addAccount("Yahoo Calendar", "bob", "Home", "", -1);
		HomeActivity home = start();

		header(home, "Yahoo Calendar ann").findViewById(R.id.delete_image).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button cancels, leaving all three rows.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(3, Waits.rows("SELECT * FROM Accounts").size());

		header(home, "Yahoo Calendar ann").findViewById(R.id.delete_image).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming removes ann's two Accounts rows, the calendar her Home account points at and
		// its event, while bob's row stays; the result is polled rather than checked once.
		Waits.until(() -> Waits.rows("SELECT * FROM Accounts WHERE username='ann'").isEmpty());
		assertEquals(1, Waits.rows("SELECT * FROM Accounts").size());
		assertEquals(0, Waits.rows("SELECT * FROM Calendars").size());
		assertEquals(0, Waits.rows("SELECT * FROM Events").size());
		// The refreshed list starts again with the Yahoo Calendar sign-in row.
		assertEquals(Arrays.asList("Yahoo Calendar [yahoocom]"), rows(home).subList(0, 1));
	}
}
