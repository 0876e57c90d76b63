/*
 * Turns an array of post objects from an Instagram-style JSON response into IN_Feed records. The
 * static parse reads each element's id, time, link, type, caption text and standard-resolution
 * image URL, then hands the element's "user" object to IN_UserInfo. A null array yields an empty
 * list, and a post without a caption gets an empty message rather than null.
 */
package jp.co.quatefen.instagram;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IN_Feed {
	public String message;
    public String photo;
    public String createdAt;
    public String id;
    public String link;
    public String postType;
    /**
     * Starts as an empty instance so parse can fill it in place; it stays with empty fields when a
     * post has no "user" object.
     */
    public IN_UserInfo userInfo = new IN_UserInfo();
    
    public static ArrayList<IN_Feed> parse(JSONArray jsonFeeds ) {
		ArrayList<IN_Feed> feeds = new ArrayList<IN_Feed>();
	
		if (jsonFeeds != null) {
			for (int i = 0; i < jsonFeeds.length(); i++) {
				IN_Feed feed = new IN_Feed();
	
				JSONObject feedJson = jsonFeeds.optJSONObject(i);
				feed.id = feedJson.optString("id");
	            feed.createdAt = feedJson.optString("created_time");
	            feed.link = feedJson.optString("link");
	            feed.postType = feedJson.optString("type");
				JSONObject msgObject = feedJson.optJSONObject("caption");
				if(msgObject != null) {
	            	feed.message = msgObject.optString("text");
				}
				// The message is only assigned inside the caption branch, so a post with no
				// caption object would otherwise keep a null message.
				if(feed.message == null) {
					feed.message = ""; 
				}
	            
				JSONObject photoObject = feedJson.optJSONObject("images");
				if(photoObject != null) {
					JSONObject standardresolutionObj = photoObject.optJSONObject("standard_resolution");
					feed.photo = standardresolutionObj.optString("url");
				}
				
	            JSONObject userJSON = feedJson.optJSONObject("user");
	            // parse fills the existing userInfo and returns that same object, so this
	            // assignment keeps the reference unchanged.
	            feed.userInfo = feed.userInfo.parse(userJSON);
	            
	            feeds.add(feed);
			}
		}
		return feeds;
	}
}
