/*
 * Keeps the long-lived, passkey-encrypted gateway session. startSession builds and sends a REG
 * registration and arms a repeating retry alarm. onDataReceived decrypts and parses incoming
 * bytes, hands each message to the LongIpPushMessageProcessor and sends back any reply. Every
 * outgoing message goes through sendMessage, which requires the connected state and encodes with
 * the stored passkey and LID. Received traffic reschedules a repeating heartbeat alarm, and the
 * stop methods cancel the heartbeat and retry alarms; parsing, sending and the state checks all
 * synchronize on the inherited state object.
 */
package com.cmcc.aoe.gateway.connection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cmcc.aoe.data.AoeTask;
import com.cmcc.aoe.data.BusinessItem;
import com.cmcc.aoe.data.ServiceInfo;
import com.cmcc.aoe.data.ServiceStore;
import com.cmcc.aoe.data.TaskStore;
import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.listener.ConnectionListener;
import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.thread.ThreadName;
import com.cmcc.aoe.thread.ThreadRegistry;
import com.cmcc.aoe.processor.LongIpPushMessageProcessor;
import com.cmcc.aoe.processor.UserAgentProvider;
import com.cmcc.aoe.util.DeviceIdentity;
import com.cmcc.aoe.util.Log;
import com.leadtone.gegw.aoi.exception.AOIException;
import com.leadtone.gegw.aoi.exception.AOIProtocolException;
import com.leadtone.gegw.aoi.parser.CodingBufferedMessageParser;
import com.leadtone.gegw.aoi.parser.DecodingBufferedMessageParser;
import com.leadtone.gegw.aoi.protocol.IAoiMessage;
import com.leadtone.gegw.aoi.protocol.REG;
import com.leadtone.gegw.aoi.protocol.StatusCode;
import com.leadtone.gegw.aoi.protocol.UserType;
import com.leadtone.gegw.aoi.protocol.factory.BaseFactory;
import com.leadtone.gegw.aoi.protocol.factory.UserAgent;
import com.leadtone.gegw.aoi.util.ByteUtil;

import java.util.List;

public final class AoiGwConnection extends BaseGwConnection {
	
	/**
	 * Points at the most recently constructed connection, since each constructor call overwrites
	 * it.
	 */
	public static AoiGwConnection instance = null;
	
	/**
	 * Outer framing parser, recreated in each startSession so bytes buffered in an earlier session
	 * are not carried into the next.
	 */
	private DecodingBufferedMessageParser parser = null;
	
	/**
	 * Hex text read once at construction; it is turned into key bytes on every encode and every
	 * decode.
	 */
	private String passkey = null;
	
	private AlarmManager heartBeatAlarm = null;
	private PendingIntent heartBeatIntent = null;
	/**
	 * In milliseconds; startHeartBeat recomputes it from settings before scheduling, so this
	 * initial value is only held until then.
	 */
	private long heartBeatInterval = 590000;
	
	/**
	 * Public and not assigned in this class; stopHeartRegister cancels only once both this and
	 * heartRegisterIntent have been set.
	 */
	public AlarmManager heartRegisterAlarm = null;
	public PendingIntent heartRegisterIntent = null;
	public long heartBeatMargin = 10000;
	private AlarmManager regAlarm = null;
	private PendingIntent regIntent = null;
	/**
	 * In milliseconds; it keeps the last value read from settings across sessions, so the 10000
	 * default applies only until a retry setting is found.
	 */
	private int regRetryInterval = 10000;

	public Context context = null;
	
	public AoiGwConnection(ConnectionListener listener, Context context) {
		super(listener, context);
		this.context = context;
		passkey = AoiPushSetting.readAoiGwPasskey(context);
		processor = new LongIpPushMessageProcessor(this);
		instance = this;
	}

