/*
 * Static helpers for building requests: a keyed HMAC signature, random ids, and codes for the
 * login route, data network and SIM state, taken from NetworkUtil and TelephonyManager.
 */
package mail139.umcsdk.core;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.util.UUID;

public class SdkUtil {

	/**
	 * HMAC-SHA256 of plain keyed with token, Base64 encoded without line wraps.
	 */
	public static String encrypt(String token, String plain) {
		byte[] result = CryptoHelper.hmacSha256(token.getBytes(),
				plain.getBytes());
		return new String(Base64.encode(result, Base64.NO_WRAP));
	}

	/**
	 * @return id
	 */
	public static String randomId() {
		// A UUID with its hyphens removed leaves 32 hex characters.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	/**
	 * @param context
	 * @return flag
	 */
	public static String getLoginType(Context context) {

		// The codes match UMCSDK's LOGIN_TYPE constants: -1 without network, 3 for WAP, 4 on a
		// data network, 5 otherwise.
		String flag = "-1";

		if (!NetworkUtil.isNetworkAvailable(context)) {

			Logger.logInfo("LoginType", "无网络");

		} else {

			// 网络类型
			int networkType = NetworkUtil.getNetworkType(context);

			if (NetworkUtil.NETWORK_TYPE_WAP == networkType) {

				Logger.logInfo("LoginType", "wap接入");

				flag = "3";

			} else {

				if (NetworkUtil.isDataNetwork(context)) {

					Logger.logInfo("LoginType", "数据短信");

					flag = "4";

				} else {
					Logger.logInfo("LoginType", "UP方式");

					flag = "5";

				}

			}

		}
		return flag;
	}

	/**
	 * @param context
	 * @return flag
	 */
	public static int getDataNetworkFlag(Context context) {

		// Inverted sense: 0 means a data network, 1 anything else.
		int flag = 1;

		if (NetworkUtil.isDataNetwork(context)) {

			flag = 0;

		}

		return flag;
	}

	/**
	 * @return 1 when the SIM card is missing or not ready, else 0
	 */
	public static int getSimState(Context context) {
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephony.getSimState() == TelephonyManager.SIM_STATE_READY ? 0 : 1;
	}

	/**
	 * @param mobile
	 * @return result
	 */
	public static String maskPhone(String mobile) {
		// Keeps the first three characters and everything from index 7, so 12345678901 becomes
		// 123XXXX8901; input shorter than seven characters throws StringIndexOutOfBoundsException.
		return mobile.substring(0, 3) + "XXXX" + mobile.substring(7);
	}
}
