/*
 * Translates between Olson zone ids and the zones Exchange uses, through one fixed table whose
 * rows each pair an Exchange id and display name with an Olson id. Outgoing, an Olson id picks a
 * row by exact match, else by a zone with the same rules, and the row's id and name are wrapped in
 * a TimeZoneDefinition. Incoming, appointment text picks a row by exact id or by the place list
 * after the display name's parenthesis. Both directions take the first matching row, so table
 * order settles ties.
 */
package jp.co.quatefen.exchange;

import java.util.TimeZone;

import microsoft.exchange.webservices.data.TimeZoneDefinition;

/**
 * Maps the time zones of local events (Olson ids such as "Asia/Tokyo") to the Windows time zones
 * Exchange uses, and the time-zone text Exchange returns on an appointment (the Windows display
 * name, or its id) back to a java.util.TimeZone.
 */
public class TimezoneMapping {

	// Windows id, Windows display name, Olson id
	private static final String[][] ZONES = {
		{"Dateline Standard Time", "(UTC-12:00) International Date Line West", "Etc/GMT+12"},
		{"UTC-11", "(UTC-11:00) Coordinated Universal Time-11", "Pacific/Pago_Pago"},
		{"Hawaiian Standard Time", "(UTC-10:00) Hawaii", "Pacific/Honolulu"},
		{"Alaskan Standard Time", "(UTC-09:00) Alaska", "America/Anchorage"},
		{"Pacific Standard Time", "(UTC-08:00) Pacific Time (US & Canada)", "America/Los_Angeles"},
		{"US Mountain Standard Time", "(UTC-07:00) Arizona", "America/Phoenix"},
		{"Mountain Standard Time", "(UTC-07:00) Mountain Time (US & Canada)", "America/Denver"},
		{"Central America Standard Time", "(UTC-06:00) Central America", "America/Guatemala"},
		{"Central Standard Time", "(UTC-06:00) Central Time (US & Canada)", "America/Chicago"},
		{"Central Standard Time (Mexico)", "(UTC-06:00) Guadalajara, Mexico City, Monterrey", "America/Mexico_City"},
		{"Canada Central Standard Time", "(UTC-06:00) Saskatchewan", "America/Regina"},
		{"SA Pacific Standard Time", "(UTC-05:00) Bogota, Lima, Quito", "America/Bogota"},
		{"Eastern Standard Time", "(UTC-05:00) Eastern Time (US & Canada)", "America/New_York"},
		{"Venezuela Standard Time", "(UTC-04:00) Caracas", "America/Caracas"},
		{"Atlantic Standard Time", "(UTC-04:00) Atlantic Time (Canada)", "America/Halifax"},
		{"Pacific SA Standard Time", "(UTC-04:00) Santiago", "America/Santiago"},
		{"Newfoundland Standard Time", "(UTC-03:30) Newfoundland", "America/St_Johns"},
		{"E. South America Standard Time", "(UTC-03:00) Brasilia", "America/Sao_Paulo"},
		{"Argentina Standard Time", "(UTC-03:00) Buenos Aires", "America/Argentina/Buenos_Aires"},
		{"UTC-02", "(UTC-02:00) Coordinated Universal Time-02", "Etc/GMT+2"},
		{"Azores Standard Time", "(UTC-01:00) Azores", "Atlantic/Azores"},
		{"UTC", "(UTC) Coordinated Universal Time", "UTC"},
		{"GMT Standard Time", "(UTC) Dublin, Edinburgh, Lisbon, London", "Europe/London"},
		{"Greenwich Standard Time", "(UTC) Monrovia, Reykjavik", "Atlantic/Reykjavik"},
		{"W. Europe Standard Time", "(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna", "Europe/Berlin"},
		{"Central Europe Standard Time", "(UTC+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague", "Europe/Budapest"},
		{"Romance Standard Time", "(UTC+01:00) Brussels, Copenhagen, Madrid, Paris", "Europe/Paris"},
		{"Central European Standard Time", "(UTC+01:00) Sarajevo, Skopje, Warsaw, Zagreb", "Europe/Warsaw"},
		{"W. Central Africa Standard Time", "(UTC+01:00) West Central Africa", "Africa/Lagos"},
		{"GTB Standard Time", "(UTC+02:00) Athens, Bucharest", "Europe/Bucharest"},
		{"Egypt Standard Time", "(UTC+02:00) Cairo", "Africa/Cairo"},
		{"South Africa Standard Time", "(UTC+02:00) Harare, Pretoria", "Africa/Johannesburg"},
		{"FLE Standard Time", "(UTC+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius", "Europe/Kiev"},
		{"Israel Standard Time", "(UTC+02:00) Jerusalem", "Asia/Jerusalem"},
		{"Turkey Standard Time", "(UTC+03:00) Istanbul", "Europe/Istanbul"},
		{"Arab Standard Time", "(UTC+03:00) Kuwait, Riyadh", "Asia/Riyadh"},
		{"Russian Standard Time", "(UTC+03:00) Moscow, St. Petersburg", "Europe/Moscow"},
		{"E. Africa Standard Time", "(UTC+03:00) Nairobi", "Africa/Nairobi"},
		{"Iran Standard Time", "(UTC+03:30) Tehran", "Asia/Tehran"},
		{"Arabian Standard Time", "(UTC+04:00) Abu Dhabi, Muscat", "Asia/Dubai"},
		{"Afghanistan Standard Time", "(UTC+04:30) Kabul", "Asia/Kabul"},
		{"Pakistan Standard Time", "(UTC+05:00) Islamabad, Karachi", "Asia/Karachi"},
		{"India Standard Time", "(UTC+05:30) Chennai, Kolkata, Mumbai, New Delhi", "Asia/Kolkata"},
		{"Nepal Standard Time", "(UTC+05:45) Kathmandu", "Asia/Kathmandu"},
		{"Bangladesh Standard Time", "(UTC+06:00) Dhaka", "Asia/Dhaka"},
		{"Myanmar Standard Time", "(UTC+06:30) Yangon (Rangoon)", "Asia/Yangon"},
		{"SE Asia Standard Time", "(UTC+07:00) Bangkok, Hanoi, Jakarta", "Asia/Bangkok"},
		{"China Standard Time", "(UTC+08:00) Beijing, Chongqing, Hong Kong, Urumqi", "Asia/Shanghai"},
		{"Singapore Standard Time", "(UTC+08:00) Kuala Lumpur, Singapore", "Asia/Singapore"},
		{"Taipei Standard Time", "(UTC+08:00) Taipei", "Asia/Taipei"},
		{"W. Australia Standard Time", "(UTC+08:00) Perth", "Australia/Perth"},
		{"Tokyo Standard Time", "(UTC+09:00) Osaka, Sapporo, Tokyo", "Asia/Tokyo"},
		{"Korea Standard Time", "(UTC+09:00) Seoul", "Asia/Seoul"},
		{"Cen. Australia Standard Time", "(UTC+09:30) Adelaide", "Australia/Adelaide"},
		{"AUS Central Standard Time", "(UTC+09:30) Darwin", "Australia/Darwin"},
		{"E. Australia Standard Time", "(UTC+10:00) Brisbane", "Australia/Brisbane"},
		{"AUS Eastern Standard Time", "(UTC+10:00) Canberra, Melbourne, Sydney", "Australia/Sydney"},
		{"West Pacific Standard Time", "(UTC+10:00) Guam, Port Moresby", "Pacific/Port_Moresby"},
		{"Central Pacific Standard Time", "(UTC+11:00) Solomon Is., New Caledonia", "Pacific/Guadalcanal"},
		{"New Zealand Standard Time", "(UTC+12:00) Auckland, Wellington", "Pacific/Auckland"},
		{"UTC+12", "(UTC+12:00) Coordinated Universal Time+12", "Etc/GMT-12"},
		{"Tonga Standard Time", "(UTC+13:00) Nuku'alofa", "Pacific/Tongatapu"},
	};

