package jp.co.quatefen.facebook;

/**
 * An error that the Graph API or the sign-in dialog reported.
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
