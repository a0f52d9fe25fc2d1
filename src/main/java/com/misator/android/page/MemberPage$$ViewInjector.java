/*
 * Binds MemberPage's status bar, search field and member grid to their views by id, casting each
 * found view to the type of its field. findRequiredView takes the quoted field description for its
 * error when an id is not found. reset sets the same three fields back to null, so the page keeps
 * no view references after unbinding.
 */
package com.misator.android.page;

import android.view.View;

import butterknife.ButterKnife;

import com.misator.ict.android.R;

public class MemberPage$$ViewInjector<T extends com.misator.android.page.MemberPage>
        implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.statusbar, "field 'statusBarView'");
        target.statusBarView = finder.castView(view, R.id.statusbar, "field 'statusBarView'");
        view = finder.findRequiredView(source, R.id.member_searchquery, "field 'searchQueryField'");
        target.searchQueryField = finder.castView(view, R.id.member_searchquery, "field 'searchQueryField'");
        view = finder.findRequiredView(source, R.id.member_grid, "field 'memberGridView'");
        target.memberGridView = finder.castView(view, R.id.member_grid, "field 'memberGridView'");
    }

    @Override
    public void reset(T target) {
        target.statusBarView = null;
        target.searchQueryField = null;
        target.memberGridView = null;
    }
}
