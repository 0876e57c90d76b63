package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's Graph API at graph.facebook.com (with or without "/v2.0"): me or a
 * friend with fields=statuses, uploaded photos, links, friends and the profile picture, answered
 * from the users, posts and friendships the test seeds. Tokens are issued here for the app id
 * YOUR_FACEBOOK_APP_ID, as the sign-in dialog would, and checked on every call but the picture;
 * a user's posts are shown to that user and to friends only.
 */
public final class FacebookStandIn {
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

	private final Map<String, String> names = new ConcurrentHashMap<String, String>();
	private final Map<String, List<String>> friends = new ConcurrentHashMap<String, List<String>>();
	/** "statuses/<id>", "photos/<id>", "links/<id>": the user's posts, newest first. */
	private final Map<String, List<JSONObject>> posts = new ConcurrentHashMap<String, List<JSONObject>>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	public static FacebookStandIn start() throws Exception {
		FacebookStandIn s = new FacebookStandIn();
		StandInServer.get().handle("graph.facebook.com", s::serve);
		return s;
	}

	public void addUser(String id, String name) {
		names.put(id, name);
		friends.put(id, new ArrayList<String>());
		for (String kind : new String[] { "statuses", "photos", "links" })
			posts.put(kind + "/" + id, new ArrayList<JSONObject>());
	}

	public void befriend(String a, String b) {
		friends.get(a).add(b);
		friends.get(b).add(a);
	}

	public void addStatus(String userId, String id, long time, String message) throws JSONException {
		add("statuses", userId, id, time, "updated_time").put("message", message);
	}

	public void addPhoto(String userId, String id, long time, String name) throws JSONException {
		add("photos", userId, id, time, "updated_time").put("name", name)
				.put("source", "https://graph.facebook.com/pictures/" + id + ".gif");
	}

	public void addLink(String userId, String id, long time, String link, String message) throws JSONException {
		add("links", userId, id, time, "created_time").put("link", link).put("message", message);
	}

	/**
	 * What the sign-in dialog does when the user allows the app it names: the redirect, with a
	 * token that does not expire, for the dialog URL the app loaded.
	 */
	public String authorize(String dialogUrl, String userId) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : dialogUrl.substring(dialogUrl.indexOf('?') + 1).split("&"))
			q.put(pair.substring(0, pair.indexOf('=')), StandInServer.decode(pair.substring(pair.indexOf('=') + 1)));
		if (!APP_ID.equals(q.get("client_id")) || !"user_agent".equals(q.get("type")) || q.get("redirect_uri") == null)
			throw new IllegalArgumentException("bad dialog request: " + dialogUrl);
		return q.get("redirect_uri") + "#access_token=" + token(userId) + "&expires_in=0";
	}

	/** A token for the user, as the sign-in dialog issues it. */
	public String token(String userId) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, userId);
		return token;
	}

	private JSONObject add(String kind, String userId, String id, long time, String timeField) throws JSONException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONObject post = new JSONObject().put("id", id).put(timeField, f.format(new Date(time)))
				.put("from", new JSONObject().put("id", userId).put("name", names.get(userId)));
		posts.get(kind + "/" + userId).add(0, post);
		return post;
	}

	private void serve(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex, StandInServer.body(ex));
		String path = ex.getRequestURI().getPath().replaceFirst("^/v2\\.0", "");
		String[] seg = path.substring(1).split("/");
		try {
			String self = tokens.get(String.valueOf(p.get("access_token")));
			String id = seg[0].equals("me") ? self : seg[0];
			if (seg[0].equals("pictures")) {
				StandInServer.respond(ex, 200, "image/gif", GIF);
			} else if (seg.length == 2 && seg[1].equals("picture") && names.containsKey(id)) {
				String url = "https://graph.facebook.com/pictures/" + id + ".gif";
				if ("false".equals(p.get("redirect"))) {
					json(ex, new JSONObject().put("data", new JSONObject().put("url", url).put("is_silhouette", false)));
				} else {
					ex.getResponseHeaders().set("Location", url);
					StandInServer.respond(ex, 302, null, new byte[0]);
				}
			} else if (self == null) {
				error(ex, 400, "OAuthException", 190, "Invalid OAuth access token.");
			} else if (id == null || !names.containsKey(id) || !(id.equals(self) || friends.get(self).contains(id))) {
				error(ex, 400, "GraphMethodException", 100, "Unsupported get request.");
			} else if (seg.length == 1) {
				JSONObject user = new JSONObject().put("id", id).put("name", names.get(id));
				if (String.valueOf(p.get("fields")).contains("statuses"))
					user.put("statuses", new JSONObject().put("data", new JSONArray(posts.get("statuses/" + id))));
				json(ex, user);
			} else if (path.endsWith("/photos/uploaded") || path.endsWith("/links")) {
				json(ex, new JSONObject().put("data", new JSONArray(posts.get(seg[1] + "/" + id))));
			} else if (path.endsWith("/friends")) {
				JSONArray data = new JSONArray();
				int limit = Integer.parseInt(p.getOrDefault("limit", "25"));
				for (String friend : friends.get(id))
					if (data.length() < limit)
						data.put(new JSONObject().put("id", friend).put("name", names.get(friend)));
				json(ex, new JSONObject().put("data", data));
			} else {
				error(ex, 404, "GraphMethodException", 100, "Unknown path components: " + path);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static void json(HttpExchange ex, JSONObject json) throws IOException {
		StandInServer.respond(ex, 200, "application/json", json.toString());
	}

	private static void error(HttpExchange ex, int status, String type, int code, String message) throws IOException, JSONException {
		JSONObject error = new JSONObject().put("message", message).put("type", type).put("code", code);
		StandInServer.respond(ex, status, "application/json", new JSONObject().put("error", error).toString());
	}
}
