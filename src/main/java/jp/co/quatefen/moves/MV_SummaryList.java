/*
 * Parses one day's JSON summary into a list of MV_Summary entries and builds calendar text from
 * them: a one-line title of walking and running entries and a multi-line description of walking,
 * running and cycling entries. Both builders take the entry list and a kilometre flag, turn metre
 * distances into kilometres or miles, and round them to two decimals through roundOff. The date,
 * caloriesIdle and lastUpdate fields keep the raw JSON strings, while titile and desc are not set
 * by parse.
 */
package jp.co.quatefen.moves;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;

import jp.co.quatefen.sync.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MV_SummaryList {

	
	
	public ArrayList<MV_Summary> summaries;
	public String caloriesIdle;
	public String lastUpdate;
	public String date;
	public String desc;
	public String titile;
	/**
	 * Pattern of the date field, used by MovesCore.getTimeInMillis to turn the day into an event
	 * start.
	 */
	public static final String DATEFORMAT = "yyyyMMdd";
	/**
	 * Activity names are compared with equals, so only exact lower-case matches count as walking,
	 * running or cycling.
	 */
	public String WALKING = "walking";
	public String RUNNING = "running";
	public String CYCLING = "cycling";
	public static final String MOVES_DST_UNIT_KM = "km";
	public static final String MOVES_DST_UNIT_MI = "mi";
	private static final int MOVES_DST_DECIMAL_POINTS_REQUIRED = 2;
	/**
	 * Kilometres-to-miles factor. Example: 1500 m gives 1.5 km, times 0.62137 gives 0.932055,
	 * shown as "0.93mi".
	 */
	private static final float MOVES_DST_CONVERSION_FACTOR = (float) 0.62137;
	
	public static MV_SummaryList parse(JSONObject json) { 
		MV_SummaryList obj = null;
		if (json != null) {
			obj = new MV_SummaryList(); 
			obj.date 		  = json.optString("date");
			obj.caloriesIdle  = json.optString("caloriesIdle");
			obj.lastUpdate    = json.optString("lastUpdate");
			// The list is created even when the "summary" array is absent, so summaries is never
			// null after parse; array elements that are not objects are skipped.
			obj.summaries     = new ArrayList<MV_Summary>();
			JSONArray summary = json.optJSONArray("summary");
			if (summary != null) {
				JSONObject summaryjson;
				for (int i = 0; i < summary.length(); i++) {
					summaryjson = summary.optJSONObject(i);
					if (null != summaryjson) { 
						// Each element passed here is non-null, so MV_Summary.parse returns an
						// entry and the list gets no null entries.
						obj.summaries.add(MV_Summary.parse(summaryjson));
					}
				}
			}
		}
		return obj;
	}

	/**
	 * Only walking and running entries are listed, joined by "/", e.g. "Walk 1200<step> 0.95km/Run
	 * ...". Cycling and any other activity add nothing. An empty distance is left out; one that is
	 * not numeric makes Float.parseFloat throw NumberFormatException out of this method.
	 */
	public String getTitile(ArrayList<MV_Summary> summary,Context ctx,boolean isKM)
	{
		StringBuffer sb = new StringBuffer();
			for (MV_Summary model : summary) {
				if (model.activity != null && model.activity.equals(WALKING)) {
					// The separator goes only between entries, never before the first one.
					if (sb.length() != 0 ) sb.append("/");
					sb.append("Walk ");
						
					// Steps are appended as stored, so a missing steps value gives an empty count
					// before the step label.
					sb.append(new StringBuilder(String.valueOf(model.steps)).append(ctx.getResources().getString(R.string.step_moves)).append(" ").toString());
					// Example: distance "1234" gives 1.234 km, rounded to "1.23km"; in miles 1.234
					// × 0.62137 = 0.76677, shown as "0.77mi".
					if (model.distance.length() > 0) sb.append(isKM ? roundOff(Float.parseFloat(model.distance)/1000,MOVES_DST_DECIMAL_POINTS_REQUIRED)+MOVES_DST_UNIT_KM: roundOff(Float.parseFloat(model.distance)/1000 * MOVES_DST_CONVERSION_FACTOR,MOVES_DST_DECIMAL_POINTS_REQUIRED)+MOVES_DST_UNIT_MI);
					}else if (model.activity != null && model.activity.equals(RUNNING)) {
						if (sb.length() != 0 )sb.append("/");
						sb.append("Run ");
						sb.append(new StringBuilder(String.valueOf(model.steps)).append(ctx.getResources().getString(R.string.step_moves)).append(" ").toString());
						if (model.distance.length() > 0) sb.append(isKM ? roundOff(Float.parseFloat(model.distance)/1000,MOVES_DST_DECIMAL_POINTS_REQUIRED)+MOVES_DST_UNIT_KM: roundOff(Float.parseFloat(model.distance)/1000 * MOVES_DST_CONVERSION_FACTOR,MOVES_DST_DECIMAL_POINTS_REQUIRED)+MOVES_DST_UNIT_MI);
					}
			}
		Log.i("MV_SummaryList", "Title : "+ sb.toString());	
		return sb.toString();
	}

	public String getDescription(ArrayList<MV_Summary> summary,
			final Context ctx,boolean isKM) {
		StringBuffer sb = new StringBuffer();
		for (MV_Summary model : summary) {

			// An entry is described only when its activity matches walking, running or cycling;
			// other activities add nothing.
			if ((model.activity != null && model.activity.equals(WALKING))
					|| model.activity.equals(RUNNING)
					|| model.activity.equals(CYCLING)) {

				// The heading is picked from walking, then running, and any other entry reaching
				// this point gets the cycling label.
				sb.append(model.activity.equalsIgnoreCase(WALKING) ?  new StringBuilder(String.valueOf(ctx.getResources().getString(R.string.walking))).append("\n").toString() :
					 model.activity.equalsIgnoreCase(RUNNING) ?  new StringBuilder(String.valueOf(ctx.getResources().getString(R.string.running))).append("\n").toString() :
						 new StringBuilder(String.valueOf(ctx.getResources().getString(R.string.cycling))).append("\n").toString());
				// The steps line is left out for cycling entries.
				sb.append((model.steps != null && !model.activity.equals(CYCLING) ? new StringBuilder(String.valueOf(ctx.getResources().getString(R.string.steps_moves))).append(": ").append(model.steps).append(ctx.getResources().getString(R.string.step_moves)).append("\n").toString():""));
				// The distance line appears only for a non-empty distance and uses the same metre
				// conversion and rounding as the title.
				sb.append((model.distance != null && model.distance.length() > 0 ? new StringBuilder(String.valueOf(ctx.getResources().getString(R.string.distance_moves))).append(": ").append(isKM ? roundOff(Float.parseFloat(model.distance)/1000,MOVES_DST_DECIMAL_POINTS_REQUIRED)+ MOVES_DST_UNIT_KM : roundOff(Float.parseFloat(model.distance)/1000 * MOVES_DST_CONVERSION_FACTOR,MOVES_DST_DECIMAL_POINTS_REQUIRED)+MOVES_DST_UNIT_MI).append("\n").toString():""));
				// The duration comes from getActivityDuration, e.g. "125" seconds is shown as
				// "2.05" followed by the minute label.
				sb.append((model.duration != null ? new StringBuilder(String.valueOf(ctx.getResources().getString(R.string.duration))).append(": ").append(model.getActivityDuration()).append(ctx.getResources().getString(R.string.min_moves)).append("\n").toString() : ""));
				// A blank line separates entries. When no entry matches, the result is empty, and
				// MovesCore skips that day.
				sb.append("\n");
			}
		}
		Log.i("MV_SummaryList", "Description : " + sb.toString());
		return sb.toString();
	}
	
	
	/**
	 * This method is used to format a float upto given decimal places.
	 * 
	 * @param val float value to be formatted
	 * @param decimalPoints number of decimal places required
	 */
	public BigDecimal roundOff(float val, int decimalPoints){
		// Going through Float.toString keeps the float's short decimal form: 1.005f becomes
		// "1.005" and rounds HALF_UP to 1.01, whereas the float's exact binary value, slightly
		// below 1.005, would round to 1.00.
		return new BigDecimal(Float.toString(val)).setScale(decimalPoints, BigDecimal.ROUND_HALF_UP);
	
	}
	
	
}
