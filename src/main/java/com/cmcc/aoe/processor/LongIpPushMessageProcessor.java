/*
 * Handles every message on the long-lived push gateway connection. NOTI messages are unzipped if
 * they are gzip-encoded, mapped to a local app id, checked against NotiRecordStore so each message
 * id is seen once, and delivered to the app, with a response returned for the caller to send.
 * Responses are routed by the method they answer: registration results store the heartbeat, config
 * and per-app tokens; POST and PSTA results are matched by MSEQ to tasks in
 * StatusHolder.pendingTasks and reported to the app; heartbeat responses cancel the "heart" timer;
 * and method 13 responses reset LogUploadManager. App callbacks that throw RemoteException fall
 * back to BusinessUtil.broadcast.
 */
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

public final class LongIpPushMessageProcessor
  implements MessageProcessor
{
  /**
   * Supplies the Context for every store and callback, and is closed on BYE and on a 406
   * registration answer.
   */
  private AoiGwConnection connection;
  
  public LongIpPushMessageProcessor(AoiGwConnection connection)
  {
    this.connection = connection;
  }
  
  /**
   * If BusinessUtil.getMappedAppId finds a mapping for the destination id, the mapped id is
   * delivered to and the original id goes along as sourceAppId. Otherwise the destination id is
   * used as is, with a null source. A null or empty id gets status 191 and nothing is delivered.
   */
  private IAoiMessage processNoti(NOTI noti)
  {
    // The content is unzipped before it is read below, so callbacks and the thread receive plain
    // bytes.
    if (noti.getContentEncoding() == NotiPostBase.ContentEncoding.gzip) {
      noti.setContent(ByteUtil.unGZip(noti.getContent()));
    }
    String sourceAppId = null;
    String dstAppId = noti.getDstAppid();
    String appId = BusinessUtil.getMappedAppId(dstAppId, this.connection.getContext());
    if (appId != null) {
      sourceAppId = dstAppId;
    } else {
      appId = dstAppId;
    }
    String clientMsgId = noti.getClientMsgId();
    byte[] content = noti.getContent();
    int pushType = noti.getPushType();
    String pushProperty = noti.getPushProperty();
    RSP reply;
    if ((appId != null) && (!"".equals(appId)))
    {
      boolean isNew = false;
      try
      {
        NotiRecordStore recordStore = NotiRecordStore.getInstance(this.connection.getContext());
        recordStore.open();
        // deliver each message id only once
        if (recordStore.find(clientMsgId) == null)
        {
          isNew = true;
          String receivedTime = String.valueOf(System.currentTimeMillis());
          // The record is inserted before the callback, so a message whose callback fails is not
          // delivered again when it repeats.
          recordStore.insert(new NotiRecord(clientMsgId, receivedTime));
          Log.showTestInfo("LongIpPushMessageProcessor", "pushProperty start>>>" + pushProperty + "<<<pushProperty end-" + clientMsgId);
          BusinessUtil.callbackNoti(this.connection.getContext(), appId, pushType, pushProperty, "notiResp", content, clientMsgId, sourceAppId);
        }
      }
      catch (RemoteException e)
      {
        Log.showTestInfo("LongIpPushMessageProcessor", "callbackNOTI RemoteException");
        // The broadcast carries the same fields as the failed callback. isNew is already true at
        // this point, so the thread below still starts.
        BusinessUtil.broadcast(this.connection.getContext(), appId, "notiResp", content, pushProperty, String.valueOf(pushType), clientMsgId, sourceAppId);
      }
      // Only for a new message id, like the callback above.
      if (isNew && ("108100000001".equals(appId)) && (content != null) && (content.length != 0)) {
        new SystemMessageThread(this.connection.getContext(), content).start();
      }
      // New and repeated messages both get the default response from toResponse, so a repeat is
      // acknowledged without being delivered again.
      reply = noti.toResponse();
    }
    else
    {
      reply = noti.toResponse();
      reply.setStatusCode(StatusCode._191);
    }
    return reply;
  }
  
  /**
   * The response MSEQ, as a string, is the key into StatusHolder.pendingTasks; with no pending
   * entry nothing changes. App id "999999999998" is the id given to the log task queued in
   * processRegResponse. On 200 its log file is deleted; on failure its content goes to
   * BusinessUtil.saveLog. Both branches remove only by task id and return early, skipping the
   * TaskStore removal at the end. Other apps get POSTSUCC or POSTFAILD callbacks.
   */
  private void processPost(RSP response)
  {
    String mseq = "" + response.getMSEQ();
    PendingTask pending = StatusHolder.pendingTasks.get(mseq);
    AoeTask task;
    if (pending != null) {
      task = pending.task;
    } else {
      task = null;
    }
    if (task == null)
    {
      Log.showTestInfo("LongIpPushMessageProcessor", "DefaultMessageProcessor processPOST task is null");
      return;
    }
    try
    {
      String status = response.getStatusCode().toString();
      if (response.getStatusCode() == StatusCode._200)
      {
        if (task.getAppId().equals("999999999998"))
        {
          StatusHolder.pendingTasks.remove(task.getId());
          File logFile = new File(BusinessReceiver.logFilePath);
          if (logFile.exists()) {
            logFile.delete();
          }
          return;
        }
        BusinessUtil.callbackResult(this.connection.getContext(), task.getAppId(), "POSTSUCC", task.getContent(), status);
      }
      else
      {
        Log.showTestInfo("LongIpPushMessageProcessor", "POSTRSP error code:" + response.getStatusCode().value() + " - " + response.getStatusCode().getDesc());
        if (task.getAppId().equals("999999999998"))
        {
          StatusHolder.pendingTasks.remove(task.getId());
          BusinessUtil.saveLog(this.connection.getContext(), new String(task.getContent()));
          return;
        }
        BusinessUtil.callbackResult(this.connection.getContext(), task.getAppId(), "POSTFAILD", task.getContent(), status);
      }
    }
    catch (RemoteException e)
    {
      // The fallback broadcast sends the task's own action and content rather than the
      // POSTSUCC/POSTFAILD result.
      BusinessUtil.broadcast(this.connection.getContext(), task.getAppId(), task.getAction(), task.getContent(), null, null, null, null);
    }
    // The task is removed from the persistent store and from the pending map whether the callback
    // worked or the broadcast replaced it.
    TaskStore.getInstance(this.connection.getContext()).removeTask(task.getId());
    StatusHolder.pendingTasks.remove(mseq);
  }
  
  /**
   * Matches the response to its pending task by MSEQ, like processPost, but reports the task's
   * action bytes as the content, with PSTASUCC or PSTAFAILD. A missing entry returns with nothing
   * removed.
   */
  private void processPsta(RSP response)
  {
    String mseq = "" + response.getMSEQ();
    PendingTask pending = StatusHolder.pendingTasks.get(mseq);
    AoeTask task;
    if (pending != null) {
      task = pending.task;
    } else {
      task = null;
    }
    if (task == null)
    {
      Log.showTestInfo("LongIpPushMessageProcessor", "DefaultMessageProcessor processPSTA task is null");
      return;
    }
    try
    {
      String status = response.getStatusCode().toString();
      if (response.getStatusCode() == StatusCode._200)
      {
        BusinessUtil.callbackResult(this.connection.getContext(), task.getAppId(), "PSTASUCC", task.getAction().getBytes(), status);
      }
      else
      {
        Log.showTestInfo("LongIpPushMessageProcessor", "PSTARSP error Code:" + response.getStatusCode().value() + " - " + response.getStatusCode().getDesc());
        BusinessUtil.callbackResult(this.connection.getContext(), task.getAppId(), "PSTAFAILD", task.getAction().getBytes(), status);
      }
    }
    catch (RemoteException e)
    {
      BusinessUtil.broadcast(this.connection.getContext(), task.getAppId(), task.getAction(), task.getContent(), null, null, null, null);
    }
    TaskStore.getInstance(this.connection.getContext()).removeTask(task.getId());
    StatusHolder.pendingTasks.remove(mseq);
  }
  
  /**
   * Acts on the registration answer by status. 406 drops the stored registration state, 200 stores
   * settings and delivers tokens, and 201 starts registration by SMS. Any other status does
   * nothing.
   */
  private void processRegResponse(RSP response)
  {
    if (response.getStatusCode() == StatusCode._406)
    {
      String mseq = "" + response.getMSEQ();
      PendingTask pending = StatusHolder.pendingTasks.get(mseq);
      // A pending uninstall under this MSEQ is reported with -1 and all uninstall entries are
      // cleared before the registration state is dropped.
      if (pending != null)
      {
        AoeTask task = pending.task;
        if ("uninstallApp".equals(task.getAction())) {
          try
          {
            BusinessUtil.notifyUninstall(task.getAppId(), -1);
          }
          catch (RemoteException e)
          {
            e.printStackTrace();
          }
          StatusHolder.pendingTasks.removeByType("uninstallApp");
        }
      }
      TaskStore.getInstance(this.connection.getContext()).cancelTimer("reg");
      StatusHolder.pendingTasks.removeByType("reg");
      // The connection is closed before AoiPushSetting.delete removes the saved settings, and the
      // status then becomes AOI_DNS_REG_TIMEOUT.
      this.connection.close();
      AoiPushSetting.delete(this.connection.getContext());
      StatusHolder.notifier.setStatus(BusinessStatus.AOI_DNS_REG_TIMEOUT);
    }
    else if (response.getStatusCode() == StatusCode._200)
    {
      String tokens = response.getToken();
      int heartbeat = response.getHb();
      // A heartbeat of zero or below is stored as 0; for example -5 becomes 0.
      if (heartbeat > 0) {
        AoiPushSetting.updateHeartBeatTime(heartbeat, this.connection.getContext());
      } else {
        AoiPushSetting.updateHeartBeatTime(0, this.connection.getContext());
      }
      try
      {
        // The cnf JSON must hold a "reg" value that is read as a string and parsed again for
        // interval and retry. Both are stored only when both are read; any failure logs CNF ERROR
        // and keeps the earlier values.
        String cnf = response.getCnf();
        String regCnf = new JSONObject(cnf).getString("reg");
        JSONObject regJson = new JSONObject(regCnf);
        String interval = regJson.getString("interval");
        String retry = regJson.getString("retry");
        Log.showTestInfo("LongIpPushMessageProcessor", "interval:" + interval);
        Log.showTestInfo("LongIpPushMessageProcessor", "retry:" + retry);
        AoiPushSetting.updateInterval(interval, this.connection.getContext());
        AoiPushSetting.updateRetry(retry, this.connection.getContext());
      }
      catch (Exception e)
      {
        Log.showTestInfo("LongIpPushMessageProcessor", "CNF ERROR");
      }
      // The status moves to data-connection-open only from the registering state; other states are
      // left as they are.
      if (StatusHolder.notifier.getState().getStatus() == BusinessStatus.AOI_GW_REGING) {
        StatusHolder.notifier.setStatus(BusinessStatus.AOI_GW_DATA_CONNECTION_OPEN);
      }
      if ((tokens != null) && (!tokens.equals("")))
      {
        // Each row holds the source app id at index 0 and its token at index 1, and the id is
        // mapped the same way as in processNoti.
        String[][] tokenRows = BusinessUtil.parseToken(tokens);
        for (int k = 0; k < tokenRows.length; k++)
        {
          String token = tokenRows[k][1];
          String sourceAppId = tokenRows[k][0];
          String appId = BusinessUtil.getMappedAppId(sourceAppId, this.connection.getContext());
          if (appId == null)
          {
            appId = sourceAppId;
            sourceAppId = null;
          }
          AppRegistration registration = BusinessUtil.getAppRegistry(this.connection.getContext()).find(appId);
          // An existing registration gets the new token. Otherwise a registration is created only
          // if AppInfoStore knows the app, but the callback below runs in either case.
          if (registration != null)
          {
            registration.setToken(token);
            registration.setSourceAppId(sourceAppId);
            BusinessUtil.getAppRegistry(this.connection.getContext()).update(registration);
          }
          else
          {
            AppInfo appInfo = AppInfoStore.getInstance(this.connection.getContext()).findByAppId(appId);
            if (appInfo != null)
            {
              AppRegistration newRegistration = new AppRegistration(appId, appInfo.getPackageName(), token);
              newRegistration.setSourceAppId(sourceAppId);
              BusinessUtil.getAppRegistry(this.connection.getContext()).insert(newRegistration);
            }
          }
          try
          {
            BusinessUtil.callbackReg(this.connection.getContext(), appId, "reg", token, sourceAppId);
          }
          catch (RemoteException e)
          {
            BusinessUtil.broadcast(this.connection.getContext(), appId, "reg", token.getBytes(), null, null, null, sourceAppId);
            e.printStackTrace();
          }
        }
        // After the tokens are delivered, a non-empty log is queued as a post task only when no
        // upload is running. processPost later handles its "999999999998" app id.
        if (!LogUploadManager.isUploading())
        {
          String log = LogUploadManager.readLog();
          if ((!"".equals(log)) && (LogUploadManager.getLogSize() > 0L))
          {
            // queue the collected log as a post task
            AoeTask logTask = new AoeTask();
            logTask.setType("99");
            logTask.setAppId("999999999998");
            logTask.setContent(log.getBytes());
            logTask.setAction("log");
            logTask.setTime(BusinessUtil.getCurrentTime());
            logTask.setPackageName(this.connection.getContext().getPackageName());
            PendingTask logPending = new PendingTask();
            logPending.key = logTask.getId();
            logPending.type = logTask.getType();
            logPending.task = logTask;
            // The message payload is built now, when the task is queued, from the task fields set
            // above.
            logPending.payload = new TaskMessageBuilder().build(logTask, this.connection.getContext());
            StatusHolder.taskQueue.add(logPending);
          }
        }
      }
      else
      {
        // With no tokens, a pending uninstall under this MSEQ is reported with 0, and all
        // uninstall entries are cleared even when none matched.
        String mseq = "" + response.getMSEQ();
        PendingTask pending = StatusHolder.pendingTasks.get(mseq);
        if (pending != null)
        {
          AoeTask task = pending.task;
          if ("uninstallApp".equals(task.getAction())) {
            try
            {
              BusinessUtil.notifyUninstall(task.getAppId(), 0);
            }
            catch (RemoteException e)
            {
              e.printStackTrace();
            }
          }
        }
        StatusHolder.pendingTasks.removeByType("uninstallApp");
      }
      // Both token branches end by recording the registration, cancelling the "reg" timer and
      // dropping pending "reg" entries.
      AoiPushSetting.updateFusionREG("reg", this.connection.getContext());
      TaskStore.getInstance(this.connection.getContext()).cancelTimer("reg");
      StatusHolder.pendingTasks.removeByType("reg");
    }
    else if (response.getStatusCode() == StatusCode._201)
    {
      // registration by SMS to the gateway
      try
      {
        Context context = this.connection.getContext();
        // The SMS text carries the stored LID and the device IMSI.
        String smsText = "ZCAOI:LID=" + AoiPushSetting.readLid(this.connection.getContext()) + ";IMSI=" + BusinessUtil.getImsi(this.connection.getContext());
        String smsNumber = AoiPushSetting.readDnsSMS(context);
        // A missing configured number falls back to the default number; the carrier switch has
        // only a default branch.
        if (smsNumber == null) {
          switch (AoeConfig.carrier)
          {
          default: 
            smsNumber = "10658084";
            break;
          }
        }
        TelephonyManager telephony = (TelephonyManager)context.getSystemService("phone");
        // The SMS is sent only when the network operator code starts with "460". Otherwise, or
        // when sending throws, control reaches the outer catch, which only prints the exception,
        // and no status changes.
        if ((telephony.getNetworkOperator() != null) && (telephony.getNetworkOperator().startsWith("460")))
        {
          SmsManager smsManager = SmsManager.getDefault();
          try
          {
            // Sent as a data message to port 0, with no sent or delivery intents.
            smsManager.sendDataMessage(smsNumber, null, (short)0, smsText.getBytes(), null, null);
            Log.showTestInfo("SmsUtil", "sendDataMessage:" + smsText);
          }
          catch (Exception e)
          {
            throw new Exception();
          }
          Log.showTestInfo("Util", "Send  to Number is:" + smsNumber);
          Log.showTestInfo("Util", "Send  SMS to SMS Gateway:" + smsText);
        }
        else
        {
          throw new Exception();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  @Override
  public final IAoiMessage process(IAoiMessage message)
  {
    IAoiMessage reply = null;
    switch (message.getType().getI())
    {
    case 4: 
      reply = processNoti((NOTI)message);
      break;
    case 8: 
    {
      BYE bye = (BYE)message;
      try
      {
        RSP byeReply = bye.toResponse();
        // After the reply is sent or fails, the finally block always closes the connection, stops
        // the heartbeat and removes the "heart" task.
        this.connection.sendMessage(byeReply);
      }
      catch (AoiProtocolException e)
      {
        e.printStackTrace();
      }
      finally
      {
        this.connection.close();
        this.connection.stopHeartBeat();
        TaskStore.getInstance(this.connection.getContext()).removeTask("heart");
      }
      break;
    }
    case 10: 
    {
      // Every response branch leaves reply null, so nothing is sent back for responses.
      RSP response = (RSP)message;
      int method = response.getFromMethod().getI();
      switch (method)
      {
      case 1: 
        processRegResponse(response);
        break;
      case 2: 
        response.getStatusCode();
        // A heartbeat response cancels the "heart" timer whatever its status code.
        TaskStore.getInstance(this.connection.getContext()).cancelTimer("heart");
        break;
      case 5: 
        processPost(response);
        break;
      case 9: 
        processPsta(response);
        break;
      case 13: 
        // The upload state is reset on success, or on failure once it has expired; otherwise it is
        // left as it is.
        if (response.getStatusCode() == StatusCode._200) {
          LogUploadManager.reset();
        } else if (LogUploadManager.hasExpired()) {
          LogUploadManager.reset();
        }
        break;
      default: 
        Log.showTestInfo("LongIpPushMessageProcessor", "LongIpMessageProcessor RSP NOTHING EQUALS AOIMETHOD = " + method);
        break;
      }
      break;
    }
    default: 
    {
      // Unknown message types are answered with status 418 for the caller to send.
      RSP errorReply = message.toResponse();
      reply = errorReply;
      errorReply.setStatusCode(StatusCode._418);
      break;
    }
    }
    return reply;
  }
}
