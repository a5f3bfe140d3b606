package mail139.umcsdk.core;

import android.content.Context;

/**
 * The network check of the login dialogs.
 */
public class NetworkUtil2 {
	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtil.isNetworkAvailable(context);
	}
}
