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

/**
 * Handles messages on the passkey connection. It answers BYE, consumes responses to method 12, and
 * rejects other message types with a 418 response.
 */
public final class GwPasskeyMessageProcessor
  implements MessageProcessor
{
  private AoiGwPasskeyGetter connection;
  private String logTag = "GwPasskeyMessageProcessor";
  
  public GwPasskeyMessageProcessor(AoiGwPasskeyGetter paramAoiGwPasskeyGetter)
  {
    this.connection = paramAoiGwPasskeyGetter;
  }
  
  @Override
  public final IAoiMessage process(IAoiMessage paramIAoiMessage)
  {
    RSP localRSP1 = null;
    int i = paramIAoiMessage.getType().getI();
    Log.d(this.logTag, "process msg.type.i:" + i);
    switch (i)
    {
    case 8: 
    {
      BYE localBYE = (BYE)paramIAoiMessage;
      try
      {
        RSP localRSP3 = localBYE.toResponse();
        // Close sits in finally, so it runs whether sending the BYE reply succeeds or throws.
        this.connection.sendMessage(localRSP3, 3000);
      }
      catch (AoiProtocolException localAoiProtocolException)
      {
        Log.i(this.logTag, " bye " + localAoiProtocolException.getMessage().toString());
      }
      finally
      {
        this.connection.close();
      }
      break;
    }
    case 10: 
    {
      RSP localRSP4 = (RSP)paramIAoiMessage;
      int j = localRSP4.getFromMethod().getI();
      Log.w(this.logTag, "processRSP msg.frommethod.i:" + j);
      switch (j)
      {
      case 12: 
        // Cancelled on every response to method 12, before the status is checked.
        TaskStore.getInstance(this.connection.getContext()).cancelTimer("passkeyreg");
        if ((localRSP4 != null) && (localRSP4.getStatusCode() != StatusCode._200))
        {
          Log.showTestInfo(this.logTag, "Passkey err: " + localRSP4.getStatusCode().getDesc());
          StatusHolder.notifier.setStatus(BusinessStatus.AOI_PASSKEY_GET_FAILED);
        }
        else
        {
          Context localContext = this.connection.getContext();
          // A 200 response without a pass leaves the stored passkey untouched and is reported as
          // failed.
          String str = localRSP4.getPass();
          Log.w(this.logTag, "saveGwPassKey");
          boolean bool;
          if (str != null)
          {
            AoiPushSetting.updateAoiGwPasskey(localContext, str);
            bool = true;
          }
          else
          {
            bool = false;
          }
          if (bool) {
            StatusHolder.notifier.setStatus(BusinessStatus.AOI_PASSKEY_GET_SUCC);
          } else {
            StatusHolder.notifier.setStatus(BusinessStatus.AOI_PASSKEY_GET_FAILED);
          }
        }
        // Reached after both success and failure, so this connection always closes once the
        // method-12 response arrives.
        this.connection.close();
        return localRSP1;
      default: 
        return localRSP1;
      }
    }
    default: 
      Log.w(this.logTag, "process NOTHING EQAULS" + i);
      localRSP1 = paramIAoiMessage.toResponse();
      localRSP1.setStatusCode(StatusCode._418);
      break;
    }
    return localRSP1;
  }
}
