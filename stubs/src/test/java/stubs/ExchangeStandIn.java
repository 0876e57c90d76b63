package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the Web Services of a Microsoft Exchange server (SOAP 1.1 at /EWS/Exchange.asmx),
 * for what the exchange-ws-api client sends and reads: FindFolder, FindItem, GetItem (by ItemId,
 * OccurrenceItemId or RecurringMasterItemId), CreateItem, UpdateItem and DeleteItem on the
 * calendar items of one mailbox, seeded by the test. Series are expanded in the mailbox time zone
 * (daily, weekly, absolute and relative monthly and yearly; end date, count or none); an updated
 * occurrence becomes a modified occurrence, a deleted one a deleted occurrence. Restrictions are
 * evaluated on the stored values. Sign-in is HTTP Basic, asked for with a 401.
 */
public final class ExchangeStandIn implements HttpHandler {
	private static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
	private static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";

	/** A calendar item: a single appointment, a series (pattern set) or an occurrence of one. */
	public static final class Appt implements Cloneable {
		public String id, folder, subject, body = "", bodyType = "HTML", location, timeZone;
		public Instant start, end;
		public boolean allDay, reminderSet;
		public int reminder = 15;
		/** Recurrence: pattern element name ("WeeklyRecurrence"...), its elements, and the range. */
		public String pattern;
		public Map<String, String> rule = new LinkedHashMap<String, String>();
		public LocalDate rangeStart, until;
		public Integer count;
		public TreeMap<Instant, Appt> modified = new TreeMap<Instant, Appt>();
		public TreeSet<Instant> deleted = new TreeSet<Instant>();
		public Appt master;
		public Instant originalStart;
		int version;

		/** Makes this a series: ("WeeklyRecurrence", "Interval", "1", "DaysOfWeek", "Monday"). */
		public Appt recur(String pattern, String... elements) {
			this.pattern = pattern;
			for (int i = 0; i < elements.length; i += 2)
				rule.put(elements[i], elements[i + 1]);
			return this;
		}

		Appt copy() throws CloneNotSupportedException {
			return (Appt) clone();
		}
	}

	public final String user, password;
	public final ZoneId zone;
	/** Folder id to { display name, element name }. */
	public final Map<String, String[]> folders = new LinkedHashMap<String, String[]>();
	public final Map<String, Appt> items = new LinkedHashMap<String, Appt>();
	private int next;

	public ExchangeStandIn(String user, String password, ZoneId zone) {
		this.user = user;
		this.password = password;
		this.zone = zone;
		folders.put("AAMkInbox", new String[] { "Inbox", "Folder" });
	}

	public String calendarFolder(String name) {
		String id = "AAMkFolder" + ++next;
		folders.put(id, new String[] { name, "CalendarFolder" });
		return id;
	}

	public synchronized Appt add(String folder, String subject, Instant start, Instant end) {
		Appt a = new Appt();
		a.id = "AAMkItem" + ++next;
		a.folder = folder;
		a.subject = subject;
		a.start = start;
		a.end = end;
		items.put(a.id, a);
		return a;
	}

	/** The occurrence at a 1-based index, made a modified occurrence, as UpdateItem does. */
	public synchronized Appt modify(Appt series, int index) {
		Appt x = occurrence(series, starts(series).get(index - 1));
		series.modified.put(x.originalStart, x);
		return x;
	}

	/** Deletes the occurrence at a 1-based index, as DeleteItem does. */
	public synchronized void cancel(Appt series, int index) {
		delete(occurrence(series, starts(series).get(index - 1)));
	}

