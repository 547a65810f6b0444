/*
 * Turns chunks of raw data into messages, carrying any incomplete frame in excess from one parse
 * call to the next.
 */
package com.lorvazo.android.connection;

import com.lorvazo.android.exception.IllegallyMessageException;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseProtocolParser<F> implements ProtocolParser<F> {

	protected F excess;

	@Override
	public List<Message> parse(F data) throws IllegallyMessageException {
		List<Message> list = new ArrayList<Message>();

		// excess is null on the first call and after clear, so combine must accept a null oldData.
		// If a chunk holds one and a half frames, one message is returned and the half is kept
		// until the next chunk completes it.
		F wholeData = combine(excess, data);
		
		SplitResult result = split(wholeData);
		F[] datas = result.datas;
		
		this.excess = result.excessData;
		
		for (int i = 0; i < datas.length; i++) {
			// Each frame is parsed header first, then body, then tail, and the tail parser
			// receives both. split must return a non-null datas array, and an empty one yields an
			// empty list.
			MessageHeader header = parseHeader(datas[i]);
			Message message = parseBody(datas[i], header);
			MessageTail tail = parseTail(datas[i], header, message);
			message.setHeader(header);
			message.setTail(tail);
			list.add(message);
		}
		return list;
	}

	protected class SplitResult {
		public F[] datas;
		public F excessData;

		public SplitResult() {
		}

		public SplitResult(F[] datas, F excessData) {
			this.datas = datas;
			this.excessData = excessData;
		}
	}

	protected abstract SplitResult split(F wholeData)
			throws IllegallyMessageException;

	protected abstract F combine(F oldData, F data);

	public abstract MessageHeader parseHeader(F data)
			throws IllegallyMessageException;

	public abstract Message parseBody(F data, MessageHeader header)
			throws IllegallyMessageException;

	public abstract MessageTail parseTail(F data, MessageHeader header,
			Message body) throws IllegallyMessageException;

	public F getExcess() {
		return excess;
	}
	@Override
	public void clear() {
		this.excess = null;
	}
}
