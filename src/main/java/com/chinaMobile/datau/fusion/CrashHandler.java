/*
 * Installs one shared handler as the default for uncaught exceptions; on a crash it logs the
 * throwable's text and stack, reports it through MobileAgent with the context saved at install,
 * then passes the crash on to the handler it replaced.
 */
package com.chinaMobile.datau.fusion;

import android.content.Context;

/**
 * 未捕获异常处理类
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Context context;
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler previousHandler;

	private CrashHandler() {
	}

	/**
	 * 获得CrashHandler实例 ,CrashHandler采用单例模式
	 * */
	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * 注册未处理CrashHandler
	 * */
	public final void install(Context context) {
		// Keeps a repeat install from saving this handler as its own predecessor, which would make
		// every crash call itself again.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			this.context = context;
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable throwable) {

		StackTraceElement stack[] = throwable.getStackTrace();
		int length = stack.length;
		String stackElement = "";
		for (int i = 0; i < length; i++) {
			stackElement += stack[i].toString() + "\n";
		}
		String log = throwable.toString() + "\n" + stackElement;
		LogUtil.info("CrashHandler", log);
		MobileAgent.reportCrash(this.context, log);
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, throwable);
		}
	}
}
