package com.lorvazo.android.configure;

public class GlobalConfigure {
	/** Area code of this install; 1 turns on PJBOX queueing in BaseConnection. */
	public static int area;
}