	@Override
	protected final void startSession() {
		parser = new DecodingBufferedMessageParser();
		// If no services are stored, they are refreshed once and read again. With none after that,
		// the version is not supported and the UA is sent.
		List<ServiceInfo> reglist = ServiceStore.getInstance(context).getServices();
		if(reglist.size() == 0)
		{
			BusinessUtil.refreshServices(this.context);
			reglist = ServiceStore.getInstance(context).getServices();
		}
		REG reg = new REG();
		reg.setMSEQ(BaseFactory.getM_SEQ());
		String lid = AoiPushSetting.readLid(context);
		reg.setID("LID=" + lid);
		
		//information colected
		List<BusinessItem> items = BusinessUtil.getBusinessItemList(context).getItems();// get business collection
		// Counts as collected only when there is at least one business item and none of them has a
		// null or empty value.
		boolean isCollected = true;
		if(items.size() == 0)
		{
			isCollected = false;
		}
		else
		{
			for(BusinessItem item:items)
			{
				if(item.getValue() == null || "".equals(item.getValue()))
				{
					isCollected = false;
					break;
				}
			}
		}
		boolean isSupported = true;
		// Only the first stored service's version is compared.
		if(reglist.size() == 0 || !"1.1.6".equals(reglist.get(0).getVersion()))
		{
			isSupported = false;
		}
		
		boolean sendUa = false;
		boolean isFusionREG =false;
		if(AoiPushSetting.readFusionREG(context) != null)
		{
			isFusionREG = true;
		}
		// The UA is added when collection is incomplete, when the version is unsupported, or when
		// no fusion REG setting exists; all three checks must pass for it to be left out.
		if(!isCollected || !isSupported)
		{
			sendUa = true;
		}
		if(!isFusionREG)
		{
			sendUa = true;
		}

		if(sendUa)
		{
			
			reg.setUA(UserAgent.getUAfromString(UserAgentProvider.getUserAgent(context)));
		}
		String imsi = BusinessUtil.getImsi(context);
		// Only a mobile number gets the IMSI field; otherwise the user type alone marks the device
		// as having none.
		if(BusinessUtil.isMobileNumber(imsi, context))
		{
			reg.setIMSI("IMSI=" + imsi);
			reg.setUserType(UserType.Mobile);
		}
		else
		{
			reg.setUserType(UserType.NoneNumber);
		}
		reg.setAPN(BusinessUtil.getApn(context));
		String accepted = BusinessUtil.getAcceptedPrefixes(context);
		// Concatenating with an empty string turns a null result into the text "null", so indexOf
		// below never runs on a null reference.
		accepted = "" + accepted;
		// Appends each stored app id plus a trailing comma unless that text already appears; for
		// example "a," with services a and b becomes "a,b,".
		for (int i = 0; i < reglist.size(); i++) {
			ServiceInfo info = reglist.get(i);
			if (accepted.indexOf(info.getAppId() + ",") < 0) {
				accepted += info.getAppId() + ",";
			}
		}
		reg.setACCEPTED(accepted);
		
		AoeTask task = new AoeTask();
		task.setType("reg");
		task.setTime(BusinessUtil.getTimestamp());
		// Earlier reg tasks are deleted before the new one is saved, stamped with the current
		// time.
		TaskStore.getInstance(context).deleteByType("reg");
		TaskStore.getInstance(context).save(task);

		// A send failure is only printed; the retry alarm below is still armed, so the retry
		// broadcast fires either way.
		try {
			sendMessage(reg);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The setting is in seconds, so "30" gives 30000 ms between retry broadcasts.
		String retryStr = AoiPushSetting.readRetry(context);
		if (retryStr != null && !"".equals(retryStr)) {
			regRetryInterval = Integer.valueOf(retryStr);
			regRetryInterval *= 1000;
		}
		//retry interval
		Intent startIntent = new Intent("com.leadtone.aoe.prod.wakeupsys.allregtimeout");
		startIntent.putExtra("com.leadtone.aoe.prod.wakeupsys.allregtimeout", "reg");
		regIntent = PendingIntent.getBroadcast(context, 0, startIntent, 0);
		regAlarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Cancelling the matching PendingIntent first leaves a single repeating retry alarm; it
		// differs from the heartbeat intent by action, though both use request code 0.
		regAlarm.cancel(regIntent);
		regAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + regRetryInterval,
				regRetryInterval, regIntent);

	}

	@Override
	protected final void bindThreadName() {
		ThreadRegistry.bind(Thread.currentThread(),
				ThreadName.EAoiGwConnection);
	}

