/*
 * Shows a ListView filled by ListenMultiChannelAdapter under an action bar whose up arrow closes
 * the page.
 */
package com.misator.android.page;

import android.os.Bundle;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.actionbarsherlock.view.MenuItem;
import com.misator.android.adapter.ListenMultiChannelAdapter;
import com.misator.ict.android.R;

public class ListenMultiChannelPage extends BasePage {

    protected static String TAG = "ListenMultiChannelPage";

    @InjectView(R.id.listen_multi_channel_list_view)
    protected ListView listView;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the page, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupViews() {
        // Needs the layout from onCreate's setContentView to be in place first, or the list view
        // field could not be injected.
        ButterKnife.inject(this);
        listView.setAdapter(new ListenMultiChannelAdapter(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = TAG;
        setContentView(R.layout.page_listen_multi_channel);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs after setContentView, which is the order setupViews depends on.
        setupViews();
    }

    @Override
    protected void onResume() {
        currentPage = TAG;
        super.onResume();
    }

}
