/*
 * Does for StatusHolder.SentQueue what SendMsgChecker does for the send queue: it sleeps until
 * each pending message's deadline and treats the entry as timed out if it is still queued. A
 * timeout also moves the business status from AOI_GW_DATA_CONNECTION_OPEN to AOI_GW_REG_TIMEOUT,
 * then notifies the app with a FAILED result and removes the entry.
 */
package com.cmcc.aoe.gateway.connection;

import android.content.Context;
import android.os.RemoteException;

import com.cmcc.aoe.data.AoeTask;
import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.ds.BusinessStatus;
import com.cmcc.aoe.ds.PendingMessage;
import com.cmcc.aoe.ds.StatusHolder;
import com.cmcc.aoe.util.Log;

public final class SentMsgChecker extends Thread {

	private Context context = null;
	private boolean running = true;

	public SentMsgChecker(Context context) {
		this.context = context;
	}

	public final void run() {
		while (running) {
			while (StatusHolder.SentQueue.size() > 0) {
				if (StatusHolder.SentQueue.isFull()) {
					Log.showTestInfo("SentMsgCheckerTimeOut",
							" sent queue full 500");
				}
				PendingMessage pm = StatusHolder.SentQueue.take();

				// Epoch milliseconds as text minus now. A passed deadline makes Thread.sleep throw
				// IllegalArgumentException, which the second catch absorbs so the check follows at
				// once.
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
				// If the entry is still listed after the wait, no answer arrived in time;
				// otherwise it is skipped.
				if (StatusHolder.SentQueue.contents().contains(pm)) {
					AoeTask task = pm.task;

					// Entries with this one app id are removed by key and reported with their data
					// as the id; they neither log a timeout nor change the status.
					if (task.getAppId().equals("999999999998")) {
						StatusHolder.SentQueue.removeByKey(pm.key);
						String id = new String(task.getData());
						BusinessUtil.notifyAppResult(context, id);
						continue;
					}
					Log.showTestInfo("SentMsgCheckerTimeOut", "type:" + task.getType()
							+ "appid:" + task.getAppId() + " sent time out");

					// Only the open-connection status is downgraded; any other status is left as
					// it is.
					if (StatusHolder.StatusNotifier.getInstance().getStatus() == BusinessStatus.AOI_GW_DATA_CONNECTION_OPEN) {
						StatusHolder.StatusNotifier.setStatus(
								BusinessStatus.AOI_GW_REG_TIMEOUT);
					}
					try {
						// Tries the FAILED-suffixed result first and falls back to the longer
						// overload with the bare type on RemoteException.
						BusinessUtil.notifyAppResult(this.context,
								task.getAppId(), task.getType() + "FAILED",
								task.getData(), null);
					} catch (RemoteException e) {
						BusinessUtil.notifyAppResult(this.context,
								task.getAppId(), task.getType(),
								task.getData(), null, null, null, null);
					}
					StatusHolder.SentQueue.remove(pm);
				}
			}
			try {
				// With the queue drained, the thread blocks here; an interrupt ends it.
				StatusHolder.SentQueue.await();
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
