/*
 * Sends the first DNS lookup REG for an AoiGwInfoGetter when its session starts, on a separate
 * thread so startSession returns at once. It builds the same request as CountedInfoGetterThread,
 * with the IMSI and Mobile type only for a mobile number. It then resets and saves a dnsreg task
 * and replaces the owner's dnsWorker with a timeout thread for it, but it leaves runCount
 * untouched.
 */
package com.cmcc.aoe.gateway.connection;

import com.cmcc.aoe.data.AoeTask;
import com.cmcc.aoe.data.TaskStore;
import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.util.Log;
import com.leadtone.gegw.aoi.protocol.REG;
import com.leadtone.gegw.aoi.protocol.UserType;
import com.leadtone.gegw.aoi.protocol.factory.RegFactory;

final class InfoGetterStartThread extends Thread {

	private AoiGwInfoGetter owner = null;
	
	InfoGetterStartThread (AoiGwInfoGetter o)
	{
		owner = o;
	}
	
	public final void run() {
		
		//collect imsi
		String imsi = BusinessUtil.getImsi(owner.context);
		// Without a mobile number, the REG gets a null IMSI and user type NoneNumber and is
		// logged.
		if(BusinessUtil.isMobileNumber(imsi, owner.context))
		{
			AoeTask task = new AoeTask();
			task.setType("dnsreg");
			task.setTime(BusinessUtil.getTimestamp());
			TaskStore.getInstance(owner.context).resetByType("dnsreg");
			TaskStore.getInstance(owner.context).save(task);	
			
			REG reg = RegFactory.getClientToAoiDNS(
					AoiPushSetting.readLid(owner.context), BusinessUtil.getImsi(owner.context));
			reg.setUserType(UserType.Mobile);
			// Only the send is guarded; an exception from the task store or the factory ends this
			// thread uncaught.
			try {
				owner.sendRequest(reg, -1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The previous timeout thread is interrupted and dropped before the new one starts.
			if(owner.dnsWorker != null)
			{
				owner.dnsWorker.interrupt();
				owner.dnsWorker = null;
			}
			
			owner.dnsWorker = new TimeoutCheckThread(owner.context);
			owner.dnsWorker.setTask(task);
			owner.dnsWorker.start();
		}
		else
		{
			AoeTask task = new AoeTask();
			task.setType("dnsreg");
			task.setTime(BusinessUtil.getTimestamp());
			TaskStore.getInstance(owner.context).resetByType("dnsreg");
			TaskStore.getInstance(owner.context).save(task);		
			
			REG reg = RegFactory.getClientToAoiDNS(
					AoiPushSetting.readLid(owner.context), null);
			reg.setUserType(UserType.NoneNumber);
			Log.i("AoiGwInfoGetter", "sendreginfonocard:"+reg.toString());
			try {
				owner.sendRequest(reg, -1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(owner.dnsWorker != null)
			{
				owner.dnsWorker.interrupt();
				owner.dnsWorker = null;
			}
			
			owner.dnsWorker = new TimeoutCheckThread(owner.context);
			owner.dnsWorker.setTask(task);
			owner.dnsWorker.start();
		}
		
		
	}
}
