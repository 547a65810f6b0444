// Stand-in for the taxi dispatch (push) server, which can't be had: a plain WebSocket server on
// 127.0.0.1 and the given port. It prints each frame it gets, answers a heartbeat (title 2) with
// {"title":"HEART_RESPONSE"}, and sends each line typed on its standard input to every client.
package dispatch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchServer extends WebSocketServer {
	public DispatchServer(int port) {
		super(new InetSocketAddress("127.0.0.1", port));
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		System.out.println("open " + conn.getRemoteSocketAddress());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		System.out.println("close " + code);
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		System.out.println("got " + message);
		try {
			if (new JSONObject(message).optInt("title") == 2) {
				conn.send("{\"title\":\"HEART_RESPONSE\"}");
			}
		} catch (JSONException e) {
			System.out.println("not JSON");
		}
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		e.printStackTrace();
	}

	/** Sends outside the lock on connections(), which a closing connection takes too. */
	public void sendToAll(String text) {
		List<WebSocket> clients;
		synchronized (connections()) {
			clients = new ArrayList<WebSocket>(connections());
		}
		for (WebSocket conn : clients) {
			conn.send(text);
		}
	}

	public static void main(String[] args) throws Exception {
		DispatchServer server = new DispatchServer(Integer.parseInt(args[0]));
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			server.sendToAll(line);
		}
		server.stop();
	}
}
