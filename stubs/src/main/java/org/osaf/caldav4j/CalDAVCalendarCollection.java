package org.osaf.caldav4j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.quatefen.caldavutil.CalDAV4jIf;
import jp.co.quatefen.caldavutil.CaldavCredential;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.osaf.caldav4j.exceptions.BadStatusException;
import org.osaf.caldav4j.methods.CalDAV4JMethodFactory;
import org.osaf.caldav4j.methods.HttpClient;
import org.osaf.caldav4j.methods.PropFindMethod;
import org.w3c.dom.Element;

/**
 * Stand-in for the extended caldav4j collection class the app calls (no served caldav4j has it),
 * with only the called members. For Yahoo! JAPAN (caldav.calendar.yahooapis.jp, OAuth access
 * token as Bearer) it finds the user of a token (current-user-principal) and lists the calendars
 * (collections that hold VEVENT) and to-do lists (VTODO) under /dav/user/Calendar/ with
 * PROPFINDs; another host's calendars are listed by the app's CalDAV4jIf, so both agree.
 */
public class CalDAVCalendarCollection {
	private static final String YAHOO_JAPAN_HOST = "caldav.calendar.yahooapis.jp";
	private static final DavPropertyName PRINCIPAL = DavPropertyName.create("current-user-principal");
	private static final DavPropertyName COMPONENTS = DavPropertyName.create("supported-calendar-component-set",
			CalDAVConstants.NAMESPACE_CALDAV);

	/** The user whose folder /dav/user/ the token opens. */
	public String getUsername(String accessToken) throws Exception {
		for (MultiStatusResponse response : propfind("/dav/", accessToken, PRINCIPAL, DavConstants.DEPTH_0)) {
			for (Element href : elements(response, PRINCIPAL)) {
				String path = href.getTextContent().trim().replaceAll("/$", "");
				return path.substring(path.lastIndexOf('/') + 1);
			}
		}
		return null;
	}

	public String[] getCalendarLists(String user, String accessToken) throws Exception {
		return lists(user, accessToken, "VEVENT");
	}

	public String[] getTodoLists(String user, String accessToken) throws Exception {
		return lists(user, accessToken, "VTODO");
	}

	/** A Yahoo Calendar login's calendars, as CalDAV4jIf lists them at sign-in. */
	public String[] getCalendarLists(String user, String password, String host) throws Exception {
		CalDAV4jIf caldavif = new CalDAV4jIf(null);
		caldavif.setCredentials(new CaldavCredential("https", host, 443, "", "", user, password));
		return caldavif.getCalendarList(user, password, host);
	}

	/** The children of /dav/user/Calendar/ that hold the component, as the last segment of their paths. */
	private String[] lists(String user, String accessToken, String component) throws Exception {
		ArrayList<String> names = new ArrayList<String>();
		for (MultiStatusResponse response : propfind("/dav/" + user + "/Calendar/", accessToken, COMPONENTS, DavConstants.DEPTH_1)) {
			for (Element comp : elements(response, COMPONENTS)) {
				if (component.equals(comp.getAttribute("name"))) {
					String href = response.getHref().replaceAll("/$", "");
					names.add(href.substring(href.lastIndexOf('/') + 1));
				}
			}
		}
		return names.toArray(new String[names.size()]);
	}

	private MultiStatusResponse[] propfind(String path, String accessToken, DavPropertyName name, int depth) throws Exception {
		HostConfiguration host = new HostConfiguration();
		host.setHost(YAHOO_JAPAN_HOST, 443, "https");
		DavPropertyNameSet props = new DavPropertyNameSet();
		props.add(name);
		PropFindMethod propfind = new CalDAV4JMethodFactory().createPropFindMethod(path, props, depth);
		propfind.setRequestHeader("Authorization", "Bearer " + accessToken);
		try {
			if (new HttpClient().executeMethod(host, propfind) != 207)
				throw new BadStatusException(propfind);
			return propfind.getResponseBodyAsMultiStatus().getResponses();
		} finally {
			propfind.releaseConnection();
		}
	}

	/** The XML elements that make the value of a found property. */
	private static List<Element> elements(MultiStatusResponse response, DavPropertyName name) {
		ArrayList<Element> elements = new ArrayList<Element>();
		DavProperty<?> property = response.getProperties(200).get(name);
		Object value = property == null ? null : property.getValue();
		for (Object node : value instanceof List ? (List<?>) value : Collections.singletonList(value))
			if (node instanceof Element)
				elements.add((Element) node);
		return elements;
	}
}
