/*
 * Drives the client's registration as a state machine: DNS registration, then passkey retrieval,
 * then gateway registration, then heartbeats on the open data connection. Each status event from
 * the notifier is routed by type. Business statuses either advance the sequence or ask the service
 * to open the next connection. Socket disconnects are turned into the timeout status for the step
 * named in the event. Each step has a retry counter that is reset on success and raised on each
 * timeout; once a counter passes three, or the DNS getter has run six times, the step is stopped
 * and a repeating wake-up alarm takes over until a later success cancels it.
 */
package com.cmcc.aoe.gateway.connection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.Time;

import com.cmcc.aoe.AoeService;
import com.cmcc.aoe.business.BusinessUtil;
import com.cmcc.aoe.data.ConnectionManager;
import com.cmcc.aoe.ds.AoiGwInfo;
import com.cmcc.aoe.ds.AoiPushSetting;
import com.cmcc.aoe.ds.BusinessStatus;
import com.cmcc.aoe.ds.EventType;
import com.cmcc.aoe.ds.SocketErrorReason;
import com.cmcc.aoe.ds.SocketState;
import com.cmcc.aoe.ds.StatusEvent;
import com.cmcc.aoe.ds.StatusNotifier;
import com.cmcc.aoe.util.DeviceInfo;
import com.cmcc.aoe.util.Log;

import java.sql.Timestamp;

public final class StatusMachine implements com.cmcc.aoe.ds.StatusListener {

	/**
	 * Retry counters, one per step. Starting a step sets its counter to 1, and a value above 3
	 * after an increment means give up, so the first two timeouts retry and the third (count 4)
	 * stops the step.
	 */
	private int dnsRetryCount = 0;
	private int passRetryCount = 0;
	private int gwRetryCount = 0;
	private int gwReconnectCount = 0;
	/**
	 * Set by a DNS failure while the network is up, so the next AOI_DNS_REGING restarts the DNS
	 * client instead of calling connectDns. It is cleared once used, or by a DNS timeout retry.
	 */
	private boolean dnsRetryPending = false;
	/**
	 * Each manager/intent pair stays null until its alarm is first scheduled; the cancel methods
	 * do nothing while either is null.
	 */
	private AlarmManager dnsAlarmManager = null;
	private PendingIntent dnsAlarmIntent = null;
	private AlarmManager passAlarmManager = null;
	private PendingIntent passAlarmIntent = null;
	/**
	 * Set when a socket disconnect raised the gateway timeout, so that timeout is charged to
	 * gwReconnectCount instead of gwRetryCount. It is cleared as soon as that timeout is handled.
	 */
	private boolean gwTimeoutFlag = false;
	private AlarmManager noCardAlarmManager = null;
	private PendingIntent noCardAlarmIntent = null;

	private Context context = null;
	private AoeService aoeService = null;
	
	public StatusMachine(final Context context, final AoeService aoeService) {
		this.context = context;
		this.aoeService = aoeService;
	}

	@Override
	public final void onStatusEvent(final StatusEvent statusEvent) {
		if (statusEvent.getEventType() == EventType.EBusiness) {
			handleBusinessEvent(statusEvent);
		} else if (statusEvent.getEventType() == EventType.ESocket) {
			handleNetworkEvent(statusEvent);
		}
	}

