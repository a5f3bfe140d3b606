/*
 * Fetches the gateway passkey. startSession records a passkeyreg task, sends a PASS request
 * carrying the LID and a fresh message sequence, and starts a timeout thread watching that task.
 * Replies are handled by the GwPasskeyMessageProcessor.
 */
package com.cmcc.aoe.gateway.connection;

import android.content.Context;

import com.cmcc.aoe.data.AoeTask;
import com.cmcc.aoe.data.TaskStore;
import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.listener.ConnectionListener;
import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.thread.ThreadName;
import com.cmcc.aoe.thread.ThreadRegistry;
import com.cmcc.aoe.processor.GwPasskeyMessageProcessor;
import com.leadtone.gegw.aoi.protocol.PASS;
import com.leadtone.gegw.aoi.protocol.factory.BaseFactory;

public final class AoiGwPasskeyGetter extends BaseGwConnection {

	private TimeoutCheckThread worker;
	
	public AoiGwPasskeyGetter(ConnectionListener listener, Context context) {
		super(listener, context);
		processor = new GwPasskeyMessageProcessor(this);
	}

	@Override
	protected final void bindThreadName() {
		ThreadRegistry.bind(Thread.currentThread(),
				ThreadName.EAoiGwPasskeyGetter);

	}

	@Override
	protected final void startSession() {
		
		AoeTask task = new AoeTask();
		task.setType("passkeyreg");
		task.setTime(BusinessUtil.getTimestamp());
		// Earlier passkeyreg tasks are reset before this one is saved with the current timestamp.
		TaskStore.getInstance(this.context).resetByType("passkeyreg");
		TaskStore.getInstance(this.context).save(task);
		
		PASS sendpass = new PASS();
		sendpass.setID("LID=" + AoiPushSetting.readLid(this.context));
		sendpass.setMSEQ(BaseFactory.getM_SEQ());
		
		try
		{
			// The request uses a 10000 timeout; a failure is only printed, and the timeout thread
			// is started anyway.
			this.sendRequest(sendpass, 10000);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Any timeout thread from an earlier session is interrupted and replaced, so only the
		// newest request's task is watched.
		if(worker != null)
		{
			worker.interrupt();
			worker = null;
		}
		worker = new TimeoutCheckThread(this.context);
		worker.setTask(task);
		worker.start();
	}

	@Override
	protected final void onStop() {

	}
	
	public final boolean send(String ip, int port) {
		// Unlike the other two connections here, it passes true as the third argument.
		return send(ip, port, true);
	}

}
