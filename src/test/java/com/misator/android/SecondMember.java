/*
 * Plays a second app user from a test: login posts the login form, takes a session id from the
 * socket.io handshake, opens the WebSocket with the new member as its listener, and completes the
 * socket-level authen before returning. onText parses incoming event frames and queues them in
 * events. await drains that queue by event name under the list's monitor, so the listener thread
 * and the test thread share it. emit and close write through send, which lets only one frame go at
 * a time; close belongs last, since it aborts the socket.
 */
package com.misator.android;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

/** Another member played by a test: logs in over HTTP and speaks socket.io 0.9 over a WebSocket, as the app does. */
public class SecondMember implements WebSocket.Listener {
	/**
	 * One client serves every member, pinned to HTTP/1.1 for both the form post and the handshake.
	 */
	private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	public String passKey;
	public String memberId;
	private WebSocket socket;
	/**
	 * Collects the parts of a text message until onText sees the last one; only onText touches it.
	 */
	private final StringBuilder frame = new StringBuilder();
	/**
	 * Pairs of event name and payload JSONObject, in arrival order; its own monitor guards it,
	 * await waits on it and onText notifies it.
	 */
	private final List<Object[]> events = new ArrayList<>();

	public static SecondMember login(String url, String email, String password) throws Exception {
		String form = "email=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password="
				+ URLEncoder.encode(password, StandardCharsets.UTF_8) + "&device_type=Talk&device_id=test&app_id=test";
		HttpResponse<String> reply = http.send(HttpRequest.newBuilder(URI.create(url + "/v1/authen/authen"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		if (reply.statusCode() != 200) {
			throw new AssertionError("login of " + email + " answered HTTP " + reply.statusCode());
		}
		JSONObject json = new JSONObject(reply.body());
		SecondMember member = new SecondMember();
		member.passKey = json.getString("pass_key");
		member.memberId = json.getString("member_id");
		// The socket.io 0.9 handshake answers with colon-separated fields, and the first one is
		// the session id that the WebSocket path needs.
		String sid = http.send(HttpRequest.newBuilder(URI.create(url + "/socket.io/1/")).POST(HttpRequest.BodyPublishers.noBody()).build(),
				HttpResponse.BodyHandlers.ofString()).body().split(":")[0];
		member.socket = http.newWebSocketBuilder()
				.buildAsync(URI.create(url.replace("http", "ws") + "/socket.io/1/websocket/" + sid), member).get(10, TimeUnit.SECONDS);
		member.emit("authen", new JSONObject().put("pass_key", member.passKey).put("app_id", "test").put("app_version", "1"));
		// A reply without a status counts as success, because optString then gives an empty
		// string; only an explicit FAIL throws, and no reply at all throws from await after 5 s.
		if ("FAIL".equals(member.await("authen_rpl", 5000).optString("status"))) {
			throw new AssertionError("authen of " + email + " failed");
		}
		return member;
	}

	public void emit(String event, JSONObject payload) {
		// Frame type 5 with empty id and endpoint carries a named event; quote escapes the name,
		// and the payload is the only argument.
		send("5:::{\"name\":" + JSONObject.quote(event) + ",\"args\":[" + payload + "]}");
	}

	/** The next payload of that event (earlier ones first); other events stay queued. */
	public JSONObject await(String event, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (events) {
			while (true) {
				for (Iterator<Object[]> it = events.iterator(); it.hasNext(); ) {
					Object[] next = it.next();
					if (next[0].equals(event)) {
						it.remove();
						return (JSONObject) next[1];
					}
				}
				// The remaining time is recomputed after each wakeup, since notifyAll fires for
				// any event; with millis 5000 and 3000 ms gone, it waits at most 2000 ms more.
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("no " + event + " within " + millis + " ms");
				}
				// wait releases the monitor, so onText can queue events while this thread sleeps.
				events.wait(left);
			}
		}
	}

	public void close() {
		// Sends the socket.io disconnect frame, then drops the connection without a WebSocket
		// close handshake.
		send("0::");
		socket.abort();
	}

	/**
	 * synchronized, so the test thread's emits and the listener's heartbeat replies never overlap;
	 * join blocks until the frame has been handed to the socket.
	 */
	private synchronized void send(String text) {
		socket.sendText(text, true).join();
	}

	@Override
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
		frame.append(data);
		if (last) {
			String text = frame.toString();
			frame.setLength(0);
			// Heartbeats are answered with a heartbeat.
			if (text.startsWith("2:")) {
				send("2::");
			} else if (text.startsWith("5:")) {
				try {
					// The limit of 4 keeps any colons inside the JSON in the last part:
					// 5:::{"name":"a:b"} splits into 5, empty, empty and the JSON.
					JSONObject event = new JSONObject(text.split(":", 4)[3]);
					JSONArray args = event.optJSONArray("args");
					// Events whose first argument is not an object get an empty payload, so await
					// never returns null.
					JSONObject payload = args == null || args.optJSONObject(0) == null ? new JSONObject() : args.optJSONObject(0);
					synchronized (events) {
						events.add(new Object[] {event.getString("name"), payload});
						events.notifyAll();
					}
				} catch (Exception e) {
					// A frame that fails to parse is printed and dropped, never queued.
					e.printStackTrace();
				}
			}
		}
		// Asks for the next message, without which the WebSocket delivers no more; returning null
		// lets the data be reclaimed at once.
		webSocket.request(1);
		return null;
	}
}
