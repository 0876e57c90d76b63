package jp.co.quatefen.caldavutil;

/**
 * Where and as whom CalDAV4jIf talks to a CalDAV server: protocol://host:port, the collection at
 * home + collection, and the login (for Yahoo! JAPAN the password is the OAuth access token).
 */
public class CaldavCredential {
	final String protocol;
	final String host;
	final int port;
	final String home;
	final String collection;
	final String user;
	final String password;

	public CaldavCredential(String protocol, String host, int port, String home, String collection, String user, String password) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.home = home;
		this.collection = collection;
		this.user = user;
		this.password = password;
	}
}
