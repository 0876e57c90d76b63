package jp.co.quatefen.facebook;

/**
 * One status, photo or link read from the Graph API. The picture URL (or link) and whether the
 * post is a photo are kept apart: only photos store the URL as the event's picture.
 */
public class FBPosts {
	private String id, updatedTime, message, picture, linkurl;
	private boolean isPicture;
	private FacebookUserDetails userinfo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(String updatedTime) {
		this.updatedTime = updatedTime;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public FacebookUserDetails getUserinfo() {
		return userinfo;
	}

	public void setUserinfo(FacebookUserDetails userinfo) {
		this.userinfo = userinfo;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public boolean isPicture() {
		return isPicture;
	}

	public void setPicture(boolean isPicture) {
		this.isPicture = isPicture;
	}

	public String getLinkurl() {
		return linkurl;
	}

	public void setLinkurl(String linkurl) {
		this.linkurl = linkurl;
	}
}
