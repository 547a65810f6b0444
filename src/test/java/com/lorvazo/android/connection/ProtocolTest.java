/*
 * Exercises the byte-frame stack end to end. FrameParser splits a stream on its length prefix and
 * hands header, body and tail to a Decoder built on mapping(). SocketConnection drives the same
 * parser over a loopback socket and broadcasts through EventPools. The tests cover every column
 * kind and loop naming, partial frames kept across parse calls, malformed input, and send,
 * auto-reconnect and deliberate disconnect.
 */
package com.lorvazo.android.connection;

import static org.junit.Assert.*;

import com.lorvazo.android.exception.IllegallyMessageException;
import com.lorvazo.android.pool.event.EventPools;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProtocolTest {

	// len UINT16 (whole frame), type UINT8 | body | end UINT8 0x0D
	static final byte[] FRAME = hex("0030 01 FF FFFE FFFFFFFD FF FFFF FFFFFFFF 0102 61620000 03 78797A 686900"
			+ " 202405 02 0107 020809 0201F4 012C 0A0B0C 0D");

	/**
	 * Removes spaces, then reads two hex digits per byte; the cast wraps values above 127, so FF
	 * becomes -1.
	 */
	static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static ProtocolColumn c(String n, String t, int l) {
		return new ProtocolColumn(n, t, l);
	}

	static ProtocolColumn loop(String n, String ref, ProtocolColumn... cs) {
		ProtocolColumn c = c(n, null, 0);
		c.isLoopNode = true;
		c.referenceName = ref;
		c.loopList = Arrays.asList(cs);
		return c;
	}

	/**
	 * Type 1 covers every column kind in FRAME, type 9 is one BYTEA running to the tail for the
	 * encoded ping, type 2 is an endless INT32 loop for a malformed case, and type 3 nests one
	 * counted loop in another.
	 */
	static ProtocolXMLMapping mapping() {
		ProtocolXMLMapping m = new ProtocolXMLMapping();
		m.headMapping = Arrays.asList(c("len", "UINT16", 2), c("type", "UINT8", 1));
		m.tailMapping = Arrays.asList(c("end", "UINT8", 1));
		ProtocolColumn name = c("name", "STRING", 0), zs = c("zs", "STRING", 0), kind = c("kind", "UINT8", 1),
				pos = c("pos", null, 0), data = c("data", "BYTEA", 0);
		name.isReferenceLength = true;
		name.referenceName = "nameLen";
		zs.stringEndWithEmpty = "yes";
		// FRAME's kind value 2 under type 1 selects the "1-kind-2" entry of conditionMap, which
		// adds the UINT16 extra.
		kind.isConditionKey = true;
		kind.keyColumnName = "kind";
		pos.isReference = true;
		pos.referenceName = "pos";
		data.isReferenceLength = true;
		data.referenceName = "endSymbol";
		Map<Object, List<ProtocolColumn>> down = new HashMap<>();
		down.put(1, Arrays.asList(c("i8", "INT8", 1), c("i16", "INT16", 2), c("i32", "INT32", 4),
				c("u8", "UINT8", 1), c("u16", "UINT16", 2), c("u32", "UINT32", 4), c("raw", "BYTEA", 2),
				c("fixed", "STRING", 4), c("nameLen", "UINT8", 1), name, zs, c("bcd", "BCD", 3),
				c("count", "UINT8", 1),
				loop("items", "count", c("subN", "UINT8", 1), loop("vals", "subN", c("v", "UINT8", 1))),
				kind, pos, loop("rest", "endSymbol", c("r", "UINT8", 1))));
		down.put(9, Arrays.asList(data));
		down.put(2, Arrays.asList(loop("pairs", "endSymbol", c("p", "INT32", 4))));
		down.put(3, Arrays.asList(c("n", "UINT8", 1), loop("o", "n", c("m", "UINT8", 1), loop("in", "m", c("w", "UINT8", 1)))));
		m.bodyMapping.put("down", down);
		m.conditionMap.put(m.conditionKey(1, "kind", 2), Arrays.asList(c("extra", "UINT16", 2)));
		m.referenceMapping.put("pos", Arrays.asList(c("x", "INT16", 2)));
		return m;
	}

	/**
	 * Big-endian numbers, a one-byte tail, and fixed-length strings with trailing zero bytes cut
	 * off, so the 4-byte fixed column with two zero bytes yields "ab".
	 */
	static class Decoder extends ByteADecoder {
		Decoder() {
			super(mapping());
		}

		protected byte[] getStringBytes(ByteBuffer buf, int len) {
			byte[] b = new byte[len];
			buf.get(b);
			while (len > 0 && b[len - 1] == 0)
				len--;
			return Arrays.copyOf(b, len);
		}

		protected int getTailLength() {
			return 1;
		}

		protected ByteOrder getByteOrder() {
			return ByteOrder.BIG_ENDIAN;
		}
	}

	static class FrameParser extends BaseProtocolParser<byte[]> {
		final Decoder dec = new Decoder();

		protected byte[] combine(byte[] old, byte[] d) {
			if (old == null)
				return d;
			byte[] r = Arrays.copyOf(old, old.length + d.length);
			System.arraycopy(d, 0, r, old.length, d.length);
			return r;
		}

		/**
		 * A length under 4 cannot hold the length, the type and the end byte, so it throws. A
		 * frame longer than what remains stops the loop, and the rest becomes the excess for the
		 * next parse, which is null when every byte was used.
		 */
		protected SplitResult split(byte[] b) throws IllegallyMessageException {
			List<byte[]> fs = new ArrayList<>();
			int i = 0;
			while (b.length - i >= 2) {
				int n = ByteBuffer.wrap(b, i, 2).getShort() & 0xFFFF;
				if (n < 4)
					throw new IllegallyMessageException("bad frame length " + n);
				if (b.length - i < n)
					break;
				fs.add(Arrays.copyOfRange(b, i, i += n));
			}
			return new SplitResult(fs.toArray(new byte[0][]), i < b.length ? Arrays.copyOfRange(b, i, b.length) : null);
		}

		public MessageHeader parseHeader(byte[] b) throws IllegallyMessageException {
			return dec.parseHeader(b);
		}

		public Message parseBody(byte[] b, MessageHeader h) throws IllegallyMessageException {
			Message m = dec.parseBody(b, h.getValue("type"), h.getBodyStartIndex());
			m.setMessageId((Integer) h.getValue("type"));
			return m;
		}

		public MessageTail parseTail(byte[] b, MessageHeader h, Message body) throws IllegallyMessageException {
			// The tail's start is read from the body values, where the decoder left it; FRAME's is
			// 47, the last of its 48 bytes.
			return dec.parseTail(b, (Integer) body.getValue("tailStartIndex"));
		}

		public byte[] encode(Message m) {
			byte[] d = (byte[]) m.getValue("data");
			// "ping" with id 9 gives 8 bytes, starting 0008 09 and ending 0D.
			return ByteBuffer.allocate(d.length + 4).putShort((short) (d.length + 4)).put((byte) m.getMessageId())
					.put(d).put((byte) 13).array();
		}
	}

	/**
	 * read returns what one read call got, up to 1024 bytes, and turns end of stream into
	 * EOFException, so the connection learns that the peer closed.
	 */
	static class SocketConnection extends BaseConnection<byte[]> {
		int port;
		volatile Socket socket;
		protected boolean initParas(Map<Object, Object> p) {
			port = (Integer) p.get("port");
			return true;
		}

		protected void connect0() throws Exception {
			socket = new Socket("127.0.0.1", port);
		}

		protected void disconnect0() throws Exception {
			socket.close();
		}

		protected byte[] read() throws IOException {
			byte[] b = new byte[1024];
			int n = socket.getInputStream().read(b);
			if (n < 0)
				throw new EOFException();
			return Arrays.copyOf(b, n);
		}

		protected int send(Message m, byte[] d) throws IOException {
			socket.getOutputStream().write(d);
			return d.length;
		}
	}

	/**
	 * Values trace FRAME: signed columns keep their narrow type, and UINT32 FFFFFFFF widens to
	 * long. The items loop has row 0 with the value 7 and row 1 with 8 and 9. kind 2 adds extra
	 * 01F4 = 500. rest reads the three bytes before the tail, 10 to 12, and stores its row count
	 * 3.
	 */
	static void assertFrame(Message m) {
		Object[] exp = { "i8", (byte) -1, "i16", (short) -2, "i32", -3, "u8", 255, "u16", 65535, "u32", 4294967295L,
				"fixed", "ab", "name", "xyz", "zs", "hi", "bcd", "202405", "subN0", 1, "v0_0", 7, "subN1", 2, "v1_0", 8,
				"v1_1", 9, "extra", 500, "x", (short) 300, "r0", 10, "r2", 12, "rest", 3, "tailStartIndex", 47 };
		for (int i = 0; i < exp.length; i += 2)
			assertEquals((String) exp[i], exp[i + 1], m.getValue((String) exp[i]));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) m.getValue("raw"));
		assertEquals(1, m.getMessageId());
		assertEquals(13, m.getTail().getValue("end"));
	}

	@Test
	public void decodesEveryKindAndNamesDoNotGrow() throws Exception {
		FrameParser p = new FrameParser();
		// Parsing twice with one parser and comparing key sets shows that loop suffixes are not
		// added again on reuse.
		Message a = p.parse(FRAME).get(0), b = p.parse(FRAME).get(0);
		assertFrame(a);
		assertFrame(b);
		assertEquals(a.getValues().keySet(), b.getValues().keySet());
		// 12 outer rows: row 1 holds 11 values, row 11 one; (1, 10) and (11, 0) keep apart.
		Message n = p.parse(hex("001D 03 0C 00 0B 0102030405060708090A0B 000000000000000000 01 63 0D")).get(0);
		assertEquals(11, n.getValue("w1_10"));
		assertEquals(99, n.getValue("w11_0"));
	}

	@Test
	public void splitFrameComesOutOnceAndClearDropsPartial() throws Exception {
		FrameParser p = new FrameParser();
		// Ten bytes fall short of the 48 the length asks for, so nothing comes out and they are
		// kept.
		assertTrue(p.parse(Arrays.copyOf(FRAME, 10)).isEmpty());
		List<Message> ms = p.parse(Arrays.copyOfRange(FRAME, 10, FRAME.length));
		assertEquals(1, ms.size());
		assertFrame(ms.get(0));
		assertNull(p.getExcess());
		p.parse(Arrays.copyOf(FRAME, 10));
		// Without clear, the kept ten bytes would go in front of the next FRAME, and the split
		// would read a 48-byte frame that starts with them.
		p.clear();
		ms = p.parse(FRAME);
		assertEquals(1, ms.size());
		assertFrame(ms.get(0));
	}

	@Test(timeout = 5000)
	public void malformedFramesThrow() throws Exception {
		// a bad length; a loop row short of its INT32; a frame without its end byte
		for (String frame : new String[] { "0001 05", "0006 02 0102 0D", "0007 02 00000001" }) {
			try {
				new FrameParser().parse(hex(frame));
				fail(frame);
			} catch (IllegallyMessageException expected) {
			}
		}
	}

	static void assertNoConnection(ServerSocket server) throws IOException {
		try {
			server.accept().close();
			fail("connected again");
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void socketConnectionBroadcastsSendsAndReconnects() throws Exception {
		LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<>();
		EventPools.Listener l = got::add;
		EventPools.getInstance().addListener(l);
		SocketConnection c = new SocketConnection();
		// Port 0 picks a free loopback port; the accept timeout makes a missing connection fail
		// instead of hang.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(5000);
			Map<Object, Object> p = new HashMap<>();
			p.put("port", server.getLocalPort());
			assertTrue(c.initial("test", new FrameParser(), p));
			// With auto-reconnect on, the drop at the end of the first accept block is followed by
			// the connection the second accept waits for.
			c.autoReConnect(true);
			c.connect();
			try (Socket s = server.accept()) {
				s.setSoTimeout(5000);
				s.getOutputStream().write(FRAME);
				Message m = got.poll(5, TimeUnit.SECONDS);
				assertFrame(m);
				assertEquals("test", m.getConnectionName()[0]);

				Message ping = new Message();
				ping.setMessageId(9);
				ping.putValue("data", "ping".getBytes());
				// The reply is read as exactly 8 bytes and parsed as type 9, whose data column
				// runs to the tail.
				c.send(ping);
				byte[] r = new byte[8];
				new DataInputStream(s.getInputStream()).readFully(r);
				assertArrayEquals("ping".getBytes(), (byte[]) new FrameParser().parse(r).get(0).getValue("data"));
			} // the server drops the client here
			try (Socket s = server.accept()) {
				s.getOutputStream().write(FRAME);
				assertFrame(got.poll(5, TimeUnit.SECONDS));
				assertTrue(c.connected());
				// Reconnecting closes the stream under the blocked reader: one new connection, no chain.
				c.reConnect();
				try (Socket again = server.accept()) {
					server.setSoTimeout(1000);
					assertNoConnection(server);
					// A deliberate disconnect stays, though auto-reconnect is on.
					c.disconnect();
					assertNoConnection(server);
					assertFalse(c.connected());
				}
			}
		} finally {
			// Auto-reconnect goes off before the final disconnect, and the listener is removed
			// because EventPools is one shared instance.
			c.autoReConnect(false);
			c.disconnect();
			EventPools.getInstance().removeListener(l);
		}
	}
}
