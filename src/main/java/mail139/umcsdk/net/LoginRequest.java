/*
 * An open API request to login.do that carries the app id, login type, auth code, IMSI and IMEI as
 * form parameters.
 */
package mail139.umcsdk.net;

import app.upload.UploadListener;

/**
 * Logs the SIM's user in: login type "1" through the WAP gateway (auth code "000"), "2" with the
 * SMS code received.
 */
public class LoginRequest extends OauthResponse {
	public LoginRequest(String appId, String loginType, String authCode, String imsi, String imei,
			UploadListener listener) {
		super("login.do", listener);
		// params is inherited. These values are set once here and kept across resends, because
		// reset clears only the headers and the answer.
		params.put("appid", appId);
		params.put("logintype", loginType);
		params.put("authcode", authCode);
		params.put("imsi", imsi);
		params.put("imei", imei);
	}
}
