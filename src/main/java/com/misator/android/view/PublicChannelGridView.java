/*
 * Shows the public talk channels as a paged grid with arrows that step one page either way, and
 * lets a long press make a channel the talk channel. The two-argument constructor inflates and
 * binds the views; setPage then installs a page adapter whose count comes from the channel
 * database and opens the page holding the current channel. A long press stores the channel, sends
 * local broadcasts and calls setPage again to rebuild the pages.
 */
package com.misator.android.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.valravio.library.media.MyMediaPlayer;
import com.misator.android.Conf;
import com.misator.android.WttApp;
import com.misator.android.adapter.PublicChannelAdapter;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.item.ChannelItem;
import com.misator.android.media.PcmPlayer;
import com.misator.ict.android.R;

import java.util.List;

public class PublicChannelGridView extends LinearLayout {
	
	protected ImageView leftArrow;
	protected ImageView rightArrow;
    protected WrapContentHeightViewPager pager;
    
    protected ChannelDbManager channelDbManager;
    protected FragmentActivity activity;

	/**
	 * This constructor inflates nothing and binds no views, so the arrows, pager and database
	 * manager stay null.
	 */
	public PublicChannelGridView(Context context) {
		super(context);
	}

	public PublicChannelGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_channel_group, this, true);

		// In the layout editor preview this block is skipped, so the fields stay null and the
		// arrows get no listeners.
		if(!isInEditMode()) {
			channelDbManager = new ChannelDbManager(getContext());
	        ButterKnife.inject(this);

	        leftArrow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// ViewPager clamps the index, so left on the first page or right on the last
					// one changes nothing.
					pager.setCurrentItem(pager.getCurrentItem() - 1, true);
				}
			});
	        rightArrow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(pager.getCurrentItem() + 1, true);
				}
			});
		}
	}

    /**
     * Must run before any page shows, since each grid page is built with this activity; calling it
     * again replaces the adapter and rebuilds all pages.
     */
    public void setPage(FragmentActivity activity) {
    	this.activity = activity;
    	pager.setAdapter(new ChannelPageAdapter());
    	showCurrentChannelPage();
    }

    /**
     * Set current view pager to the currently selected channel page
     * or to the 1st page if no channel has been selected
     */
    protected void showCurrentChannelPage() {
    	String selectedChannelId = ((WttApp) WttApp.getInstance()).defaultChannelId;
    	ChannelDbManager dbMan = new ChannelDbManager(getContext());
    	List<ChannelItem> channels = dbMan.getChannelsByType(ChannelItem.TYPE_TALK_PUBLIC);
    	// Holds a 1-based position. Example: a channel found at index 7 gives 8; with six per page
    	// ceil(8/6.0) is 2, so pager item 1 shows; not found leaves 0, treated as 1, so item 0
    	// shows.
    	int currentChannelIdx = 0;
    	// With no default channel yet, the first public channel becomes the talk channel.
    	if(selectedChannelId == null) {
    		selectedChannelId = channels.get(0).id;
    		Conf.setTalkChannel(selectedChannelId);
    	}
    	for(int idx = 0; idx < channels.size(); idx ++) {
    		if(channels.get(idx).id.equals(selectedChannelId)) {
    			currentChannelIdx = idx + 1;
    			break;
    		}
    	}
		// page no starts from 1, each grid page holds 6 channels
		int currentPage = (int)Math.ceil(
				(currentChannelIdx < 1 ? 1 : currentChannelIdx) /
				6.0);
		// ViewPager index starts from zero
		pager.setCurrentItem(currentPage - 1, false);
    }

    // Adapter for the viewpager using a View as a item.
    class ChannelPageAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public ChannelPageAdapter() {
            super();
            inflater = (LayoutInflater) getContext()
            		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Each page is a view added in instantiateItem, so removing it from the container is the
         * whole cleanup.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return channelDbManager.getPublicChannelPageCount();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
        	GridView gridPage = (GridView)inflater.inflate(
        			R.layout.view_channel_group_grid, view, false);
        	gridPage.setAdapter(new PublicChannelAdapter(activity, position));
        	gridPage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position here is the cell within this grid, shadowing the page position;
					// returning true consumes the long press.
					Conf.setTalkChannel(
							((PublicChannelAdapter) parent.getAdapter())
							.getChannel(position).id);
					LocalBroadcastManager local = LocalBroadcastManager.getInstance(
							getContext());
			        local.sendBroadcast(new Intent("wt.JOIN_TALK_CHANNEL"));
					setPage(activity);
		    		MyMediaPlayer.playDoubleBeep(activity);
		    		PcmPlayer.reset();
		    		local.sendBroadcast(new Intent("wt.PUBLIC_CHANNEL_CHANGED"));
			        local.sendBroadcast(new Intent("wt.SHARE_LOCATION_CHANGE"));
			        return true;
				}
			});
            view.addView(gridPage, 0);
            return gridPage;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches only the grid object instantiateItem returned for it.
            return view.equals(object);
        }
    }

}
