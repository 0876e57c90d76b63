package jp.co.quatefen.cybozuutil;

import android.util.Xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class CybozuScheduleParser {

	/**
	 * Runs the SAX handler over the whole response and returns its list; malformed XML throws to
	 * the caller, and a document with no completed events gives an empty list.
	 */
	public ArrayList<CybozuScheduleDetails> parse(String xml) throws Exception{
		ScheduleParser handler = new ScheduleParser();
	    Xml.parse(xml, handler);
	    return handler.eventList;
	}
	
	/**
	 * Keeps one in-progress event across callbacks: a schedule_event element opens it, and the
	 * first datetime or date element after that completes it and adds it to eventList.
	 */
	public static class ScheduleParser extends DefaultHandler {
		
		private static final String SCHEDULE_EVENT = "schedule_event";
		private static final String ID = "id";
		private static final String EVENT_TYPE = "event_type";
		private static final String PUBLIC_TYPE = "public_type";
		private static final String PLAN = "plan";
		private static final String DETAIL = "detail";
		private static final String DESCRIPTION = "description";
		private static final String VERSION = "version";
		private static final String TIMEZONE = "timezone";
		private static final String ALLDAY = "allday";
		private static final String START_ONLY = "start_only";
		private static final String DATETIME = "datetime";
		private static final String DATE = "date";
		private static final String START ="start";
		private static final String END = "end";
		
		/**
		 * Created in startDocument, so each parse starts from an empty list.
		 */
		private ArrayList<CybozuScheduleDetails> eventList;
		/**
		 * Null outside an open event, so a datetime or date element with no schedule_event before
		 * it, or a second one inside the same event, is ignored.
		 */
		private CybozuScheduleDetails tempItem = null;

		/**
		 * The character, end and error callbacks only delegate to DefaultHandler; all data is
		 * taken from element attributes, never from text content.
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			super.error(e);
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			super.fatalError(e);
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			
			eventList = new ArrayList<CybozuScheduleDetails>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			// Element names are compared on localName, ignoring case; a schedule_event that never
			// reaches a datetime or date element is replaced by the next one and never added.
			if (localName.equalsIgnoreCase(SCHEDULE_EVENT)) {
				tempItem = new CybozuScheduleDetails();
				
				tempItem.setEvent_id(attributes.getValue(ID));
				tempItem.setEvent_type(attributes.getValue(EVENT_TYPE));
				tempItem.setEvent_public_type(attributes.getValue(PUBLIC_TYPE));
				tempItem.setEvent_plan(attributes.getValue(PLAN));
				tempItem.setEvent_detail(attributes.getValue(DETAIL));
				tempItem.setEvent_description(attributes.getValue(DESCRIPTION));
				tempItem.setEvent_version(attributes.getValue(VERSION));
				tempItem.setEvent_timezone(attributes.getValue(TIMEZONE));
				
				// Only the exact value "true" marks an all-day event, stored as "1"; any other
				// value, or none, is stored as "0".
				if("true".equals(attributes.getValue(ALLDAY))){
					tempItem.setEvent_allday("1");
				}
				else{
					tempItem.setEvent_allday("0");
				}
				tempItem.setEvent_start_only(attributes.getValue(START_ONLY));

			}else if(localName.equalsIgnoreCase(DATETIME)){
				// the event is complete once its time range has been read
				if(tempItem !=null){
					
					tempItem.setEvent_start(attributes.getValue(START));
					tempItem.setEvent_end(attributes.getValue(END));
					eventList.add(tempItem);
					tempItem =null;
				}
			}
			else if(localName.equalsIgnoreCase(DATE)){
				// A date element completes the event the same way as datetime; start and end
				// values without 'T' are later read as UTC midnights by CybozuCore.
				if(tempItem !=null){
					tempItem.setEvent_start(attributes.getValue(START));
					tempItem.setEvent_end(attributes.getValue(END));
					eventList.add(tempItem);
					tempItem =null;
				}
			}

		}
	}
}
