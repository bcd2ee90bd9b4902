/*
 * Renders a throwable's full printed stack trace, causes included, as a String; t must not be
 * null.
 */
package cn.com.gallania.proxy.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtil {

	private StackTraceUtil() {
	}

	public static String stackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
