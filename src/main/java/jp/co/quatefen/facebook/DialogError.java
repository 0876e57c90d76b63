package jp.co.quatefen.facebook;

/**
 * The sign-in dialog's page failed to load.
 */
public class DialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public DialogError(String description, int errorCode, String failingUrl) {
		super(description + " (" + errorCode + "): " + failingUrl);
	}
}
