/*
 * Stateless singleton around the private SharedPreferences file UMC_SDK, storing and reading
 * string values by name.
 */
package mail139.umcsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

	private static PrefsStore instance;

	private PrefsStore() {
	}

	public static PrefsStore getInstance() {
		if (instance == null) {
			instance = new PrefsStore();
		}
		return instance;
	}

	public boolean putString(Context context, String name, String value) {
		SharedPreferences prefs = context.getSharedPreferences("UMC_SDK",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(name, value);
		// commit writes synchronously and returns whether the write succeeded.
		return edit.commit();
	}

	public String getString(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences("UMC_SDK",
				Context.MODE_PRIVATE);
		// Unset names come back as the empty string rather than null, which is the case
		// DeviceIdHelper checks for.
		return prefs.getString(name, "");
	}
}
