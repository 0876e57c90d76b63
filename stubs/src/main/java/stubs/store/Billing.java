package stubs.store;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which the Cybozu purchase check asks
 * (Utilities.cybozuExpiryCheckAndDelete). No store can be reached here, so nothing is paid:
 * every product answers unpaid until a test itself calls setPaid.
 */
public final class Billing {
	private static final Set<String> paid = new HashSet<String>();

	private Billing() {
	}

	/** True while the product is purchased and current. */
	public static synchronized boolean isPaid(String productId) {
		return paid.contains(productId);
	}

	/** Only for tests: the purchase (or its end) a test makes itself. */
	public static synchronized void setPaid(String productId, boolean isPaid) {
		if (isPaid)
			paid.add(productId);
		else
			paid.remove(productId);
	}
}