	private void handleBusinessEvent(final StatusEvent statusEvent) {
		if (statusEvent.getBusinessStatus() != BusinessStatus.NETWORK_AVAILABLE) {
			Log.showTestInfo("AoeState BusinessState:", statusEvent.getBusinessStatus() + "");
		}

		final BusinessStatus bs = statusEvent.getBusinessStatus();

		Log.showTestInfo("StatusMachineChecker", "<<<<<<<<<<<<<processBusinessStatus>>>>>>>>>>>>>" + bs);
		switch (bs) {
			case AOI_DNS_REGING:
				// After a failure the DNS client is restarted once, instead of a fresh connectDns
				// call.
				if (dnsRetryPending) {
					aoeService.startDnsClient();
					dnsRetryPending = false;
					break;
				}
				aoeService.connectDns();
				break;

			case AOI_DNS_REG_SUCC:
				// DNS succeeded, so any DNS sleep alarm and the DNS counters are cleared, and the
				// passkey step starts with its counter at 1.
				cancelDnsAlarm();
				AoiGwInfoGetter.runCount = 0;
				dnsRetryCount = 0;
				passRetryCount = 1;
				StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_PASSKEY_GETTING);
				break;

			case AOI_PASSKEY_GETTING:
				// Clears the flag that handlePassTimeout sets when it gives up on the passkey.
				AoeService.forceSend = false;
				aoeService.connectPassKey();
				break;

			case NETWORK_AVAILABLE:
                startRegistration();
				break;

			case AOI_DNS_REG_FAILED:
				handleDnsRegFailed();
				break;

			case AOI_DNS_REG_TIMEOUT:
				handleDnsRegTimeout();
				break;

			case AOI_PASSKEY_GET_SUCC:
				// With the passkey obtained, the gateway step starts with both gateway counters at
				// 1.
				cancelPassAlarm();
				passRetryCount = 0;
				gwRetryCount = 1;
				gwReconnectCount = 1;
				StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_GW_REGING);
				break;

