/*
 * Reads the active network from ConnectivityManager and classifies it for the login. It reports
 * whether a network is connected, its type (with WAP mobile access points reported as
 * NETWORK_TYPE_WAP), and whether it is mobile data. getDeviceId falls back to a random UUID when
 * PhoneInfo has no IMEI.
 */
package mail139.umcsdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

/**
 * The active network as SdkUtil.getLoginType reads it.
 */
public class NetworkUtil {
	/** getNetworkType for a mobile network through a WAP access point. */
	public static final int NETWORK_TYPE_WAP = 4;

	/**
	 * A missing connectivity service is handled like having no active network, so every caller
	 * sees null.
	 */
	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * The ConnectivityManager type of the active network, NETWORK_TYPE_WAP for a mobile network
	 * whose access point is a WAP one, or -1 without a network.
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null) {
			return -1;
		}
		String apn = info.getExtraInfo();
		// The access point name comes from getExtraInfo. An APN such as "cmwap" contains "wap"
		// after lower-casing and yields NETWORK_TYPE_WAP.
		if (info.getType() == ConnectivityManager.TYPE_MOBILE && apn != null
				&& apn.toLowerCase().contains("wap")) {
			return NETWORK_TYPE_WAP;
		}
		// Otherwise the platform constant is returned unchanged, for example TYPE_WIFI.
		return info.getType();
	}

	/** True when the active network is the mobile data network. */
	public static boolean isDataNetwork(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** The IMEI, or a random id on a device without one. */
	public static String getDeviceId(Context context) {
		String imei = PhoneInfo.getInstance(context).getImei();
		// The random id is new on every call, so without an IMEI two calls give different ids.
		return imei.length() > 0 ? imei : UUID.randomUUID().toString();
	}
}
