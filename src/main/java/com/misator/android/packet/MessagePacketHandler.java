/*
 * Handles chat messages over socket.io: incoming messages, send results and read-count updates. An
 * incoming message is acknowledged to the server and stored. It then updates the channel's unread
 * count, last time and preview text, and is broadcast to open pages. It may also be shown as a
 * system notification, and when its channel is not open its image thumbnail or audio is
 * prefetched. Send results and read-count updates touch the database and rebroadcast the packet
 * under an action ending in the message or channel id. buildPreviewText produces the short text
 * used for both channel previews and notification tickers.
 */
package com.misator.android.packet;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valravio.core.packet.PacketHandler;
import com.valravio.library.util.CacheUtils;
import com.valravio.library.util.MyBroadcastManager;
import com.valravio.library.util.Utils;
import com.misator.android.Conf;
import com.misator.android.ServerApi;
import com.misator.android.WttService;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MessageDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.android.message.BaseMessage;
import com.misator.android.message.ImageMessage;
import com.misator.android.message.Message;
import com.misator.android.page.BasePage;
import com.misator.android.page.HistoryPage;
import com.misator.ict.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagePacketHandler extends PacketHandler implements Utils.Caller {
	MessageDbManager messageDbManager;
	ChannelDbManager channelDbManager;

    public MessagePacketHandler(WttService service) {
		super(service);
		messageDbManager = new MessageDbManager(service);
		channelDbManager = new ChannelDbManager(service);
	}
    
    @Override
	public String getCallerName() {
		return "MessagePacketHandler";
	}
    
	public void handleSendResult(Packet packet) {
		String msgId = packet.getString("msg_id");
		
		// The action ends with the message id, so only receivers listening for that one message
		// get the result.
		Intent intent = new Intent("wt.INTER_MESSAGE_SEND_RESULT_" + msgId);
		intent.putExtra("packet", packet);
		MyBroadcastManager.sendBroadcast(this, intent);
		String channelId = packet.getString("channel_id");
		channelDbManager.updateLastMessageTime(channelId, packet.getLong("time"));

		// The stored message is looked up by msg_id to rebuild the channel preview, without the
		// sender prefix.
		BaseMessage message = messageDbManager.getItem(msgId);
        channelDbManager.updateLastMessage(channelId, buildPreviewText(message, false));
	}

	public void registerCallbacks(SocketIOClient client) {
		client.addListener(Packet.MESSAGE_RECEIVE, new EventCallback() {
			@Override
			public void onEvent(JSONArray json, Acknowledge acknowledge) {
				Packet packet = Packet.toPacket(json);
				handleMessageReceive(packet);
			}
		});
		client.addListener(Packet.MESSAGE_SEND_RPL, new EventCallback() {
			@Override
			public void onEvent(JSONArray array, Acknowledge acknowledge) {
				Packet packet = Packet.toPacket(array);
				handleSendResult(packet);
			}
		});
		client.addListener(Packet.MESSAGE_READ_COUNT_UPDATE, new EventCallback() {
			@Override
			public void onEvent(JSONArray array, Acknowledge acknowledge) {
				Packet packet = Packet.toPacket(array);
				handleReadCountUpdate(packet);
			}
		});
	}
	
	public void handleReadCountUpdate(Packet packet) {
		String channelId = packet.getString("channel_id");
		try {
			// If data is missing or not an array, the database is left unchanged, but the
			// broadcast below still goes out.
			JSONArray data = packet.getJSONArray("data");
			messageDbManager.updateReadCount(channelId, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent("wt.INTER_MESSAGE_UPDATE_READ_COUNT_CHANNEL_" + channelId);
		intent.putExtra("packet", packet);
		MyBroadcastManager.sendBroadcast(this, intent);
	}

	public void handleMessageReceive(Packet packet) {
		String channelId = packet.getString("channel_id");
	    // Channel ids containing "##" are member chats, not public channels. For those ids a member
	    // channel row is inserted or updated first, so the lookup below can find it.
	    boolean isPublicChannel = !channelId.contains("##");
        // inMsgPage decides both whether open-page listeners are told and whether media is
        // prefetched later.
        boolean inMsgPage = HistoryPage.currentChannelId.equals(channelId);
        if (!isPublicChannel) {
            channelDbManager.insertOrUpdateMemberChannel(channelId, packet.getString("member_name"));
        }
        // A message for a channel with no local row is ignored entirely: it is not acknowledged,
        // stored or shown.
        ChannelItem channelItem = channelDbManager.getChannel(channelId);
	    
        if (channelItem != null) {
            // acknowledge receipt to the server
            Packet reply = new Packet();
            reply.put("channel_id", channelId);
            reply.put("msg_id", packet.getString("msg_id"));
            // The acknowledgment is sent before the insert, so it goes out even when insertMessage
            // returns false.
            app.emit(Packet.MESSAGE_RECEIVE_RPL, reply);
            packet.put("status", Message.STATE_RECEIVED);
            boolean isInserted = messageDbManager.insertMessage(packet);
            
            // When insertMessage returns false, every step below is skipped: counters, preview,
            // broadcasts, notification and prefetch.
            if (isInserted) {
                BaseMessage item = messageDbManager.getItem(packet.getString("msg_id"));
                // The count comes from the row read before this insert, so a channel at 3 unread
                // is written as 4.
                int unreadCount = channelItem.unreadCount;
                channelDbManager.updateUnreadCount(channelId, ++unreadCount);
                channelDbManager.updateLastMessageTime(channelId, packet.getLong("time"));
                channelDbManager.updateLastMessage(channelId, buildPreviewText(item, false));
                MyBroadcastManager.sendBroadcast(this, new Intent("wt.TALK_MEMBER_LIST_CHANGED"));
                
                String type = packet.getString("type");
                
                boolean showNoti = false;

                // mainPage is true only for public channels while BasePage.currentPage is
                // "MainPage".
                boolean mainPage = isPublicChannel && BasePage.currentPage.equals("MainPage");
                
                if (mainPage || inMsgPage) {
                    Intent intent = new Intent("wt.MESSAGE_UPDATED");
                    intent.putExtra("event", "message_receive");
                    intent.putExtra("msg_type", item.type);
                    intent.putExtra("msg_id", item.messageId);
                    intent.putExtra("member_id", item.memberId);
                    MyBroadcastManager.sendBroadcast(this, intent);
                }
                
                // Messages the current user sent never raise a notification.
                if (!item.isSelf()) {
                    // Member chat messages notify only when that channel is not open. Both the
                    // global "noti_enable" setting (default true) and the per-channel setting must
                    // allow it.
                    if (!isPublicChannel && !inMsgPage) {
                        showNoti  = Conf.getPrefBoolean("noti_enable", true)
                                        && Conf.isNotificationEnabled(channelId);
                    }
                    
                    // On MainPage, public channel messages notify for every type except streaming
                    // audio.
                    if ((mainPage && !type.equals(Message.TYPE_STREAMING_AUDIO)) || showNoti) {
                        showNotification(channelItem.id, channelItem.title,
                                         buildPreviewText(item, true), item.timestamp);
                    }
                }
                
                // Prefetch runs on the socket callback thread, and the image path uses the
                // synchronous loadImageSync, so this call blocks until the load finishes.
                if (!inMsgPage) {
                    prefetchMedia(packet);
                }
            }
        }
	}

	public void sendTalkMessage(Packet packet) {
		app.emit(Packet.TALK_MESSAGE_SEND, packet);
	}

	public void readAllMessages(Packet packet) {
		app.emit(Packet.MESSAGE_READ_ALL, packet);
	}
	
	/**
	 * The text is cut to 250 characters, so a 300-character message keeps 250. Media types are
	 * replaced with a fixed string, and the type is read from item.type. The sender prefix
	 * "memberName : " is added only for ids without "##" and a non-empty memberName, and the result is
	 * cut to 250 again.
	 */
	protected String buildPreviewText(Message item, boolean includeSender) {
	    String content = item.content.substring(0, Math.min(250, item.content.length()));
	    
	    if (Message.TYPE_STREAMING_AUDIO.equals(item.type)) {
	        content = Utils.getString(R.string.sent_an_audio); 
	    } else if (Message.TYPE_IMAGE.equals(item.type)) {
	        content = Utils.getString(R.string.sent_an_image); 
	    } else if (Message.TYPE_FILE.equals(item.type)) {
	        content = Utils.getString(R.string.sent_file); 
	    } else if (Message.TYPE_STICKER.equals(item.type)) {
	        content = Utils.getString(R.string.sent_sticker); 
	    } else if (Message.TYPE_VIDEO.equals(item.type)) {
	        content = Utils.getString(R.string.sent_video); 
        } else if (Message.TYPE_LOCATION.equals(item.type)) {
            content = Utils.getString(R.string.sent_location); 
        }
	    
	    // Member chats, whose ids contain "##", never get the prefix. With a 10-character name and
	    // a 250-character body, the prefix adds 13 characters and the second cut drops the last 13
	    // characters of the body.
	    if (includeSender && !item.channelId.contains("##") && item.memberName.length() > 0) {
	        content = String.format("%s : %s", item.memberName, content);
	        content = content.substring(0, Math.min(250, content.length()));
	    }
	    
	    return content;
	}
	
	protected void showNotification(String channelId, String title, String ticker, long timestamp) {
		Intent intent = new Intent(context, HistoryPage.class);
		intent.putExtra("channel_id", channelId);

		// The timestamp is cast to int and used as the request code, so notifications with
		// different times get separate PendingIntents. The cast keeps only the low 32 bits of the
		// long.
		PendingIntent contentIntent = PendingIntent.getActivity(context, (int) timestamp, intent, 0);
		
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setTicker(ticker)
				.setContentText(ticker)
				.setContentIntent(contentIntent)
				.setAutoCancel(true).setWhen(timestamp);
				
		
		if (Conf.isNotificationEnabledFor("noti_en_sound")) {
			// This default URI is used when no "noti_sound" preference is stored.
			String soundUri = Conf.getPrefString("noti_sound", "content://settings/system/notification_sound");
			notification.setSound(Uri.parse(soundUri));
		}
		
		if (Conf.isNotificationEnabledFor("noti_vibrate")) {
			// The pattern alternates off and on: wait 0 ms, vibrate 200 ms, pause 100 ms, vibrate
			// 200 ms.
			long pattern[] = {0, 200, 100, 200};
			notification.setVibrate(pattern);
		}
		
		if (Conf.isNotificationEnabledFor("noti_light")) {
            // Green light, on for 5000 ms and off for 5000 ms.
            notification.setLights(Color.GREEN, 5000, 5000);
        }

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Tagging with the channel id and a fixed id of 0 means a newer message in the same
		// channel replaces that channel's earlier notification.
		manager.notify(channelId, 0, notification.getNotification());
	}
	
	
	protected void prefetchMedia(Packet packet) {
		String type = packet.getString("type");
		String id = null;
		try {
		    // data holds a JSON string. If it does not parse or has no id, nothing is prefetched.
		    id = new JSONObject(packet.getString("data")).getString("id");
		} catch (Exception e) {
            return;
        }
		
		if (type.equals(Message.TYPE_IMAGE)) {
			try {
				ImageLoader.getInstance().loadImageSync(ImageMessage.buildThumbnailUrl(id));	
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (type.equals(Message.TYPE_STREAMING_AUDIO)) {
			// The audio is cached under its id plus ".mp3".
			CacheUtils.downloadToCache(ServerApi.getNodeHost() + "/streaming_audio/" + id, id + ".mp3");
		}
	}
}
