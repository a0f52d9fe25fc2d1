/*
 * Holds one channel's data, filled from JSON by a shared Gson instance and type token. Static
 * helpers work out the other member's id from a two-member channel id. They also fetch the public
 * talk channel list from the server and hand it to the local channel database.
 */
package com.misator.android.item;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.valravio.core.networking.HttpApiCallback;
import com.misator.android.Me;
import com.misator.android.ServerApi;
import com.misator.android.WttApp;
import com.misator.android.db.ChannelDbManager;

import java.io.Serializable;

public class ChannelItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One Gson instance and one type token are shared by every fromJson call, so no parse builds
     * its own.
     */
    protected static Gson gson = new Gson();

    protected static TypeToken<ChannelItem> mTypeToken =
            new TypeToken<ChannelItem>() {};

    public static final int TYPE_P2P = 2;
    public static final int TYPE_TALK_PUBLIC = 4;

    public String id;
    public String title;
    public int type;
    public String lastMsg;
    public long lastMsgTime;
    public int unreadCount;
    public int memberCount;
    /**
     * ChannelItem has an implicit no-argument constructor, so Gson runs this initializer and
     * follow stays false when the JSON has no such field.
     */
    public boolean follow = false;

    public static ChannelItem fromJson(JsonElement json) {
        return gson.fromJson(json, mTypeToken.getType());
    }

    /**
     * Removes the current user's id with the '#'s around it, then every '#', leaving the other
     * member's id; with current user "3", "#3##17#" gives "17" and "#3##13#" gives "13".
     */
    public static String getMemberIdFromChannelId(String channel_id) {
        String member_id = channel_id;
        member_id = member_id.replace("#" + Me.getCurrentUser() + "#", "");
        member_id = member_id.replace("#", "");

        return member_id;
    }

    public static void updatePublicTalkChannel() {
        final WttApp app = (WttApp)WttApp.getInstance();
        // Ion sends the request asynchronously, so this method returns before any channel is
        // saved. The app's pass key goes along as a query parameter.
        Ion.with(app)
                .load(ServerApi.getApiUrl() + "/v1/groups/talk_list")
                .addQuery("pass_key", app.getPassKey())
                .asJsonObject()
                .withResponse()
                .setCallback(new HttpApiCallback() {
                    @Override
                    public void onResultOK(JsonObject json) {
                        // The response's "data" array is passed to saveChannels as it is, without
                        // being parsed into ChannelItem objects.
                        JsonArray channelListJsonArray = json.getAsJsonArray("data");
                        ChannelDbManager channelDbManager = new ChannelDbManager(app);
                        channelDbManager.saveChannels(channelListJsonArray, true);
                    }
                });
    }

    @Override
    public String toString() {
        return title;
    }
    
    public int getNumber() {
    	// Every '#' is stripped before parsing, so "#17#" gives 17 but a two-member id such as
    	// "#3##17#" gives 317. An id that leaves nothing or a non-digit throws
    	// NumberFormatException.
    	return Integer.valueOf(id.replaceAll("#", ""));
    }
}
