package com.misator.android.page;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

// move the map to the most recent last known location
class ShareLocationPage$1 implements Runnable{
  final ShareLocationPage page;

  ShareLocationPage$1(ShareLocationPage page){
    this.page = page;
  }

  @Override
  public void run() {
    LocationManager locationmanager = (LocationManager)page.getSystemService(Context.LOCATION_SERVICE);
    // Picks the provider whose last fix has the largest timestamp and skips providers with no fix.
    // If none has a fix, the map is left where it is.
    long time = 0;
    String bestproviderstring = null;
    for (String providerstring: locationmanager.getAllProviders()) {
      Location location = locationmanager.getLastKnownLocation(providerstring);
      if (location != null && location.getTime() > time) {
        time = location.getTime();
        bestproviderstring = providerstring;
      }
    }
    if (bestproviderstring != null) {
      // The fix is read again for the chosen provider.
      Location bestlocation = locationmanager.getLastKnownLocation(bestproviderstring);
      LatLng latlng = new LatLng(bestlocation.getLatitude(), bestlocation.getLongitude());
      // Starts the address lookup, then centres the camera on the fix.
      ShareLocationPage.accessUpdateAddressTitle(page, latlng);
      CameraPosition position = CameraPosition.builder()
          .target(latlng)
          .zoom(15.0F)
          .build();
      page.map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }
  }
}
