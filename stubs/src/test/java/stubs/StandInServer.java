package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web services the app talks to: one in-process server, HTTPS on 127.0.0.1:443
 * and HTTP on 127.0.0.1:80, that hands each request to the handler registered for its Host
 * header. stubs/hosts maps the services' host names here; the certificate comes from the keystore
 * the build makes (system property stubs.keystore). Each handler keeps its own data, seeded by
 * the caller.
 */
public final class StandInServer {
	private static StandInServer instance;
	private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<String, HttpHandler>();

	public static synchronized StandInServer get() throws Exception {
		if (instance == null)
			instance = new StandInServer();
		return instance;
	}

	private StandInServer() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		for (HttpServer server : new HttpServer[] { https, http }) {
			server.createContext("/", this::dispatch);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	/** Requests whose Host is this name (any port) go to the handler, replacing an earlier one. */
	public StandInServer handle(String host, HttpHandler handler) {
		handlers.put(host.toLowerCase(Locale.ROOT), handler);
		return this;
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		try {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT).replaceAll(":\\d+$", "");
			HttpHandler handler = handlers.get(host);
			if (handler == null)
				respond(exchange, 502, "text/plain", "no stand-in for " + host);
			else
				handler.handle(exchange);
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			respond(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/** The request body as UTF-8 text. */
	public static String body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	/** The parameters of the query string and, for a form post, of the body. */
	public static Map<String, String> params(HttpExchange exchange, String body) {
		Map<String, String> params = new HashMap<String, String>();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		for (String part : new String[] { exchange.getRequestURI().getRawQuery(),
				contentType.startsWith("application/x-www-form-urlencoded") ? body : null }) {
			if (part == null || part.isEmpty())
				continue;
			for (String pair : part.split("&")) {
				int eq = pair.indexOf('=');
				params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	/** Text escaped for an XML element or attribute; null gives "". */
	public static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		respond(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
