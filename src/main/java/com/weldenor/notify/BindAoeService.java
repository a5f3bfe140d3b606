/*
 * An unbound service that creates one ThreeNotify for the declared app id on its first start and
 * destroys it together with the service.
 */
package com.weldenor.notify;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cmcc.aoe.business.BusinessUtil;

/**
 * Brings the push back when the game is not running: started by RebindReceiver, it binds the AOE
 * service for the app id that the app declares, and keeps it until it is stopped.
 */
public class BindAoeService extends Service {
	private ThreeNotify notify;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeat starts reuse the existing client, so init runs once per service instance.
		if (notify == null) {
			notify = ThreeNotify.create(BusinessUtil.getUploadPackageName(this));
			notify.create(this);
		}
		// START_STICKY asks the system to recreate the service after it is killed, which runs this
		// method again with a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (notify != null) {
			notify.destroy();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; the service is used only through startService.
		return null;
	}
}
