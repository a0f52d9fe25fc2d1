/*
 * Lets the user pick a place on a Google map and returns it to the calling activity. On create,
 * the map is fetched and moved to the newest last-known fix across all location providers. Each
 * camera change starts a background geocoder lookup that writes an address, or a lat/lng fallback,
 * into title. The accept menu item returns the camera centre's latitude, longitude and the current
 * title.
 */
package com.misator.android.page;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.misator.ict.android.R;

import java.util.ArrayList;
import java.util.Locale;

public class ShareLocationPage extends BasePage {
  protected static String pageName = "LocationPage";
  GoogleMap map;
  /**
   * Stays "Location" until a lookup finishes. It is written from background lookups and read on
   * accept, so it can lag behind the latest camera move.
   */
  String title = "Location";

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.menu_location, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch(itemId) {
      case R.id.menu_accept:
        // Returns the map's centre, not the device's position.
        LatLng latlng = map.getCameraPosition().target;
        Intent intent = new Intent();
        intent.putExtra("lat", latlng.latitude);
        intent.putExtra("lng", latlng.longitude);
        intent.putExtra("title", title);
        setResult(RESULT_OK, intent);
        finish();
        break;
      default:
    }
    return super.onOptionsItemSelected(item);
  }

  private void moveToLastKnownLocation() {
    // move the map to the most recent last known location
    runOnUiThread(new MoveToLastKnownLocation(this));
  }

  private void updateAddressTitle(final LatLng latLng) {
    runInBackground(new AddressTitleLookup(this,latLng));
  }

  private void setupMap() {
    // The map is fetched only once; getMap can return null before it is ready, so onResume tries
    // again.
    if (map == null) {
      map = ((SupportMapFragment)
          getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

      if (map != null) {
        map.setMyLocationEnabled(true);
        map.setOnCameraChangeListener(new CameraChangeAddressUpdater(this));
      }
    }
  }

  @Override
  protected void setupViews() {}

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tag = pageName;
    setContentView(R.layout.page_location);
    setupMap();
    moveToLastKnownLocation();
  }

  @Override
  protected void onResume() {
    BasePage.currentPage = pageName;
    super.onResume();
    setupMap();
  }

  // move the map to the most recent last known location
  static class MoveToLastKnownLocation implements Runnable{
    final ShareLocationPage page;

    MoveToLastKnownLocation(ShareLocationPage page){
      this.page = page;
    }

    @Override
    public void run() {
      LocationManager locationManager = (LocationManager)page.getSystemService(Context.LOCATION_SERVICE);
      long time = 0;
      String bestProvider = null;
      // Picks the provider whose last fix has the largest timestamp. Because time starts at 0, any
      // fix with a positive time can win; for example fixes at 1000 and 2000 pick the second.
      for (String provider: locationManager.getAllProviders()) {
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null && location.getTime() > time) {
          time = location.getTime();
          bestProvider = provider;
        }
      }
      if (bestProvider != null) {
        // The winning provider's fix is fetched again rather than kept from the loop.
        Location bestLocation = locationManager.getLastKnownLocation(bestProvider);
        LatLng latLng = new LatLng(bestLocation.getLatitude(), bestLocation.getLongitude());
        page.updateAddressTitle(latLng);
        CameraPosition position = CameraPosition.builder()
            .target(latLng)
            .zoom(15.0F)
            .build();
        page.map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
      }
    }
  }

  static class AddressTitleLookup implements Runnable{
    final ShareLocationPage page;
    final LatLng latLng;

    AddressTitleLookup(ShareLocationPage page,LatLng latLng){
      this.page = page;
      this.latLng = latLng;
    }

    @Override
    public void run() {
      Geocoder geo = new Geocoder(page);
      try {
        // Takes only the first match. An empty result list makes get(0) throw, and that lands in
        // the fallback below, as does a geocoder IOException.
        Address address = geo.getFromLocation(latLng.latitude, latLng.longitude, 1).get(0);
        ArrayList<String> lines = new ArrayList<String>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
          lines.add(address.getAddressLine(i));
        }
        StringBuilder builder = new StringBuilder();
        // The first line is followed by the rest, joined with spaces; for example ["1 Main St",
        // "Springfield"] gives "1 Main St Springfield". With no address lines, remove(0) throws
        // and the fallback is used.
        builder.append(lines.remove(0));
        for (String line : lines) {
          builder.append(" ").append(line);
        }
        page.title = builder.toString();
      }
      catch (Exception e) {
        // Four decimals in the default locale, so (51.50735, -0.12776) becomes "lat/lng:
        // (51.5074,-0.1278)"; some locales use a comma as the decimal separator.
        page.title = String.format(Locale.getDefault(),
            "lat/lng: (%.4f,%.4f)", latLng.latitude, latLng.longitude);
      }
    }
  }

  static class CameraChangeAddressUpdater implements GoogleMap.OnCameraChangeListener{
    final ShareLocationPage page;

    CameraChangeAddressUpdater(ShareLocationPage page){
      this.page = page;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
      // Every camera change starts a new background lookup for the new centre.
      page.updateAddressTitle(position.target);
    }
  }
}
