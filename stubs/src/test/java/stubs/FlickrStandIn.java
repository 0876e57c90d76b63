package stubs;

import static stubs.StandInServer.respond;
import static stubs.StandInServer.xml;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for Flickr: OAuth 1.0a request_token, the authorize page and access_token at
 * www.flickr.com, the REST methods flickr.contacts.getList and flickr.people.getPhotos and the
 * public photo feed at api.flickr.com, buddy icons and photos (PNGs as wide as the user's or
 * photo's number) at farm1.staticflickr.com. Users, photos and tokens live in memory; the test
 * seeds the users and says who is signed in on the authorize page.
 */
public final class FlickrStandIn {
	public static final String KEY = "YOUR_FLICKR_API_KEY", SECRET = "YOUR_FLICKR_API_SECRET";
	private final Map<String, User> users = new ConcurrentHashMap<String, User>();
	private final Map<String, String> requestSecrets = new ConcurrentHashMap<String, String>();
	private final Map<String, String> accessSecrets = new ConcurrentHashMap<String, String>();
	// the user a request token was authorized by, or an access token belongs to
	private final Map<String, String> owners = new ConcurrentHashMap<String, String>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
	// the callback URL each request token was asked with
	private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
	/** The user signed in on the authorize page, who allows the app. */
	public User signedIn;
	private int next;

	public final class User {
		public final int number = ++next;
		public final String nsid = number + "@N01", username, realname;
		public final List<User> contacts = new ArrayList<User>();
		final List<String[]> photos = new ArrayList<String[]>(); // id, title, description, upload time (s)

		User(String username, String realname) {
			this.username = username;
			this.realname = realname;
		}

		public String icon() {
			return "https://farm1.staticflickr.com/1/buddyicons/" + nsid + ".jpg";
		}

		public String photo(String title, String description, long uploaded) {
			String id = String.valueOf(100 + ++next);
			photos.add(0, new String[] { id, title, description, String.valueOf(uploaded) });
			return id;
		}
	}

	public static FlickrStandIn start() throws Exception {
		FlickrStandIn flickr = new FlickrStandIn();
		StandInServer.get().handle("www.flickr.com", flickr::oauth).handle("api.flickr.com", flickr::api)
				.handle("farm1.staticflickr.com", flickr::image);
		return flickr;
	}

	public User user(String username, String realname) {
		User user = new User(username, realname);
		users.put(user.nsid, user);
		return user;
	}

	/** An access token and its secret for the user, as a finished sign-in gets them. */
	public String[] grant(User user) {
		String[] token = { "at" + ++next, "as" + next };
		accessSecrets.put(token[0], token[1]);
		owners.put(token[0], user.nsid);
		return token;
	}

	private void oauth(HttpExchange ex) throws IOException {
		Map<String, String> p = OAuth1.allParams(ex, StandInServer.params(ex, StandInServer.body(ex)));
		String path = ex.getRequestURI().getPath(), token = p.get("oauth_token");
		if (path.equals("/services/oauth/authorize")) {
			// the signed-in user allows: the page leads to the app's callback with the verifier
			String callback = token == null ? null : callbacks.remove(token);
			if (callback == null || signedIn == null) {
				respond(ex, 400, "text/plain", "oauth_problem=token_rejected");
				return;
			}
			owners.put(token, signedIn.nsid);
			verifiers.put(token, "v" + ++next);
			ex.getResponseHeaders().set("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifiers.get(token));
			respond(ex, 302, null, "");
			return;
		}
		boolean access = path.equals("/services/oauth/access_token");
		String secret = access ? requestSecrets.remove(String.valueOf(token)) : token == null ? "" : null;
		if (!KEY.equals(p.get("oauth_consumer_key")) || secret == null || !OAuth1.verify(ex, p, SECRET, secret)
				|| (access ? !String.valueOf(verifiers.remove(token)).equals(p.get("oauth_verifier"))
						: !path.equals("/services/oauth/request_token") || p.get("oauth_callback") == null)) {
			respond(ex, 401, "text/plain", "oauth_problem=signature_invalid");
			return;
		}
		String newToken = "t" + ++next, newSecret = "s" + next;
		String body = "oauth_token=" + newToken + "&oauth_token_secret=" + newSecret;
		if (access) {
			User user = users.get(owners.remove(token));
			accessSecrets.put(newToken, newSecret);
			owners.put(newToken, user.nsid);
			body = "fullname=" + URLEncoder.encode(user.realname, "UTF-8") + "&" + body + "&user_nsid="
					+ URLEncoder.encode(user.nsid, "UTF-8") + "&username=" + URLEncoder.encode(user.username, "UTF-8");
		} else {
			requestSecrets.put(newToken, newSecret);
			callbacks.put(newToken, p.get("oauth_callback"));
			body = "oauth_callback_confirmed=true&" + body;
		}
		respond(ex, 200, "text/plain", body);
	}

	private void api(HttpExchange ex) throws IOException {
		Map<String, String> p = OAuth1.allParams(ex, StandInServer.params(ex, StandInServer.body(ex)));
		String path = ex.getRequestURI().getPath(), token = String.valueOf(p.get("oauth_token"));
		if (path.equals("/services/feeds/photos_public.gne")) {
			User user = users.get(String.valueOf(p.get("id")));
			// Only format=rss_200 is served here, and any other format gets a 404; Flickr's public
			// feed also answers other formats such as atom and json.
			if (user == null || !"rss_200".equals(p.get("format")))
				respond(ex, 404, "text/plain", "no such feed");
			else
				respond(ex, 200, "application/rss+xml", "<rss version=\"2.0\"><channel><title>Uploads from "
						+ xml(user.username) + "</title><image><url>" + user.icon() + "</url></image></channel></rss>");
			return;
		}
		StringBuilder out = new StringBuilder();
		String method = p.get("method");
		User user = users.get(method == null || !method.equals("flickr.contacts.getList") ? String.valueOf(p.get("user_id")) : owners.get(token));
		if (!path.equals("/services/rest") || !KEY.equals(p.get("oauth_consumer_key")) || !accessSecrets.containsKey(token)
				|| !OAuth1.verify(ex, p, SECRET, accessSecrets.get(token)))
			out.append("<rsp stat=\"fail\"><err code=\"98\" msg=\"Invalid auth token\" />");
		else if (user == null)
			out.append("<rsp stat=\"fail\"><err code=\"1\" msg=\"User not found\" />");
		else if (method.equals("flickr.contacts.getList")) {
			List<User> page = page(out.append("<rsp stat=\"ok\"><contacts"), user.contacts, p);
			for (User c : page)
				out.append("<contact nsid=\"").append(c.nsid).append("\" username=\"").append(xml(c.username)).append("\" realname=\"")
						.append(xml(c.realname)).append("\" iconserver=\"1\" iconfarm=\"1\" />");
			out.append("</contacts>");
		} else if (method.equals("flickr.people.getPhotos")) {
			String extras = String.valueOf(p.get("extras"));
			List<String[]> page = page(out.append("<rsp stat=\"ok\"><photos"), user.photos, p);
			for (String[] photo : page) {
				out.append("<photo id=\"").append(photo[0]).append("\" owner=\"").append(user.nsid).append("\" secret=\"x\" server=\"2\" farm=\"1\" title=\"")
						.append(xml(photo[1])).append('"');
				if (extras.contains("date_upload"))
					out.append(" dateupload=\"").append(photo[3]).append('"');
				if (extras.contains("url_m"))
					out.append(" url_m=\"https://farm1.staticflickr.com/2/").append(photo[0]).append("_x.jpg\"");
				out.append(extras.contains("description") ? "><description>" + xml(photo[2]) + "</description></photo>" : " />");
			}
			out.append("</photos>");
		} else
			out.append("<rsp stat=\"fail\"><err code=\"112\" msg=\"Method not found\" />");
		respond(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + out.append("</rsp>"));
	}

	/** The page the request asks for (page, per_page); writes the paging attributes. */
	private static <T> List<T> page(StringBuilder out, List<T> all, Map<String, String> p) {
		int perPage = Integer.parseInt(p.getOrDefault("per_page", "100")), page = Integer.parseInt(p.getOrDefault("page", "1"));
		out.append(" page=\"" + page + "\" pages=\"" + Math.max(1, (all.size() + perPage - 1) / perPage) + "\" perpage=\"" + perPage
				+ "\" total=\"" + all.size() + "\">");
		return all.subList(Math.min(all.size(), (page - 1) * perPage), Math.min(all.size(), page * perPage));
	}

	private void image(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		for (User user : users.values()) {
			if (path.equals("/1/buddyicons/" + user.nsid + ".jpg"))
				respond(ex, 200, "image/png", png(user.number));
			for (String[] photo : user.photos)
				if (path.equals("/2/" + photo[0] + "_x.jpg"))
					respond(ex, 200, "image/png", png(Integer.parseInt(photo[0])));
		}
		if (ex.getResponseCode() < 0)
			respond(ex, 404, "text/plain", "no such image");
	}

	private static byte[] png(int width) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
