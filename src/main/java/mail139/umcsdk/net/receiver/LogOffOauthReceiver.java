/*
 * Reports a log-off response to an AuthCallback. It sends a map holding only rnd on success and a
 * null map on failure. The answered flag keeps a throwing callback from being called again with a
 * failure.
 */
package mail139.umcsdk.net.receiver;

import java.util.HashMap;
import java.util.Map;

import app.upload.UploadEntity;

import mail139.umcsdk.callback.AuthCallback;
import mail139.umcsdk.core.Logger;

public class LogOffOauthReceiver extends BaseReceiver {
	
	private AuthCallback callback;
	public LogOffOauthReceiver(AuthCallback callback){
		this.callback = callback;
	}

	@Override
	public void onComplete(UploadEntity result) {
		super.onComplete(result);
		boolean answered = false;
		try {
			Logger.logError("IReceiverLogOffOauthrize", "IReceiverLogOffOauthrize result:" + resultJson);
			if (success) {
				// rnd is optional: if absent, the map still holds the key rnd, mapped to null.
				String rnd = resultJson.has("rnd") ? resultJson.getString("rnd") : null;
				Map<String, String> map = new HashMap<String, String>();
				map.put("rnd", rnd);
				
				answered = true;
				callback.onResult(success, resultCode, desc, map);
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
		callback.onResult(false, resultCode, desc, null);
	}
}
