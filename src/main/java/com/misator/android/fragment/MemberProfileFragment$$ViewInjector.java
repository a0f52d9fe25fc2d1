/*
 * Binds six views of the member profile layout to MemberProfileFragment's fields, and clears them
 * again. inject looks up each id in the source with findRequiredView, then casts it to the field's
 * type with castView; the quoted text is passed along for error messages. The fragment calls this
 * through ButterKnife.inject in onCreateView.
 */
package com.misator.android.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.misator.ict.android.R;

public class MemberProfileFragment$$ViewInjector<T extends MemberProfileFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.member_thumbnail, "field 'memberThumbnailView'");
    target.thumbnailView = finder.castView(view, R.id.member_thumbnail, "field 'memberThumbnailView'");
    view = finder.findRequiredView(source, R.id.member_name, "field 'memberNameView'");
    target.nameView = finder.castView(view, R.id.member_name, "field 'memberNameView'");
    view = finder.findRequiredView(source, R.id.member_position, "field 'memberPositionView'");
    target.positionView = finder.castView(view, R.id.member_position, "field 'memberPositionView'");
    view = finder.findRequiredView(source, R.id.member_freecall_btn, "field 'freecallBtn'");
    target.freecallButton = finder.castView(view, R.id.member_freecall_btn, "field 'freecallBtn'");
    view = finder.findRequiredView(source, R.id.member_tel_btn, "field 'memberTelBtn'");
    target.telButton = finder.castView(view, R.id.member_tel_btn, "field 'memberTelBtn'");
    view = finder.findRequiredView(source, R.id.member_chat_btn, "field 'chatButton'");
    target.chatButton = finder.castView(view, R.id.member_chat_btn, "field 'chatButton'");
  }

  /**
   * Sets every field set by inject back to null, so the fragment holds no views once they are
   * gone.
   */
  public void reset(T target) {
    target.thumbnailView = null;
    target.nameView = null;
    target.positionView = null;
    target.freecallButton = null;
    target.telButton = null;
    target.chatButton = null;
  }
}
