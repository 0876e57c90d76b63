/*
 * Registers two host handlers on the shared StandInServer, which work in order: api issues a
 * request token, www accepts only that token and records a verifier, and api's access_token call
 * removes the verifier and swaps the request secret for an access secret. Access secrets, whether
 * from that swap or from grant, then sign the profile and day reads. Activities are kept per date,
 * sleeps sit in one list guarded by the instance lock, and served counts each day read.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Fitbit: OAuth 1.0a request and access tokens (api.fitbit.com) with every
 * HMAC-SHA1 signature checked, the authorization page (www.fitbit.com) that, with the user taken
 * as signed in and allowing, leads to the page holding the verifier, and the signed user profile,
 * daily activity and sleep of one user, computed from what the test seeds.
 */
public final class FitbitStandIn {
	private static final Pattern DAY = Pattern.compile("/1/user/-/(activities|sleep)/date/(\\d{4}-\\d{2}-\\d{2})\\.json");
	private final String consumerKey, consumerSecret, displayName;
	private final Map<String, String> requestSecrets = new ConcurrentHashMap<String, String>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessSecrets = new ConcurrentHashMap<String, String>();
	private final Map<String, JSONObject> activities = new ConcurrentHashMap<String, JSONObject>();
	private final List<JSONObject> sleeps = new ArrayList<JSONObject>();
	/** Day requests served, per kind ("activities", "sleep"). */
	public final Map<String, AtomicInteger> served = new ConcurrentHashMap<String, AtomicInteger>();

	private FitbitStandIn(String consumerKey, String consumerSecret, String displayName) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.displayName = displayName;
		served.put("activities", new AtomicInteger());
		served.put("sleep", new AtomicInteger());
	}

	/** A new stand-in for the app's consumer and one user, serving both hosts. */
	public static FitbitStandIn start(String consumerKey, String consumerSecret, String displayName) throws Exception {
		FitbitStandIn fitbit = new FitbitStandIn(consumerKey, consumerSecret, displayName);
		StandInServer.get().handle("api.fitbit.com", fitbit::api).handle("www.fitbit.com", fitbit::www);
		return fitbit;
	}

	/** The day's totals; distance in kilometres, as the API gives it without Accept-Language. */
	public void addActivity(String date, int steps, double distanceKm, int caloriesOut, int caloriesBMR) throws JSONException {
		activities.put(date, summary(steps, distanceKm, caloriesOut, caloriesBMR));
	}

	/** A night's log; it belongs to the date it ends on, and time in bed and efficiency follow. */
	public synchronized void addSleep(String startTime, int minutesToFallAsleep, int minutesAsleep, int minutesAwake, int awakeningsCount) throws JSONException {
		int timeInBed = minutesToFallAsleep + minutesAsleep + minutesAwake;
		sleeps.add(new JSONObject().put("logId", 1000 + sleeps.size()).put("startTime", startTime + ".000")
				.put("dateOfSleep", LocalDateTime.parse(startTime).plusMinutes(timeInBed).toLocalDate().toString())
				.put("minutesToFallAsleep", minutesToFallAsleep).put("minutesAsleep", minutesAsleep)
				.put("minutesAwake", minutesAwake).put("awakeningsCount", awakeningsCount).put("timeInBed", timeInBed)
				.put("efficiency", Math.round(100.0 * minutesAsleep / timeInBed)));
	}

	/** An access token and its secret, as if the user had signed in before. */
	public String[] grant() {
		String token = newToken(), secret = newToken();
		accessSecrets.put(token, secret);
		return new String[] { token, secret };
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static JSONObject summary(int steps, double distanceKm, int caloriesOut, int caloriesBMR) throws JSONException {
		JSONArray distances = new JSONArray().put(new JSONObject().put("activity", "total").put("distance", distanceKm))
				.put(new JSONObject().put("activity", "tracker").put("distance", distanceKm));
		return new JSONObject().put("steps", steps).put("caloriesOut", caloriesOut).put("caloriesBMR", caloriesBMR)
				.put("distances", distances);
	}

	private void www(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String token = StandInServer.params(exchange, "").get("oauth_token");
		if (token == null || !requestSecrets.containsKey(token)) {
			StandInServer.respond(exchange, 400, "text/plain", "unknown request token");
		} else if (path.equals("/oauth/authorize")) {
			exchange.getResponseHeaders().set("Location", "https://www.fitbit.com/oauth/oauth_login_allow?oauth_token=" + token);
			StandInServer.respond(exchange, 302, null, "");
		} else if (path.equals("/oauth/oauth_login_allow")) {
			String verifier = newToken();
			verifiers.put(token, verifier);
			StandInServer.respond(exchange, 200, "text/html", "<html><body><p>Enter this PIN:</p><div class=\"gap20\">" + verifier + "</div></body></html>");
		} else {
			StandInServer.respond(exchange, 404, "text/plain", path);
		}
	}

	private void api(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = OAuth1.allParams(exchange, StandInServer.params(exchange, StandInServer.body(exchange)));
		String token = params.get("oauth_token");
		String tokenSecret = path.equals("/oauth/request_token") ? "" : path.equals("/oauth/access_token")
				? requestSecrets.get(String.valueOf(token)) : accessSecrets.get(String.valueOf(token));
		if (!consumerKey.equals(params.get("oauth_consumer_key")) || tokenSecret == null
				|| !OAuth1.verify(exchange, params, consumerSecret, tokenSecret)) {
			StandInServer.respond(exchange, 401, "application/json", "{\"errors\":[{\"errorType\":\"oauth\"}]}");
			return;
		}
		try {
			if (path.equals("/oauth/request_token")) {
				String[] issued = { newToken(), newToken() };
				requestSecrets.put(issued[0], issued[1]);
				StandInServer.respond(exchange, 200, "application/x-www-form-urlencoded",
						"oauth_token=" + issued[0] + "&oauth_token_secret=" + issued[1] + "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/access_token")) {
				if (!params.get("oauth_verifier").equals(verifiers.remove(token))) {
					StandInServer.respond(exchange, 401, "text/plain", "wrong verifier");
					return;
				}
				requestSecrets.remove(token);
				String[] issued = grant();
				// Every grant answers the same fixed encoded_user_id, whereas Fitbit returns the
				// signed-in user's own encoded id.
				StandInServer.respond(exchange, 200, "application/x-www-form-urlencoded",
						"oauth_token=" + issued[0] + "&oauth_token_secret=" + issued[1] + "&encoded_user_id=1A2B3C");
			} else if (path.equals("/1/user/-/profile.json")) {
				StandInServer.respond(exchange, 200, "application/json",
						new JSONObject().put("user", new JSONObject().put("displayName", displayName)).toString());
			} else {
				Matcher m = DAY.matcher(path);
				if (!m.matches()) {
					StandInServer.respond(exchange, 404, "text/plain", path);
					return;
				}
				JSONObject answer;
				if (m.group(1).equals("activities")) {
					JSONObject summary = activities.get(m.group(2));
					answer = new JSONObject().put("activities", new JSONArray()).put("summary", summary != null ? summary : summary(0, 0, 0, 0));
				} else {
					JSONArray logs = new JSONArray();
					synchronized (this) {
						for (JSONObject log : sleeps)
							if (log.getString("dateOfSleep").equals(m.group(2)))
								logs.put(log);
					}
					answer = new JSONObject().put("sleep", logs);
				}
				served.get(m.group(1)).incrementAndGet();
				StandInServer.respond(exchange, 200, "application/json", answer.toString());
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
