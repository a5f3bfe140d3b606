/*
 * Reports the success flag, result code and description of the code request.
 */
package mail139.umcsdk.callback;

/**
 * Result of the SMS code request.
 */
public interface OauthCallback {
	void onResult(boolean success, String resultCode, String desc);
}
