/*
 * Defines the socket.io event names used by the packet handlers, and builds Packet objects from
 * JSON strings, intents and event arrays on top of CorePacket. packingUp assembles an outgoing
 * message packet with a random message id, the new-message status and a timestamp one past the
 * latest stored message time. It also attaches an extra JSON object, which carries the current
 * location when that is enabled. The two conversion helpers return null instead of throwing when
 * their input cannot be converted.
 */
package com.misator.android.packet;

import android.content.Context;
import android.content.Intent;

import com.valravio.core.CorePacket;
import com.misator.android.Conf;
import com.misator.android.db.MessageDbManager;
import com.misator.android.item.LocationItem;
import com.misator.android.message.Message;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Packet extends CorePacket {
    private static final long serialVersionUID = 1L;

    public static final Packet BLANK_PACKET = new Packet();
    
    /**
     * Most requests pair with an event of the same name plus "_rpl". The handlers register
     * listeners by these exact strings.
     */
    public static final String CALLING_HS1 = "calling_hs1";
    public static final String CALLING_HS1_RPL = "calling_hs1_rpl";
    public static final String CALLING_HS2 = "calling_hs2";
    public static final String AUTHEN = "authen";
    public static final String AUTHEN_RPL = "authen_rpl";
    public static final String JOIN_TALK_CHANNEL = "join_talk_channel";
    public static final String JOIN_TALK_CHANNEL_RPL = "join_talk_channel_rpl";
	public static final String TALK_MEMBER_LIST = "talk_member_list";
	public static final String TALK_MEMBER_LIST_RPL = "talk_member_list_rpl";
	public static final String DISCARD_PASS_KEY = "discard_pass_key";
	
	public static final String TALK_MESSAGE_SEND = "talk_message_send";
	public static final String MESSAGE_RECEIVE_RPL = "message_receive_rpl";
	public static final String MESSAGE_RECEIVE = "message_receive";
	public static final String MESSAGE_SEND_RPL = "message_send_rpl";
	public static final String MESSAGE_READ_ALL = "message_read_all";
	public static final String STREAMING_AUDIO_V1_SEND = "streaming_audio_v1_send";
	public static final String STREAMING_AUDIO_V1_RECEIVE = "streaming_audio_v1_receive";
	public static final String MESSAGE_READ_COUNT_UPDATE = "message_read_count_update";
    
    public Packet() {
        super();
    }
    
    public Packet(String jsonString) throws JSONException {
        super(jsonString);
    }
    
    
    public static Packet packingUp(Context context, String type, String json, String channelId) {
    	return packingUp(context, type, json, channelId, null);
    }
    
    public static Packet packingUp(Context context, String type, String json, String channelId,
            JSONObject extra) {
        Packet packet = new Packet();
        packet.put("channel_id", channelId);
        packet.put("msg_id", UUID.randomUUID());
        packet.put("status", Message.STATE_NEW);
        packet.put("type", type);
        packet.put("data", json);
        
        MessageDbManager messageDbManager = new MessageDbManager(context);
        // The time comes from the local store, not the clock. If the latest stored message time is
        // 1000, this packet gets 1001, which orders it after every stored message.
        long timestamp = messageDbManager.getLatestMessageTime() + 1;
        packet.put("time", timestamp);
        
        // A caller's extra object is changed in place when location is added. A null extra becomes
        // a new empty object, so "extra" is always written.
        if (extra == null) {
        	extra = new JSONObject();
        }
        
        // If adding the location fails, the error is logged and the packet is still returned
        // without it.
        try {
        	if (Conf.isAttachLocation()) {
        		extra.put("location", LocationItem.getCurrentLocation());
        	}
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        
        // extra is stored as its string form, not as a nested JSON object.
        packet.put("extra", extra.toString());
        
        return packet;
    }

    public static Packet fromIntent(Intent intent) {
        Packet packet = null;
        try {
        	// The result is rebuilt from its JSON string so it is a Packet rather than a plain
        	// CorePacket. Any failure leaves it null.
        	packet = new Packet(CorePacket.fromIntent(intent).toString());
        } catch (Exception e) { }
        return packet;
    }
    
    public static Packet toPacket(JSONArray json) {
    	Packet packet = null;
        try {
        	// The same string round trip as fromIntent applies, and any exception yields null.
        	packet = new Packet(CorePacket.toPacket(json).toString());
        } catch (Exception e) { 
        	
        }
        return packet;
    }

    

}
