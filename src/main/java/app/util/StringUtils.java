/*
 * Null-safe check that treats null and "" alike as empty.
 */
package app.util;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
