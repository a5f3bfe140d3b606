/*
 * Base of the UMC open API requests, built on UploadEntity. The method name serves as both type
 * and name. prepare calls reset to clear the previous answer, size, state and headers, then
 * rebuilds the URL from UrlConfig.openApiUrl on each send. Subclasses fill params, which reset
 * leaves alone.
 */
package mail139.umcsdk.net;

import app.upload.UploadEntity;
import app.upload.UploadListener;

import mail139.umcsdk.core.UrlConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the UMC open API: its form parameters go to UrlConfig.openApiUrl + the method, and
 * the JSON answer is kept in receiverData. It can be sent again: prepare starts it afresh.
 */
public abstract class OauthResponse extends UploadEntity {
	private final String method;

	protected OauthResponse(String method, UploadListener listener) {
		super(listener);
		this.method = method;
	}

	@Override
	public String getType() {
		return method;
	}

	/** Nothing to set up before the maps exist: prepare starts each send afresh. */
	@Override
	protected void initialize() {
	}

	@Override
	protected void prepare() {
		reset();
		name = method;
		// The base URL is read at send time, so a change to UrlConfig.openApiUrl applies from the
		// next send; for LoginRequest the method login.do is appended.
		url = UrlConfig.openApiUrl + method;
	}

	@Override
	public void reset() {
		receiverData = null;
		size = 0;
		// WAIT is the state a fresh request starts in.
		state = "WAIT";
		headers.clear();
	}

	/**
	 * The answer as JSON; null without an answer or when it is not JSON.
	 */
	public JSONObject getJsonObject() {
		if (receiverData == null) {
			return null;
		}
		try {
			// An answer that is not a JSON object, such as an array or an error page, gives null.
			return new JSONObject(receiverData);
		} catch (JSONException e) {
			return null;
		}
	}
}
