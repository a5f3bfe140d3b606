/*
 * Handles messages on the connection that asks the gateway lookup service for the push gateway
 * address. A BYE is answered and the connection is closed. A response to method code 1 cancels the
 * "dnsreg" timer. On status 200 it parses the gateway IP, port and optional SSL port from the
 * response into saved settings, reports success through StatusHolder.notifier and closes the
 * connection. Any other message type gets its own response marked 418 for the caller to send, and
 * every other path returns null.
 */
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

public final class DnsMessageProcessor
  implements MessageProcessor
{
  private String logTag = "DnsMessageProcessor";
  /**
   * Used to send the BYE reply, to close the connection and as the source of the Context for
   * timers and settings.
   */
  private AoiGwInfoGetter connection;
  
  public DnsMessageProcessor(AoiGwInfoGetter connection)
  {
    this.connection = connection;
  }
  
  /**
   * Returns true only when the aoi field holds both IP and PORT keys. For example "IP=a;PORT=b"
   * becomes two lines, loads as IP=a and PORT=b, and is stored with a null SSLPORT. The IMSI is
   * stored only when BusinessUtil.isValidImsi accepts it and is null otherwise; a null aoi returns
   * false without saving anything.
   */
  private boolean saveAoeGwInfo(RSP response, Context context)
  {
    String imsi = null;
    String aoi = response.getAoi();
    Log.d(this.logTag, "saveAoeGwInfo:" + aoi);
    if (aoi != null)
    {
      // the gateway info arrives as "KEY=VALUE;KEY=VALUE", read it as properties
      String properties = aoi.replace(";", "\r\n");
      Properties values = new Properties();
      InputStream in = null;
      try
      {
        in = new StringBufferInputStream(properties);
        // If loading fails, the exception is only printed and the IP/PORT check below still
        // decides the result.
        values.load(in);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      finally
      {
        if (in != null) {
          try
          {
            in.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }
      if ((values.getProperty("IP") != null) && (values.getProperty("PORT") != null))
      {
        String deviceImsi = BusinessUtil.getImsi(context);
        if (BusinessUtil.isValidImsi(deviceImsi, context)) {
          imsi = deviceImsi;
        }
        // SSLPORT is optional and passes through as null when absent, while IP and PORT were
        // required by the check above.
        AoiGwInfo info = new AoiGwInfo(values.getProperty("IP"), values.getProperty("PORT"), values.getProperty("SSLPORT"), imsi);
        Log.w(this.logTag, "Save IP、PORT、IMSI:" + properties + " imsi:" + imsi);
        AoiPushSetting.updateAoiGwInfo(info, context);
        return true;
      }
    }
    return false;
  }
  
  @Override
  public final IAoiMessage process(IAoiMessage message)
  {
    RSP reply = null;
    int type = message.getType().getI();
    switch (type)
    {
    case 8: 
    {
      BYE bye = (BYE)message;
      try
      {
        RSP byeReply = bye.toResponse();
        // The finally block closes the connection even when building or sending the reply throws,
        // and the method then returns null.
        this.connection.sendMessage(byeReply, -1);
      }
      catch (AoiProtocolException e)
      {
        e.printStackTrace();
      }
      finally
      {
        this.connection.close();
      }
      break;
    }
    case 10: 
    {
      RSP response = (RSP)message;
      switch (response.getFromMethod().getI())
      {
      case 1: 
        // The timer is cancelled before the status is checked, so it stops on both success and
        // failure.
        TaskStore.getInstance(this.connection.getContext()).cancelTimer("dnsreg");
        // On a non-200 status nothing is saved and the connection is left open.
        if ((response != null) && (response.getStatusCode() != StatusCode._200))
        {
          StatusHolder.notifier.setStatus(BusinessStatus.AOI_DNS_REG_FAILED);
          Log.showTestInfo(this.logTag, "DNS err: " + response.getStatusCode().getDesc());
          return reply;
        }
        // A 200 whose aoi lacks IP or PORT still counts as a failure below, and in that case the
        // connection is not closed here.
        if (saveAoeGwInfo(response, this.connection.getContext()))
        {
          StatusHolder.notifier.setStatus(BusinessStatus.AOI_DNS_REG_SUCC);
          this.connection.close();
          return reply;
        }
        StatusHolder.notifier.setStatus(BusinessStatus.AOI_DNS_REG_FAILED);
        return reply;
      default: 
        return reply;
      }
    }
    default: 
      Log.d(this.logTag, "process:NOTHING EQAULS" + type);
      // Unknown message types are answered with status 418, and this reply is the only non-null
      // value the method returns.
      reply = message.toResponse();
      reply.setStatusCode(StatusCode._418);
      break;
    }
    return reply;
  }
}
