/*
 * The authorize page stores each code with its redirect URI, and the authorization_code grant must
 * send that URI again. Refresh tokens can be used once, every successful exchange issues a fresh
 * pair through grant, and refreshGrants counts the refreshes. Totals are kept per yyyyMMdd date
 * and per activity in a TreeMap, so a day's summary lists activities in name order. A day with
 * nothing seeded answers a null summary.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Moves (api.moves-app.com): the OAuth 2 authorization page, which redirects with a
 * code as if the user had allowed, the token endpoint with the authorization_code and
 * refresh_token grants, and one user's daily summaries over pastDays, 401 for an unknown or
 * expired access token. Summaries add up the activities the test seeds, leaving out a zero
 * distance or step count.
 */
public final class MovesStandIn {
	private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
	private final String clientId, clientSecret;
	private final long userId;
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Map<String, Long> accessExpiry = new ConcurrentHashMap<String, Long>();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Map<String, long[]>> days = new ConcurrentHashMap<String, Map<String, long[]>>();
	public final AtomicInteger refreshGrants = new AtomicInteger();

	private MovesStandIn(String clientId, String clientSecret, long userId) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.userId = userId;
	}

	/** A new stand-in for the app's client and one user. */
	public static MovesStandIn start(String clientId, String clientSecret, long userId) throws Exception {
		MovesStandIn moves = new MovesStandIn(clientId, clientSecret, userId);
		StandInServer.get().handle("api.moves-app.com", moves::handle);
		return moves;
	}

	/** An activity segment on a day (yyyyMMdd): seconds, metres and steps add to the day's summary. */
	public void addActivity(String date, String activity, long duration, long distance, long steps) {
		long[] sum = days.computeIfAbsent(date, d -> new TreeMap<String, long[]>()).computeIfAbsent(activity, a -> new long[3]);
		sum[0] += duration;
		sum[1] += distance;
		sum[2] += steps;
	}

	/** Issues an access token valid for this many seconds (negative: already expired) and a refresh token. */
	public JSONObject grant(long expiresIn) throws JSONException {
		String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
		accessExpiry.put(access, System.currentTimeMillis() + expiresIn * 1000);
		refreshTokens.add(refresh);
		return new JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", expiresIn)
				.put("refresh_token", refresh).put("user_id", userId);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = StandInServer.params(exchange, StandInServer.body(exchange));
		try {
			if (path.equals("/oauth/v1/authorize")) {
				if (!clientId.equals(params.get("client_id")) || !"code".equals(params.get("response_type"))) {
					StandInServer.respond(exchange, 400, "text/plain", "invalid request");
					return;
				}
				String code = UUID.randomUUID().toString();
				codes.put(code, params.get("redirect_uri"));
				exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "?code=" + code);
				StandInServer.respond(exchange, 302, null, "");
			} else if (path.equals("/oauth/v1/access_token") && exchange.getRequestMethod().equals("POST")) {
				String grantType = String.valueOf(params.get("grant_type"));
				boolean granted = grantType.equals("authorization_code")
						? String.valueOf(params.get("redirect_uri")).equals(codes.remove(String.valueOf(params.get("code"))))
						: grantType.equals("refresh_token") && refreshTokens.remove(String.valueOf(params.get("refresh_token")));
				if (!clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret")) || !granted) {
					StandInServer.respond(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
					return;
				}
				if (grantType.equals("refresh_token"))
					refreshGrants.incrementAndGet();
				StandInServer.respond(exchange, 200, "application/json", grant(180L * 24 * 3600).toString());
			} else if (path.equals("/api/1.1/user/summary/daily")) {
				Long expiry = accessExpiry.get(String.valueOf(params.get("access_token")));
				if (expiry == null || expiry < System.currentTimeMillis()) {
					StandInServer.respond(exchange, 401, "text/plain", "expired access token");
					return;
				}
				JSONArray answer = new JSONArray();
				for (LocalDate day = LocalDate.now().minusDays(Integer.parseInt(params.get("pastDays")) - 1); !day.isAfter(LocalDate.now()); day = day.plusDays(1)) {
					Map<String, long[]> activities = days.get(day.format(DAY));
					JSONArray summary = new JSONArray();
					if (activities != null)
						for (Map.Entry<String, long[]> a : activities.entrySet()) {
							JSONObject entry = new JSONObject().put("activity", a.getKey()).put("duration", a.getValue()[0]).putOpt("distance", a.getValue()[1] > 0 ? a.getValue()[1] : null);
							summary.put(a.getValue()[2] > 0 ? entry.put("steps", a.getValue()[2]) : entry);
						}
					answer.put(new JSONObject().put("date", day.format(DAY)).put("summary", activities != null ? summary : JSONObject.NULL));
				}
				StandInServer.respond(exchange, 200, "application/json", answer.toString());
			} else {
				StandInServer.respond(exchange, 404, "text/plain", path);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
