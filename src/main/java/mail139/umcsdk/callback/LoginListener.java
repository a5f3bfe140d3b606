/*
 * Two outcomes: onSuccess carries the mobile number and SMS code, and onFailure carries only a
 * result code.
 */
package mail139.umcsdk.callback;

/**
 * Result of the SMS step of the free login: the code received, or a failure.
 */
public interface LoginListener {
	void onSuccess(boolean success, String resultCode, String mobileNumber, String smsCode);

	void onFailure(String resultCode);
}
