package stubs;

import static stubs.StandInServer.xml;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for a Cybozu Garoon server at https://cybozu.example.com/grn.cgi: the SOAP 1.2 calls
 * BaseGetUsersByLoginName and ScheduleGetEventsByTarget, answered from the users and schedule
 * events the test seeds, their text escaped for XML. Every call must carry a WS-Security user
 * name and password of a seeded user, else it gets a SOAP fault.
 */
public final class CybozuStandIn {
	public static final String URL = "https://cybozu.example.com/grn.cgi";
	private static final String NS = "http://www.w3.org/2003/05/soap-envelope";

	private final List<String[]> users = new ArrayList<String[]>();
	private final List<String[]> events = new ArrayList<String[]>();
	/** Calls received, answered or not. */
	public final AtomicInteger requests = new AtomicInteger();

	public CybozuStandIn() throws Exception {
		StandInServer.get().handle("cybozu.example.com", this::handle);
	}

	public CybozuStandIn user(String id, String loginName, String password, String name) {
		users.add(new String[] { id, loginName, password, name });
		return this;
	}

	/**
	 * start and end as "yyyy-MM-ddTHH:mm:ssZ", or "yyyy-MM-dd" (both days included) for an all-day
	 * event; the event's time zone, Asia/Tokyo if none is given.
	 */
	public CybozuStandIn event(String userId, String id, String publicType, String plan, String start, String end, String... timezone) {
		events.add(new String[] { userId, id, publicType, plan, start, end, timezone.length == 0 ? "Asia/Tokyo" : timezone[0] });
		return this;
	}

	private void handle(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String action = contentType.replaceAll(".*action=", "");
		String path = exchange.getRequestURI().getPath();
		Document request;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(StandInServer.body(exchange).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			fault(exchange, 400, "Sender", "Not XML: " + e);
			return;
		}
		String[] user = null;
		for (String[] u : users)
			if (u[1].equals(text(request, "Username")) && u[2].equals(text(request, "Password")))
				user = u;
		StringBuilder returns = new StringBuilder();
		if (!contentType.startsWith("application/soap+xml")) {
			fault(exchange, 415, "Sender", "Not SOAP 1.2");
		} else if (user == null) {
			fault(exchange, 500, "Sender", "User authentication failed");
		} else if (action.equals("BaseGetUsersByLoginName") && path.equals("/grn.cgi/cbpapi/base/api")) {
			for (String[] u : users)
				if (u[1].equals(text(request, "login_name")))
					returns.append("<user key=\"").append(xml(u[0])).append("\" login_name=\"").append(xml(u[1]))
							.append("\" name=\"").append(xml(u[3])).append("\" status=\"0\"/>");
			answer(exchange, action, returns);
		} else if (action.equals("ScheduleGetEventsByTarget") && path.equals("/grn.cgi/cbpapi/schedule/api")) {
			Element parameters = (Element) request.getElementsByTagNameNS("*", "parameters").item(0);
			Element target = (Element) request.getElementsByTagNameNS("*", "user").item(0);
			Instant from = instant(parameters.getAttribute("start"), false);
			Instant to = instant(parameters.getAttribute("end"), false);
			for (String[] e : events) {
				boolean allDay = e[4].length() == 10;
				if (!e[0].equals(target.getAttribute("id")) || !instant(e[4], false).isBefore(to)
						|| !instant(e[5], allDay).isAfter(from))
					continue;
				// allday is optional: a timed event goes without it.
				returns.append("<schedule_event id=\"").append(xml(e[1])).append("\" event_type=\"normal\" public_type=\"")
						.append(xml(e[2])).append("\" plan=\"").append(xml(e[3])).append("\" version=\"1\" timezone=\"").append(xml(e[6])).append(allDay ? "\" allday=\"true" : "")
						.append("\" start_only=\"false\"><when><").append(allDay ? "date" : "datetime")
						.append(" start=\"").append(e[4]).append("\" end=\"").append(e[5]).append("\"/></when></schedule_event>");
			}
			answer(exchange, action, returns);
		} else {
			fault(exchange, 500, "Sender", "No such call: " + action + " at " + path);
		}
	}

	private static String text(Document doc, String localName) {
		return doc.getElementsByTagNameNS("*", localName).getLength() == 0 ? null
				: doc.getElementsByTagNameNS("*", localName).item(0).getTextContent().trim();
	}

	/** A date counts from its midnight (UTC); an inclusive end date up to the next midnight. */
	private static Instant instant(String s, boolean endOfDay) {
		if (s.length() == 10)
			return LocalDate.parse(s).plusDays(endOfDay ? 1 : 0).atStartOfDay(ZoneOffset.UTC).toInstant();
		return Instant.parse(s.endsWith("Z") ? s : s + "Z");
	}

	private static void answer(HttpExchange exchange, String action, StringBuilder returns) throws IOException {
		StandInServer.respond(exchange, 200, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + NS + "\"><soap:Body><" + action + "Response><returns>" + returns
				+ "</returns></" + action + "Response></soap:Body></soap:Envelope>");
	}

	private static void fault(HttpExchange exchange, int status, String code, String reason) throws IOException {
		StandInServer.respond(exchange, status, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + NS + "\"><soap:Body><soap:Fault><soap:Code><soap:Value>soap:" + code
				+ "</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">" + xml(reason)
				+ "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>");
	}
}
