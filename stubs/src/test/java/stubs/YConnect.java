package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Yahoo! JAPAN's YConnect server (auth.login.yahoo.co.jp) and, through Radicale, its
 * CalDAV server (caldav.calendar.yahooapis.jp). The authorization endpoint stands for the sign-in
 * page: the test signs in by sending the user's Radicale login as an HTTP Basic header, and gets
 * the redirect to redirect_uri with a code and the state. The token endpoint trades a code (once,
 * for the same client and redirect_uri) or a refresh token (of the same client) for an access
 * token; only the newest access token of each sign-in opens the user's CalDAV folder.
 */
public final class YConnect {
	private static final Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>(); // code: user, client, redirect_uri
	private static final Map<String, String[]> grants = new ConcurrentHashMap<String, String[]>(); // refresh token: user, client, access token
	private static final Map<String, String> users = new ConcurrentHashMap<String, String>(); // access token: user
	private static Radicale radicale;

	public static synchronized void start() throws Exception {
		if (radicale != null)
			return;
		radicale = Radicale.get();
		StandInServer.get().handle("auth.login.yahoo.co.jp", YConnect::handle);
		radicale.forward("caldav.calendar.yahooapis.jp", authorization -> {
			String user = authorization != null && authorization.startsWith("Bearer ") ? users.get(authorization.substring(7)) : null;
			return user == null ? null : radicale.basic(user);
		});
	}

	/** A refresh token of the user for the client, as a sign-in gives it. */
	public static String grant(String user, String client) {
		String refresh = UUID.randomUUID().toString();
		grants.put(refresh, new String[] { user, client, null });
		return refresh;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = StandInServer.params(exchange, StandInServer.body(exchange));
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/yconnect/v1/authorization") && String.valueOf(p.get("response_type")).contains("code")) {
			String login = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
			String user = new String(Base64.getDecoder().decode(login.replaceFirst("^Basic ", "")), StandardCharsets.UTF_8).replaceAll(":.*", "");
			if (p.get("client_id") == null || p.get("redirect_uri") == null || !login.equals(radicale.basic(user))) {
				StandInServer.respond(exchange, 401, "text/plain", "sign in");
				return;
			}
			String code = UUID.randomUUID().toString();
			codes.put(code, new String[] { user, p.get("client_id"), p.get("redirect_uri") });
			exchange.getResponseHeaders().set("Location", p.get("redirect_uri") + "?code=" + code + "&state=" + p.get("state"));
			StandInServer.respond(exchange, 302, "text/plain", "");
			return;
		}
		String[] grant = null;
		String refresh = p.get("refresh_token");
		if (path.equals("/yconnect/v1/token") && "authorization_code".equals(p.get("grant_type"))) {
			String[] code = codes.remove(String.valueOf(p.get("code")));
			if (code != null && code[1].equals(p.get("client_id")) && code[2].equals(p.get("redirect_uri")))
				grants.put(refresh = UUID.randomUUID().toString(), grant = new String[] { code[0], code[1], null });
		} else if (path.equals("/yconnect/v1/token") && "refresh_token".equals(p.get("grant_type"))) {
			grant = grants.get(String.valueOf(refresh));
			if (grant != null && !grant[1].equals(p.get("client_id")))
				grant = null;
		}
		if (grant == null) {
			StandInServer.respond(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		if (grant[2] != null)
			users.remove(grant[2]);
		users.put(grant[2] = UUID.randomUUID().toString(), grant[0]);
		StandInServer.respond(exchange, 200, "application/json", "{\"access_token\":\"" + grant[2]
				+ "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"" + refresh + "\"}");
	}
}
