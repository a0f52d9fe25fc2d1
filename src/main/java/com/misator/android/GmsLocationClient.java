/*
 * Sends the device's location to the backend while reporting is allowed, using Google Play
 * services' fused location API. handleLocationRequest is the entry point: it connects the
 * GoogleApiClient when needed, and onConnected calls back into it to register two requests, high
 * accuracy and balanced power, both delivering to one listener. Each fix updates LocationItem's
 * current location, adjusts the fastest interval of both static requests by speed, and posts lat,
 * lng, provider and accuracy with the pass key. When canRequestLocation turns false, the client
 * disconnects, on the next fix or the next handleLocationRequest call.
 */
package com.misator.android;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.valravio.core.networking.HttpApiCallback;
import com.valravio.library.util.NetworkUtils;
import com.valravio.library.util.Utils;
import com.misator.android.item.LocationItem;

public class GmsLocationClient implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    GoogleApiClient apiClient;

    /* Create the request objects */
    static final LocationRequest highAccuracyRequest = LocationRequest.create()
            .setInterval(15 * 60 * 1000)
            .setFastestInterval(60 * 1000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    /**
     * Both requests ask for a fix every 15 minutes (15 * 60 * 1000 = 900000 ms) and accept them as
     * often as every minute; being static, they are shared by every instance, and the listener
     * below changes their fastest interval.
     */
    static final LocationRequest balancedRequest = LocationRequest.create()
            .setInterval(15 * 60 * 1000)
            .setFastestInterval(60 * 1000)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

    WttApp app = (WttApp)WttApp.getInstance();
    /**
     * Stays true after a disconnect until onConnected clears it for the new connection.
     */
    private boolean updatesRequested = false;

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Above that speed the fastest interval drops to 15 s, otherwise it goes back to 60 s;
            // a fix with no speed counts as slow.
            if (location.hasSpeed() && location.getSpeed() > 8) { // 8 m/s, about 29 km/h
                highAccuracyRequest.setFastestInterval(15 * 1000);
                balancedRequest.setFastestInterval(15 * 1000);
            } else {
                highAccuracyRequest.setFastestInterval(60 * 1000);
                balancedRequest.setFastestInterval(60 * 1000);
            }
            // Stored before the check below, so the current location updates even when reporting
            // is off.
            LocationItem.setCurrentLocation(location.getLatitude(), location.getLongitude());
            // Reporting may have been turned off since the requests were registered; disconnecting
            // ends the updates, and a later handleLocationRequest reconnects and onConnected
            // registers them again.
            if (!canRequestLocation()) {
                apiClient.disconnect();
                return;
            }

            String provider = location.getProvider();
            // Any set "mock_location" value other than "0" reports the provider as "mock". Otherwise
            // the fix's provider name is sent, or "unknown" if it has none.
            String mockLocation = Settings.Secure.getString(app.getContentResolver(), "mock_location");
            provider = (mockLocation != null && !mockLocation.equals("0")) ? "mock" : (provider == null) ? "unknown" : provider;

            // The pass key goes in the query string and the rest as multipart form fields; only
            // onResultOK is overridden here, and it just logs the success.
            Ion.with(app)
            .load("POST", ServerApi.getApiUrl() + "/v1/me/update_location")
                    .addQuery("pass_key", app.getPassKey())
                    .setMultipartParameter("lat", String.valueOf(location.getLatitude()))
                    .setMultipartParameter("lng", String.valueOf(location.getLongitude()))
                    .setMultipartParameter("provider", provider)
                    .setMultipartParameter("accuracy", String.valueOf(location.getAccuracy()))
                    .setMultipartParameter("app_id", Utils.getPackageName())
            .asJsonObject()
            .withResponse()
            .setCallback(new HttpApiCallback() {
                @Override
                public void onResultOK(JsonObject data) {
                    Log.i(LOG_TAG, "update location OK");
                }
            });
        }
    };

    /**
     * Builds the client without connecting it; the first handleLocationRequest call starts the
     * connection.
     */
    public GmsLocationClient(Context context) {
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("GmsLocationClient", "onConnected");
        // Updates are requested only from here or a later handleLocationRequest call, once
        // connected. A disconnect dropped the earlier requests, so they are made again.
        updatesRequested = false;
        handleLocationRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * No retry starts here; a later handleLocationRequest call connects again, since the client is
     * then neither connected nor connecting.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Display the connection status
        Log.e("GmsLocationClient", "onConnectionFailed " + connectionResult.toString());
    }

    final boolean canRequestLocation() {
        // Needs the report_location preference, a pass key and a location provider. It is checked
        // before requesting and again on every fix.
        return Conf.isReportLocation() && app.getPassKey() != null && NetworkUtils.hasLocationProvider();
    }

    /**
     * Can be called repeatedly: allowed and connected registers the requests once, allowed but not
     * connected starts a connection unless one is under way, and not allowed disconnects.
     */
    public void handleLocationRequest() {
        Log.i("GmsLocationClient", "handleLocationRequest");
        boolean allow = canRequestLocation();

        // updatesRequested stops the two requests from being registered twice while connected.
        if (allow && apiClient.isConnected() && !updatesRequested) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, highAccuracyRequest, locationListener);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, balancedRequest, locationListener);
            updatesRequested = true;
        } else if (allow) {
            if (!apiClient.isConnected() && !apiClient.isConnecting())
                apiClient.connect();
        } else {
            // Disconnecting leaves updatesRequested set; onConnected clears it on the next
            // connection.
            apiClient.disconnect();
        }
    }
}
