package com.misator.android.page;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.misator.ict.android.R;

/**
 * A map screen for picking a location; accepting returns lat, lng and the address title as the
 * result.
 */
public class ShareLocationPage extends BasePage {
  protected static String pageName = "LocationPage";
  GoogleMap map;
  /**
   * Starts as "Location" and is replaced by background geocoding; accept returns whatever value it
   * holds at that moment.
   */
  String title = "Location";

  // lets the helper classes of this page update the title
  static void accessUpdateAddressTitle(ShareLocationPage page, LatLng latLng) {
    page.updateAddressTitle(latLng);
  }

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
        // The result uses the camera centre, not the device position.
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

  /**
   * Runs on the UI thread because it moves the map.
   */
  private void moveToLastKnownLocation() {
    // move the map to the most recent last known location
    runOnUiThread(new ShareLocationPage$1(this));
  }

  private void updateAddressTitle(final LatLng latLng) {
    runInBackground(new ShareLocationPage$2(this,latLng));
  }

  private void setupMap() {
    // Looks the map up once; onResume tries again if none was available at create time.
    if (map == null) {
      map = ((SupportMapFragment)
          getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

      if (map != null) {
        map.setMyLocationEnabled(true);
        map.setOnCameraChangeListener(new ShareLocationPage$3(this));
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
}
