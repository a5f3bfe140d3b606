/*
 * Holds the analytics agent's shared static state and its two network paths. fusionInit must run
 * first. It stores the application context that DeviceInfo.getCarrier and the crash path rely on,
 * keeps the app key, draws a fresh session id, installs the crash handler and starts a background
 * user id fetch. reportCrash hands a log to LogUploadTask on a new thread and blocks until it
 * finishes. uploadLog makes a single JSON POST and only logs the outcome.
 */
package com.chinaMobile.datau.fusion;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentezo.fusion.user.UsersManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * The analytics agent: fusionInit starts a session, installs the crash handler and fetches the
 * user id; crashes are uploaded as log records.
 */
public class MobileAgent {
	static final String UPLOAD_URL = "http://sdk.example:8080/analytics/upload.service";
	static final String PREFS = "MobileAgent";
	public static String sessionId;
	static Context appContext;
	private static String appKey;

	public static void fusionInit(Context context, String appid, String channel, String appKey) {
		// The application context outlives any Activity passed in, so that is the one kept in the
		// static field.
		appContext = context.getApplicationContext();
		MobileAgent.appKey = appKey;
		// A random UUID without its four hyphens gives 32 hex characters, drawn afresh on every
		// fusionInit call.
		sessionId = UUID.randomUUID().toString().replace("-", "");
		CrashHandler.getInstance().install(appContext);
		SharedPreferences preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The fetch runs off the calling thread; its result lands in the MobileAgent preferences
		// that DeviceInfo.getUserId reads.
		new Thread(new UserIdFetchTask(new UsersManager(context), appid, appKey, preferences)).start();
	}

	/** Uploads a crash log on a thread of its own and waits until the record has left. */
	static void reportCrash(Context context, String log) {
		Thread upload = new Thread(new LogUploadTask(context, appKey, log));
		upload.start();
		try {
			// Joining keeps the crashing thread alive until the upload ends. An interrupt stops
			// the wait and restores the thread's interrupt flag.
			upload.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Posts a log record to url, or to the analytics server when url is null. */
	static void uploadLog(Context context, String url, String json) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url == null ? UPLOAD_URL : url)
					.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// setDoOutput makes HttpURLConnection send a body, which turns the request into a
			// POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			// getResponseCode completes the exchange. The status is only logged, and any status
			// counts as done.
			LogUtil.info("MobileAgent", "log upload: HTTP " + connection.getResponseCode());
			connection.disconnect();
		} catch (IOException e) {
			// Network failures are logged and swallowed, so the caller never sees an exception.
			LogUtil.info("MobileAgent", "log upload failed: " + e);
		}
	}
}
