package com.weldenor.slly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.service.AoeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the Android system's part for the app under Robolectric: the AOE push service app is
 * installed (its service can be bound), started services are started, and queued messages and
 * broadcasts are delivered.
 */
public final class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	private final ServiceController<AoeService> pushController = Robolectric
			.buildService(AoeService.class).create();
	public final AoeService push = pushController.get();
	private int startId;

	public Host() {
		Intent bind = new Intent();
		bind.setClassName(BusinessUtil.AOE_PACKAGE, BusinessUtil.AOE_SERVICE);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(BusinessUtil.AOE_PACKAGE, BusinessUtil.AOE_SERVICE),
				push.onBind(bind));
	}

	/** Runs what is queued, starting each service asked for, until nothing is left. */
	public void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			start(next);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		String className = intent.getComponent().getClassName();
		if (className.equals(BusinessUtil.AOE_SERVICE)) {
			pushController.withIntent(intent).startCommand(0, ++startId);
			return;
		}
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
			Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			System.out.println("no service " + className);
		}
	}
}
