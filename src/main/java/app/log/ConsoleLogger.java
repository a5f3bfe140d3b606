/*
 * Prints each message to standard output as "[DEBUG][tag]message", for example "[DEBUG][net]sent"
 * for tag "net" and message "sent".
 */
package app.log;

public class ConsoleLogger extends Logger {

	private String formatMessage(String level, String tag, String mesg) {
		return String.format("[%s][%s]%s", level, tag, mesg);
	}

	@Override
	public void log(String tag, String mesg) {
		System.out.println(formatMessage("DEBUG", tag, mesg));
	}
}
