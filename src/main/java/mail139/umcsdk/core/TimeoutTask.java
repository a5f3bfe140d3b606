/*
 * TimerTask for a login that waited too long. When run, it logs the timeout, reports "error" to
 * the stored LoginListener's onFailure, and then unregisters RequestDispatcher's receivers from
 * the stored context.
 */
package mail139.umcsdk.core;

import android.content.Context;

import java.util.TimerTask;

import mail139.umcsdk.callback.LoginListener;

public class TimeoutTask extends TimerTask {

    private static TimeoutTask instance;
    private Context context;
    private LoginListener callback;

    public static TimerTask getInstance() {
        // 定时器
        return instance;
    }

    @Override
    public void run() {
        Logger.logError("TimerUtils:", "not receiver message");
        callback.onFailure("error");
        RequestDispatcher.unregisterReceivers(context);
    }
}
