/*
 * Builds a getSmsCode.do request carrying the mobile number as its only parameter, msisdn.
 */
package mail139.umcsdk.net;

import app.upload.UploadListener;

/**
 * Asks the server to send an SMS verification code to a mobile number.
 */
public class SmsCodeRequest extends OauthResponse {
	public SmsCodeRequest(String mobile, UploadListener listener) {
		super("getSmsCode.do", listener);
		params.put("msisdn", mobile);
	}
}
