/*
 * Holds one schedule event as plain strings copied from the server XML: CybozuScheduleParser fills
 * it from a schedule_event element and its first datetime or date child, and CybozuCore reads it
 * to build local calendar rows.
 */
package jp.co.quatefen.cybozuutil;

public class CybozuScheduleDetails {

	private String event_id;
	private String event_type;  
	/**
	 * The value "private" makes CybozuCore append a private marker to the title.
	 */
	private String event_public_type;
	/**
	 * Plan and detail are combined into the local event title.
	 */
	private String event_plan;
	private String event_detail;
	private String event_description;
	private String event_version;
	private String event_timezone;
	/**
	 * Always "1" or "0" when set by the parser; "1" makes the sync add one day to the end and
	 * store the event in UTC.
	 */
	private String event_allday;
	private String event_start_only;
	/**
	 * Start and end are taken as given; an end that is null or empty makes the sync use the start
	 * as the end.
	 */
	private String event_start;
	private String event_end;
	
	public String getEvent_id() {
		return event_id;
	}
	public void setEvent_id(String event_id) {
		this.event_id = event_id;
	}
	public String getEvent_type() {
		return event_type;
	}
	public void setEvent_type(String event_type) {
		this.event_type = event_type;
	}
	public String getEvent_public_type() {
		return event_public_type;
	}
	public void setEvent_public_type(String event_public_type) {
		this.event_public_type = event_public_type;
	}
	public String getEvent_plan() {
		return event_plan;
	}
	public void setEvent_plan(String event_plan) {
		this.event_plan = event_plan;
	}
	public String getEvent_detail() {
		return event_detail;
	}
	public void setEvent_detail(String event_detail) {
		this.event_detail = event_detail;
	}
	public String getEvent_description() {
		return event_description;
	}
	public void setEvent_description(String event_description) {
		this.event_description = event_description;
	}
	public String getEvent_version() {
		return event_version;
	}
	public void setEvent_version(String event_version) {
		this.event_version = event_version;
	}
	public String getEvent_timezone() {
		return event_timezone;
	}
	public void setEvent_timezone(String event_timezone) {
		this.event_timezone = event_timezone;
	}
	public String getEvent_allday() {
		return event_allday;
	}
	public void setEvent_allday(String event_allday) {
		this.event_allday = event_allday;
	}
	public String getEvent_start_only() {
		return event_start_only;
	}
	public void setEvent_start_only(String event_start_only) {
		this.event_start_only = event_start_only;
	}
	public String getEvent_start() {
		return event_start;
	}
	public void setEvent_start(String event_start) {
		this.event_start = event_start;
	}
	public String getEvent_end() {
		return event_end;
	}
	public void setEvent_end(String event_end) {
		this.event_end = event_end;
	}

	
	
	
}
