package jp.co.quatefen.caldavutil;

import android.content.Context;

/**
 * One row of the Accounts table. Each service keeps its own meaning in the columns: for CalDAV
 * the name is the collection name and home its path, other services store their URLs, ids or
 * units there.
 */
public class Account {
	private String user, password, name, host, protocol, home, collection, servicename;
	private int port;
	/** -1 until a local calendar exists for this account. */
	private long calendarId = -1;

	public Account() {
	}

	public Account(Context ctx) {
	}

	public Account(Context ctx, String name, String user, String password, String host,
			String protocol, String home, String collection, int port) {
		this.name = name;
		this.user = user;
		this.password = password;
		this.host = host;
		this.protocol = protocol;
		this.home = home;
		this.collection = collection;
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getHome() {
		return home;
	}

	public void setHome(String home) {
		this.home = home;
	}

	public String getCollection() {
		return collection;
	}

	public void setCollection(String collection) {
		this.collection = collection;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getServicename() {
		return servicename;
	}

	public void setServicename(String servicename) {
		this.servicename = servicename;
	}

	public long getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(long calendarId) {
		this.calendarId = calendarId;
	}
}
