/*
 * Reports an authorization query to an OauthrizeCallback. On success it passes four optional JSON
 * strings plus expandParams; on failure it passes only the status code and description, with nulls
 * for the rest. The answered flag stops an exception thrown by the callback from causing a second,
 * failure call.
 */
package mail139.umcsdk.net.receiver;

import app.upload.UploadEntity;

import mail139.umcsdk.callback.OauthrizeCallback;
import mail139.umcsdk.core.Logger;

public class GetUserOauthReceiver extends BaseReceiver {
	
	private OauthrizeCallback callback;
	public GetUserOauthReceiver(OauthrizeCallback callback){
		this.callback = callback;
	}

	@Override
	public void onComplete(UploadEntity result) {
		super.onComplete(result);
		boolean answered = false;
		try {
			Logger.logError("IReceiverGetUserOauthrize", "IReceiverGetUserOauthrize result:" + resultJson);
			if (success) {
				// The has() checks make these four fields optional, so an absent key gives null
				// rather than an exception and the failure path.
				String rnd = resultJson.has("rnd") ? resultJson.getString("rnd") : null;
				String relaystate = resultJson.has("relaystate") ? resultJson.getString("relaystate") : null;
				String authlist = resultJson.has("authlist") ? resultJson.getString("authlist") : null;
				String appchname = resultJson.has("appchname") ? resultJson.getString("appchname") : null;
				
				answered = true;
				// expandParams comes from the base parse and is null when the response never
				// carried it.
				callback.onResult(success, resultCode, desc, rnd, relaystate, authlist, appchname, expandParams);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// the callback itself threw: it has had its answer
			if (answered) {
				return;
			}
		}
		
		// Also reached when the success branch throws before the callback.
		callback.onResult(false, resultCode, desc, null, null, null, null, null);
	}
}
