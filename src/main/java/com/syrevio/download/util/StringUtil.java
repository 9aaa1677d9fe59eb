/*
 * Null and "" count as empty; whitespace-only strings do not.
 */
package com.syrevio.download.util;

public class StringUtil {

	public static boolean isEmpty(String input) {
        boolean empty = false;
		if (null == input
			|| input.equals("")) {
            empty = true;
        }

        return empty;
	}
}
