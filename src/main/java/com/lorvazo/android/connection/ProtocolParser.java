package com.lorvazo.android.connection;

import com.lorvazo.android.exception.IllegallyMessageException;

import java.util.List;

public interface ProtocolParser<F> {

	/** Returns the whole messages found so far; a partial frame may be kept for the next call. */
	List<Message> parse(F data) throws IllegallyMessageException;

	F encode(Message message) throws IllegallyMessageException;

	/** Drops any kept partial frame. */
	void clear();
}
