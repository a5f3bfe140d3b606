/*
 * Sends one DNS lookup REG for an AoiGwInfoGetter on its own thread and counts the run in
 * AoiGwInfoGetter.runCount. The REG carries the LID and, when the IMSI is a mobile number, that
 * IMSI with user type Mobile; otherwise it has no IMSI and type NoneNumber. Either way a dnsreg
 * task is reset and saved first, and the owner's dnsWorker is replaced by a new timeout thread
 * watching that task.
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

final class CountedInfoGetterThread extends Thread {

	private AoiGwInfoGetter owner = null;
	
	CountedInfoGetterThread (AoiGwInfoGetter o)
	{
		owner = o;
	}
	
	public final void run() {
		
		try {
			// The count rises before any work, so it includes runs that fail later.
			AoiGwInfoGetter.runCount++;
			//collect imsi
			String imsi = BusinessUtil.getImsi(owner.context);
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
				try {
					owner.sendRequest(reg, -1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The old worker is interrupted before the new one starts, so the owner holds one
				// current timeout thread.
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
			
		} catch (Exception e) {
			// Any exception, including one from the task store or the factory, is printed and ends
			// the run; no retry is made here.
			e.printStackTrace();
		}

	}
}
