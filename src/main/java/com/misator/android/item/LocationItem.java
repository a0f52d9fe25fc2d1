/*
 * A location packet whose JSON keeps a GeoJSON Point under "loc", with a "coordinates" array of
 * longitude then latitude. The static fields cache the device's last known position and the time
 * it was set. getCurrentLocation builds a packet from that cache, and newLocation builds one from
 * given values. Both call prepare before setLatLng, because setLatLng only appends to an array
 * that prepare creates.
 */
package com.misator.android.item;

import com.misator.android.packet.Packet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationItem extends Packet {

    private static final long serialVersionUID = -1691742585329574509L;

    /**
     * Double.MAX_VALUE means no position has been set. getLat and getLng return the same value
     * when a packet lacks coordinates.
     */
    protected static double currentLat = Double.MAX_VALUE;
    protected static double currentLng = Double.MAX_VALUE;
    /**
     * Long.MIN_VALUE plus 3,600,000 ms is still far below any clock reading, so isFresh is false
     * until setCurrentLocation runs.
     */
    protected static long lastUpdateCurrentLocationTime = Long.MIN_VALUE;

    public LocationItem(String string) throws JSONException {
        super(string);
    }

    protected LocationItem() {

    }

    /**
     * Returns null when the body is not valid JSON, so callers must check before use.
     */
    public static LocationItem fromString(String body) {
        LocationItem source = null;
        try {
            source = new LocationItem(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return source;
    }

    public static LocationItem getCurrentLocation() {
        // When the cache is unset or stale, the packet is returned without a "loc" key, and its
        // getters yield Double.MAX_VALUE.
        LocationItem currentLocation = new LocationItem();

        boolean hasLoc = (currentLat != Double.MAX_VALUE && currentLng != Double.MAX_VALUE);
        // the stored location is only used for one hour after it was set
        boolean isFresh = (lastUpdateCurrentLocationTime + 1000 * 60 * 60) >= System.currentTimeMillis();

        if (hasLoc && isFresh) {
            currentLocation.prepare();
            currentLocation.setLatLng(currentLat, currentLng);
        }
        return currentLocation;
    }

    public static LocationItem newLocation(double lat, double lng) {
        LocationItem newLocation = new LocationItem();

        newLocation.prepare();
        newLocation.setLatLng(lat, lng);

        return newLocation;
    }

    public static void setCurrentLocation(double lat, double lng) {
        currentLat = lat;
        currentLng = lng;
        lastUpdateCurrentLocationTime = System.currentTimeMillis();
    }

    public double getLat() {
        double lat;
        try {
            // Index 1 holds latitude because the array stores longitude first.
            lat = this.getJSONObject("loc").getJSONArray("coordinates").getDouble(1);
        } catch (JSONException e) {
            lat = Double.MAX_VALUE;
            e.printStackTrace();
        }
        return lat;
    }

    public double getLng() {
        double lng;
        try {
            lng = this.getJSONObject("loc").getJSONArray("coordinates").getDouble(0);
        } catch (JSONException e) {
            lng = Double.MAX_VALUE;
            e.printStackTrace();
        }
        return lng;
    }

    public void setLatLng(double lat, double lng) {
        try {
            // GeoJSON order: longitude first, then latitude
            JSONArray coordinates = this.getJSONObject("loc").getJSONArray("coordinates");
            // JSONArray.put appends rather than replaces, so this depends on prepare having left
            // the array empty. A second call adds entries past index 1, which the getters never
            // read.
            coordinates.put(lng);
            coordinates.put(lat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setTitle(String title) {
        try {
            // Any exception from put is dropped without a trace.
            put("title", title);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any existing "loc" with a fresh Point and an empty coordinates array. The object is
     * attached before it is filled, and the later puts still reach it because the packet holds the
     * same instance.
     */
    protected void prepare() {
        try {
            JSONObject loc = new JSONObject();

            this.put("loc", loc);

            loc.put("type", "Point");

            JSONArray coordinates = new JSONArray();

            loc.put("coordinates", coordinates);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
