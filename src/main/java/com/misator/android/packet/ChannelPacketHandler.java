/*
 * Manages talk channel membership: it asks the server to join channels, requests member lists and
 * applies the replies. A join reply stores a per-channel view_member_location flag in the app's
 * stateFlags and broadcasts the online count. A member list reply rewrites that channel's members
 * in the local database on a background thread and then broadcasts a change. ChannelDbManager
 * supplies the followed public channels that every join request includes.
 */
package com.misator.android.packet;

import android.content.Intent;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.valravio.core.packet.PacketHandler;
import com.valravio.library.util.MyBroadcastManager;
import com.valravio.library.util.Utils;
import com.misator.android.WttApp;
import com.misator.android.WttService;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MemberDbManager;
import com.misator.android.item.ChannelItem;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ChannelPacketHandler extends PacketHandler implements Utils.Caller {
	private static String handlerName = "ChannelPacketHandler";
	protected ChannelDbManager channelDbManager;
	
	public ChannelPacketHandler(WttService service) {
		super(service);
		channelDbManager = new ChannelDbManager(service);
	}

	@Override
	public String getCallerName() {
		return handlerName;
	}

	/**
	 * The packet is read inside the background task, not on the socket thread. If data is not a
	 * JSON array, the task returns before touching the database, so the existing members stay as
	 * they are.
	 */
	public void syncMembersAsync(final Packet packet) {
		Utils.runInBackground(new Runnable() {
			@Override
			public void run() {
				String channelId = packet.getString("channel_id");

				JSONArray jsonArray = null;
				try {
					jsonArray = packet.getJSONArray("data");
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}

				MemberDbManager memberDbManager = new MemberDbManager(service);
				// Clearing before saving makes the received list replace the channel's rows rather
				// than merge with them, so an empty data array leaves the channel with no members.
				memberDbManager.clearChannel(channelId);
				memberDbManager.saveMembers(channelId, jsonArray);

				Intent intent = new Intent("wt.TALK_MEMBER_LIST_CHANGED");
				MyBroadcastManager.sendBroadcast(ChannelPacketHandler.this, intent);
			}
		});
	}
	
	public void joinTalkChannel(String channelId) {
		// the given channel plus every channel stored locally
		Set<String> channelIds = new HashSet<String>();
		
		// The HashSet drops duplicates, so a default channel that is also followed is sent once.
		// The order of ids in the emitted array is not fixed.
		if (channelId != null) {
			channelIds.add(channelId);
		}
		
		for (ChannelItem channelItem : channelDbManager.getPublicFollowChannels()) {
			channelIds.add(channelItem.id);
		}
		
		Packet packet = new Packet();
		packet.put("channel_ids", new JSONArray(channelIds));
		app.emit(Packet.JOIN_TALK_CHANNEL, packet);
	}

	public void registerCallbacks(SocketIOClient client) {
		client.addListener(Packet.JOIN_TALK_CHANNEL_RPL, new EventCallback() {
			@Override
			public void onEvent(JSONArray json, Acknowledge acknowledge) {
				Packet packet = Packet.toPacket(json);
				handleJoinReply(packet);
			}
		});
		
		client.addListener(Packet.TALK_MEMBER_LIST_RPL, new EventCallback() {
			@Override
			public void onEvent(JSONArray json, Acknowledge acknowledge) {
				Packet packet = Packet.toPacket(json);
				syncMembersAsync(packet);
			}
		});
	}
	
	/**
	 * The server answers with TALK_MEMBER_LIST_RPL, which registerCallbacks routes to
	 * syncMembersAsync.
	 */
	public void requestMemberList(String channelId) {
		Packet packet = new Packet();
		packet.put("channel_id", channelId);
		app.emit(Packet.TALK_MEMBER_LIST, packet);
	}
	
	protected void handleJoinReply(Packet packet) {
		// The flag defaults to false when view_member_location is missing, is keyed by channel id,
		// and is written before the broadcast goes out.
		String channelId = packet.getString("channel_id");
		((WttApp) app).stateFlags.put(channelId, packet.optBoolean("view_member_location", false));
		
		Intent intent = new Intent("wt.JOIN_TALK_CHANNEL_RPL");
		intent.putExtra("channel_id", channelId);
		intent.putExtra("online_count", packet.getInt("online_count"));
		MyBroadcastManager.sendBroadcast(this, intent);
	}
}
