/*
 * Binds the five attachment buttons of a MessageAddonFragment to views in its inflated layout by
 * resource id, and clears them again. The fragment's ButterKnife.inject call in onCreateView
 * drives inject. Every lookup goes through findRequiredView, so a layout without one of these ids
 * fails during injection instead of leaving a button null.
 */
package com.misator.android.fragment;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.misator.ict.android.R;

public class MessageAddonFragment$$ViewInjector<T extends MessageAddonFragment>
  implements Injector<T>
{
  @Override
  public void inject(Finder finder, T target, Object source)
  {
    // Each line finds the view by id, then casts it to the field's Button type; the quoted text
    // only labels the field in error messages.
    target.fileButton = finder.castView(finder.findRequiredView(source, R.id.addon_file, "field 'fileButton'"), R.id.addon_file, "field 'fileButton'");
    target.imageButton = finder.castView(finder.findRequiredView(source, R.id.addon_image, "field 'imageButton'"), R.id.addon_image, "field 'imageButton'");
    target.cameraButton = finder.castView(finder.findRequiredView(source, R.id.addon_camera, "field 'cameraButton'"), R.id.addon_camera, "field 'cameraButton'");
    target.locationButton = finder.castView(finder.findRequiredView(source, R.id.addon_location, "field 'locationButton'"), R.id.addon_location, "field 'locationButton'");
    target.videoButton = finder.castView(finder.findRequiredView(source, R.id.addon_video, "field 'videoButton'"), R.id.addon_video, "field 'videoButton'");
  }

  /**
   * Drops all five view references so the fragment holds no views from a layout that has been torn
   * down.
   */
  @Override
  public void reset(T target)
  {
    target.fileButton = null;
    target.imageButton = null;
    target.cameraButton = null;
    target.locationButton = null;
    target.videoButton = null;
  }
}
