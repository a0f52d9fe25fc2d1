/*
 * JSON object used as the app's message packet. It can be read from a socket.io argument array,
 * written back as one, and carried inside Intents through Java serialization. Its getters and put
 * overloads swallow JSONException. Lookups on missing or mistyped keys therefore yield false, 0 or
 * an empty string, and failed puts leave the object unchanged.
 */
package com.valravio.core;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorePacket extends JSONObject implements Serializable {

    public CorePacket() {
        super();
    }

    public CorePacket(String json) throws JSONException {
        super(json);
    }

    /**
     * A single shared instance, so anything put into it is seen by every user of BLANK_PACKET.
     */
    public static final CorePacket BLANK_PACKET = new CorePacket();

    /**
     * Expects the packet under the "packet" extra and returns null when that extra is absent.
     */
    public static CorePacket fromIntent(Intent intent) {
        return (CorePacket) intent.getSerializableExtra("packet");
    }

    /**
     * Copies the keys of the first array element only. If the array is empty or that element is
     * not an object, the error is logged and an empty packet is returned. Example:
     * [{"a":1},{"b":2}] gives a packet holding just a.
     */
    public static CorePacket toPacket(JSONArray data) {
        CorePacket packet = new CorePacket();
        try {
            JSONObject item = data.getJSONObject(0);
            Iterator<String> iterator = item.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                packet.put(key, item.get(key));
            }
        } catch (JSONException e) {
            Log.e("Packet class", "toPacket");
            e.printStackTrace();
        }
        return packet;
    }

    /**
     * JSONObject itself is not Serializable, so the content goes out as JSON text and comes back
     * through put.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(toString());
    }

    /**
     * JSONObject is not Serializable, so deserialization builds it with its no-argument
     * constructor. This method therefore starts from an empty object and refills it. Malformed
     * text surfaces as InvalidObjectException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            JSONObject item = new JSONObject((String) in.readObject());
            Iterator<String> iterator = item.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                put(key, item.get(key));
            }
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    /**
     * Wraps this packet as the only element, so {"a":1} becomes [{"a":1}], the shape toPacket
     * reads.
     */
    public JSONArray toJSONArray() {
        return new JSONArray().put(this);
    }

    @Override
    public boolean getBoolean(String key) {
        // Returned when the key is missing or its value cannot be read as a boolean. The other
        // getters below fall back to 0 or "" in the same way.
        boolean result = false;
        try {
            result = super.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public double getDouble(String key) {
        double result = 0;
        try {
            result = super.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int getInt(String key) {
        int result = 0;
        try {
            result = super.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public long getLong(String key) {
        long result = 0;
        try {
            result = super.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getString(String key) {
        String result = "";
        try {
            result = super.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The float is widened to double before storing, so the JSON holds it as a double.
     */
    public JSONObject put(String key, float value) {
        try {
            super.put(key, (double) value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * JSONObject rejects NaN and infinite doubles with JSONException. Here that exception is only
     * printed, and the key keeps its previous value.
     */
    public JSONObject put(String key, double value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONObject put(String key, int value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONObject put(String key, long value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Like every put overload here, it returns this so calls can be chained.
     */
    public JSONObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public JSONObject put(String key, boolean value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
