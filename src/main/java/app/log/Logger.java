/*
 * Base class for loggers, each taking its level from LogConfig when built; getInstance returns a
 * new ConsoleLogger on every call because the instance field is never assigned.
 */
package app.log;

public abstract class Logger {

	private static Logger instance = null;

	protected int level = LogConfig.getInstance().getLevel();

	public static Logger getInstance() {
		return instance == null ? new ConsoleLogger() : instance;
	}

	public abstract void log(String tag, String mesg);
}
