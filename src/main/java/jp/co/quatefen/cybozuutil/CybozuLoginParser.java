package jp.co.quatefen.cybozuutil;

import android.util.Xml;

import java.net.URLEncoder;

import jp.co.quatefen.caldavutil.Account;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CybozuLoginParser {

	/**
	 * Reads the first user of a BaseGetUsersByLoginName response into an Account: the login name
	 * as user, the Cybozu user id as home, and the user's name, URL-encoded, as name. Returns null
	 * if the response has no user element.
	 */
	public Account parse(String xml) throws Exception{
		LoginParser handler = new LoginParser();
		Xml.parse(xml, handler);
		if(handler.account != null){
			// the name is stored URL-encoded and decoded again where it becomes the calendar name
			handler.account.setName(URLEncoder.encode(handler.account.getName(), "utf-8"));
		}
		return handler.account;
	}

	public static class LoginParser extends DefaultHandler {

		private static final String USER = "user";
		private static final String KEY = "key";
		private static final String LOGIN_NAME = "login_name";
		private static final String NAME = "name";

		private Account account = null;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			// Names are compared case-insensitively on the local name, as in CybozuScheduleParser.
			if (account == null && localName.equalsIgnoreCase(USER)) {
				account = new Account();
				account.setUser(attributes.getValue(LOGIN_NAME));
				account.setHome(attributes.getValue(KEY));
				account.setName(attributes.getValue(NAME));
			}
		}
	}
}
