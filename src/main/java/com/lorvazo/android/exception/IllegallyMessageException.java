package com.lorvazo.android.exception;

/** Data that cannot be split or decoded as a message. */
public class IllegallyMessageException extends Exception {
	private static final long serialVersionUID = 1L;

	public IllegallyMessageException(String message) {
		super(message);
	}

	public IllegallyMessageException(Throwable cause) {
		super(cause);
	}
}
