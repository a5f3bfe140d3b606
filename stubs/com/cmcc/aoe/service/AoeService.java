// Stand-in for the AOE push service, which is another app: it speaks the Messenger protocol of the
// push client (in: 1 register, 30 app package, 7 post data; out: 2 token, 5 push, 8 post reply,
// 25 unregistered), announces itself with ServiceRestartDone when started, and logs the reports and
// receipts that apps broadcast to it. No push gateway is reached: a message goes out when push() is
// called.
package com.cmcc.aoe.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.data.AoeVersion;
import com.cmcc.aoe.receipt.PushReceipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AoeService extends Service {
	public static final int VERSION_ID = 1;
	private static final String TAG = "AoeService";
	private final Map<String, Messenger> clients = new HashMap<String, Messenger>();
	private final List<Intent> received = new ArrayList<Intent>();
	private int refusal;
	private int msgCount;
	private boolean running;

	private final Messenger messenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String appid = msg.getData().getString("appid");
			Bundle reply = new Bundle();
			switch (msg.what) {
			case 1:
				Log.d(TAG, "register " + appid);
				if (refusal != 0 || appid == null) {
					reply.putInt("errorCode", refusal != 0 ? refusal : 400);
				} else {
					clients.put(appid, msg.replyTo);
					reply.putInt("errorCode", 200);
					reply.putString("token", UUID.nameUUIDFromBytes(appid.getBytes()).toString());
				}
				send(msg.replyTo, 2, reply);
				break;
			case 30:
				Log.d(TAG, "app " + appid + " package " + msg.getData().getString("package"));
				break;
			case 7:
				byte[] data = msg.getData().getByteArray("postData");
				Log.d(TAG, "post from " + appid + ": " + new String(data));
				reply.putInt("errorCode", clients.containsKey(appid) ? 200 : 404);
				reply.putByteArray("postData", ("received " + data.length + " bytes").getBytes());
				send(msg.replyTo, 8, reply);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	});

	private final BroadcastReceiver reports = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
			Log.d(TAG, "received " + intent.getAction() + " " + intent.getExtras());
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter("com.cmcc.aoe.business.report");
		filter.addAction(PushReceipt.ACTION_RECEIPT);
		registerReceiver(reports, filter);
	}

	/** Announces the service once it runs; later starts find it running. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!running) {
			running = true;
			announce();
		}
		return START_STICKY;
	}

	/** As after a restart: registrations are forgotten and the service announces itself again. */
	public void restart() {
		clients.clear();
		announce();
	}

	private void announce() {
		Intent done = new Intent("com.cmcc.aoe.service.ServiceRestartDone");
		done.putExtra("rebind_aoe_version", new AoeVersion(VERSION_ID, BusinessUtil.AOE_PACKAGE,
				AoeService.class.getName()));
		sendBroadcast(done);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(reports);
		super.onDestroy();
	}

	/** Registrations from now on are answered with this error code; 0 accepts them again. */
	public void refuseRegistrations(int errorCode) {
		refusal = errorCode;
	}

	/** Pushes a message to a registered app; false when the app has not registered. */
	public boolean push(String appid, String taskId, int pushType, String notifyData) {
		Messenger client = clients.get(appid);
		if (client == null) {
			return false;
		}
		Bundle data = new Bundle();
		data.putInt("errorCode", 200);
		data.putString("appid", appid);
		data.putInt("PushType", pushType);
		data.putString("PushProperty", taskId == null ? "{}" : "{\"taskId\":\"" + taskId + "\"}");
		data.putString("msgId", "msg" + (++msgCount));
		data.putString("taskId", taskId);
		data.putString("notifyData", notifyData);
		return send(client, 5, data);
	}

	/** Ends an app's registration and tells it so. */
	public boolean unregister(String appid) {
		Messenger client = clients.remove(appid);
		Bundle data = new Bundle();
		data.putInt("errorCode", 0);
		return client != null && send(client, 25, data);
	}

	/** The report and receipt broadcasts received so far. */
	public List<Intent> getReceived() {
		return received;
	}

	private boolean send(Messenger to, int what, Bundle data) {
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		try {
			to.send(msg);
			return true;
		} catch (RemoteException e) {
			Log.e(TAG, "client gone", e);
			return false;
		}
	}
}
