package com.cmcc.aoe.processor;

import android.content.Context;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.cmcc.aoe.store.AoeTask;
import com.cmcc.aoe.store.AppInfo;
import com.cmcc.aoe.store.AppInfoStore;
import com.cmcc.aoe.store.AppRegistration;
import com.cmcc.aoe.store.NotiRecord;
import com.cmcc.aoe.store.NotiRecordStore;
import com.cmcc.aoe.store.TaskStore;
import com.cmcc.aoe.business.BusinessReceiver;
import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.business.LogUploadManager;
import com.cmcc.aoe.config.AoeConfig;
import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.ds.BusinessStatus;
import com.cmcc.aoe.ds.PendingTask;
import com.cmcc.aoe.ds.StatusHolder;
import com.cmcc.aoe.gateway.connection.AoiGwConnection;
import com.cmcc.aoe.util.Log;
import com.leadtone.gegw.aoi.exception.AoiProtocolException;
import com.leadtone.gegw.aoi.protocol.BYE;
import com.leadtone.gegw.aoi.protocol.IAoiMessage;
import com.leadtone.gegw.aoi.protocol.NOTI;
import com.leadtone.gegw.aoi.protocol.NotiPostBase;
import com.leadtone.gegw.aoi.protocol.RSP;
import com.leadtone.gegw.aoi.protocol.StatusCode;
import com.leadtone.gegw.aoi.util.ByteUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * Handles the long-lived gateway connection: NOTI pushes, BYE, and responses to methods 1, 2, 5, 9
 * and 13.
 */