	/** The item of an id: a stored one, or an occurrence ("masterId_originalStartMillis"). */
	public synchronized Appt get(String id) {
		Appt a = items.get(id);
		int u = id.lastIndexOf('_');
		if (a != null || u < 0 || !items.containsKey(id.substring(0, u)))
			return a;
		return occurrence(items.get(id.substring(0, u)), Instant.ofEpochMilli(Long.parseLong(id.substring(u + 1))));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Exchange\"");
			StandInServer.respond(exchange, 401, "text/plain", "");
			return;
		}
		if (!exchange.getRequestURI().getPath().equalsIgnoreCase("/EWS/Exchange.asmx")) {
			StandInServer.respond(exchange, 404, "text/plain", "");
			return;
		}
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = first(f.newDocumentBuilder().parse(new ByteArrayInputStream(StandInServer.body(exchange)
					.getBytes(StandardCharsets.UTF_8))).getDocumentElement(), "Body");
			Element request = kids(body).get(0);
			String op = request.getLocalName();
			String messages;
			synchronized (this) {
				messages = answer(op, request);
			}
			StandInServer.respond(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><t:ServerVersionInfo xmlns:t=\"" + T
					+ "\" MajorVersion=\"14\" MinorVersion=\"1\" MajorBuildNumber=\"218\" MinorBuildNumber=\"15\" Version=\"Exchange2010_SP1\"/>"
					+ "</s:Header><s:Body><m:" + op + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><m:ResponseMessages>"
					+ messages + "</m:ResponseMessages></m:" + op + "Response></s:Body></s:Envelope>");
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private String answer(String op, Element request) {
		StringBuilder out = new StringBuilder();
		if (op.equals("FindFolder")) {
			int n = 0;
			for (Map.Entry<String, String[]> folder : folders.entrySet()) {
				Map<String, Object> fields = new LinkedHashMap<String, Object>();
				fields.put("folder:DisplayName", folder.getValue()[0]);
				fields.put("folder:TotalCount", (long) inFolder(folder.getKey()).size());
				if (!matches(first(request, "Restriction"), fields))
					continue;
				n++;
				out.append("<t:").append(folder.getValue()[1]).append("><t:FolderId Id=\"").append(folder.getKey())
						.append("\" ChangeKey=\"AQAAAA==\"/><t:DisplayName>").append(StandInServer.xml(folder.getValue()[0]))
						.append("</t:DisplayName></t:").append(folder.getValue()[1]).append('>');
			}
			return ok(op, "<m:RootFolder TotalItemsInView=\"" + n + "\" IncludesLastItemInRange=\"true\"><t:Folders>" + out
					+ "</t:Folders></m:RootFolder>");
		}
		if (op.equals("FindItem")) {
			String folder = first(first(request, "ParentFolderIds"), "FolderId").getAttribute("Id");
			int n = 0;
			for (Appt a : inFolder(folder)) {
				Map<String, Object> fields = new LinkedHashMap<String, Object>();
				fields.put("calendar:Start", a.start);
				fields.put("calendar:End", a.end);
				fields.put("item:Subject", a.subject);
				if (matches(first(request, "Restriction"), fields)) {
					n++;
					out.append(xml(a));
				}
			}
			return ok(op, "<m:RootFolder TotalItemsInView=\"" + n + "\" IncludesLastItemInRange=\"true\"><t:Items>" + out
					+ "</t:Items></m:RootFolder>");
		}
		if (op.equals("CreateItem")) {
			String folder = first(first(request, "SavedItemFolderId"), "FolderId").getAttribute("Id");
			for (Element item : kids(first(request, "Items"))) {
				Appt a = add(folder, null, null, null);
				for (Element field : kids(item))
					set(a, field);
				out.append(ok(op, "<m:Items>" + idXml(a) + "</m:Items>"));
			}
			return out.toString();
		}
		List<Element> targets = new ArrayList<Element>();
		for (Element parent : kids(first(request, op.equals("UpdateItem") ? "ItemChanges" : "ItemIds")))
			targets.add(op.equals("UpdateItem") ? kids(parent).get(0) : parent);
		for (Element target : targets) {
			Appt a = target.getLocalName().equals("OccurrenceItemId") ? occurrence(items.get(target.getAttribute("RecurringMasterId")),
					Integer.parseInt(target.getAttribute("InstanceIndex")))
					: get(target.getAttribute(target.getLocalName().equals("ItemId") ? "Id" : "OccurrenceId"));
			if (a != null && target.getLocalName().equals("RecurringMasterItemId"))
				a = a.master != null ? a.master : a.pattern != null ? a : null;
			if (a == null) {
				out.append("<m:").append(op).append("ResponseMessage ResponseClass=\"Error\"><m:MessageText>The specified object was not found in the store.</m:MessageText>"
						+ "<m:ResponseCode>ErrorItemNotFound</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:").append(op).append("ResponseMessage>");
			} else if (op.equals("GetItem")) {
				out.append(ok(op, "<m:Items>" + xml(a) + "</m:Items>"));
			} else if (op.equals("DeleteItem")) {
				delete(a);
				out.append(ok(op, ""));
			} else {
				if (a.master != null)
					a.master.modified.put(a.originalStart, a);
				for (Element update : kids(first(target.getParentNode(), "Updates"))) {
					if (update.getLocalName().equals("DeleteItemField"))
						clear(a, kids(update).get(0).getAttribute("FieldURI"));
					else
						set(a, kids(kids(update).get(1)).get(0));
				}
				a.version++;
				out.append(ok(op, "<m:Items>" + idXml(a) + "</m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>"));
			}
		}
		return out.toString();
	}

	private static String ok(String op, String content) {
		return "<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content + "</m:" + op
				+ "ResponseMessage>";
	}

	private List<Appt> inFolder(String folder) {
		List<Appt> list = new ArrayList<Appt>();
		for (Appt a : items.values())
			if (a.folder.equals(folder))
				list.add(a);
		return list;
	}

	private void delete(Appt a) {
		if (a.master == null) {
			items.remove(a.id);
		} else {
			a.master.modified.remove(a.originalStart);
			a.master.deleted.add(a.originalStart);
		}
	}

	private void set(Appt a, Element field) {
		String value = field.getTextContent();
		switch (field.getLocalName()) {
			case "Subject": a.subject = value; break;
			case "Body": a.body = value; a.bodyType = field.getAttribute("BodyType"); break;
			case "Location": a.location = value; break;
			case "Start": a.start = Instant.parse(value); break;
			case "End": a.end = Instant.parse(value); break;
			case "IsAllDayEvent": a.allDay = Boolean.parseBoolean(value); break;
			case "ReminderIsSet": a.reminderSet = Boolean.parseBoolean(value); break;
			case "ReminderMinutesBeforeStart": a.reminder = Integer.parseInt(value); break;
			case "StartTimeZone": a.timeZone = field.getAttribute("Name").isEmpty() ? field.getAttribute("Id") : field.getAttribute("Name"); break;
			case "Recurrence":
				List<Element> parts = kids(field);
				clear(a, "calendar:Recurrence");
				a.pattern = parts.get(0).getLocalName();
				for (Element e : kids(parts.get(0)))
					a.rule.put(e.getLocalName(), e.getTextContent());
				a.rangeStart = LocalDate.parse(first(parts.get(1), "StartDate").getTextContent().substring(0, 10));
				Element until = first(parts.get(1), "EndDate"), count = first(parts.get(1), "NumberOfOccurrences");
				a.until = until == null ? null : LocalDate.parse(until.getTextContent().substring(0, 10));
				a.count = count == null ? null : Integer.valueOf(count.getTextContent());
				break;
			default:
		}
	}

	private static void clear(Appt a, String fieldUri) {
		switch (fieldUri) {
			case "calendar:Recurrence": a.pattern = null; a.rule.clear(); a.rangeStart = a.until = null; a.count = null; break;
			case "item:ReminderMinutesBeforeStart": case "item:ReminderIsSet": a.reminderSet = false; break;
			case "calendar:Location": a.location = null; break;
			case "item:Body": a.body = ""; break;
			default:
		}
	}

	/** Original starts of a series, deleted ones included, at most 1000 or ten years. */
	private List<Instant> starts(Appt a) {
		List<Instant> starts = new ArrayList<Instant>();
		if (a == null || a.pattern == null)
			return starts;
		LocalDate from = a.rangeStart != null ? a.rangeStart : a.start.atZone(zone).toLocalDate();
		for (LocalDate d = from; starts.size() < (a.count != null ? a.count : 1000) && (a.until == null || !d.isAfter(a.until))
				&& d.isBefore(from.plusYears(10)); d = d.plusDays(1))
			if (occurs(a, from, d))
				starts.add(d.atTime(a.start.atZone(zone).toLocalTime()).atZone(zone).toInstant());
		return starts;
	}

	private static boolean occurs(Appt a, LocalDate from, LocalDate d) {
		Map<String, String> r = a.rule;
		int interval = Integer.parseInt(r.getOrDefault("Interval", "1"));
		long months = (d.getYear() - from.getYear()) * 12L + d.getMonthValue() - from.getMonthValue();
		boolean day = !r.containsKey("DaysOfWeek") || r.get("DaysOfWeek").toUpperCase().contains(d.getDayOfWeek().name());
		String index = r.get("DayOfWeekIndex");
		boolean nth = index == null || (index.equals("Last") ? d.plusWeeks(1).getMonth() != d.getMonth()
				: (d.getDayOfMonth() + 6) / 7 == List.of("First", "Second", "Third", "Fourth").indexOf(index) + 1);
		boolean month = !r.containsKey("Month") || d.getMonth().name().equalsIgnoreCase(r.get("Month"));
		boolean date = !r.containsKey("DayOfMonth") || d.getDayOfMonth() == Integer.parseInt(r.get("DayOfMonth"));
		switch (a.pattern) {
			case "DailyRecurrence": return ChronoUnit.DAYS.between(from, d) % interval == 0;
			case "WeeklyRecurrence": return day && ChronoUnit.WEEKS.between(from.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)),
					d.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))) % interval == 0;
			case "AbsoluteMonthlyRecurrence": case "RelativeMonthlyRecurrence": return day && nth && date && months % interval == 0;
			default: return day && nth && date && month;
		}
	}

	private Appt occurrence(Appt series, int index) {
		List<Instant> starts = starts(series);
		return index < 1 || index > starts.size() ? null : occurrence(series, starts.get(index - 1));
	}

	/** The occurrence starting (originally) at a start: its modified item, or a copy of the series. */
	private Appt occurrence(Appt series, Instant originalStart) {
		if (series.deleted.contains(originalStart) || !starts(series).contains(originalStart))
			return null;
		if (series.modified.containsKey(originalStart))
			return series.modified.get(originalStart);
		try {
			Appt x = series.copy();
			x.id = series.id + "_" + originalStart.toEpochMilli();
			x.master = series;
			x.originalStart = x.start = originalStart;
			x.end = originalStart.plus(Duration.between(series.start, series.end));
			x.pattern = null;
			x.rule = new LinkedHashMap<String, String>();
			x.modified = new TreeMap<Instant, Appt>();
			x.deleted = new TreeSet<Instant>();
			return x;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String itemId(Appt a) {
		return "<t:ItemId Id=\"" + a.id + "\" ChangeKey=\"DwAAAB" + a.version + "\"/>";
	}

	private static String idXml(Appt a) {
		return "<t:CalendarItem>" + itemId(a) + "</t:CalendarItem>";
	}

	private String xml(Appt a) {
		StringBuilder x = new StringBuilder("<t:CalendarItem>").append(itemId(a));
		x.append("<t:ParentFolderId Id=\"").append(a.folder).append("\"/><t:ItemClass>IPM.Appointment</t:ItemClass><t:Subject>")
				.append(StandInServer.xml(a.subject)).append("</t:Subject><t:Body BodyType=\"").append(a.bodyType).append("\">").append(StandInServer.xml(a.body))
				.append("</t:Body><t:ReminderIsSet>").append(a.reminderSet).append("</t:ReminderIsSet><t:ReminderMinutesBeforeStart>")
				.append(a.reminderSet ? a.reminder : -1).append("</t:ReminderMinutesBeforeStart><t:Start>").append(time(a.start))
				.append("</t:Start><t:End>").append(time(a.end)).append("</t:End>");
		if (a.originalStart != null)
			x.append("<t:OriginalStart>").append(time(a.originalStart)).append("</t:OriginalStart>");
		x.append("<t:IsAllDayEvent>").append(a.allDay).append("</t:IsAllDayEvent>")
				.append(a.location != null ? "<t:Location>" + StandInServer.xml(a.location) + "</t:Location>" : "").append("<t:CalendarItemType>").append(a.pattern != null ? "RecurringMaster" : a.master == null ? "Single"
						: a.master.modified.containsKey(a.originalStart) ? "Exception" : "Occurrence")
				.append("</t:CalendarItemType><t:IsRecurring>").append(a.master != null).append("</t:IsRecurring>");
		if (a.pattern != null) {
			String range = a.until != null ? "EndDateRecurrence" : a.count != null ? "NumberedRecurrence" : "NoEndRecurrence";
			x.append("<t:Recurrence><t:").append(a.pattern).append('>');
			for (Map.Entry<String, String> e : a.rule.entrySet())
				x.append("<t:").append(e.getKey()).append('>').append(e.getValue()).append("</t:").append(e.getKey()).append('>');
			x.append("</t:").append(a.pattern).append("><t:").append(range).append("><t:StartDate>")
					.append(a.rangeStart != null ? a.rangeStart : a.start.atZone(zone).toLocalDate()).append("Z</t:StartDate>")
					.append(a.until != null ? "<t:EndDate>" + a.until + "Z</t:EndDate>" : "")
					.append(a.count != null ? "<t:NumberOfOccurrences>" + a.count + "</t:NumberOfOccurrences>" : "")
					.append("</t:").append(range).append("></t:Recurrence>");
			if (!a.modified.isEmpty()) {
				x.append("<t:ModifiedOccurrences>");
				for (Appt m : a.modified.values())
					x.append("<t:Occurrence>").append(itemId(m)).append("<t:Start>").append(time(m.start)).append("</t:Start><t:End>").append(time(m.end))
							.append("</t:End><t:OriginalStart>").append(time(m.originalStart)).append("</t:OriginalStart></t:Occurrence>");
				x.append("</t:ModifiedOccurrences>");
			}
			if (!a.deleted.isEmpty()) {
				x.append("<t:DeletedOccurrences>");
				for (Instant d : a.deleted)
					x.append("<t:DeletedOccurrence><t:Start>").append(time(d)).append("</t:Start></t:DeletedOccurrence>");
				x.append("</t:DeletedOccurrences>");
			}
		}
		long s = Duration.between(a.start, a.end).getSeconds();
		return x.append("<t:Duration>P").append(s / 86400).append("DT").append(s / 3600 % 24).append('H').append(s / 60 % 60)
				.append('M').append(s % 60).append("S</t:Duration>").append(a.timeZone != null ? "<t:TimeZone>" + StandInServer.xml(a.timeZone)
						+ "</t:TimeZone>" : "").append("</t:CalendarItem>").toString();
	}

	/** Whether stored values meet a restriction: And, Or, Not and the six comparisons with a constant. */
	private static boolean matches(Element r, Map<String, Object> fields) {
		if (r == null)
			return true;
		String name = r.getLocalName();
		if (name.equals("Not"))
			return !matches(kids(r).get(0), fields);
		if (name.equals("Restriction") || name.equals("And") || name.equals("Or")) {
			for (Element e : kids(r))
				if (matches(e, fields) == name.equals("Or"))
					return name.equals("Or");
			return !name.equals("Or");
		}
		Object value = fields.get(first(r, "FieldURI").getAttribute("FieldURI"));
		String constant = first(r, "Constant").getAttribute("Value");
		if (value == null)
			return false;
		int c = value instanceof Instant ? ((Instant) value).compareTo(Instant.parse(constant))
				: value instanceof Long ? Long.compare((Long) value, Long.parseLong(constant)) : value.toString().compareTo(constant);
		switch (name) {
			case "IsEqualTo": return c == 0;
			case "IsNotEqualTo": return c != 0;
			case "IsGreaterThan": return c > 0;
			case "IsGreaterThanOrEqualTo": return c >= 0;
			case "IsLessThan": return c < 0;
			default: return c <= 0;
		}
	}

	private static String time(Instant t) {
		return t.truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private static List<Element> kids(Node parent) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	private static Element first(Node parent, String localName) {
		return parent == null ? null : (Element) ((Element) parent).getElementsByTagNameNS("*", localName).item(0);
	}
}