	public final void startHeartBeat() {
		// Settings give seconds, with 0 meaning unset: 300 becomes 300000 ms and then 290000 after
		// the margin below, while 0 becomes 590000 and then 580000.
		heartBeatInterval = AoiPushSetting.readHeartBeatTime(context);
		if (heartBeatInterval == 0) {
			heartBeatInterval = 590000;
		} else {
			heartBeatInterval *= 1000;
		}
		heartBeatInterval -= 10000;//fire 10 seconds before the configured heartbeat period
		Intent startIntent = new Intent("com.leadtone.aoe.prod.wakeupsys");
		startIntent.putExtra("com.leadtone.aoe.prod.wakeupsys", BusinessUtil.getHeartBeatId(this.context)+"");
		heartBeatIntent = PendingIntent.getBroadcast(context, 0, startIntent, 0);
		heartBeatAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling and then rescheduling means each call pushes the next heartbeat a full
		// interval past now instead of adding a second alarm.
		heartBeatAlarm.cancel(heartBeatIntent);
		heartBeatAlarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + heartBeatInterval,
				heartBeatInterval, heartBeatIntent);
	}
	
	public final void stopHeartBeat() {
		if (heartBeatAlarm != null && heartBeatIntent != null) {
			heartBeatAlarm.cancel(heartBeatIntent);
		}
	}

	@Override
	protected final void onDataReceived(byte[] data, int len) {
		synchronized (state) {
			
			// The reader reuses one buffer for every read, so only the first len bytes are copied
			// before they are queued.
			byte[] buff = new byte[len];
			System.arraycopy(data, 0, buff, 0, len);

			// The outer parser yields whole encrypted frames; each frame is decoded with the
			// passkey and fed into the inner messageParser, which yields protocol messages.
			parser.appendBytes(buff);
			try
			{
				//解码，取出message对象
				while (true)
				{
					byte[] rawmsg = parser.getMessage();
					if (rawmsg == null)
					{
						break;
					}
					
					//解码并将数据放入MessageParser中
					byte[] resultb = parser.decoding(rawmsg, ByteUtil.hexstrTobytes(this.passkey));
					
					// A null decode result drops that frame, and the loop moves on to the next
					// one.
					if(resultb != null)
					{
						Log.showTestInfo("AoiGwConnection", new String(resultb));
						messageParser.appendBytes(resultb);

						while (true) {
							IAoiMessage inmessage = messageParser.getMessage();
							if (inmessage == null) {
								break;
							}

							IAoiMessage output = processor.process(inmessage);
							if (output != null) {
								sendMessage(output);
							}
							// Any received message whose type id is not 8 reschedules the
							// heartbeat; if rescheduling throws, the heartbeat alarm is cancelled
							// instead.
							if(inmessage.getType().getI() != 8)
							{
								try
								{
									startHeartBeat();
								}
								catch(Exception e)
								{
								
									stopHeartBeat();
								}
							}
						}// end of message parser while
					}// end of result != null
				}// end of coding parser while
			}
			catch (AOIProtocolException aoipe)
			{
				// Only a connected session is torn down. A protocol error reports status 7, an
				// AOIException reports 4 and anything else reports 7. Parsing stops for this call
				// either way.
				if (state == ConnectionState.EConnected)
				{
					this.disconnect();
					statusHolder.notifyStatus(7);
				}
				
				Log.e("AoiGwConnection socketReceivedData","AOIProtocolException");
			} 
			catch (AOIException aoie)
			{
				if (state == ConnectionState.EConnected) 
				{
					this.disconnect();
					statusHolder.notifyStatus(4);
				}
				
				Log.e("AoiGwConnection socketReceivedData", "AOIException");
			} 
			catch (Exception e)
			{
				if (state == ConnectionState.EConnected) 
				{
					this.disconnect();
					statusHolder.notifyStatus(7);
				}
				
				Log.e("AoiGwConnection socketReceivedData", "Exception");
			}

		}

	}

	@Override
	protected final void onStop() {
		synchronized (state) {

		}

	}
	
	public final boolean send(String ip, int port) 
	{
		return send(ip, port, false);
	}
	
	/**
	 * A disconnected state or a failed send reaches caller.onFailure.
	 */
	public final void sendMessageWithCallback(IAoiMessage message, long timeout,
			DeviceIdentity caller) 
	{
		synchronized (state) 
	    {
			// Only failure reaches the caller; a successful send returns without any callback.
			if (state == ConnectionState.EConnected) 
			{	
				try 
				{
					sendMessage(message);
				} 
				catch (Exception e) 
				{
					if(caller != null)
					{
						caller.onFailure();
					}
				}
			}
			else
			{
				if(caller != null)
				{
					caller.onFailure();
				}
			}

		}
		
	}
	
	public final void sendMessage(IAoiMessage message) throws AOIException
	{
		synchronized (state)
		{
			// When not connected, it throws AOIException with status 418 before anything is
			// written.
			if (state != ConnectionState.EConnected) 
			{
				throw new AOIException(StatusCode._418);
			}
			
			// Before every send, the device identity is unregistered if it is present and then
			// registered again.
			if(DeviceIdentity.isRegistered(this.context))
			{
				DeviceIdentity.unregister(this.context, this);
			}
			DeviceIdentity.register(this.context, this);
		
			Log.showTestInfo("AoiGwConnection", new String(message.toBytes()));
			
			// Encodes with the passkey bytes and the stored LID. write2 with -1 writes directly on
			// this thread, without a writer timeout.
			byte[] data = CodingBufferedMessageParser.coding(message.toBytes(), ByteUtil.hexstrTobytes(this.passkey), AoiPushSetting.readLid(context));
			
			try 
			{
				write2(data, -1);
			} 
			catch (Exception e)
			{
				DeviceIdentity.lock();
				DeviceIdentity.unlock();
				// A failed write disconnects, reports status 4 and rethrows as 418, so callers see
				// the same code as for a closed session.
				this.disconnect();
				statusHolder.notifyStatus(4);
				throw new AOIException(StatusCode._418);
			}
			
			DeviceIdentity.lock();
			DeviceIdentity.unlock();
			
		}

	}
	
	public final void stopHeartRegister()
	{
		if(heartRegisterAlarm != null && heartRegisterIntent != null)
		{
			heartRegisterAlarm.cancel(heartRegisterIntent);
			Log.d("AoiGwConnection", "cancle unHeartRegister");
		}
	}
	
	/**
	 * Cancels the retry alarm armed by startSession, and does nothing before any session, while
	 * both fields are still null.
	 */
	public final void stopRegRegister()
	{
		if(regAlarm != null && regIntent != null)
		{
			regAlarm.cancel(regIntent);
			Log.d("AoiGwConnection", "cancle unRegRegister");
		}
	}
}
