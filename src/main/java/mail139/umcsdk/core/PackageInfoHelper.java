/*
 * Lazily created singleton that reads the host app's version name and code from PackageManager,
 * and returns fixed source id and channel strings. getInstance fills the packageManager field at
 * once, because getPackageInfo uses that field directly and would otherwise see null.
 */
package mail139.umcsdk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageInfoHelper {

	private static PackageInfoHelper instance;
	private Context context;
	private PackageManager packageManager;

	private PackageInfoHelper(Context context) {
		this.context = context;
	}

	public static PackageInfoHelper getInstance(Context context) {

		if (instance == null) {
			instance = new PackageInfoHelper(context);
			instance.getPackageManager();
		}
		return instance;
	}

	public PackageManager getPackageManager() {

		if (packageManager == null) {
			packageManager = context.getPackageManager();
		}
		return packageManager;
	}

	public PackageInfo getPackageInfo() {

		PackageInfo info = null;
		// On NameNotFoundException info stays null, and getVersionCode and getVersionName then
		// throw when they read its fields.
		try {
			info = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return info;
	}

	/**
	 * @return version code
	 */
	public int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	/**
	 * @return version name
	 */
	public String getVersionName() {
		return getPackageInfo().versionName;
	}

	/**
	 * @return sourceid
	 */
	public final String getSourceId() {

		return "8888";
	}

	/**
	 * @return channel
	 */
	public final String getChannel() {

		return "5";
	}

}
