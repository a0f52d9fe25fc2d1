/*
 * Binds MainPage's views and click handlers from a layout source, and later clears the bound view
 * fields. inject looks up each id through the Finder and casts each view into the matching
 * MainPage field. It also attaches debouncing click listeners that call the page's history, member
 * and logout methods. reset nulls the six view fields.
 */
package com.misator.android.page;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;
import butterknife.internal.DebouncingOnClickListener;

import com.misator.ict.android.R;

public class MainPage$$ViewInjector<T extends MainPage> implements Injector<T> {
    @Override public void inject(final Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is missing, so statusbar and volume_seekbar must
        // exist in the layout. The other ids are looked up with findOptionalView, so their fields
        // may end up null.
        view = finder.findRequiredView(source, R.id.statusbar, "field 'statusBarView'");
        target.statusBarView = finder.castView(view, R.id.statusbar, "field 'statusBarView'");
        view = finder.findOptionalView(source, R.id.channel_grid, null);
        target.publicChannelGridView = finder.castView(view, R.id.channel_grid, "field 'publicChannelGridView'");
        view = finder.findOptionalView(source, R.id.ptt, null);
        target.pttButton = finder.castView(view, R.id.ptt, "field 'pttButton'");
        view = finder.findRequiredView(source, R.id.volume_seekbar, "field 'volumeSeekbar'");
        target.volumeSeekBar = finder.castView(view, R.id.volume_seekbar, "field 'volumeSeekbar'");
        view = finder.findOptionalView(source, R.id.last_message_listview, null);
        target.lastMessageListView = finder.castView(view, R.id.last_message_listview, "field 'lastMessageListview'");
        view = finder.findOptionalView(source, R.id.auto_replay_checkbox, null);
        target.autoReplayCheckBox = finder.castView(view, R.id.auto_replay_checkbox, "field 'autoReplayCheckbox'");
        view = finder.findOptionalView(source, R.id.main_history_btn, null);
        // An absent button gets no listener. DebouncingOnClickListener ignores clicks that follow
        // in quick succession, so a fast double tap opens one page.
        if (view != null) {
            view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                        View v
                    ) {
                        target.openHistoryPage();
                    }
                });
        }
        view = finder.findOptionalView(source, R.id.main_freecall_btn, null);
        if (view != null) {
            view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                        View v
                    ) {
                        target.openMemberPage();
                    }
                });
        }
        view = finder.findOptionalView(source, R.id.logout_button, null);
        if (view != null) {
            view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                        View v
                    ) {
                        target.showLogoutDialog();
                    }
                });
        }
    }

    /**
     * Only the fields are cleared; the click listeners set in inject stay on their views.
     */
    @Override public void reset(T target) {
        target.statusBarView = null;
        target.publicChannelGridView = null;
        target.pttButton = null;
        target.volumeSeekBar = null;
        target.lastMessageListView = null;
        target.autoReplayCheckBox = null;
    }
}
