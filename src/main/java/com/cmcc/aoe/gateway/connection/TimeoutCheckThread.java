/*
 * Sleeps until a task's stored deadline, then checks whether a task of that type is still in the
 * task store. If it is, the task is removed and the timeout status for its type is raised on the
 * notifier. For a heartbeat task, it either sends the next heartbeat or reports the gateway as
 * timed out. setTask must be called before the thread is started.
 */
package com.cmcc.aoe.gateway.connection;

import android.content.Context;

import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.data.AoeTask;
import com.cmcc.aoe.data.TaskStore;
import com.cmcc.aoe.ds.BusinessStatus;
import com.cmcc.aoe.ds.StatusNotifier;
import com.cmcc.aoe.util.Log;

public final class TimeoutCheckThread extends Thread {
	private Context context;
	private AoiGwConnection heartbeatListener = null;
	private AoeTask task = null;

	public TimeoutCheckThread(Context context) {
		this.context = context;
	}

	/**
	 * Must be called before start, because run reads this task's deadline and type.
	 */
	public final void setTask(AoeTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		// The deadline is compared with the wall clock in milliseconds. For example, a deadline
		// 5000 ms ahead sleeps 5000 ms, while one already passed returns without acting. An
		// interrupt also ends the check.
		final long taskTime = Long.parseLong(this.task.getTimeoutTime());
		final long currentTime = System.currentTimeMillis();
		long delay = taskTime - currentTime;
		
		Log.w("TimeoutChecker", "CheckThread sleep time is " + delay + " AoeTask type is:" + this.task.getType());
		
		if (delay <= 0) {
			Log.w("TimeoutChecker", "CheckThread sleep time < 0 ");
			return;
		}
		
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}

		// The store is read again by type after the sleep; if no such task is stored anymore,
		// nothing is raised.
		final AoeTask task = TaskStore.getInstance(this.context).getTask(this.task.getType());
		
		if (task == null) {
			Log.w("TimeoutChecker", "CheckThread no time out AoeTask type is:" + this.task.getType());
			return;
		}

		final String taskType = task.getType();
		// The task is removed before notifying, so another checker for the same type finds nothing
		// and does not raise it again.
		TaskStore.getInstance(context).removeTask(taskType);
		
		if ("dnsreg".equals(taskType)) {
			StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_DNS_REG_TIMEOUT);
			Log.showTestInfo("TimeoutChecker", "AOI_DNS_REGING time out");
		} else if ("passkeyreg".equals(taskType)) {
			StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_PASSKEY_GET_TIMEOUT);
			Log.showTestInfo("TimeoutChecker", "AOI_PASSKEY_GETTING time out");
		} else if ("reg".equals(taskType)) {
			// A registration timeout is not raised if the connection has already opened.
			if (StatusNotifier.instance.getCurrentEvent().getBusinessStatus() != BusinessStatus.AOI_GW_DATA_CONNECTION_OPEN) {
				StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_GW_REG_TIMEOUT);
			}
			Log.showTestInfo("TimeoutChecker", "All reg time out");
		} else if ("heart".equals(taskType)) {
			// If the heartbeat time check passes, the next heartbeat is sent. Otherwise an open
			// connection is reported as a gateway timeout.
			if (BusinessUtil.checkHeartbeatTime(BusinessUtil.getHeartbeatTime(this.context), this.context)) {
				heartbeatListener = AoiGwConnection.instance;
				if (heartbeatListener != null) {
					heartbeatListener.sendHeartBeat();
				}
			} else {
				if (StatusNotifier.instance.getCurrentEvent().getBusinessStatus() == BusinessStatus.AOI_GW_DATA_CONNECTION_OPEN) {
					StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_GW_REG_TIMEOUT);
				}
			}
			Log.showTestInfo("TimeoutChecker", "Heart time out");
		}
	}
}
