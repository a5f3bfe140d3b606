package com.cmcc.aoe.processor;

import android.content.Context;

import com.cmcc.aoe.store.TaskStore;
import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.ds.AoiGwInfo;
import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.ds.BusinessStatus;
import com.cmcc.aoe.ds.StatusHolder;
import com.cmcc.aoe.gateway.connection.AoiGwInfoGetter;
import com.cmcc.aoe.util.Log;
import com.leadtone.gegw.aoi.exception.AoiProtocolException;
import com.leadtone.gegw.aoi.protocol.BYE;
import com.leadtone.gegw.aoi.protocol.IAoiMessage;
import com.leadtone.gegw.aoi.protocol.RSP;
import com.leadtone.gegw.aoi.protocol.StatusCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Properties;

/**
 * Handles messages on the connection that fetches the gateway address. It answers BYE, consumes
 * responses to method 1, and rejects any other message type with a 418 response.
 */
public final class DnsMessageProcessor
  implements MessageProcessor
{
  private String logTag = "DnsMessageProcessor";
  private AoiGwInfoGetter connection;
  
  public DnsMessageProcessor(AoiGwInfoGetter paramAoiGwInfoGetter)
  {
    this.connection = paramAoiGwInfoGetter;
  }
  
  /**
   * Returns true only when the response carries both IP and PORT. SSLPORT may be null, and the
   * IMSI is stored as null unless isValidImsi accepts it.
   */
  private boolean saveAoeGwInfo(RSP paramRSP, Context paramContext)
  {
    String str3 = null;
    String str1 = paramRSP.getAoi();
    Log.d(this.logTag, "saveAoeGwInfo:" + str1);
    if (str1 != null)
    {
      // the gateway info arrives as "KEY=VALUE;KEY=VALUE", read it as properties
      String str2 = str1.replace(";", "\r\n");
      Properties localProperties = new Properties();
      InputStream localInputStream = null;
      try
      {
        localInputStream = new StringBufferInputStream(str2);
        // A load failure is only printed. The properties then stay empty or partial, and the
        // IP/PORT check below returns false.
        localProperties.load(localInputStream);
      }
      catch (IOException localIOException3)
      {
        localIOException3.printStackTrace();
      }
      finally
      {
        if (localInputStream != null) {
          try
          {
            localInputStream.close();
          }
          catch (IOException localIOException1)
          {
            localIOException1.printStackTrace();
          }
        }
      }
      // Both keys must be present. Otherwise the stored gateway info is left as it was.
      if ((localProperties.getProperty("IP") != null) && (localProperties.getProperty("PORT") != null))
      {
        String str4 = BusinessUtil.getImsi(paramContext);
        if (BusinessUtil.isValidImsi(str4, paramContext)) {
          str3 = str4;
        }
        AoiGwInfo localAoiGwInfo = new AoiGwInfo(localProperties.getProperty("IP"), localProperties.getProperty("PORT"), localProperties.getProperty("SSLPORT"), str3);
        Log.w(this.logTag, "Save IP、PORT、IMSI:" + str2 + " imsi:" + str3);
        AoiPushSetting.updateAoiGwInfo(localAoiGwInfo, paramContext);
        return true;
      }
    }
    return false;
  }
  
  @Override
  public final IAoiMessage process(IAoiMessage paramIAoiMessage)
  {
    // Returns null for BYE and responses. Only unknown types get a reply.
    RSP localRSP1 = null;
    int i = paramIAoiMessage.getType().getI();
    switch (i)
    {
    case 8: 
    {
      BYE localBYE = (BYE)paramIAoiMessage;
      try
      {
        RSP localRSP4 = localBYE.toResponse();
        // Close sits in finally, so the connection is closed even when building or sending the BYE
        // reply throws.
        this.connection.sendMessage(localRSP4, -1);
      }
      catch (AoiProtocolException localAoiProtocolException)
      {
        localAoiProtocolException.printStackTrace();
      }
      finally
      {
        this.connection.close();
      }
      break;
    }
    case 10: 
    {
      RSP localRSP3 = (RSP)paramIAoiMessage;
      switch (localRSP3.getFromMethod().getI())
      {
      case 1: 
        // Cancelled on every response to method 1, before the status is checked, so failures also
        // stop the timer.
        TaskStore.getInstance(this.connection.getContext()).cancelTimer("dnsreg");
        if ((localRSP3 != null) && (localRSP3.getStatusCode() != StatusCode._200))
        {
          StatusHolder.notifier.setStatus(BusinessStatus.AOI_DNS_REG_FAILED);
          Log.showTestInfo(this.logTag, "DNS err: " + localRSP3.getStatusCode().getDesc());
          return localRSP1;
        }
        // The connection is closed only on success. When IP or PORT is missing it stays open and
        // the status is set to failed.
        if (saveAoeGwInfo(localRSP3, this.connection.getContext()))
        {
          StatusHolder.notifier.setStatus(BusinessStatus.AOI_DNS_REG_SUCC);
          this.connection.close();
          return localRSP1;
        }
        StatusHolder.notifier.setStatus(BusinessStatus.AOI_DNS_REG_FAILED);
        return localRSP1;
      default: 
        return localRSP1;
      }
    }
    default: 
      Log.d(this.logTag, "process:NOTHING EQAULS" + i);
      localRSP1 = paramIAoiMessage.toResponse();
      localRSP1.setStatusCode(StatusCode._418);
      break;
    }
    return localRSP1;
  }
}
