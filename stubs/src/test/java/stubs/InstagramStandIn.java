/*
 * Codes map to a user id and a redirect URI and are removed on their first exchange, while tokens
 * map to the user they act for, which is how self in a path is resolved. Users, their newest-first
 * media and their follows are keyed by the id given to addUser. addUser must therefore come before
 * addPost or follow for that user.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Instagram's API at api.instagram.com: the code-for-token exchange, a user's recent
 * media and the follows list paged by next_cursor, answered from the users, posts and follows the
 * test seeds. Codes and tokens are issued here and checked on every call.
 */
public final class InstagramStandIn {
	public static final String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_INSTAGRAM_CLIENT_SECRET";
	private static final String PICTURE = "https://api.instagram.com/pictures/";
	private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

	private final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
	private final Map<String, List<JSONObject>> media = new ConcurrentHashMap<String, List<JSONObject>>();
	private final Map<String, List<String>> follows = new ConcurrentHashMap<String, List<String>>();
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** Most follows returned on one page. */
	public int pageSize = 100;

	public static InstagramStandIn start() throws Exception {
		InstagramStandIn s = new InstagramStandIn();
		StandInServer.get().handle("api.instagram.com", s::serve);
		return s;
	}

	public void addUser(String id, String username, String fullName) throws JSONException {
		users.put(id, new JSONObject().put("id", id).put("username", username).put("full_name", fullName)
				.put("profile_picture", PICTURE + id + ".gif"));
		media.put(id, new ArrayList<JSONObject>());
		follows.put(id, new ArrayList<String>());
	}

	/** type is "image" or "video"; a null caption posts none. */
	public void addPost(String userId, String id, long createdSeconds, String type, String caption) throws JSONException {
		JSONObject post = new JSONObject().put("id", id).put("created_time", String.valueOf(createdSeconds))
				.put("type", type).put("link", "https://instagram.com/p/" + id + "/").put("user", users.get(userId))
				.put("images", new JSONObject().put("standard_resolution", new JSONObject().put("url", PICTURE + id + ".gif")));
		post.put("caption", caption == null ? JSONObject.NULL : new JSONObject().put("text", caption));
		media.get(userId).add(0, post);
	}

	public void follow(String userId, String... ids) {
		for (String id : ids)
			follows.get(userId).add(id);
	}

	/**
	 * What the sign-in page does when the user allows the app it names: the redirect, with a code,
	 * for the authorize URL the app loaded.
	 */
	public String authorize(String authorizeUrl, String userId) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : authorizeUrl.substring(authorizeUrl.indexOf('?') + 1).split("&"))
			q.put(pair.substring(0, pair.indexOf('=')), StandInServer.decode(pair.substring(pair.indexOf('=') + 1)));
		if (!CLIENT_ID.equals(q.get("client_id")) || !"code".equals(q.get("response_type")) || q.get("redirect_uri") == null)
			throw new IllegalArgumentException("bad authorize request: " + authorizeUrl);
		String code = UUID.randomUUID().toString();
		codes.put(code, userId + " " + q.get("redirect_uri"));
		return q.get("redirect_uri") + "?code=" + code;
	}

	/** A token as the code exchange issues it. */
	public String token(String userId) {
		String token = userId + "." + UUID.randomUUID();
		tokens.put(token, userId);
		return token;
	}

	private void serve(HttpExchange ex) throws IOException {
		String body = StandInServer.body(ex);
		Map<String, String> p = StandInServer.params(ex, body);
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/pictures/")) {
				StandInServer.respond(ex, 200, "image/gif", GIF);
			} else if (path.equals("/oauth/access_token") && ex.getRequestMethod().equals("POST")) {
				String[] grant = String.valueOf(codes.remove(String.valueOf(p.get("code")))).split(" ");
				if (!CLIENT_ID.equals(p.get("client_id")) || !CLIENT_SECRET.equals(p.get("client_secret"))
						|| !"authorization_code".equals(p.get("grant_type")) || grant.length < 2 || !grant[1].equals(p.get("redirect_uri")))
					error(ex, "OAuthException", "Matching code was not found or was already used.");
				else
					json(ex, new JSONObject().put("access_token", token(grant[0])).put("user", users.get(grant[0])));
			} else {
				String self = tokens.get(String.valueOf(p.get("access_token")));
				String[] seg = path.split("/");
				if (self == null) {
					error(ex, "OAuthAccessTokenException", "The access_token provided is invalid.");
					return;
				}
				String userId = seg.length > 3 && seg[3].equals("self") ? self : seg.length > 3 ? seg[3] : "";
				int count = Integer.parseInt(p.getOrDefault("count", "20"));
				if (!users.containsKey(userId)) {
					error(ex, "APINotFoundError", "this user does not exist");
				} else if (path.endsWith("/media/recent")) {
					List<JSONObject> posts = media.get(userId);
					json(ex, new JSONObject().put("data", new JSONArray(posts.subList(0, Math.min(count, posts.size())))));
				} else if (path.endsWith("/follows")) {
					List<String> ids = follows.get(userId);
					int from = Integer.parseInt(p.getOrDefault("cursor", "0"));
					int to = Math.min(ids.size(), from + Math.min(count, pageSize));
					JSONArray page = new JSONArray();
					for (String id : ids.subList(from, to))
						page.put(users.get(id));
					JSONObject pagination = new JSONObject();
					if (to < ids.size())
						pagination.put("next_cursor", String.valueOf(to));
					json(ex, new JSONObject().put("data", page).put("pagination", pagination));
				} else {
					StandInServer.respond(ex, 404, "text/plain", "not found");
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static void json(HttpExchange ex, JSONObject json) throws IOException {
		StandInServer.respond(ex, 200, "application/json", json.toString());
	}

	private static void error(HttpExchange ex, String type, String message) throws IOException, JSONException {
		JSONObject meta = new JSONObject().put("error_type", type).put("code", 400).put("error_message", message);
		StandInServer.respond(ex, 400, "application/json", new JSONObject().put("meta", meta).toString());
	}
}