			case AOI_PASSKEY_GET_FAILED:
				// With network, a passkey failure restarts the whole sequence from DNS, not just
				// the passkey step. Without, it counts as a passkey timeout, which gives up to the
				// alarm after three.
				if (BusinessUtil.isNetworkAvailable(context)) {
					StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_DNS_REGING);
				} else {
					StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_PASSKEY_GET_TIMEOUT);
				}
				break;

			case AOI_PASSKEY_GET_TIMEOUT:
				handlePassTimeout();
				break;

			case AOI_SMS_WAKEUP:
				System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>AOI_SMS_WAKEUP");
				break;

			case AOI_GW_REGING:
				aoeService.connectLongIpPush();
				break;
				
			case AOI_GW_DATA_CONNECTION_OPEN:
				// The connection is open, so the no-card alarm is dropped and both gateway
				// counters go to 0 before heartbeats begin; from 0, four timeouts are needed
				// before giving up.
				cancelNoCardAlarm();
				gwRetryCount = 0;
				gwReconnectCount = 0;
				aoeService.startHeartbeat();
				break;

			case AOI_GW_REG_TIMEOUT:
				// The heartbeat is stopped whichever counter the timeout is charged to.
				AoiGwConnection.instance.stopHeartBeat();
				// A disconnect-caused timeout counts against gwReconnectCount, any other against
				// gwRetryCount. Reaching 4 stops the push connection and schedules the no-card
				// alarm, which sets both counters back to 1.
				if (gwTimeoutFlag) {
					gwTimeoutFlag = false;
					gwReconnectCount++;
					if (gwReconnectCount > 3) {
						gwReconnectCount = 0;
						aoeService.stopLongIpPush();
						scheduleNoCardAlarm();
					} else {
						handleGwRegTimeout();
					}
				} else {
					gwRetryCount++;
					if (gwRetryCount > 3) {
						gwRetryCount = 0;
						aoeService.stopLongIpPush();
						scheduleNoCardAlarm();
					} else {
						handleGwRegTimeout();
					}
				}
				break;
			// These statuses need no action here.
			case AOI_SMS_AUTH_FAILED:
			case AOI_SMS_REG_TIMEOUT:
			case NETWORK_NOT_AVAILABLE:
			default:
				break;
		}
	}

	private void handleNetworkEvent(final StatusEvent statusEvent) {
		Log.showTestInfo("AoeState SocketState:", statusEvent.getSocketState() + "");
		if (statusEvent.getSocketState() == SocketState.AOE_SOCK_DISCONNECTED) {
			Log.showTestInfo("AoeState SocketDisconnectReason:", statusEvent.getDisconnectReason() + "");
		}

		// Only the four listed disconnect reasons are mapped, each to the timeout of the step
		// given by the event's business status; other states and reasons are ignored.
		final SocketState sockst = statusEvent.getSocketState();
		final BusinessStatus currentBusinessStatus = statusEvent.getBusinessStatus();
		final SocketErrorReason socketErrorReason = statusEvent.getDisconnectReason();

		switch (sockst) {
			case AOE_SOCK_DISCONNECTED:
				// A self-closed socket is not treated as a timeout
				switch (socketErrorReason) {
					case AOE_SOCK_IO_EXCEPTION:
					case AOE_SOCK_MINUS_ONE_EXCEPTION:
					case AOE_SOCK_TIMEOUT:
					case AOE_SOCK_UNKNOWN:
						// A drop on an open connection, or while the status still reads
						// NETWORK_AVAILABLE, is handled as a gateway timeout and also stops the
						// heartbeat.
						if (currentBusinessStatus == BusinessStatus.AOI_GW_DATA_CONNECTION_OPEN
								|| currentBusinessStatus == BusinessStatus.NETWORK_AVAILABLE) {
							gwTimeoutFlag = true;
							StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_GW_REG_TIMEOUT);
							AoiGwConnection.instance.stopHeartBeat();
						} else if (currentBusinessStatus == BusinessStatus.AOI_GW_REGING) {
							gwTimeoutFlag = true;
							StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_GW_REG_TIMEOUT);
						} else if (currentBusinessStatus == BusinessStatus.AOI_PASSKEY_GETTING) {
							StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_PASSKEY_GET_TIMEOUT);
						} else if (currentBusinessStatus == BusinessStatus.AOI_DNS_REGING) {
							StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_DNS_REG_TIMEOUT);
						}
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Resumes registration from the furthest step the stored settings allow, after making sure a
	 * local id and a protocol version are stored.
	 */
	public final void startRegistration() {
		if (AoiPushSetting.readLid(context) == null) {
			// Build the local id from the device id, or the Wi-Fi MAC, plus the current time
			String str;
			if (DeviceInfo.getDeviceId(context) != null) {
				final String seed = DeviceInfo.getDeviceId(context) + System.currentTimeMillis();
				str = BusinessUtil.hash(seed);
			} else if (context.getSystemService(Context.WIFI_SERVICE) != null) {
				final String seed;
				if (DeviceInfo.getWifiMac(context) != null) {
					seed = DeviceInfo.getWifiMac(context)
							+ new Timestamp(System.currentTimeMillis()).toString();
				} else {
					seed = null;
				}
				// A Wi-Fi service that gives no MAC yields an empty id.
				str = seed != null ? BusinessUtil.hash(seed) : "";
			} else {
				// With no device id and no Wi-Fi service, the id is stored as null.
				str = null;
			}
			AoiPushSetting.updateLid(str, context);
		}
		// A missing version is filled in as 2.0 here, so the check below fires only when a
		// different version was already stored.
		if (AoiPushSetting.readAOPVersion(context) == null) {
			AoiPushSetting.updateAOPVersion("2.0", context);
		}
		
		final AoiGwInfo info = AoiPushSetting.readAoiGwInfo(context);
		final String gwIp = info.ip;
		final String gwPort = info.port;
		Log.showTestInfo("StatusMachineChecker", "==============My AOP Version is=============2.0");
				
		// Settings saved under another protocol version are discarded. Caches, connection state,
		// settings and DNS data are cleared, the version is rewritten, and registration restarts
		// from DNS.
		if (!"2.0".equals(AoiPushSetting.readAOPVersion(context)) && gwIp != null && gwPort != null) {
			BusinessUtil.getInstance(context).clear();
			ConnectionManager.getInstance(context).reset();
			AoiPushSetting.delete(context);
			AoiPushSetting.deleteDNS(context);
			
			AoiPushSetting.updateAOPVersion(null, context);
			AoiPushSetting.updateAOPVersion("2.0", context);
			
			AoiGwInfoGetter.runCount = 0;
			dnsRetryCount = 1;
			StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_DNS_REGING);
		} else if (AoiPushSetting.readAoiGwPasskey(context) != null) {
			gwRetryCount = 1;
			gwReconnectCount = 1;
			StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_GW_REGING);
		} else if (gwIp != null && gwPort != null) {
			passRetryCount = 1;
			StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_PASSKEY_GETTING);
		} else {
			dnsRetryCount = 1;
			StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_DNS_REGING);
		}
	}
	
	/**
	 * After six runs of the gateway-info getter, DNS is abandoned: the client stops, the time is
	 * recorded with sending paused, and the DNS alarm takes over. If scheduling throws, any partly
	 * set alarm is cancelled.
	 */
	private void handleDnsRegFailed() {
		if (AoiGwInfoGetter.runCount >= 6) {
			dnsRetryCount = 0;
			aoeService.stopDnsClient();
			saveLastRegisterTime();
			
			try {
				scheduleDnsAlarm();
			} catch (Exception e) {
				cancelDnsAlarm();
			}
		} else {
			if (BusinessUtil.isNetworkAvailable(context)) {
				dnsRetryPending = true;
				StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_DNS_REGING);
			} else {
				// Without network it counts as a DNS timeout, which gives up to the alarm after
				// three, instead of attempting DNS.
				StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_DNS_REG_TIMEOUT);
			}
		}
	}
	
	/**
	 * Replaces any alarm for the same broadcast with one repeating every 60 * 5 * 1000 = 300000 ms
	 * of elapsed time, first firing one period from now, with the app tag as its extra.
	 */
	private void scheduleDnsAlarm() {
		Log.showTestInfo("StatusMachineChecker", "register dns>>>>>>>>>>>>>>>>>>>>>>>>>>sleep Time");
		final Intent intent = new Intent("com.leadtone.aoe.dns.sleep");
		intent.putExtra("com.leadtone.aoe.dns.sleep", BusinessUtil.getAppTag(context)
				+ "");
		dnsAlarmIntent = PendingIntent
				.getBroadcast(context, 0, intent, 0);
		dnsAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		dnsAlarmManager.cancel(dnsAlarmIntent);
		final long period = 60 * 5 * 1000;
		dnsAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + period, period,
				dnsAlarmIntent);
	}
	
	public final void cancelDnsAlarm() {
		if (dnsAlarmManager != null && dnsAlarmIntent != null) {
			dnsAlarmManager.cancel(dnsAlarmIntent);
			Log.showTestInfo("StatusMachineChecker", "pass cancle AlarmManager");
		}
	}
	
	/**
	 * Pauses sending and stores the current month, day of month, hour and minute in AoeService's
	 * static fields.
	 */
	private static void saveLastRegisterTime() {
		final Time currentTime = new Time();
		currentTime.setToNow();
		AoeService.sendingPaused = true;
		AoeService.lastRegisterMonth = currentTime.month;
		AoeService.lastRegisterDay = currentTime.monthDay;
		AoeService.lastRegisterHour = currentTime.hour;
		AoeService.lastRegisterMinute = currentTime.minute;
	}
	
	/**
	 * Unlike a failure, this also resets the getter's run count when giving up.
	 */
	private void handleDnsRegTimeout() {
		dnsRetryCount++;
		if (dnsRetryCount > 3) {
			AoiGwInfoGetter.runCount = 0;
			dnsRetryCount = 0;
			aoeService.stopDnsClient();
			saveLastRegisterTime();

			try {
				scheduleDnsAlarm();
			} catch (Exception e) {
				cancelDnsAlarm();
			}
		} else {
			// Without network the timeout is raised again instead of retrying, so each call counts
			// as another timeout until the give-up branch is reached.
			if (BusinessUtil.isNetworkAvailable(context)) {
				dnsRetryPending = false;
				StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_DNS_REGING);
			} else {
				StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_DNS_REG_TIMEOUT);
			}
		}
	}
	
	public final void cancelPassAlarm() {
		if (passAlarmManager != null && passAlarmIntent != null) {
			passAlarmManager.cancel(passAlarmIntent);
			Log.showTestInfo("StatusMachineChecker", "cancle pass AlarmManager");
		}
	}
	
	/**
	 * Giving up closes the passkey getter, sets forceSend, and schedules a five-minute repeating
	 * passkey alarm; a scheduling error cancels it.
	 */
	private void handlePassTimeout() {
		passRetryCount++;
		if (passRetryCount > 3) {
			passRetryCount = 0;
			aoeService.closePassKeyGetter();
			AoeService.forceSend = true;

			try {
				Log.showTestInfo("StatusMachineChecker", "register pass>>>>>>>>>>>>>>>>>>>>>>>>>>sleep Time");
				final Intent intent = new Intent("com.leadtone.aoe.pass.sleep");
				intent.putExtra("com.leadtone.aoe.pass.sleep",
						BusinessUtil.getAppTag(context) + "");
				passAlarmIntent = PendingIntent.getBroadcast(
						context, 0, intent, 0);
				passAlarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				passAlarmManager.cancel(passAlarmIntent);
				final long period = 60 * 5 * 1000;
				passAlarmManager.setRepeating(
						AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + period, period,
						passAlarmIntent);
			} catch (Exception e) {
				cancelPassAlarm();
			}
		} else {
			// Without network the timeout is raised again, so the count keeps climbing until it
			// gives up.
			if (BusinessUtil.isNetworkAvailable(context)) {
				StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_PASSKEY_GETTING);
			} else {
				StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_PASSKEY_GET_TIMEOUT);
			}
		}
	}
	
	/**
	 * Resets both gateway counters to 1 for the next attempt, then sets a repeating no-card alarm.
	 */
	private void scheduleNoCardAlarm() {
		gwRetryCount = 1;
		gwReconnectCount = 1;

		try {
			final Intent intent = new Intent(
					"com.leadtone.aoe.nocard.sleep");
			intent.putExtra("com.leadtone.aoe.nocard.sleep",
					BusinessUtil.getAppTag(context) + "");
			noCardAlarmIntent = PendingIntent.getBroadcast(context,
					0, intent, 0);
			noCardAlarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			noCardAlarmManager.cancel(noCardAlarmIntent);
			final String interval = AoiPushSetting
					.readInterval(context);
			long period;
			// The stored interval is in seconds, so "30" gives a period of 30000 ms; with none
			// stored the period is 5 minutes. A non-numeric value makes Integer.valueOf throw,
			// which lands in the catch.
			if (interval != null && !"".equals(interval)) {
				period = 1000 * Integer.valueOf(interval);
			} else {
				period = 60 * 5 * 1000;
			}
			noCardAlarmManager.setRepeating(
					AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + period, period,
					noCardAlarmIntent);
		} catch (Exception e) {
			cancelNoCardAlarm();
			e.printStackTrace();
		}
	}
	
	public final void cancelNoCardAlarm() {
		if (noCardAlarmManager != null && noCardAlarmIntent != null) {
			noCardAlarmManager.cancel(noCardAlarmIntent);
			Log.showTestInfo("StatusMachineChecker", "cancle AlarmManager");
		}
	}
	
	/**
	 * Retries the gateway only while the notifier's current status is not an open connection.
	 * Without network it raises the timeout again, which is counted again.
	 */
	private void handleGwRegTimeout() {
		if (StatusNotifier.instance.getCurrentEvent().getBusinessStatus() != BusinessStatus.AOI_GW_DATA_CONNECTION_OPEN) {
			if (BusinessUtil.isNetworkAvailable(context)) {
				StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_GW_REGING);
			} else {
				StatusNotifier.instance.notifyStatus(BusinessStatus.AOI_GW_REG_TIMEOUT);
			}
		}
	}

}
