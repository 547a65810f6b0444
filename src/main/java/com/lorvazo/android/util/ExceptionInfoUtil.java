package com.lorvazo.android.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionInfoUtil {

	/** Returns the stack trace as text, for the caller to keep or log. */
	public static String saveExceptionStackTrace(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
