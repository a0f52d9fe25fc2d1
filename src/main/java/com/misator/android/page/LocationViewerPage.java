/*
 * Shows a single location, given as lat and lng intent extras, as a marker on a map zoomed to
 * level 15. The map is fetched from the map fragment lazily, in onCreate and again on each resume.
 * The marker is placed only once a map object is available.
 */
package com.misator.android.page;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.misator.ict.android.R;

public class LocationViewerPage extends BasePage {

	protected static String TAG = "LocationViewerPage";
	
	protected GoogleMap map;
	
	protected double latitude;
	protected double longitude;
	
	private void initMap() {
		if (map == null) {
			// The fragment may return no map yet; the field then stays null and the next call
			// tries again.
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (map != null) {
				map.setMyLocationEnabled(false);
			}
		}
	}
	
	@Override
	protected void setupViews() {
		// Hides the layout's pin view, so the marker alone marks the spot.
		findViewById(R.id.pin).setVisibility(View.GONE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = TAG;
		setContentView(R.layout.page_location);
		
		// Missing extras default to 0, which places the marker at latitude 0, longitude 0.
		latitude = getIntent().getDoubleExtra("lat", 0);
		longitude = getIntent().getDoubleExtra("lng", 0);
		
		setupViews();
		initMap();
		
	}
	
	@Override
	protected void onResume() {
		currentPage = TAG;
		super.onResume();
		// Called again here in case the map was still null after onCreate; with no map yet there
		// is nothing to show the location on.
		initMap();
		if (map != null) {
			showLocation();
		}
	}
	
	protected void showLocation() {
		LatLng latLng = new LatLng(latitude, longitude);
		
		map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker)));
		CameraPosition cameraPosition = CameraPosition.builder().target(latLng).zoom(15).build();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

}
