/*
 * Static wrapper over android.util.Log that drops error, debug and info messages while the shared
 * enabled flag is false.
 */
package mail139.umcsdk.core;

import android.util.Log;

/**
 * Logging facility.
 */
public class Logger {
    public static boolean enabled = true;
    public static final Logger instance = new Logger();

    /**
     * Although this is an instance method, it sets the static flag, so it turns logging on or off
     * for every caller.
     */
    public void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static Logger getInstance() {
        return instance;
    }

    public static final void logError(String tag, String string) {
        if (enabled) {
            Log.e(tag, string);
        }
    }

    public static final void logDebug(String tag, String string) {
        if (enabled) {
            Log.d(tag, string);
        }
    }

    public static final void logInfo(String tag, String string) {
        if (enabled) {
            Log.i(tag, string);
        }
    }
}
