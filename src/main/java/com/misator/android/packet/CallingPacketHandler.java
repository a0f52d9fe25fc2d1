/*
 * Answers the first calling handshake, and forwards handshake replies and incoming calls to local
 * receivers as intents. Events are wired in registerCallbacks, and replies go back through
 * app.emit. Intents are sent with sendBroadcastSync, so the receivers run on the socket callback's
 * thread before the handler returns.
 */
package com.misator.android.packet;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.valravio.core.packet.PacketHandler;
import com.misator.android.WttService;
import com.misator.android.calling.CallingService;

import org.json.JSONArray;

public class CallingPacketHandler extends PacketHandler {

	private LocalBroadcastManager broadcastManager;

	public CallingPacketHandler(WttService service) {
		super(service);
		broadcastManager = LocalBroadcastManager.getInstance(service);
	}

	public void registerCallbacks(SocketIOClient client) {
		client.addListener(Packet.CALLING_HS1, new EventCallback() {
			@Override
			public void onEvent(JSONArray json, Acknowledge acknowledge) {
				Packet packet = Packet.toPacket(json);
				replyCallingHandshake(packet);
			}
		});
		
		client.addListener(Packet.CALLING_HS1_RPL, new EventCallback() {
			@Override
			public void onEvent(JSONArray json, Acknowledge acknowledge) {
				Packet packet = Packet.toPacket(json);
				handleCallingUpdate(packet);
			}
		});

		client.addListener(Packet.CALLING_HS2, new EventCallback() {
			@Override
			public void onEvent(JSONArray json, Acknowledge acknowledge) {
				Packet packet = Packet.toPacket(json);
				handleIncomingCall(packet);
			}
		});
	}

	private void replyCallingHandshake(Packet packet) {
		// result is 0 when no call is running and 2 when CallingService.running is set. The
		// incoming packet itself is reused as the reply, so its other fields are echoed back
		// unchanged.
		boolean busy = CallingService.running;

		int result = 0;
		if (busy)
			result = 2;

		packet.put("result", result);
		app.emit(Packet.CALLING_HS1_RPL, packet);
	}

	final void handleCallingUpdate(Packet packet) {
		String callingId = packet.getString("calling_id");

		// Only a reply whose calling_id equals the id CallingService is tracking is forwarded;
		// replies for any other call are ignored.
		if (!callingId.equals(CallingService.callingId)) {
			return;
		}

		int result = packet.getInt("result");
		
		Intent intent = new Intent("wt.INTER_CALLING_UPDATE");
		intent.putExtra("result", result);
		intent.putExtra("calling_server", packet.getString("calling_server"));
		intent.putExtra("calling_id", callingId);
		broadcastManager.sendBroadcastSync(intent);
	}

	final void handleIncomingCall(Packet packet) {
		Intent intent = new Intent("wt.CALLING_INCOMING_CALL");
		intent.putExtra("calling_server", packet.getString("calling_server"));
		intent.putExtra("calling_id", packet.getString("calling_id"));
		// The packet's caller_id and caller_name are passed to receivers under member_id and
		// member_name.
		intent.putExtra("member_id", packet.getString("caller_id"));
		intent.putExtra("member_name", packet.getString("caller_name"));
		broadcastManager.sendBroadcastSync(intent);
	}

}
