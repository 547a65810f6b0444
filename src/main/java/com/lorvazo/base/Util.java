package com.lorvazo.base;

public class Util {

	/** BCD to digits, two per byte, high nibble first: {0x20, 0x24} gives "2024". */
	public static String byteArr2BcdStr(byte[] b, int offset, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			sb.append(Character.forDigit((b[i] >> 4) & 0x0F, 16));
			sb.append(Character.forDigit(b[i] & 0x0F, 16));
		}
		return sb.toString();
	}
}
