/*
 * Handles the server's reply to authentication and its request to discard the pass key, both of
 * which arrive as socket.io events wired in registerCallbacks. A successful reply refreshes the
 * public talk channel and has ChannelPacketHandler join the app's default channel together with
 * the followed channels. A failed reply or a discarded key broadcasts the outcome and then
 * disconnects the stored client.
 */
package com.misator.android.packet;

import android.content.Intent;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.valravio.core.packet.PacketHandler;
import com.valravio.library.util.MyBroadcastManager;
import com.valravio.library.util.Utils;
import com.misator.android.InterComm;
import com.misator.android.WttApp;
import com.misator.android.WttService;
import com.misator.android.item.ChannelItem;

import org.json.JSONArray;

public class AuthenPacketHandler extends PacketHandler implements Utils.Caller {
	private ChannelPacketHandler channelHandler;
	private SocketIOClient socketClient;
	
	public AuthenPacketHandler(WttService service) {
		super(service);
		channelHandler = new ChannelPacketHandler(service);
	}

	public void registerCallbacks(SocketIOClient socketClient) {
		// The client is kept so both reply handlers can disconnect it. registerCallbacks must run
		// before either event can be handled.
		this.socketClient = socketClient;
		socketClient.addListener(Packet.AUTHEN_RPL, new EventCallback() {
			@Override
			public void onEvent(JSONArray json, Acknowledge acknowledge) {
				Packet packet = Packet.toPacket(json);
				handleAuthenReply(packet);
			}
		});
		socketClient.addListener(Packet.DISCARD_PASS_KEY, new EventCallback() {
			@Override
			public void onEvent(JSONArray json, Acknowledge acknowledge) {
				handlePassKeyDiscarded();
			}
		});
	}
	
	protected void handleAuthenReply(Packet packet) {
		// Only the exact status "FAIL" counts as a failure; any other status string takes the join
		// path.
		if (packet.getString("status").equals("FAIL")) {
			MyBroadcastManager.sendBroadcast(this, InterComm.AUTHEN_FAILED);
			socketClient.disconnect();
		} else {
			ChannelItem.updatePublicTalkChannel();
			// defaultChannelId may be null, and joinTalkChannel then sends only the locally stored
			// followed channels.
			channelHandler.joinTalkChannel(((WttApp) app).defaultChannelId);
		}
	}
	
	protected void handlePassKeyDiscarded() {
		// Subsystems are re-initialised before listeners are told and before the client is
		// dropped.
		app.initSubsystems();
		MyBroadcastManager.sendBroadcast(this, new Intent("wt.PASS_KEY_DISCARDED"));
		socketClient.disconnect();
	}

	@Override
	public String getCallerName() {
		return "AuthenPacketHandler";
	}
}
