/*
 * Decodes a byte frame into named values, following the column lists in a ProtocolXMLMapping. The
 * header, body and tail parsers each run read over their own column list: the head mapping, the
 * body list chosen by message type from the "down" map, or the tail mapping. read walks the
 * columns through readNode, which recurses into loop, condition and reference nodes and ends in
 * readColumnNode, which stores each value under its name plus any loop-index suffix. The stored
 * "bodyStartIndex" and "tailStartIndex" give the offset where the next part begins. Subclasses
 * supply the byte order, the tail length and how fixed-length strings are read.
 */
package com.lorvazo.android.connection;

import com.lorvazo.android.exception.IllegallyMessageException;
import com.lorvazo.android.util.CommonUtil;
import com.lorvazo.android.util.MapedValues;
import com.lorvazo.base.Util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ByteADecoder {
	protected ProtocolXMLMapping mapping;

	public ByteADecoder(ProtocolXMLMapping mapping) {
		this.mapping = mapping;
	}

	public MessageHeader parseHeader(byte[] b) throws IllegallyMessageException {
		MessageHeader head = new MessageHeader();
		try {
			// The stored value is 0 plus the summed lengths of all header columns, which is where
			// the body begins.
			head.putValue("bodyStartIndex", read(mapping.headMapping, head, b, 0, null));
		} catch (Exception e) {
			throw new IllegallyMessageException(e);
		}
		return head;
	}

	public MessageTail parseTail(byte[] b, int startIndex) throws IllegallyMessageException {
		MessageTail tail = new MessageTail();
		try {
			read(mapping.tailMapping, tail, b, startIndex, null);
		} catch (Exception e) {
			throw new IllegallyMessageException(e);
		}
		return tail;
	}

	public Message parseBody(byte[] b, Object msgType, int startIndex) throws IllegallyMessageException {
		Message msg = new Message();
		// If the message type has no entry, bc is null, and read then consumes nothing and returns
		// startIndex unchanged.
		Map<Object, List<ProtocolColumn>> typeMap = mapping.bodyMapping.get("down");
		List<ProtocolColumn> bc = typeMap.get(msgType);
		try {
			msg.putValue("tailStartIndex", read(bc, msg, b, startIndex, msgType));
		} catch (Exception e) {
			throw new IllegallyMessageException(e);
		}
		return msg;
	}

	protected int read(List<ProtocolColumn> list, MapedValues ht, byte[] data, int startIndex, Object msgType) {
		// The copy makes buffer positions start at 0 while the returned index stays absolute: with
		// startIndex 10 and columns of 4 and 2 bytes, the result is 16.
		byte[] _data = new byte[data.length - startIndex];
		System.arraycopy(data, startIndex, _data, 0, _data.length);
		ByteBuffer buf = ByteBuffer.wrap(_data);
		buf.order(this.getByteOrder());
		int endIndex = startIndex;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				ProtocolColumn c = list.get(i);
				// Top-level columns get a null loop index, so their names are stored without a
				// suffix.
				int len = readNode(c, ht, buf, null, msgType);
				endIndex += len;
			}
			return endIndex;
		} else {
			return endIndex;
		}
	}

	protected int readNode(ProtocolColumn c, MapedValues ht, ByteBuffer buf, String loopIndex, Object msgType) {
		int len = 0;
		if (c.isLoopNode) {
			String ref = c.referenceName;
			if (ref != null && ref.equals("endSymbol")) {
				int loop = 0;
				// The group repeats while more bytes remain than the tail needs: with 20 bytes
				// left and a tail length of 4, it reads until 4 or fewer remain.
				while (buf.remaining() > this.getTailLength()) {
					for (int i = 0; i < c.loopList.size(); i++) {
						ProtocolColumn lc = c.loopList.get(i);
						String li = null;
						if (loopIndex != null) {
							// Nested indexes are joined with "_", so outer index 1 and inner index
							// 2 give the suffix "1_2" (and 1, 11 and 11, 1 stay apart).
							li = loopIndex + "_" + loop;
						} else {
							li = loop + "";
						}
						int n = readNode(lc, ht, buf, li, msgType);
						len += n;
					}
					loop++;
				}
				if (loopIndex != null) {
					// The iteration count is stored under the loop's name, suffixed inside an
					// outer loop, so nested loops keep separate counts.
					ht.putValue(c.name + loopIndex, loop);
				} else {
					ht.putValue(c.name, loop);
				}
			} else {
				if (loopIndex != null) {
					// Otherwise the count comes from a field read earlier, looked up with the same
					// index suffix.
					ref = ref + loopIndex;
				}
				// The count field must already be stored and parse as an int, or the parse fails.
				int loop = Integer.parseInt(ht.getValue(ref).toString());
				for (int l = 0; l < loop; l++) {
					int startPosition = buf.position();
					for (int i = 0; i < c.loopList.size(); i++) {
						ProtocolColumn lc = c.loopList.get(i);
						String li = null;
						if (loopIndex != null) {
							li = loopIndex + "_" + l;
						} else {
							li = l + "";
						}
						int n = readNode(lc, ht, buf, li, msgType);
						len += n;
					}
					// Stops early when an iteration consumed no bytes and the buffer is empty.
					if (buf.position() == startPosition && !buf.hasRemaining()) {
						break;
					}
				}
			}
		} else if (c.isConditionKey) {
			len += readColumnNode(c, ht, buf, loopIndex);
			// The condition key combines the message type, the key column's name and the value
			// just read for it, suffixed inside loops.
			String ckey = mapping.conditionKey(msgType, c.keyColumnName, (ht.getValue(loopIndex == null ? c.keyColumnName : (c.keyColumnName + loopIndex))));
			List<ProtocolColumn> cs = mapping.conditionMap.get(ckey);
			if (cs != null) {
				for (int i = 0; i < cs.size(); i++) {
					ProtocolColumn lc = cs.get(i);
					int n = readNode(lc, ht, buf, loopIndex, msgType);
					len += n;
				}
			} else {
				// For an unknown key only the key column's own bytes are counted, and the parse
				// continues.
				System.out.println("can not find the condition list of key:" + ckey);
			}
		} else if (c.isReference) {
			// A reference node splices in a shared column list, keeping the current loop index.
			List<ProtocolColumn> cs = mapping.referenceMapping.get(c.referenceName);
			for (int i = 0; i < cs.size(); i++) {
				ProtocolColumn lc = cs.get(i);
				int n = readNode(lc, ht, buf, loopIndex, msgType);
				len += n;
			}
		} else {
			len = readColumnNode(c, ht, buf, loopIndex);
		}
		return len;
	}

	protected int readColumnNode(ProtocolColumn c, MapedValues ht, ByteBuffer buf, String loopIndex) {
		// The configured length is what gets returned for the fixed-width numeric types, which
		// read their natural width, so offsets add up only when the two agree.
		int len = c.length;
		try {
			if (c.isReferenceLength) {
				String name = c.referenceName;
				if (name != null && name.equals("endSymbol")) {
					// An endSymbol length takes every byte left before the tail.
					len = buf.remaining() - this.getTailLength();
				} else {
					if (loopIndex != null) {
						name = name + loopIndex;
					}
					// Otherwise the length is a value read earlier, with the same loop suffix.
					len = Integer.parseInt(ht.getValue(name).toString());
				}
			}
			String name = c.name;
			if (loopIndex != null) {
				name = name + loopIndex;
			}
			if ("INT8".equals(c.type)) {
				ht.putValue(name, buf.get());
			} else if ("UINT8".equals(c.type)) {
				ht.putValue(name, CommonUtil.toUnsign(buf.get()));
			} else if ("BYTEA".equals(c.type)) {
				checkLength(buf, len);
				byte[] t = new byte[len];
				buf.get(t);
				ht.putValue(name, t);
			} else if ("INT16".equals(c.type)) {
				ht.putValue(name, buf.getShort());
			} else if ("UINT16".equals(c.type)) {
				ht.putValue(name, CommonUtil.toUnsign(buf.getShort()));
			} else if ("INT32".equals(c.type)) {
				ht.putValue(name, buf.getInt());
			} else if ("UINT32".equals(c.type)) {
				ht.putValue(name, CommonUtil.toUnsign(buf.getInt()));
			} else if ("STRING".equals(c.type)) {
				try {
					// A referenced length of 0 stores an empty string without reading.
					if (c.isReferenceLength && len == 0) {
						ht.putValue(name, "");
					} else {
						// Both "unknown" and any value other than "yes" read len bytes through
						// getStringBytes; "yes" reads up to a zero byte.
						if (c.stringEndWithEmpty.equals("unknown")) {
							ht.putValue(name, new String(getStringBytes(buf, len), mapping.encode));
						} else if (c.stringEndWithEmpty.equals("yes")) {
							byte[] value = getStringBytesWithEmpty(buf);
							ht.putValue(name, new String(value, mapping.encode));
							// The terminator is counted, so "AB" followed by a zero byte gives 3.
							len = value.length + 1;
						} else {
							ht.putValue(name, new String(getStringBytes(buf, len), mapping.encode));
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else if ("BCD".equals(c.type)) {
				checkLength(buf, len);
				byte[] bs = new byte[len];
				buf.get(bs);
				ht.putValue(name, Util.byteArr2BcdStr(bs, 0, len));
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("error when read column:" + c.name);
			// A short or malformed frame fails the whole parse, rather than leaving the value
			// out and counting bytes that were never read.
			throw e;
		}
		return len;
	}

	private static void checkLength(ByteBuffer buf, int len) {
		// Rejects negative or oversized lengths before allocating: a referenced length of 300 with
		// 120 bytes left throws, and the catch block rethrows it.
		if (len < 0 || len > buf.remaining()) {
			throw new java.nio.BufferUnderflowException();
		}
	}

	/**
	 * Reads up to the first zero byte or the end of the buffer; the zero byte is consumed but left
	 * out of the result.
	 */
	protected byte[] getStringBytesWithEmpty(ByteBuffer buffer) {
		List<Byte> list = new ArrayList<Byte>();
		while (buffer.hasRemaining()) {
			Byte b = buffer.get();
			if (b == 0)
				break;
			list.add(b);
		}
		byte[] bs = new byte[list.size()];
		for (int i = 0; i < bs.length; i++) {
			bs[i] = list.get(i);
		}
		return bs;
	}

	/**
	 * 读出 len长度的bytes
	 */
	protected abstract byte[] getStringBytes(ByteBuffer buffer, int len);

	/**
	 * 会影响REFERENCE LENGTH为endSymbol的情况
	 */
	protected abstract int getTailLength();

	/**
	 * Applied to the buffer in read, so it governs every multi-byte numeric column.
	 */
	protected abstract ByteOrder getByteOrder();
}
