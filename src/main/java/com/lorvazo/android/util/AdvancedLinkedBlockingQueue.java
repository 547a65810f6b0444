package com.lorvazo.android.util;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A bounded queue that can also put at the head: put adds last, putFirst adds first, and both
 * wait while it is full.
 */
public class AdvancedLinkedBlockingQueue<E> extends LinkedBlockingDeque<E> {
	private static final long serialVersionUID = 1L;

	public AdvancedLinkedBlockingQueue(int capacity) {
		super(capacity);
	}
}
