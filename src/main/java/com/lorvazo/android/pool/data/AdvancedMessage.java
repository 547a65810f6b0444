package com.lorvazo.android.pool.data;

import com.lorvazo.android.connection.Message;

/** A message with the data it was encoded to. */
public class AdvancedMessage<E> {
	public final Message message;
	public final E data;

	public AdvancedMessage(Message message, E data) {
		this.message = message;
		this.data = data;
	}
}
