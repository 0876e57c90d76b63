/*
 * Holds one contact's username, user id, icon, full name and a selection flag, as plain fields
 * with getters and setters and no checks on any value.
 */
package jp.co.quatefen.flickr;

/**
 * One contact of the Flickr user, as FlickrCore.getFriendsList reads it and the contacts list
 * shows it.
 */
public class FlickrContactDetails {
	private String username;
	private String userid;
	private String user_icon;
	private String fullname;
	/**
	 * Each new contact starts unselected; only setUser_Sel changes the flag.
	 */
	private boolean user_Sel = false;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUser_icon() {
		return user_icon;
	}

	public void setUser_icon(String user_icon) {
		this.user_icon = user_icon;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public boolean isUser_Sel() {
		return user_Sel;
	}

	public void setUser_Sel(boolean user_Sel) {
		this.user_Sel = user_Sel;
	}
}
