/*
 * Handles messages on the connection that fetches the gateway passkey. A BYE is answered, with
 * 3000 passed as the send argument, and the connection is closed. A response to method code 12
 * cancels the "passkeyreg" timer, stores the passkey through AoiPushSetting when the status is 200
 * and the pass field is present, sets the matching passkey status on StatusHolder.notifier and
 * closes the connection. Other message types get a 418 response returned for the caller to send;
 * all other paths return null.
 */
package com.cmcc.aoe.processor;

import android.content.Context;

import com.cmcc.aoe.store.TaskStore;
import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.ds.BusinessStatus;
import com.cmcc.aoe.ds.StatusHolder;
import com.cmcc.aoe.gateway.connection.AoiGwPasskeyGetter;
import com.cmcc.aoe.util.Log;
import com.leadtone.gegw.aoi.exception.AoiProtocolException;
import com.leadtone.gegw.aoi.protocol.BYE;
import com.leadtone.gegw.aoi.protocol.IAoiMessage;
import com.leadtone.gegw.aoi.protocol.RSP;
import com.leadtone.gegw.aoi.protocol.StatusCode;

public final class GwPasskeyMessageProcessor
  implements MessageProcessor
{
  private AoiGwPasskeyGetter connection;
  private String logTag = "GwPasskeyMessageProcessor";
  
  public GwPasskeyMessageProcessor(AoiGwPasskeyGetter connection)
  {
    this.connection = connection;
  }
  
  @Override
  public final IAoiMessage process(IAoiMessage message)
  {
    RSP reply = null;
    int type = message.getType().getI();
    Log.d(this.logTag, "process msg.type.i:" + type);
    switch (type)
    {
    case 8: 
    {
      BYE bye = (BYE)message;
      try
      {
        RSP byeReply = bye.toResponse();
        this.connection.sendMessage(byeReply, 3000);
      }
      catch (AoiProtocolException e)
      {
        Log.type(this.logTag, " bye " + e.getMessage().toString());
      }
      finally
      {
        // The connection is closed whether or not the reply could be built and sent.
        this.connection.close();
      }
      break;
    }
    case 10: 
    {
      RSP response = (RSP)message;
      int method = response.getFromMethod().getI();
      Log.w(this.logTag, "processRSP msg.frommethod.i:" + method);
      switch (method)
      {
      case 12: 
        // The timer is cancelled before the status check, so it stops for both outcomes.
        TaskStore.getInstance(this.connection.getContext()).cancelTimer("passkeyreg");
        if ((response != null) && (response.getStatusCode() != StatusCode._200))
        {
          Log.showTestInfo(this.logTag, "Passkey err: " + response.getStatusCode().getDesc());
          StatusHolder.notifier.setStatus(BusinessStatus.AOI_PASSKEY_GET_FAILED);
        }
        else
        {
          Context context = this.connection.getContext();
          String passkey = response.getPass();
          Log.w(this.logTag, "saveGwPassKey");
          // A 200 response with no pass field is still reported as AOI_PASSKEY_GET_FAILED, and
          // nothing is stored.
          boolean saved;
          if (passkey != null)
          {
            AoiPushSetting.updateAoiGwPasskey(context, passkey);
            saved = true;
          }
          else
          {
            saved = false;
          }
          if (saved) {
            StatusHolder.notifier.setStatus(BusinessStatus.AOI_PASSKEY_GET_SUCC);
          } else {
            StatusHolder.notifier.setStatus(BusinessStatus.AOI_PASSKEY_GET_FAILED);
          }
        }
        // The connection is closed after both success and failure, so each passkey request ends
        // this connection.
        this.connection.close();
        return reply;
      default: 
        return reply;
      }
    }
    default: 
      Log.w(this.logTag, "process NOTHING EQAULS" + type);
      // Unknown message types are answered with status 418 for the caller to send.
      reply = message.toResponse();
      reply.setStatusCode(StatusCode._418);
      break;
    }
    return reply;
  }
}
