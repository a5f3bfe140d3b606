/*
 * Builds a query.do request with appid and userid parameters, passing the listener to the
 * OauthResponse constructor.
 */
package mail139.umcsdk.net;

import app.upload.UploadListener;

/**
 * Revokes a user's credential for an app.
 */
public class QueryRequest extends OauthResponse {
	public QueryRequest(String appId, String userId, UploadListener listener) {
		super("query.do", listener);
		params.put("appid", appId);
		params.put("userid", userId);
	}
}
