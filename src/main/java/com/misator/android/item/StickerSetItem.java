/*
 * Holds a sticker set's id, publisher and name, parsed from JSON by a shared Gson instance and
 * type token. It builds the URL of the set's main image on the node host.
 */
package com.misator.android.item;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.misator.android.ServerApi;

public class StickerSetItem {

    protected static Gson gson = new Gson();
    protected static TypeToken<StickerSetItem> mTypeToken =
            new TypeToken<StickerSetItem>() {};

    public String id;
    public String publisher;
    public String name;

    public static StickerSetItem fromJson(JsonElement json) {
        return gson.fromJson(json, mTypeToken.getType());
    }

    public String getThumbnailUrl() {
        // For id "7" the path ends in "/files/sticker/7/main.png".
        return ServerApi.getNodeHost()
                + "/files/sticker/"
                + id
                + "/main.png";
    }
}
