/*
 * The toUnsign overloads mask to the type's width, so (byte) -1 gives 255 and (short) -2 gives
 * 65534.
 */
package com.lorvazo.android.util;

public class CommonUtil {

	/** True for null, empty or whitespace only. */
	public static boolean isBlankString(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static int toUnsign(byte b) {
		return b & 0xFF;
	}

	public static int toUnsign(short s) {
		return s & 0xFFFF;
	}

	public static long toUnsign(int i) {
		// The long mask keeps the sign out: -1 gives 4294967295.
		return i & 0xFFFFFFFFL;
	}
}
