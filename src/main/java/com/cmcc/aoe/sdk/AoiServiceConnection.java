/*
 * Handles the binding to the push service. On connect it wraps the binder in a Messenger shared
 * through sdk.service, then sends a register message and a second message carrying the package
 * name, both with replyTo set so answers reach AoiMessageHandler. On disconnect it clears
 * sdk.service so postData stops sending.
 */
package com.cmcc.aoe.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

final class AoiServiceConnection implements ServiceConnection{
	
	private AoiSDK sdk;
	
	AoiServiceConnection(AoiSDK sdk){
		this.sdk = sdk;
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// Stored before sending, so that postData and unbindService see the live connection.
		sdk.service = new Messenger(service);
				
		try{
			Message registerMessage = Message.obtain(null, 1, 0, 0);
			Bundle data = new Bundle();
			data.putString("appid", sdk.appId);
			registerMessage.replyTo = sdk.replyMessenger;
			registerMessage.setData(data);
			sdk.service.send(registerMessage);
			
			
			//add call msg
			Bundle msgData = new Bundle();
			msgData.putString("appid", sdk.appId);
			msgData.putString("package", sdk.context.getPackageName());
			// Sent only after the register message, in the same try, so a failed first send skips
			// this one.
			Message msg = Message.obtain(null, 30, 0, 0);
			msg.replyTo = sdk.replyMessenger;
			msg.setData(msgData);
			sdk.service.send(msg);
		}catch(RemoteException e){
			e.printStackTrace();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		sdk.service = null;
	}
}
