/*
 * Parses the status fields shared by every JSON response into protected state, which subclasses
 * read after calling super.onComplete.
 */
package mail139.umcsdk.net.receiver;

import mail139.umcsdk.net.OauthResponse;

import app.upload.UploadEntity;
import app.upload.UploadListener;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseReceiver implements UploadListener {

	JSONObject resultJson;
	protected String resultCode;
	protected boolean success;
	protected String desc = "";
	protected String expandParams;

	@Override
	public void onComplete(UploadEntity result) {
		// Every result is cast to OauthResponse, so any other UploadEntity type throws
		// ClassCastException here.
		JSONObject jsonObject = ((OauthResponse) result).getJsonObject();

		// Stored before parsing, so subclasses still see the raw JSON when reading resultcode
		// fails.
		resultJson = jsonObject;
		try {
			if (jsonObject != null) {
				resultCode = jsonObject.getString("resultcode");
				// "000" marks a successful request
				success = "000".equals(resultCode);
				if (jsonObject.has("desc"))
					desc = resultJson.getString("desc");
				else
					desc = "";
				// Unlike desc, expandParams is not reset when the key is absent, so it keeps any
				// earlier value.
				if (jsonObject.has("expandparams"))
					expandParams = resultJson.getString("expandparams");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
