/*
 * Receives streaming-audio events from a Socket.IO client and queues each decoded packet on the
 * PCM player; registerListener must be called on a client before any audio from it is played.
 */
package com.misator.android.packet;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.valravio.core.packet.PacketHandler;
import com.misator.android.WttService;
import com.misator.android.media.PcmPlayer;

import org.json.JSONArray;

public class StreamingAudioPacketHandler extends PacketHandler {

	public StreamingAudioPacketHandler(WttService wttService) {
		super(wttService);
	}

	protected void playPacket(Packet packet) {
		PcmPlayer.enqueue(packet);
	}

	public void registerListener(SocketIOClient client) {
		// The callback decodes and plays each STREAMING_AUDIO_V1_RECEIVE event; the acknowledge
		// argument is never used.
		client.addListener(Packet.STREAMING_AUDIO_V1_RECEIVE, new EventCallback() {

			@Override
			public void onEvent(JSONArray array, Acknowledge acknowledge) {
				final Packet packet = Packet.toPacket(array);
				playPacket(packet);
			}
		});
	}
}
