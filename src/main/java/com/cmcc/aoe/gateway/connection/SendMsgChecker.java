/*
 * Watches StatusHolder.SendQueue for entries whose deadline passes. It takes each pending message
 * and sleeps until its deadline; if the entry is still queued, it reports the send to its app as
 * failed and removes it. With the queue empty it blocks in await, and stopChecking only takes
 * effect when the outer loop comes round again.
 */
package com.cmcc.aoe.gateway.connection;

import android.content.Context;
import android.os.RemoteException;

import com.cmcc.aoe.data.AoeTask;
import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.ds.PendingMessage;
import com.cmcc.aoe.ds.StatusHolder;
import com.cmcc.aoe.util.Log;

public final class SendMsgChecker extends Thread {

	private Context context = null;
	private boolean running = true;

	public SendMsgChecker(Context context) {
		this.context = context;
	}

	public final void run() {
		while (running) {

			while (StatusHolder.SendQueue.size() > 0) {

				if (StatusHolder.SendQueue.isFull()) {
					Log.showTestInfo("SendMsgCheckerTimeOut",
							" send queue full 500");
				}

				PendingMessage pm = StatusHolder.SendQueue.take();
				// deadline holds epoch milliseconds as text, so one 5000 ms ahead of now gives a
				// 5000 ms sleep. A passed deadline gives a negative value that Thread.sleep
				// rejects with IllegalArgumentException; the second catch absorbs it, so the check
				// runs at once.
				long wait = Long.parseLong(pm.deadline)
						- System.currentTimeMillis();
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					// an interrupt ends the thread, as it does while waiting for the queue
					running = false;
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Entries gone from the queue by the time the sleep ends count as answered and are
				// skipped.
				if (StatusHolder.SendQueue.contents().contains(pm)) {
					AoeTask task = pm.task;
					// Entries with this app id are removed by key and reported with the id carried
					// in their data, without the timeout log.
					if (task.getAppId().equals("999999999998")) {
						StatusHolder.SendQueue.removeByKey(pm.key);
						String id = new String(task.getData());
						BusinessUtil.notifyAppResult(context, id);
						continue;
					}
					Log.showTestInfo("SendMsgCheckerTimeOut", "type:" + task.getType()
							+ "  appid:" + task.getAppId() + " send time out");

					// The type gets a FAILED suffix; if that notify throws RemoteException, the
					// longer overload is called with the bare type.
					try {
						BusinessUtil.notifyAppResult(this.context,
								task.getAppId(), task.getType() + "FAILED",
								task.getData(), null);
					} catch (RemoteException e) {
						BusinessUtil.notifyAppResult(this.context,
								task.getAppId(), task.getType(),
								task.getData(), null, null, null, null);
					}
					StatusHolder.SendQueue.remove(pm);
				}
			}

			try {
				// An interrupt while waiting ends the loop.
				StatusHolder.SendQueue.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}

		}

		running = false;
	}

	public final void stopChecking() {
		running = false;
	}

}
