/*
 * Logs upload events through a Logger fetched once at class load, prefixing each message with the
 * entity's name, hash code in hex, url, receiver data and step.
 */
package app.upload;

import app.log.Logger;

public class UploadLogger {
	private static Logger logger = Logger.getInstance();

	public static final void log(UploadEntity task, String tag, String mesg,
			String step) {
		logger.log(
				tag,
				String.format("[F:%s(%s)][url:%s][%s][receiverData:%s][step:%s]",
						task.name, Integer.toHexString(task.hashCode()),
						task.url, mesg, task.receiverData, step));
	}
}
