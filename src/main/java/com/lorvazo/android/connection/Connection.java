package com.lorvazo.android.connection;

import java.util.Map;

/**
 * A stream to a peer: raw data of type E is turned into messages by a ProtocolParser.
 */
public interface Connection<E> {

	boolean initial(String connectionName, ProtocolParser<E> protocolParser,
			Map<Object, Object> parameters);

	void connect() throws Exception;

	void disconnect() throws Exception;

	void reConnect() throws Exception;

	void autoReConnect(boolean reconnect);

	boolean isAutoReConnect();

	boolean connected();

	int send(Message message) throws Exception;
}
