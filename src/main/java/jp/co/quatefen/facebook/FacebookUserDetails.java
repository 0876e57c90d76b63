/*
 * Holds one Facebook user's name, id and profile-picture URL plus a selection flag, built either
 * from a name and id or empty and filled through setters.
 */
package jp.co.quatefen.facebook;

public class FacebookUserDetails {
	private String username, userid, user_icon;
	
    private boolean user_Sel;

    public boolean isUser_Sel() {
        return user_Sel;
    }

    public void setUser_Sel(boolean user_Sel) {
        this.user_Sel = user_Sel;
    }
    
    public FacebookUserDetails(String userName, String userId){
    	this.username = userName;
    	this.userid = userId;
    	// The icon is a Graph API picture URL for the given id; the no-argument constructor leaves
    	// it null until setUser_icon is called.
    	this.user_icon = "https://graph.facebook.com/v2.0/"+ userId +"/picture";
    }
    
    public FacebookUserDetails(){
    }
    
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

	public void setUser_icon(String user_uicon) {
		this.user_icon = user_uicon;
	}

}
