/*
 * verify rebuilds the base string from the map that allParams merges, and compares its HMAC-SHA1
 * with oauth_signature.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.scribe.model.OAuthConstants;
import org.scribe.services.HMACSha1SignatureService;
import org.scribe.utils.OAuthEncoder;

/**
 * OAuth 1.0a for the stand-ins of Flickr and Fitbit: collects a request's oauth_* parameters and
 * checks its HMAC-SHA1 signature.
 */
public final class OAuth1 {
	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** The request's parameters with those of an "Authorization: OAuth ..." header added. */
	public static Map<String, String> allParams(HttpExchange exchange, Map<String, String> requestParams) {
		Map<String, String> all = new TreeMap<String, String>(requestParams);
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = HEADER_PARAM.matcher(header);
			while (m.find())
				all.put(m.group(1), StandInServer.decode(m.group(2)));
		}
		return all;
	}

	/** True when oauth_signature signs the request with these secrets (tokenSecret "" for none). */
	public static boolean verify(HttpExchange exchange, Map<String, String> allParams, String consumerSecret, String tokenSecret) {
		String signature = allParams.get(OAuthConstants.SIGNATURE);
		if (signature == null || !"HMAC-SHA1".equals(allParams.get(OAuthConstants.SIGN_METHOD)))
			return false;
		StringBuilder normalized = new StringBuilder();
		Map<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : allParams.entrySet())
			if (!e.getKey().equals(OAuthConstants.SIGNATURE) && !e.getKey().equals("realm"))
				sorted.put(OAuthEncoder.encode(e.getKey()), OAuthEncoder.encode(e.getValue()));
		for (Map.Entry<String, String> e : sorted.entrySet())
			normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		// Unlike RFC 5849: either default port is dropped whatever the scheme, a name keeps one
		// value, timestamp and nonce go unchecked.
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":(80|443)$", "");
		String url = (exchange instanceof HttpsExchange ? "https://" : "http://") + host + exchange.getRequestURI().getRawPath();
		String base = exchange.getRequestMethod() + "&" + OAuthEncoder.encode(url) + "&" + OAuthEncoder.encode(normalized.toString());
		return signature.equals(new HMACSha1SignatureService().getSignature(base, consumerSecret, tokenSecret));
	}
}
