/*
 * Turns an active-login response into an AuthCallback result. On success it copies five JSON
 * fields into a string map. Otherwise, or when any of those fields is missing, it reports failure
 * with a null map.
 */
package mail139.umcsdk.net.receiver;

import java.util.HashMap;
import java.util.Map;

import app.upload.UploadEntity;

import mail139.umcsdk.callback.AuthCallback;
import mail139.umcsdk.core.Logger;

public class ActiveLoginReceiver extends BaseReceiver {
	
	private AuthCallback callback;
	public ActiveLoginReceiver(AuthCallback callback){
		this.callback = callback;
	}

	@Override
	public void onComplete(UploadEntity result) {
		super.onComplete(result);
		try {
			Logger.logError("IReceiverActiveLogin", "IReceiverActiveLogin result:" + resultJson);
			if (success) {
				Map<String, String> map = new HashMap<String, String>();
				// getString throws when a key is absent, so a successful response that lacks any
				// of these fields falls through to the failure call below.
				map.put("rnd", resultJson.getString("rnd"));
				// The map's userid entry is read from the response's identid field.
				map.put("userid", resultJson.getString("identid"));
				map.put("mobilenumber", resultJson.getString("mobilenumber"));
				map.put("expiretime", resultJson.getString("expiretime"));
				map.put("logintime", resultJson.getString("logintime"));
				
				callback.onResult(success, resultCode, desc, map);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		callback.onResult(false, resultCode, desc, null);
	}

}
