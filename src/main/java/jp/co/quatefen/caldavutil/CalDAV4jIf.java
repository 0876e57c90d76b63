/*
 * Talks CalDAV through caldav4j on commons-httpclient, with one host setup and one collection
 * shared by all calls. setCredentials must run first: it points mHost at the server, picks Bearer
 * or preemptive Basic authentication, and builds the collection object that the event, task and
 * write calls use. Reads either list calendars with a PROPFIND or pull events and tasks with
 * calendar-queries, then flatten the returned calendars into arrays. Updates and removes first
 * find the resource by a UID query. Writes then send a conditional PUT, and removes an
 * unconditional DELETE, through one helper that turns failing statuses into exceptions.
 */
package jp.co.quatefen.caldavutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VToDo;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HostParams;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.osaf.caldav4j.CalDAVCollection;
import org.osaf.caldav4j.CalDAVResource;
import org.osaf.caldav4j.exceptions.BadStatusException;
import org.osaf.caldav4j.exceptions.CalDAV4JException;
import org.osaf.caldav4j.exceptions.ResourceNotFoundException;
import org.osaf.caldav4j.methods.CalDAV4JMethodFactory;
import org.osaf.caldav4j.methods.DeleteMethod;
import org.osaf.caldav4j.methods.HttpClient;
import org.osaf.caldav4j.methods.PropFindMethod;
import org.osaf.caldav4j.methods.PutMethod;
import org.osaf.caldav4j.model.request.CalendarQuery;
import org.osaf.caldav4j.util.GenerateQuery;
import org.osaf.caldav4j.util.ICalendarUtils;
import org.w3c.dom.Node;

/**
 * The app's CalDAV client (caldav4j on commons-httpclient) for the Yahoo calendars: lists the
 * calendars of a login, reads the events and tasks of a collection, and writes one resource per
 * UID. Yahoo! JAPAN takes its OAuth access token as a Bearer token, other hosts HTTP Basic.
 * caldav4j's own look-ups by UID (delete, updateMasterEvent) don't run on ical4j 1.0.7, so
 * resources are found here with a calendar-query on the UID.
 */
public class CalDAV4jIf {
	/**
	 * Compared by exact string equality with the credential's host, so any other spelling of the
	 * host name falls to Basic authentication.
	 */
	private static final String YAHOO_JAPAN_HOST = "caldav.calendar.yahooapis.jp";
	private static final String PRODID = "-//Quatefen//Quatefen Sync//EN";

	private final HttpClient mClient = new HttpClient();
	private final HostConfiguration mHost = new HostConfiguration();
	private final CalDAV4JMethodFactory mFactory = new CalDAV4JMethodFactory();
	/**
	 * Null until setCredentials runs, and getEvents, getTasks and every add, update and remove
	 * dereference it.
	 */
	private Resources mCollection;

	/** The app's assets hold nothing this client needs. */
	public CalDAV4jIf(AssetManager assets) {
	}

