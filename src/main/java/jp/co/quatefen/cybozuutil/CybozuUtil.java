/*
 * Helpers for talking to a Cybozu server over SOAP: a UTC timestamp formatter, a request sender
 * and a connectivity check. callSoapApi builds the endpoint URL from the server type and service
 * name, POSTs the UTF-8 envelope, and reads the reply through readStream. It hands back the body
 * only when the reply looks successful. getFormattedTime and formatNumber build zero-padded
 * ISO-8601 UTC strings for callers to put into requests.
 */
package jp.co.quatefen.cybozuutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CybozuUtil {
	/**
	 * Reads the fields in GMT, so the output matches the trailing "Z" whatever the device zone is.
	 * For example, 0 gives "1970-01-01T00:00:00Z". The year is not padded.
	 */
	public String getFormattedTime(long mil) {

		Calendar newCalinstance = Calendar.getInstance(
				TimeZone.getTimeZone("GMT"));
		newCalinstance.setTimeInMillis(mil);

		int year = newCalinstance.get(Calendar.YEAR);
		int month = newCalinstance.get(Calendar.MONTH)+1;
		int day  = newCalinstance.get(Calendar.DAY_OF_MONTH);

		int hours = newCalinstance.get(Calendar.HOUR_OF_DAY);
		int minutes = newCalinstance.get(Calendar.MINUTE);
		int seconds = newCalinstance.get(Calendar.SECOND);

		StringBuilder buff = new StringBuilder();
		buff.append(year).append("-").append(formatNumber(month)).append("-").append(formatNumber(day)).
				append("T").append(formatNumber(hours)).append(":").append(formatNumber(minutes)).append(":").
				append(formatNumber(seconds)).append("Z");

		return buff.toString();
	}

	/**
	 * Buffers every byte before decoding, so a multi-byte UTF-8 character is never split. A null
	 * stream yields "" instead of throwing. The stream is closed only after it has been fully
	 * read.
	 */
	private String readStream(InputStream in) throws Exception {
	    if(in != null){

	        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	        int ch;

	        while ((ch = in.read()) != -1) {
	                outputStream.write(ch);
	        }

	        in.close();
	        return new String(outputStream.toByteArray(),"UTF-8");

	    } else {
	    	return "";
	    }
	}

	/**
	 * Left-pads to two digits, so 7 becomes "07" and 12 stays "12".
	 */
	private String formatNumber(int num){

		StringBuilder buff = new StringBuilder();
		buff.append((num<10 ? "0" : "")).append(num);

		return buff.toString();

	}

	public String callSoapApi(String uriAPI, String dataToSend,String type, String service,String servicemethod) throws Exception{

    String Url = uriAPI;
	// The endpoint shape depends on which CYBOZUTYPES entry the type equals. Any other
	// value posts to uriAPI unchanged, and a null type throws before any request is
	// made.
	if (type.equals(CybozuCore.CYBOZUTYPES[0])) {
		Url = uriAPI + "?page=PApi"+service;

	} else if (type.equals(CybozuCore.CYBOZUTYPES[1])||
			type.equals(CybozuCore.CYBOZUTYPES[2])) {
		String prifix = "cbpapi";
		if("Admin".equals(service)){
			prifix = "sysapi";
		} else if("Util".equals(service))
			prifix="util_api";

		if(type.equals(CybozuCore.CYBOZUTYPES[1]))
			Url = uriAPI + "/"+ prifix +"/"+ service.toLowerCase(Locale.US) + "/api";
		else
			Url = uriAPI + prifix+"/"+service.toLowerCase(Locale.US) + "/api.csp" + "?";

	}

	HttpURLConnection mConnection = null;
    URL mConnectionUrl = null;
    mConnectionUrl = new URL(Url);
    mConnection = (HttpURLConnection) mConnectionUrl.openConnection();


    mConnection.setRequestMethod("POST");
    mConnection.setDoOutput(true);
    mConnection.setRequestProperty("Cache-Control", "max-age=0");
    // The SOAP action travels inside the Content-Type header as an action parameter, not in a
    // separate header.
    mConnection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action="+servicemethod);

    DataOutputStream dos = new DataOutputStream(mConnection.getOutputStream());
    dos.write(dataToSend.getBytes("UTF-8"));
    dos.flush();
    dos.close();

    String responseString = null;

    // A non-200 status leaves responseString null, so callers get null for any HTTP failure.
    if(mConnection.getResponseCode() == 200 && mConnection.getInputStream() != null){

	    responseString = readStream(mConnection.getInputStream());

	    // A reply that contains a <code> element is treated as an error and turned into null. The
	    // lazy match does not cross line breaks.
	    Pattern pattern = Pattern.compile("<code>(.*?)</code>");
        Matcher matcher = pattern.matcher(responseString);

        String responseCode = null;
        if(matcher.find())
        	responseCode = matcher.group(1);
        if(responseCode != null)
        	responseString = null;
    }

    return responseString;
    }

	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false when the service or
	 * the list is unavailable.
	 */
	public boolean isNetWorkAvailable(Context ctx) {
		boolean bStatus = false;
		ConnectivityManager connectivity = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						bStatus = true;
						break;
					}

				}
			}
		}
		return bStatus;
	}
}
