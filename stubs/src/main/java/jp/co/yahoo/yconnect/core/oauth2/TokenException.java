package jp.co.yahoo.yconnect.core.oauth2;

/**
 * Stand-in for the YConnect sign-in SDK's TokenException: the token endpoint refused a request
 * or could not be asked.
 */
public class TokenException extends Exception {
	public TokenException(String message) {
		super(message);
	}
}
