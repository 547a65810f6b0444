package com.lorvazo.android.pool.event;

import com.lorvazo.android.connection.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each broadcast message to every listener, on the broadcasting thread (for a connection,
 * its decode thread). A listener that throws is logged and the others still get the message.
 */
public class EventPools {
	private static final EventPools instance = new EventPools();
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public interface Listener {
		void onEvent(Message message);
	}

	private EventPools() {
	}

	public static EventPools getInstance() {
		return instance;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void broadcastEvent(Message message) {
		for (Listener l : listeners) {
			try {
				l.onEvent(message);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
