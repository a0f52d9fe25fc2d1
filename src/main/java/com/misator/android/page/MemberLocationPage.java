/*
 * Shows the last reported positions of a channel's members on a Google map. onCreate sets up the
 * map, centres it on the device's freshest known fix, and titles the action bar from the locally
 * stored channel. Each onResume then asks the server for member locations, sending the pass key
 * and channel id. Ion delivers the result to onCompleted, which hands it to handleResponse: a 200
 * reply becomes markers and a member count, while a network error, a 403 or any other status shows
 * a toast and closes the page. The googleMap field is shared by all these steps and may stay null,
 * in which case only the count is updated.
 */
package com.misator.android.page;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.valravio.library.util.Utils;
import com.misator.android.ServerApi;
import com.misator.android.Me;
import com.misator.android.db.ChannelDbManager;
import com.misator.ict.android.R;

import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MemberLocationPage
        extends BasePage
        implements FutureCallback
{

    private String channelId;
    protected static String pageName = "MemberLocationPage";

    /**
     * Null until the map fragment hands out a map; initMap retries on each call while it is still
     * null.
     */
    GoogleMap googleMap;

    @Override
    public void onCompleted(Exception e, Object result)
    {
        // The raw result is cast to Response because the request is built with withResponse.
        handleResponse(e, (Response)result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow closes the page, but the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    public void handleResponse(Exception e, Response<JsonObject> response)
    {
        if (e != null)
        {
            // On a network error the page closes.
            Toast.makeText(this, R.string.internet_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
            // Only the HTTP status decides the outcome; a 200 body is read as JSON holding a data
            // array.
            switch (response.getHeaders().getResponseCode())
            {
                case HttpURLConnection.HTTP_OK:
                    showMembers(response.getResult());
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    Toast.makeText(this, R.string.you_have_no_permission_to_do_this, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                default:
                    Toast.makeText(this, R.string.found_problem_tryagain, Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void setupViews()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tag = pageName;
        setContentView(R.layout.page_member_location);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initMap();
        moveCameraToLastLocation();
        // channelId is set here, after the map setup and before onResume, which needs it for the
        // request.
        this.channelId = getIntent().getStringExtra("channel_id");
        getSupportActionBar().setTitle(new ChannelDbManager(this).getChannel(this.channelId).title);
        getSupportActionBar().setSubtitle("");
    }

    @Override
    protected void onResume()
    {
        BasePage.currentPage = pageName;
        super.onResume();

        // initMap runs again in case the map was not ready during onCreate.
        initMap();
        setProgressBarIndeterminateVisibility(true);
        // The request is sent on every resume, so returning to the page refreshes the markers.
        // This page itself is the callback.
        Ion.with(this).load(ServerApi.getApiUrl() + "/v1/talk/group/member_location")
                .addQuery("pass_key", app.getPassKey())
                .addQuery("id", this.channelId)
                .asJsonObject()
                .withResponse()
                .setCallback(this);
    }

    protected void showMembers(JsonObject data)
    {
        // Clears old markers so repeated responses do not stack duplicates. Without a map only the
        // count is shown.
        if (googleMap != null)
            googleMap.clear();
        int memberCount = 0;
        Iterator<JsonElement> iterator = data.getAsJsonArray("data").iterator();
        while (iterator.hasNext())
        {
            JsonObject member = (JsonObject)iterator.next();
            // the current user is not shown on the map
            if (member.get("id").getAsString().equals(Me.getCurrentUser())) {
                continue;
            }
            LatLng position = new LatLng(member.get("lat").getAsDouble(), member.get("lng").getAsDouble());
            MarkerOptions options = new MarkerOptions().position(position).title(member.get("name").getAsString());
            // Hue 0 gives a red marker for any status other than current; hue 120 gives a green
            // one for members whose status is current.
            if (!member.get("status").getAsString().equals("current"))
                options.icon(BitmapDescriptorFactory.defaultMarker(0.0f));
            else
                options.icon(BitmapDescriptorFactory.defaultMarker(120.f));

            if (googleMap != null)
                googleMap.addMarker(options);
            // Counted even without a map, so the subtitle reflects every member in the reply
            // except the current user.
            memberCount++;
        }
        getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), Utils.getString(R.string._d_members), memberCount));
    }

    private void initMap()
    {
        if (googleMap == null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            SupportMapFragment mapFragment = (SupportMapFragment)fragmentManager.findFragmentById(R.id.map);
            // getMap may return null while the map is unavailable, which leaves googleMap null for
            // a later retry. The my-location layer is enabled only once a map exists.
            googleMap = mapFragment.getMap();
            if (googleMap != null)
            googleMap.setMyLocationEnabled(true);
        }
    }

    private void moveCameraToLastLocation()
    {
        // onCreate already runs on the UI thread, so the runnable runs at once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Picks the provider with the newest last fix. For example, GPS at 1000 ms and
                // network at 2000 ms selects network. If no provider has a fix, or there is no map
                // yet, the camera stays put.
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = locationManager.getAllProviders();
                String lastProvider = null;
                long lastTime = 0L;
                Iterator<String> iterator = providers.iterator();
                while (iterator.hasNext())
                {
                    String provider = iterator.next();
                    Location location = locationManager.getLastKnownLocation(provider);
                    if ((location != null) && (location.getTime() > lastTime))
                    {
                        lastTime = location.getTime();
                        lastProvider = provider;
                    }
                }
                if (lastProvider != null && MemberLocationPage.this.googleMap != null)
                {
                    // The chosen provider is asked again for its fix, and the camera jumps there
                    // at zoom 15 without animation.
                    Location location = locationManager.getLastKnownLocation(lastProvider);
                    LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraPosition cameraPosition = CameraPosition.builder().target(target).zoom(15.0f).build();
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });
    }
}
