package com.misator.android.page;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Locale;

class ShareLocationPage$2 implements Runnable{
  final ShareLocationPage page;
  final LatLng latLng;

  ShareLocationPage$2(ShareLocationPage page,LatLng latLng){
    this.page = page;
    this.latLng = latLng;
  }

  @Override
  public void run() {
    Geocoder geo = new Geocoder(page);
    try {
      // Runs in the background because Geocoder lookups can block. Only the first result is used,
      // and its address lines are joined with single spaces.
      Address address = (Address)geo.getFromLocation(latLng.latitude, latLng.longitude, 1).get(0);
      ArrayList<String> lines = new ArrayList<String>();
      for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
        lines.add(address.getAddressLine(i));
      }
      StringBuilder builder = new StringBuilder();
      builder.append(lines.remove(0));
      for (String line : lines) {
        builder.append(" ").append(line);
      }
      page.title = builder.toString();
    }
    catch (Exception e) {
      // Any failure, including no result, falls back to coordinates with four decimals in the
      // default locale, e.g. lat/lng: (51.5074,-0.1278).
      page.title = String.format(Locale.getDefault(),
          "lat/lng: (%.4f,%.4f)", latLng.latitude, latLng.longitude);
    }
  }
}