public final class LongIpPushMessageProcessor
  implements MessageProcessor
{
  private AoiGwConnection connection;
  
  public LongIpPushMessageProcessor(AoiGwConnection paramAoiGwConnection)
  {
    this.connection = paramAoiGwConnection;
  }
  
  /**
   * Unzips gzip content, resolves the target app, delivers each client message id once, and always
   * acknowledges. A null or empty target app gets status 191 and no delivery.
   */
  private IAoiMessage processNoti(NOTI paramNOTI)
  {
    if (paramNOTI.getContentEncoding() == NotiPostBase.ContentEncoding.gzip) {
      paramNOTI.setContent(ByteUtil.unGZip(paramNOTI.getContent()));
    }
    String str5 = null;
    String str1 = paramNOTI.getDstAppid();
    // If the gateway app id maps to a local one, the mapped id receives the message and the
    // original is passed as the source id. Otherwise the original is the target and the source is
    // null.
    String str2 = BusinessUtil.getMappedAppId(str1, this.connection.getContext());
    if (str2 != null) {
      str5 = str1;
    } else {
      str2 = str1;
    }
    String str3 = paramNOTI.getClientMsgId();
    byte[] arrayOfByte = paramNOTI.getContent();
    int i = paramNOTI.getPushType();
    String str4 = paramNOTI.getPushProperty();
    RSP localRSP;
    if ((str2 != null) && (!"".equals(str2)))
    {
      boolean isNew = false;
      try
      {
        NotiRecordStore localNotiRecordStore = NotiRecordStore.getInstance(this.connection.getContext());
        localNotiRecordStore.open();
        // deliver each message id only once
        if (localNotiRecordStore.find(str3) == null)
        {
          isNew = true;
          // The record is inserted before the callback, so a repeat of the same id is skipped even
          // after a failed callback.
          String str6 = String.valueOf(System.currentTimeMillis());
          localNotiRecordStore.insert(new NotiRecord(str3, str6));
          Log.showTestInfo("LongIpPushMessageProcessor", "pushProperty start>>>" + str4 + "<<<pushProperty end-" + str3);
          BusinessUtil.callbackNoti(this.connection.getContext(), str2, i, str4, "notiResp", arrayOfByte, str3, str5);
        }
      }
      catch (RemoteException localRemoteException)
      {
        Log.showTestInfo("LongIpPushMessageProcessor", "callbackNOTI RemoteException");
        // If the callback fails, the same content goes out as a broadcast.
        BusinessUtil.broadcast(this.connection.getContext(), str2, "notiResp", arrayOfByte, str4, String.valueOf(i), str3, str5);
      }
      // Only for a new message id, like the callback above.
      if (isNew && ("108100000001".equals(str2)) && (arrayOfByte != null) && (arrayOfByte.length != 0)) {
        new SystemMessageThread(this.connection.getContext(), arrayOfByte).start();
      }
      localRSP = paramNOTI.toResponse();
    }
    else
    {
      localRSP = paramNOTI.toResponse();
      localRSP.setStatusCode(StatusCode._191);
    }
    return localRSP;
  }
  
  /**
   * Matches the response to a pending task by MSEQ as a string key. With no matching task, nothing
   * changes.
   */
  private void processPost(RSP paramRSP)
  {
    String str = "" + paramRSP.getMSEQ();
    PendingTask localPendingTask = StatusHolder.pendingTasks.get(str);
    AoeTask localAoeTask;
    if (localPendingTask != null) {
      localAoeTask = localPendingTask.task;
    } else {
      localAoeTask = null;
    }
    if (localAoeTask == null)
    {
      Log.showTestInfo("LongIpPushMessageProcessor", "DefaultMessageProcessor processPOST task is null");
      return;
    }
    try
    {
      String s2 = paramRSP.getStatusCode().toString();
      if (paramRSP.getStatusCode() == StatusCode._200)
      {
        // Tasks with this app id are the queued logs built in processRegResponse. On success the
        // local log file is deleted. On failure the content is saved back through saveLog. Both
        // paths return early: the pending entry is removed by task id, and TaskStore is not
        // touched.
        if (localAoeTask.getAppId().equals("999999999998"))
        {
          StatusHolder.pendingTasks.remove(localAoeTask.getId());
          File localFile = new File(BusinessReceiver.logFilePath);
          if (localFile.exists()) {
            localFile.delete();
          }
          return;
        }
        BusinessUtil.callbackResult(this.connection.getContext(), localAoeTask.getAppId(), "POSTSUCC", localAoeTask.getContent(), s2);
      }
      else
      {
        Log.showTestInfo("LongIpPushMessageProcessor", "POSTRSP error code:" + paramRSP.getStatusCode().value() + " - " + paramRSP.getStatusCode().getDesc());
        if (localAoeTask.getAppId().equals("999999999998"))
        {
          StatusHolder.pendingTasks.remove(localAoeTask.getId());
          BusinessUtil.saveLog(this.connection.getContext(), new String(localAoeTask.getContent()));
          return;
        }
        BusinessUtil.callbackResult(this.connection.getContext(), localAoeTask.getAppId(), "POSTFAILD", localAoeTask.getContent(), s2);
      }
    }
    catch (RemoteException localRemoteException)
    {
      // The fallback broadcast sends the task's action and content. The task is still removed
      // below.
      BusinessUtil.broadcast(this.connection.getContext(), localAoeTask.getAppId(), localAoeTask.getAction(), localAoeTask.getContent(), null, null, null, null);
    }
    // Reached after success, failure or the broadcast fallback, so each response settles its task
    // once.
    TaskStore.getInstance(this.connection.getContext()).removeTask(localAoeTask.getId());
    StatusHolder.pendingTasks.remove(str);
  }
  
  /**
   * Same settlement as processPost. The callback payload is the task's action bytes, but the
   * broadcast fallback sends its content.
   */
  private void processPsta(RSP paramRSP)
  {
    String str = "" + paramRSP.getMSEQ();
    PendingTask localPendingTask = StatusHolder.pendingTasks.get(str);
    AoeTask localAoeTask;
    if (localPendingTask != null) {
      localAoeTask = localPendingTask.task;
    } else {
      localAoeTask = null;
    }
    if (localAoeTask == null)
    {
      Log.showTestInfo("LongIpPushMessageProcessor", "DefaultMessageProcessor processPSTA task is null");
      return;
    }
    try
    {
      String s2 = paramRSP.getStatusCode().toString();
      if (paramRSP.getStatusCode() == StatusCode._200)
      {
        BusinessUtil.callbackResult(this.connection.getContext(), localAoeTask.getAppId(), "PSTASUCC", localAoeTask.getAction().getBytes(), s2);
      }
      else
      {
        Log.showTestInfo("LongIpPushMessageProcessor", "PSTARSP error Code:" + paramRSP.getStatusCode().value() + " - " + paramRSP.getStatusCode().getDesc());
        BusinessUtil.callbackResult(this.connection.getContext(), localAoeTask.getAppId(), "PSTAFAILD", localAoeTask.getAction().getBytes(), s2);
      }
    }
    catch (RemoteException localRemoteException)
    {
      BusinessUtil.broadcast(this.connection.getContext(), localAoeTask.getAppId(), localAoeTask.getAction(), localAoeTask.getContent(), null, null, null, null);
    }
    TaskStore.getInstance(this.connection.getContext()).removeTask(localAoeTask.getId());
    StatusHolder.pendingTasks.remove(str);
  }
  
  /**
   * Branches on status: 406 drops registration state, 200 stores settings and tokens, 201 sends
   * registration by SMS. Any other code changes nothing, and the "reg" timer keeps running.
   */
  private void processRegResponse(RSP paramRSP)
  {
    // The pending uninstall is told -1, the stored push settings are deleted, and the status
    // becomes AOI_DNS_REG_TIMEOUT.
    if (paramRSP.getStatusCode() == StatusCode._406)
    {
      String str1 = "" + paramRSP.getMSEQ();
      PendingTask localPendingTask = StatusHolder.pendingTasks.get(str1);
      if (localPendingTask != null)
      {
        AoeTask localAoeTask1 = localPendingTask.task;
        if ("uninstallApp".equals(localAoeTask1.getAction())) {
          try
          {
            BusinessUtil.notifyUninstall(localAoeTask1.getAppId(), -1);
          }
          catch (RemoteException localRemoteException)
          {
            localRemoteException.printStackTrace();
          }
          StatusHolder.pendingTasks.removeByType("uninstallApp");
        }
      }
      TaskStore.getInstance(this.connection.getContext()).cancelTimer("reg");
      StatusHolder.pendingTasks.removeByType("reg");
      this.connection.close();
      AoiPushSetting.delete(this.connection.getContext());
      StatusHolder.notifier.setStatus(BusinessStatus.AOI_DNS_REG_TIMEOUT);
    }
    else if (paramRSP.getStatusCode() == StatusCode._200)
    {
      String str3 = paramRSP.getToken();
      int i = paramRSP.getHb();
      // A zero or negative heartbeat is stored as 0.
      if (i > 0) {
        AoiPushSetting.updateHeartBeatTime(i, this.connection.getContext());
      } else {
        AoiPushSetting.updateHeartBeatTime(0, this.connection.getContext());
      }
      try
      {
        String str6 = paramRSP.getCnf();
        // The "reg" value is read as a string and parsed again. A missing key or bad JSON skips
        // both updates, and registration still proceeds.
        String str7 = new JSONObject(str6).getString("reg");
        JSONObject localJSONObject = new JSONObject(str7);
        String str8 = localJSONObject.getString("interval");
        String str2 = localJSONObject.getString("retry");
        Log.showTestInfo("LongIpPushMessageProcessor", "interval:" + str8);
        Log.showTestInfo("LongIpPushMessageProcessor", "retry:" + str2);
        AoiPushSetting.updateInterval(str8, this.connection.getContext());
        AoiPushSetting.updateRetry(str2, this.connection.getContext());
      }
      catch (Exception localException)
      {
        Log.showTestInfo("LongIpPushMessageProcessor", "CNF ERROR");
      }
      // Status advances only from AOI_GW_REGING. Any other state is kept.
      if (StatusHolder.notifier.getState().getStatus() == BusinessStatus.AOI_GW_REGING) {
        StatusHolder.notifier.setStatus(BusinessStatus.AOI_GW_DATA_CONNECTION_OPEN);
      }
      if ((str3 != null) && (!str3.equals("")))
      {
        // Each row is [gateway app id, token].
        String[][] arrayOfString = BusinessUtil.parseToken(str3);
        for (int k = 0; k < arrayOfString.length; k++)
        {
          String str5 = arrayOfString[k][1];
          String str11 = arrayOfString[k][0];
          String str12 = BusinessUtil.getMappedAppId(str11, this.connection.getContext());
          // An unmapped id serves as the local id, with no source id.
          if (str12 == null)
          {
            str12 = str11;
            str11 = null;
          }
          // Updates an existing registration, or inserts one only when AppInfoStore knows the app.
          // The callback runs either way.
          AppRegistration localAppRegistration = BusinessUtil.getAppRegistry(this.connection.getContext()).find(str12);
          if (localAppRegistration != null)
          {
            localAppRegistration.setToken(str5);
            localAppRegistration.setSourceAppId(str11);
            BusinessUtil.getAppRegistry(this.connection.getContext()).update(localAppRegistration);
          }
          else
          {
            AppInfo localAppInfo = AppInfoStore.getInstance(this.connection.getContext()).findByAppId(str12);
            if (localAppInfo != null)
            {
              AppRegistration localAppRegistration2 = new AppRegistration(str12, localAppInfo.getPackageName(), str5);
              localAppRegistration2.setSourceAppId(str11);
              BusinessUtil.getAppRegistry(this.connection.getContext()).insert(localAppRegistration2);
            }
          }
          try
          {
            BusinessUtil.callbackReg(this.connection.getContext(), str12, "reg", str5, str11);
          }
          catch (RemoteException localRemoteException3)
          {
            BusinessUtil.broadcast(this.connection.getContext(), str12, "reg", str5.getBytes(), null, null, null, str11);
            localRemoteException3.printStackTrace();
          }
        }
        // The log upload rides on a successful registration with tokens. It is skipped while an
        // upload is running or when the log is empty.
        if (!LogUploadManager.isUploading())
        {
          String str4 = LogUploadManager.readLog();
          if ((!"".equals(str4)) && (LogUploadManager.getLogSize() > 0L))
          {
            // queue the collected log as a post task
            AoeTask localAoeTask3 = new AoeTask();
            localAoeTask3.setType("99");
            localAoeTask3.setAppId("999999999998");
            localAoeTask3.setContent(str4.getBytes());
            localAoeTask3.setAction("log");
            localAoeTask3.setTime(BusinessUtil.getCurrentTime());
            localAoeTask3.setPackageName(this.connection.getContext().getPackageName());
            PendingTask localPendingTask2 = new PendingTask();
            localPendingTask2.key = localAoeTask3.getId();
            localPendingTask2.type = localAoeTask3.getType();
            localPendingTask2.task = localAoeTask3;
            // The payload is built now, so the queue holds a ready message. processPost recognises
            // the response by this app id.
            localPendingTask2.payload = new TaskMessageBuilder().build(localAoeTask3, this.connection.getContext());
            StatusHolder.taskQueue.add(localPendingTask2);
          }
        }
      }
      else
      {
        String str9 = "" + paramRSP.getMSEQ();
        PendingTask localPendingTask3 = StatusHolder.pendingTasks.get(str9);
        if (localPendingTask3 != null)
        {
          AoeTask localAoeTask4 = localPendingTask3.task;
          if ("uninstallApp".equals(localAoeTask4.getAction())) {
            try
            {
              BusinessUtil.notifyUninstall(localAoeTask4.getAppId(), 0);
            }
            catch (RemoteException localRemoteException2)
            {
              localRemoteException2.printStackTrace();
            }
          }
        }
        // Runs whether or not a pending task matched.
        StatusHolder.pendingTasks.removeByType("uninstallApp");
      }
      // Every 200 response marks registration, cancels the "reg" timer and drops pending reg
      // tasks.
      AoiPushSetting.updateFusionREG("reg", this.connection.getContext());
      TaskStore.getInstance(this.connection.getContext()).cancelTimer("reg");
      StatusHolder.pendingTasks.removeByType("reg");
    }
    else if (paramRSP.getStatusCode() == StatusCode._201)
    {
      // registration by SMS to the gateway
      try
      {
        Context localContext = this.connection.getContext();
        // The data SMS carries the LID and IMSI and is sent on port 0.
        String str10 = "ZCAOI:LID=" + AoiPushSetting.readLid(this.connection.getContext()) + ";IMSI=" + BusinessUtil.getImsi(this.connection.getContext());
        String str13 = AoiPushSetting.readDnsSMS(localContext);
        // A stored number takes precedence. Otherwise every carrier value gets this default.
        if (str13 == null) {
          switch (AoeConfig.carrier)
          {
          default: 
            str13 = "10658084";
            break;
          }
        }
        TelephonyManager localTelephonyManager = (TelephonyManager)localContext.getSystemService("phone");
        // Sent only when the network operator code starts with "460". In every other case the
        // exception is only printed, so nothing is sent and the status is unchanged.
        if ((localTelephonyManager.getNetworkOperator() != null) && (localTelephonyManager.getNetworkOperator().startsWith("460")))
        {
          SmsManager localSmsManager = SmsManager.getDefault();
          try
          {
            localSmsManager.sendDataMessage(str13, null, (short)0, str10.getBytes(), null, null);
            Log.showTestInfo("SmsUtil", "sendDataMessage:" + str10);
          }
          catch (Exception localException2)
          {
            throw new Exception();
          }
          Log.showTestInfo("Util", "Send  to Number is:" + str13);
          Log.showTestInfo("Util", "Send  SMS to SMS Gateway:" + str10);
        }
        else
        {
          throw new Exception();
        }
      }
      catch (Exception localException1)
      {
        localException1.printStackTrace();
      }
    }
  }
  
  @Override
  public final IAoiMessage process(IAoiMessage paramIAoiMessage)
  {
    // A reply is returned only for NOTI and unknown types (418). Other messages return null.
    IAoiMessage localRSP1 = null;
    switch (paramIAoiMessage.getType().getI())
    {
    case 4: 
      localRSP1 = processNoti((NOTI)paramIAoiMessage);
      break;
    case 8: 
    {
      BYE localBYE = (BYE)paramIAoiMessage;
      try
      {
        RSP localRSP3 = localBYE.toResponse();
        this.connection.sendMessage(localRSP3);
      }
      catch (AoiProtocolException localAoiProtocolException)
      {
        localAoiProtocolException.printStackTrace();
      }
      finally
      {
        // Runs even when the reply fails: the connection is closed, the heartbeat stopped and the
        // "heart" task removed.
        this.connection.close();
        this.connection.stopHeartBeat();
        TaskStore.getInstance(this.connection.getContext()).removeTask("heart");
      }
      break;
    }
    case 10: 
    {
      RSP localRSP4 = (RSP)paramIAoiMessage;
      int i = localRSP4.getFromMethod().getI();
      switch (i)
      {
      case 1: 
        processRegResponse(localRSP4);
        break;
      case 2: 
        localRSP4.getStatusCode();
        // Any heartbeat response cancels the timer, whatever its status.
        TaskStore.getInstance(this.connection.getContext()).cancelTimer("heart");
        break;
      case 5: 
        processPost(localRSP4);
        break;
      case 9: 
        processPsta(localRSP4);
        break;
      case 13: 
        // On failure the upload state resets only once hasExpired is true.
        if (localRSP4.getStatusCode() == StatusCode._200) {
          LogUploadManager.reset();
        } else if (LogUploadManager.hasExpired()) {
          LogUploadManager.reset();
        }
        break;
      default: 
        Log.showTestInfo("LongIpPushMessageProcessor", "LongIpMessageProcessor RSP NOTHING EQUALS AOIMETHOD = " + i);
        break;
      }
      break;
    }
    default: 
    {
      RSP localRSP2 = paramIAoiMessage.toResponse();
      localRSP1 = localRSP2;
      localRSP2.setStatusCode(StatusCode._418);
      break;
    }
    }
    return localRSP1;
  }
}