	/**
	 * The Exchange time zone of an Olson id: the row of that id, else the first row whose zone
	 * keeps the same rules (e.g. "Japan" gives Tokyo Standard Time). Null when none matches.
	 */
	public static TimeZoneDefinition getTimeZoneFromTimeZoneId(String timeZoneId) {
		if (timeZoneId == null) {
			return null;
		}
		// First pass: an exact, case-sensitive match on the Olson column, keeping the first such
		// row.
		String[] found = null;
		for (String[] zone : ZONES) {
			if (zone[2].equals(timeZoneId)) {
				found = zone;
				break;
			}
		}
		// An unknown id makes TimeZone.getTimeZone fall back to GMT, whose id then differs from
		// the input; the getID test below uses this to stop unknown ids from matching by rules, so
		// "Foo/Bar" ends as null.
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
		// Runs only when the first pass found nothing and stops at the first row with the same
		// offset and daylight rules: "GMT" matches the "UTC" row, the first zero-offset row
		// without daylight saving in the table.
		for (int i = 0; found == null && i < ZONES.length; i++) {
			if (timeZone.getID().equals(timeZoneId) && timeZone.hasSameRules(TimeZone.getTimeZone(ZONES[i][2]))) {
				found = ZONES[i];
			}
		}
		if (found == null) {
			return null;
		}
		// Copied into a final local so the anonymous class below can read it.
		final String[] zone = found;
		// Sent by id and name only: the server holds the periods and transitions of its zones.
		return new TimeZoneDefinition() {
			{
				setId(zone[0]);
				setName(zone[1]);
			}

			// An empty body means the base class's checks never run on this definition, which
			// carries only an id and a name.
			@Override
			public void validate() {
			}
		};
	}

	/**
	 * The java.util.TimeZone of the time-zone text of an appointment: a Windows display name (its
	 * "(UTC+09:00)" or "(GMT+09:00)" prefix is not compared) or a Windows id. Null when unmapped.
	 */
	public static TimeZone getTimeZone(String ewsTimeZone) {
		if (ewsTimeZone == null) {
			return null;
		}
		// The text after the first ')' is kept, trimmed; without ')' indexOf gives -1 and the
		// whole string stays. "(GMT+09:00) Osaka, Sapporo, Tokyo" gives "Osaka, Sapporo, Tokyo",
		// so neither the prefix wording nor its offset counts.
		String places = ewsTimeZone.substring(ewsTimeZone.indexOf(')') + 1).trim();
		for (String[] zone : ZONES) {
			// A row matches by exact id or by its own place list after its prefix: "Tokyo Standard
			// Time" hits the first test, the example above the second, and both return Asia/Tokyo.
			if (zone[0].equals(ewsTimeZone) || zone[1].substring(zone[1].indexOf(')') + 1).trim().equals(places)) {
				return TimeZone.getTimeZone(zone[2]);
			}
		}
		// Text matching no row gives null, not a default zone.
		return null;
	}
}
