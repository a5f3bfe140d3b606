/*
 * A lazily created singleton over the telephony service. getInstance refreshes the
 * TelephonyManager from the given context on every call, and each getter turns null or a
 * SecurityException into an empty value.
 */
package mail139.umcsdk.core;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The SIM and device identities from the telephony service; "" where one is not available.
 */
public class PhoneInfo {
	private static PhoneInfo instance;
	private TelephonyManager telephony;

	private PhoneInfo() {
	}

	/**
	 * synchronized, so concurrent first calls create only one instance; the telephony field is
	 * still replaced on each call.
	 */
	public static synchronized PhoneInfo getInstance(Context context) {
		if (instance == null) {
			instance = new PhoneInfo();
		}
		instance.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return instance;
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	public String getImsi() {
		try {
			// Permission errors are caught here, so callers such as NetworkUtil.getDeviceId can
			// rely on a non-null string.
			return orEmpty(telephony.getSubscriberId());
		} catch (SecurityException e) {
			return "";
		}
	}

	public String getImei() {
		try {
			return orEmpty(telephony.getDeviceId());
		} catch (SecurityException e) {
			return "";
		}
	}

	public String getSimSerial() {
		try {
			return orEmpty(telephony.getSimSerialNumber());
		} catch (SecurityException e) {
			return "";
		}
	}

	public String getPhoneNumber() {
		try {
			return orEmpty(telephony.getLine1Number());
		} catch (SecurityException e) {
			return "";
		}
	}

}
