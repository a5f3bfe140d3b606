/*
 * Reports the verify outcome and the values returned with it, each as text.
 */
package mail139.umcsdk.callback;

/**
 * Result of the verify request: the user's authorizable info.
 */
public interface OauthrizeCallback {
	void onResult(boolean success, String resultCode, String desc, String rnd, String relaystate,
			String authlist, String appchname, String expandparams);
}
