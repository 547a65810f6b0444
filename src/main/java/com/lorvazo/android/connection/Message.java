/*
 * A message as values by name from MapedValues, plus a numeric id, the parsed header and tail, and
 * connection names. In ProtocolTest the parser sets the id from the header's type byte.
 */
package com.lorvazo.android.connection;

import com.lorvazo.android.util.MapedValues;

public class Message extends MapedValues {
	private int messageId;
	private String[] connectionName;
	private MessageHeader header;
	private MessageTail tail;

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	/** Names of the connections the message came from. */
	public String[] getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String[] connectionName) {
		this.connectionName = connectionName;
	}

	public MessageHeader getHeader() {
		return header;
	}

	public void setHeader(MessageHeader header) {
		this.header = header;
	}

	public MessageTail getTail() {
		return tail;
	}

	public void setTail(MessageTail tail) {
		this.tail = tail;
	}
}
