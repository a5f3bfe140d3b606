/*
 * Forwards only the parsed status, result code and description to an OauthCallback.
 */
package mail139.umcsdk.net.receiver;

import app.upload.UploadEntity;

import mail139.umcsdk.callback.OauthCallback;

public class MessageReceiver extends BaseReceiver {
	OauthCallback callback;
	public MessageReceiver(OauthCallback callback){
		this.callback = callback;
	}

	@Override
	public void onComplete(UploadEntity result) {
		super.onComplete(result);
		// Called once whatever the outcome; on a fresh receiver a null JSON body gives success
		// false and a null code.
		callback.onResult(success, resultCode, desc);
	}

}
