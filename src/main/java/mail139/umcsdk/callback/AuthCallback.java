/*
 * Reports a login or logoff outcome with a code, a description and any extra result values by
 * name.
 */
package mail139.umcsdk.callback;

import java.util.Map;

/**
 * Result of a login or logoff request; "000" is success.
 */
public interface AuthCallback {
	void onResult(boolean success, String resultCode, String desc, Map<String, String> resultMap);
}
