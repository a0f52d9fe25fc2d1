package com.misator.android.page;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

class ShareLocationPage$3 implements GoogleMap.OnCameraChangeListener{
  final ShareLocationPage page;

  ShareLocationPage$3(ShareLocationPage page){
    this.page = page;
  }

  @Override
  public void onCameraChange(CameraPosition position) {
    // Every camera move starts a new background lookup, and the last one to finish sets the title.
    ShareLocationPage.accessUpdateAddressTitle(page, position.target);
  }
}
