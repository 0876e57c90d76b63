/*
 * Holds one activity entry from a daily JSON summary, with every field kept as the raw string that
 * optString returns, and turns its duration in seconds into a "minutes.seconds" text; parse
 * returns null for null input.
 */
package jp.co.quatefen.moves;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MV_Summary {

	public String activity;
	public String duration;
	public String distance;
	public String steps;
	
	
	public static MV_Summary parse(JSONObject json){
		MV_Summary sumary_item = null;
		if (json != null) {
			sumary_item = new MV_Summary();
			// The org.json optString returns an empty string for a missing key, so these fields
			// are not null after parse.
			sumary_item.activity = json.optString("activity");
			sumary_item.duration = json.optString("duration");
			sumary_item.distance = json.optString("distance");
			sumary_item.steps 	 = json.optString("steps");
		}
		
		return sumary_item;
	}

	
	// converting seconds to "minutes.seconds"
	public String getActivityDuration() 
	{
		Double milliseconds = null;
		String res = "some time";
		try{
			// Example: duration "125" gives 125000 ms, 2 minutes and 5 seconds, so "2.05". An
			// empty or non-numeric duration makes parseDouble throw, which is caught, and "some
			// time" is returned.
			milliseconds = (Double.parseDouble(duration) * 1000); // converting seconds to milliseconds
			
			long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds.longValue());
			long Second = TimeUnit.MILLISECONDS.toSeconds(milliseconds.longValue()) - 
				      TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds.longValue()));
			res = minutes + "." + (Second < 10 ? "0" : "") + Second;
		}catch (Exception e) 
        {
			e.printStackTrace();
        }
		return  res;
	}
}
