/*
 * Returns a device id cached in PrefsStore under UMC_DEVICEID, fetching it from NetworkUtil and
 * storing it on first use. It takes its context from UMCSDK, so UMCSDK.init must have run first.
 */
package mail139.umcsdk.core;

import android.content.Context;

import mail139.umcsdk.UMCSDK;

public class DeviceIdHelper {

	/**
	 * @return id
	 */
	public static String getDeviceId() {
		PrefsStore store = PrefsStore.getInstance();
		Context context = UMCSDK.getInstance().getContext();
		String deviceId = store.getString(context, "UMC_DEVICEID");
		if ("".equals(deviceId)) {
			deviceId = NetworkUtil.getDeviceId(context);
			store.putString(context, "UMC_DEVICEID", deviceId);
		}
		return deviceId;
	}
}
