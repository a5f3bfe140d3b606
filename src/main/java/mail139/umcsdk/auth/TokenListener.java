/*
 * A callback with one method that receives the result object of a token operation.
 */
package mail139.umcsdk.auth;

import org.json.JSONObject;

/**
 * Receives the JSON result of a login, authorization or logoff.
 */
public interface TokenListener {
	void onGetTokenComplete(JSONObject result);
}
