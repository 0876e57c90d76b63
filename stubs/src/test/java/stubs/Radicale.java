package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the Yahoo CalDAV servers: a Radicale process (Debian package radicale) on a free
 * loopback port, started once per JVM with a temporary storage folder and a plain htpasswd file.
 * A user's calendars live at /user/Calendar/name/ in Radicale; forward() makes the StandInServer
 * hand a host's /dav/... requests to it, so that the app sees them at /dav/user/Calendar/name/.
 */
public final class Radicale {
	private static final String[] REQUEST_HEADERS = { "Depth", "Content-Type", "If-Match", "If-None-Match" };
	private static final String[] RESPONSE_HEADERS = { "Content-Type", "ETag", "WWW-Authenticate" };
	private static Radicale instance;
	private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	private final Path users;
	private final int port;

	/** Radicale, with caldav.calendar.yahoo.com forwarded to it (Radicale checks the login). */
	public static synchronized Radicale get() throws Exception {
		if (instance == null) {
			instance = new Radicale();
			instance.forward("caldav.calendar.yahoo.com", authorization -> authorization);
		}
		return instance;
	}

	private Radicale() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path dir = Files.createTempDirectory("radicale");
		users = Files.writeString(dir.resolve("users"), "");
		Path rights = Files.writeString(dir.resolve("rights"),
				"[root]\nuser: .+\ncollection:\npermissions: R\n[owner]\nuser: .+\ncollection: {user}(/.*)?\npermissions: RrWw\n");
		Process process = new ProcessBuilder("radicale", "-C", "", "--server-hosts", "127.0.0.1:" + port,
				"--storage-filesystem-folder", dir.resolve("storage").toString(), "--auth-type", "htpasswd",
				"--auth-htpasswd-filename", users.toString(), "--auth-htpasswd-encryption", "plain",
				"--auth-delay", "0", "--rights-type", "from_file", "--rights-file", rights.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			process.destroy();
			try {
				process.waitFor();
				Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (i == 100 || !process.isAlive())
					throw new IOException("radicale did not start, see " + dir.resolve("log"), e);
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Requests to host go to Radicale with the Authorization header that the function makes of
	 * the one they carry (null: refused with 401).
	 */
	public void forward(String host, UnaryOperator<String> authorization) throws Exception {
		StandInServer.get().handle(host, exchange -> forward(exchange, authorization));
	}

	private void forward(HttpExchange exchange, UnaryOperator<String> authorization) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String auth = authorization.apply(exchange.getRequestHeaders().getFirst("Authorization"));
		if (!path.startsWith("/dav/") || auth == null) {
			StandInServer.respond(exchange, path.startsWith("/dav/") ? 401 : 404, "text/plain", "");
			return;
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path.substring(4)))
				.method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofString(StandInServer.body(exchange)))
				.header("X-Script-Name", "/dav").header("Authorization", auth);
		for (String name : REQUEST_HEADERS)
			for (String value : exchange.getRequestHeaders().getOrDefault(name, List.of()))
				request.header(name, value);
		HttpResponse<byte[]> response = send(request);
		for (String name : RESPONSE_HEADERS)
			response.headers().firstValue(name).ifPresent(value -> exchange.getResponseHeaders().set(name, value));
		StandInServer.respond(exchange, response.statusCode(), null, response.body());
	}

	/** Radicale closes each connection after its answer, so none is kept for the next request. */
	private HttpResponse<byte[]> send(HttpRequest.Builder request) throws IOException {
		try {
			return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** The Authorization header that Radicale takes for this user. */
	public String basic(String user) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + passwords.get(user)).getBytes(StandardCharsets.UTF_8));
	}

	/** Adds a user with an empty /user/Calendar/ folder. */
	public Radicale user(String user, String password) throws IOException {
		passwords.put(user, password);
		Files.writeString(users, user + ":" + password + "\n", StandardOpenOption.APPEND);
		request(user, "MKCOL", "/Calendar/", null);
		return this;
	}

	/** Adds a calendar (it holds events) to the user's folder. */
	public Radicale calendar(String user, String name) throws IOException {
		return collection(user, name, "VEVENT");
	}

	/** Adds a to-do list (a calendar collection that holds tasks) to the user's folder. */
	public Radicale todoList(String user, String name) throws IOException {
		return collection(user, name, "VTODO");
	}

	private Radicale collection(String user, String name, String component) throws IOException {
		request(user, "MKCALENDAR", "/Calendar/" + name + "/", "<C:mkcalendar xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
				+ "<D:set><D:prop><C:supported-calendar-component-set><C:comp name=\"" + component
				+ "\"/></C:supported-calendar-component-set></D:prop></D:set></C:mkcalendar>");
		return this;
	}

	/** Stores an iCalendar text as the resource file in the user's calendar. */
	public Radicale put(String user, String calendar, String file, String ics) throws IOException {
		request(user, "PUT", "/Calendar/" + calendar + "/" + file, ics);
		return this;
	}

	public void delete(String user, String calendar, String file) throws IOException {
		request(user, "DELETE", "/Calendar/" + calendar + "/" + file, null);
	}

	/** All resources of the calendar as one iCalendar text. */
	public String get(String user, String calendar) throws IOException {
		return request(user, "GET", "/Calendar/" + calendar + "/", null);
	}

	private String request(String user, String method, String path, String body) throws IOException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + user + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Authorization", basic(user)).header("Content-Type", "text/calendar");
		HttpResponse<byte[]> response = send(request);
		String text = new String(response.body(), StandardCharsets.UTF_8);
		if (response.statusCode() >= 300)
			throw new IOException(method + " " + path + ": " + response.statusCode() + " " + text);
		return text;
	}
}