	public void setCredentials(CaldavCredential cred) {
		mHost.setHost(cred.host, cred.port, cred.protocol);
		if (YAHOO_JAPAN_HOST.equals(cred.host)) {
			// A default header on the host parameters goes out with each method executed against
			// mHost, so every later request carries the token.
			mHost.getParams().setParameter(HostParams.DEFAULT_HEADERS,
					Collections.singletonList(new Header("Authorization", "Bearer " + cred.password)));
		} else {
			mClient.getParams().setAuthenticationPreemptive(true);
			// Preemptive mode sends these credentials on the first request rather than after a 401
			// challenge, and AuthScope.ANY lets them answer any host, port or realm.
			mClient.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(cred.user, cred.password));
		}
		// The root is a plain concatenation, so home and collection must bring their own slashes:
		// "/dav/u/Calendar/" plus "work/" gives "/dav/u/Calendar/work/".
		mCollection = new Resources(cred.home + cred.collection);
	}

	/**
	 * The calendars under /dav/user/Calendar/, as the last segment of their paths (still
	 * URL-encoded).
	 */
	public String[] getCalendarList(String user, String pass, String host) throws Exception {
		// Only DAV:resourcetype is asked for, at depth 1, so the answer covers the Calendar folder
		// and its direct children.
		DavPropertyNameSet props = new DavPropertyNameSet();
		props.add(DavPropertyName.RESOURCETYPE);
		PropFindMethod propfind = mFactory.createPropFindMethod("/dav/" + user + "/Calendar/", props, DavConstants.DEPTH_1);
		ArrayList<String> names = new ArrayList<String>();
		try {
			mClient.executeMethod(mHost, propfind);
			for (MultiStatusResponse response : propfind.getResponseBodyAsMultiStatus().getResponses()) {
				// Only properties returned with status 200 are read, and a response without
				// resourcetype yields null and is skipped.
				DavProperty<?> type = response.getProperties(200).get(DavPropertyName.RESOURCETYPE);
				if (type != null && isCalendar(type.getValue())) {
					// One trailing slash is dropped first so the last segment is the name:
					// "/dav/u/Calendar/work/" becomes "work".
					String href = response.getHref().replaceAll("/$", "");
					names.add(href.substring(href.lastIndexOf('/') + 1));
				}
			}
		} finally {
			propfind.releaseConnection();
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Handles the value as one DOM node or as a list of nodes, searching lists recursively; only
	 * the local name is compared, so the namespace prefix never matters, and any other type counts
	 * as not a calendar.
	 */
	private static boolean isCalendar(Object type) {
		if (type instanceof Node)
			return "calendar".equals(((Node) type).getLocalName());
		if (type instanceof List)
			for (Object node : (List<?>) type)
				if (isCalendar(node))
					return true;
		return false;
	}

	/** Every VEVENT (masters and changed occurrences) of the resources that meet the sync window. */
	public VEvent[] getEvents(Context ctx, Account acc) throws Exception {
		SharedPreferences prefs = Preferences.getPreferences(ctx).getPreference();
		Calendar start = Calendar.getInstance();
		// The stored start is moved back two years, so a start in year Y queries from the same
		// instant in year Y-2; the end is used as stored.
		start.setTimeInMillis(prefs.getLong("yahoo_sync_start_date", -1));
		start.add(Calendar.YEAR, -2);
		DateTime from = new DateTime(start.getTime());
		from.setUtc(true);
		DateTime to = new DateTime(prefs.getLong("yahoo_sync_end_date", -1));
		to.setUtc(true);
		// Only VEVENT components are kept; any other component of the returned calendars is
		// dropped.
		List<Component> events = components(mCollection.getEventResources(mClient, from, to), Component.VEVENT);
		return events.toArray(new VEvent[events.size()]);
	}

	public VToDo[] getTasks(Context ctx, Account acc) throws Exception {
		// No time range is set, so every VTODO of the collection is fetched, whatever its dates.
		GenerateQuery query = new GenerateQuery();
		query.setComponent(Component.VTODO);
		query.setFilter(Component.VTODO);
		List<Component> tasks = components(mCollection.queryCalendars(mClient, query.generate()), Component.VTODO);
		return tasks.toArray(new VToDo[tasks.size()]);
	}

	private static List<Component> components(List<net.fortuna.ical4j.model.Calendar> calendars, String name) {
		ArrayList<Component> found = new ArrayList<Component>();
		for (net.fortuna.ical4j.model.Calendar calendar : calendars)
			for (Object component : calendar.getComponents(name))
				found.add((Component) component);
		return found;
	}

	/** Puts the events of one UID (the master and its changed occurrences) as a new resource. */
	public void addEv(VEvent[] evs, Account acc) throws Exception {
		// evs must be non-empty: the first event's UID names the resource, and passing null as old
		// makes the PUT create-only.
		put(ICalendarUtils.getUIDValue(evs[0]), null, evs);
	}

	public void updateEv(VEvent[] evs, Account acc) throws Exception {
		String uid = ICalendarUtils.getUIDValue(evs[0]);
		// find supplies the current href and etag, so the PUT replaces exactly that resource or
		// fails if it changed or vanished meanwhile.
		put(uid, find(Component.VEVENT, uid), evs);
	}

	public void removeEv(String uid, Account acc) throws Exception {
		delete(find(Component.VEVENT, uid));
	}

	public void addTodo(VToDo todo, Account acc) throws Exception {
		put(ICalendarUtils.getUIDValue(todo), null, todo);
	}

	public void updateTask(VToDo todo, Account acc) throws Exception {
		String uid = ICalendarUtils.getUIDValue(todo);
		put(uid, find(Component.VTODO, uid), todo);
	}

	public void removeTask(String uid, Account acc) throws Exception {
		delete(find(Component.VTODO, uid));
	}

	/** The resource that holds the component with this UID. */
	private CalDAVResource find(String component, String uid) throws Exception {
		if (uid == null)
			throw new ResourceNotFoundException(ResourceNotFoundException.IdentifierType.UID, uid);
		// GenerateQuery turns text such as "VEVENT : UID==abc" into a calendar-query; if several
		// resources match, the first is used.
		List<CalDAVResource> found = mCollection.getCalDAVResources(mClient,
				new GenerateQuery(component, component + " : UID==" + uid).generate());
		if (found.isEmpty())
			throw new ResourceNotFoundException(ResourceNotFoundException.IdentifierType.UID, uid);
		return found.get(0);
	}

	/** PUT as a new resource uid.ics (old == null) or over the old one, if it is unchanged since. */
	private void put(String uid, CalDAVResource old, Component... components) throws Exception {
		net.fortuna.ical4j.model.Calendar calendar = new net.fortuna.ical4j.model.Calendar();
		calendar.getProperties().add(new ProdId(PRODID));
		calendar.getProperties().add(Version.VERSION_2_0);
		for (Component component : components)
			calendar.getComponents().add(component);
		PutMethod put = mFactory.createPutMethod();
		if (old == null) {
			put.setPath(mCollection.getCalendarCollectionRoot() + uid + ".ics");
			// If-None-Match on all etags makes the server refuse to overwrite an existing uid.ics;
			// its 412 reaches the caller as ResourceNotFoundException.
			put.setIfNoneMatch(true);
			put.setAllEtags(true);
		} else {
			put.setPath(old.getResourceMetadata().getHref());
			// If-Match with the etag seen by find makes a resource changed since that query answer
			// 412 instead of being overwritten.
			put.setIfMatch(true);
			put.addEtag(old.getResourceMetadata().getETag());
		}
		put.setRequestBody(calendar);
		execute(put);
	}

	private void delete(CalDAVResource resource) throws Exception {
		execute(new DeleteMethod(resource.getResourceMetadata().getHref()));
	}

	private void execute(HttpMethod method) throws Exception {
		try {
			int status = mClient.executeMethod(mHost, method);
			if (status == 409)
				throw new Exception("409 error");
			// Both become ResourceNotFoundException with the request path, so a failed
			// precondition looks the same to callers as a missing resource.
			if (status == 404 || status == 412)
				throw new ResourceNotFoundException(ResourceNotFoundException.IdentifierType.PATH, method.getPath());
			// Tested last so 409, 404 and 412 get their own exceptions first; statuses below 300
			// return normally.
			if (status >= 300)
				throw new BadStatusException(method);
		} finally {
			method.releaseConnection();
		}
	}

	/** caldav4j's collection, to reach its query for resources with their href and etag. */
	private class Resources extends CalDAVCollection {
		Resources(String root) {
			super(root, mHost, mFactory, PRODID);
		}

		/**
		 * Re-declared in this package so CalDAV4jIf, not itself a subclass of CalDAVCollection,
		 * may call the protected method through mCollection; it only delegates.
		 */
		@Override
		protected List<CalDAVResource> getCalDAVResources(HttpClient client, CalendarQuery query) throws CalDAV4JException {
			return super.getCalDAVResources(client, query);
		}
	}
}
