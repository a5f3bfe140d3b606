/*
 * Builds a verify.do request carrying appid, appkey, rnd and applyid, handing the endpoint and
 * listener to the OauthResponse constructor.
 */
package mail139.umcsdk.net;

import app.upload.UploadListener;

/**
 * Verifies an app and asks for the user's authorizable info.
 */
public class VerifyRequest extends OauthResponse {
	public VerifyRequest(String appId, String appKey, String rnd, String applyId, UploadListener listener) {
		super("verify.do", listener);
		params.put("appid", appId);
		params.put("appkey", appKey);
		params.put("rnd", rnd);
		params.put("applyid", applyId);
	}
}
