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
		try {
			Logger.logError("IReceiverGetUserOauthrize", "IReceiverGetUserOauthrize result:" + resultJson);
			// Each missing optional field is passed as null; expandParams is whatever BaseReceiver
			// last parsed.
			if (success) {
				String rnd = resultJson.has("rnd") ? resultJson.getString("rnd") : null;
				String relaystate = resultJson.has("relaystate") ? resultJson.getString("relaystate") : null;
				String authlist = resultJson.has("authlist") ? resultJson.getString("authlist") : null;
				String appchname = resultJson.has("appchname") ? resultJson.getString("appchname") : null;
				
				callback.onResult(success, resultCode, desc, rnd, relaystate, authlist, appchname, expandParams);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Also reached when the success branch throws, including from the callback, which then
		// runs a second time.
		callback.onResult(false, resultCode, desc, null, null, null, null, null);
	}
}
