/*
 * Shows the members of one channel, or of private talk, in a searchable grid that loads more as it
 * is scrolled, and can overlay a talk timer or a member profile. onCreate resolves the channel and
 * list id before setupViews runs. refreshAdapter builds the adapter in the background, then
 * attaches or reloads it on the UI thread. onResume registers two broadcast receivers and asks for
 * the member list by broadcast, resending it until listChangedReceiver answers and clears
 * loadingMembers; onPause unregisters both receivers. Back, talk stop, resume and the hide
 * broadcast each close an open fragment through popFragmentIfAny.
 */
package com.misator.android.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.valravio.library.impl.TextWatcherImpl;
import com.valravio.library.util.Utils;
import com.misator.android.adapter.PrivateChannelAdapter;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.fragment.MemberProfileFragment;
import com.misator.android.fragment.TimerFragment;
import com.misator.android.item.ChannelItem;
import com.misator.android.media.PcmPlayer;
import com.misator.android.view.BackButton;
import com.misator.android.view.StatusBarView;
import com.misator.ict.android.R;

/**
 * Member grid for one channel (type 2) or for private talk (memberListChannelId "-1"), with a timer
 * fragment during talks and a member profile overlay, both shown in full_fragment_container.
 */
public class MemberPage extends AudioRecorderPage {
    protected ChannelDbManager channelDbManager;
    protected IntentFilter fragmentFilter;
    protected BroadcastReceiver fragmentReceiver;
    /**
     * Set true in onTalkStart and false in onTalkStop.
     */
    public boolean timerShown = false;
    /**
     * Answers a member list request. Clearing loadingMembers ends the retry loop in
     * requestMemberList. For the private list the receive time is stored, and onResume compares
     * against it to skip further requests for six hours.
     */
    protected BroadcastReceiver listChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadingMembers = false;
            refreshAdapter();
            if (memberListChannelId.equals("-1")) {
                app.setLastAllMemberLoadedTime(System.currentTimeMillis());
            }
        }
    };
    protected int channelType;
    protected ChannelItem channel;
    /**
     * Id used by both the adapter and the list request: the channel's id for type 2, or "-1" for
     * private talk.
     */
    protected String memberListChannelId;
    protected StatusBarView statusBarView;
    protected EditText searchQueryField;
    protected GridView memberGridView;
    protected PrivateChannelAdapter memberAdapter;
    protected FragmentManager fragmentManager;
    protected TimerFragment timerFragment;
    protected MemberProfileFragment memberProfileFragment;
    /**
     * Written on the UI thread and read by the request loop in requestMemberList; true only while
     * a member list request is waiting for its answer.
     */
    protected boolean loadingMembers;
    protected IntentFilter listChangedFilter =
            new IntentFilter("wt.TALK_MEMBER_LIST_CHANGED");

    @Override
    public String getCallerName() {
        return "MemberPage";
    }

    @Override
    public void onBackPressed() {
        if (!popFragmentIfAny()) {
            super.onBackPressed();
        }
    }

    /**
     * Pops only the top back stack entry, so one call closes one fragment. Returns false when the
     * stack is empty, which lets onBackPressed fall through to the default back handling.
     */
    protected boolean popFragmentIfAny() {
        boolean popped = false;
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            popped = true;
        }
        return popped;
    }

    @Override
    protected void setupViews() {
        ((BackButton) findViewById(R.id.back_btn)).setPage(this);
        ButterKnife.inject(this);
        // Each edit sets the adapter's keyword and refreshes the grid. Edits made while the
        // adapter is still null are not applied to it.
        searchQueryField.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void afterTextChanged(Editable s) {
                if (memberAdapter != null) {
                    memberAdapter.setSearchKeyword(s.toString());
                    refreshAdapter();
                }
            }
        });
        // Any editor action, such as the done key, only hides the keyboard and reports the action
        // as handled.
        searchQueryField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                hideKeyboard(textView);
                return true;
            }
        });
        ButterKnife.inject(this);
        memberGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Total item count at the last load. Requiring a new total stops repeated onScroll
            // calls at the same end from loading the same page again.
            private int lastItemCount = 0;
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}
            @Override
            public void onScroll(final AbsListView absListView, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {

                // load the next page once the end of the grid is reached
                if (totalItemCount != 0 && lastItemCount != totalItemCount
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Example: with 40 items, first visible 30 and 10 visible, 30 + 10 >= 40 loads
                    // once and records 40. Further scrolls at the end do nothing until the total
                    // grows past 40.
                    lastItemCount = totalItemCount;
                    memberAdapter.loadMore();
                    refreshAdapter();
                }
            }
        });
        ButterKnife.inject(this);
        // Type 2 titles the bar with the channel's name; any other type is treated as private
        // talk.
        if (channelType == 2) {
            statusBarView.setTitle("Channel", "#" + channel.title + " Online user");
        } else {
            statusBarView.setTitle("Page","Private talk");
        }
    }

    /**
     * Builds the adapter off the UI thread, then touches the grid on the UI thread, where a reload
     * replaces the list the grid reads. The first call creates the adapter with memberListChannelId, so
     * memberListChannelId must already be set.
     */
    protected void refreshAdapter() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                // Created lazily on the background thread, so the adapter's construction runs off
                // the UI thread.
                if (memberAdapter == null) {
                    memberAdapter = new PrivateChannelAdapter(MemberPage.this, memberListChannelId);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is attached once; later refreshes reload and notify it.
                        if (memberGridView.getAdapter() == null) {
                            memberGridView.setAdapter(memberAdapter);
                        } else {
                            memberAdapter.reloadMembers();
                            memberAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "MemberPage";
        setContentView(R.layout.page_member);
        channelDbManager = new ChannelDbManager(this);
        Intent intent = getIntent();
        // A missing type extra defaults to 2, a channel. In that case channel_id must name a
        // stored channel, because channel.id is read at once.
        channelType = intent.getIntExtra("type", 2);
        if (channelType == 2) {
            channel = channelDbManager.getChannel(intent.getStringExtra("channel_id"));
            memberListChannelId = channel.id;
        } else {
            // private talk has no channel
            memberListChannelId = "-1";
        }
        // Must run after channel and memberListChannelId are assigned, because setupViews reads
        // channel.title for the status bar.
        setupViews();
        fragmentManager = getSupportFragmentManager();
        // The timer fragment is made once and reused for every talk. The profile fragment made
        // here is replaced on each showMemberProfile call.
        timerFragment = new TimerFragment();
        memberProfileFragment = new MemberProfileFragment();
        initFilters();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes a running request loop stop after its current wait, without
        // showing the failure toast.
        loadingMembers = false;
        broadcastManager.unregisterReceiver(listChangedReceiver);
        broadcastManager.unregisterReceiver(fragmentReceiver);
        stopRecording();
        // Re-enables the player, which onResume and onTalkStop disable while this page is shown.
        PcmPlayer.setEnabled(true);
    }

    @Override
    protected void onResume() {
        BasePage.currentPage = "MemberPage";
        super.onResume();
        PcmPlayer.setEnabled(false);
        broadcastManager.registerReceiver(listChangedReceiver, listChangedFilter);
        broadcastManager.registerReceiver(fragmentReceiver, fragmentFilter);
        // Attaches or reloads the adapter before any new list is requested.
        refreshAdapter();
        if (channelType == 2) {
            requestMemberList();
        } else {
            // the private member list is requested again only after six hours
            if (app.getLastAllMemberLoadedTime() + 21600000L < System.currentTimeMillis()) {
                // Example: with the last load at time T, the request is skipped until the current
                // time exceeds T + 21600000 ms.
                requestMemberList();
            }
        }
        statusBarView.refresh();
        // Closes a fragment left open from before the pause, such as the timer or a profile.
        popFragmentIfAny();
    }

    @Override
    protected void onTalkStart() {
        // Added to the back stack so that Back or popFragmentIfAny removes the timer.
        fragmentManager
                .beginTransaction()
                .replace(R.id.full_fragment_container, timerFragment)
                .addToBackStack(null)
                .commit();
        // The fragment hides itself as its view is made, so it is shown once the transaction ran.
        fragmentManager.executePendingTransactions();
        timerFragment.show();
        timerShown = true;
    }

    @Override
    protected void onTalkStop() {
        // Removes the top fragment, which is the timer unless a profile has replaced it.
        popFragmentIfAny();
        PcmPlayer.setEnabled(false);
        timerShown = false;
    }

    protected void requestMemberList() {
        loadingMembers = true;
        final Intent intent = new Intent("wt.TALK_MEMBER_LIST_REQUEST");
        intent.putExtra("channel_id", memberListChannelId);
        runInBackground(new Runnable() {
            // The counter lives in this Runnable, so each call of requestMemberList starts again
            // from zero.
            int attempts = 0;

            @Override
            public void run() {
                // send the request up to three times until the member list arrives
                while (attempts < 3 && loadingMembers) {
                    // The request is sent before each wait. An answer arriving during a wait
                    // clears loadingMembers, which stops the loop at its next check.
                    broadcastManager.sendBroadcast(intent);
                    attempts++;
                    Utils.sleepWithTag(12.0, "waiting for channel member list");
                }
                // Both checks are needed. An answer during the third wait clears loadingMembers
                // and suppresses the toast, and attempts below 3 means the loop ended because an
                // answer came.
                if (attempts == 3 && loadingMembers) {
                    loadingMembers = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hides the title bar progress indicator before telling the user to
                            // try again.
                            setProgressBarIndeterminateVisibility(false);
                            Toast.makeText(MemberPage.this,
                                    R.string.internet_problem_try_again,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    protected void initFilters() {
        fragmentFilter = new IntentFilter();
        fragmentFilter.addAction("wt.PAGE_HIDE_FRAGMENT");
        fragmentFilter.addAction("wt.SHOW_MEMBER_PROFILE_FRAGMENT");

        // Registered in onResume and unregistered in onPause, so fragment broadcasts are handled
        // only while the page is resumed.
        fragmentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("wt.PAGE_HIDE_FRAGMENT".equals(action)) {
                    popFragmentIfAny();
                } else if ("wt.SHOW_MEMBER_PROFILE_FRAGMENT".equals(action)) {
                    String memberId = intent.getStringExtra("member_id");
                    String memberName = intent.getStringExtra("member_name");
                    // The extras are passed on as given; a missing no_chat_button extra reads as
                    // false.
                    boolean noChatButton =
                            intent.getBooleanExtra("no_chat_button", false);
                    showMemberProfile(memberId, memberName, noChatButton);
                }
            }
        };
    }

    protected void showMemberProfile(String memberId, String memberName, boolean noChatButton) {
        // Pops the open fragment first so the profile replaces it rather than stacking on it. Each
        // call takes a fresh fragment: the one shown before may still be active, its pop still
        // animating, and an active fragment takes no new arguments.
        popFragmentIfAny();
        memberProfileFragment = new MemberProfileFragment();
        Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString("member_id", memberId);
        fragmentArgs.putString("member_name", memberName);
        fragmentArgs.putBoolean("no_chat", noChatButton);
        memberProfileFragment.setArguments(fragmentArgs);
        fragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.member_profile_zoom_in, R.anim.member_profile_zoom_out,
                        R.anim.member_profile_zoom_in, R.anim.member_profile_zoom_out)
                .replace(R.id.full_fragment_container, memberProfileFragment)
                .addToBackStack(null)
                .commit();
        // Closes any keyboard left open from the search field.
        hideKeyboard(memberGridView);
    }
}
