/*
 * Process-wide holder of a log level; nothing here sets the level, so getLevel returns 0.
 */
package app.log;

public class LogConfig {
	private static final LogConfig INSTANCE = new LogConfig();
	private int level;

	private LogConfig() {
	}

	public static final LogConfig getInstance() {
		return INSTANCE;
	}

	public int getLevel() {
		return level;
	}
}
