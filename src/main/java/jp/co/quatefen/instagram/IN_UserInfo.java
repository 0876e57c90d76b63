/*
 * Holds one user's id, names and profile picture URL plus a selection flag; parse fills the fields
 * in place from a JSON user object and returns the same instance.
 */
package jp.co.quatefen.instagram;

import org.json.JSONObject;

public class IN_UserInfo {
    public String id;
    public String fullName;
    public String userName;
    public String profile_picture;
    private boolean isSelected;

	public boolean isSelected() {
		return isSelected;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
    /**
     * A null argument leaves every field untouched. The selection flag is never changed here.
     */
    public IN_UserInfo parse(JSONObject jsonUser) {
		if (jsonUser != null) {
			
			id = jsonUser.optString("id");
			userName = jsonUser.optString("username");
			fullName = jsonUser.optString("full_name");
            // An empty full name falls back to the user name, so titles built from fullName still
            // show a name.
            if(fullName==null || fullName.length()==0){
                fullName = userName;
            }
			profile_picture = jsonUser.optString("profile_picture");
		}
		return this;
		
	}
}
