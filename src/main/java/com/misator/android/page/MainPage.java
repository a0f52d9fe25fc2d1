/*
 * Runs the main push-to-talk screen. It records on the app's default channel from the PTT button,
 * the volume keys or headset keys, and shows the latest messages of the current channel. It
 * mirrors the music-stream volume in a seekbar and opens the history, member, logout and
 * member-profile views. onCreate either sends a user without a pass key to the login page, or
 * inflates the layout, binds views, creates fragments and the database manager, and builds the
 * action receiver. onResume registers the receivers, rebuilds the message list once the list has a
 * height, and syncs volume and recorder state; onPause undoes the registrations and stops
 * recording. The channelId field is shared with the inner adapter, which loads messages for
 * whatever channel it holds at reload time.
 */
package com.misator.android.page;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import butterknife.ButterKnife;

import com.valravio.library.IntentFilterBuilder;
import com.valravio.library.listener.OnTalkListener;
import com.valravio.library.util.Utils;
import com.misator.android.Conf;
import com.misator.android.db.MessageDbManager;
import com.misator.android.fragment.MemberProfileFragment;
import com.misator.android.fragment.MessageAddonFragment;
import com.misator.android.fragment.TimerFragment;
import com.misator.android.message.BaseMessage;
import com.misator.android.message.BlankMessage;
import com.misator.android.message.Message;
import com.misator.android.packet.Packet;
import com.misator.android.view.CameraButton;
import com.misator.android.view.PttButton;
import com.misator.android.view.PublicChannelGridView;
import com.misator.android.view.StatusBarView;
import com.misator.ict.android.R;

import java.util.ArrayList;
import java.util.List;

public class MainPage extends AudioRecorderPage {

	protected FragmentManager fragmentManager;
	protected MemberProfileFragment memberProfileFragment;
	protected TimerFragment timerFragment;

	protected MessageDbManager messageDbManager;

    protected AudioManager mAudioManager;

    // views are bound by MainPage$$ViewInjector
    protected SeekBar volumeSeekBar;
    protected StatusBarView statusBarView;
    protected PublicChannelGridView publicChannelGridView;
    protected PttButton pttButton;
    protected ListView lastMessageListView;
    protected CheckBox autoReplayCheckBox;

	protected LastMessageAdapter lastMessageAdapter;

	protected IntentFilter actionFilter;
	protected BroadcastReceiver actionReceiver;

	/**
	 * True only from the end of onResume until onPause. The volume listener uses it to decide
	 * whether a volume change plays a feedback sound.
	 */
	protected boolean resumed = false;
	
	/**
	 * Any wt.MESSAGE_UPDATED broadcast reloads the message list, but only while the page is
	 * resumed and the receiver is registered.
	 */
	protected IntentFilter messageUpdatedFilter = new IntentFilter("wt.MESSAGE_UPDATED");
	protected BroadcastReceiver messageUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context c, Intent i) {
			refreshLastMessages();
        }
	};

    protected static String pageName = "MainPage";
	
	@Override
	public String getCallerName() {
		return pageName;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	BasePage.currentPage = pageName;
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            // The packet is stored first and then read back by its msg_id, so resend acts on the
            // stored message object rather than on the raw packet.
            Packet packet = MessageAddonFragment.buildActivityResultPacket(requestCode, data, channelId);
            if (packet != null) {
                saveMessage(packet);
                String msgId = packet.getString("msg_id");
                BaseMessage message = messageDbManager.getItem(msgId);
                message.resend();
            }
        }
    }

	@Override
	public void onBackPressed() {
		// The order sets the priority of Back. An ongoing talk is ended first; otherwise an open
		// fragment is closed; otherwise Back is swallowed while sharing is on. Only then does the
		// page close.
		if (isRecording()) { // case currently talking
			toggleRecording();
		}
		else if (popFragmentBackStack()) {	
		}
		else if (app.isSharing()) {
		}
		else {
			super.onBackPressed();
		}
	}


    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // Volume keys start a toggle on key-down only when Conf enables volume-key PTT. onKeyUp
        // toggles again on release.
        if (!isRecording()) {
            boolean volume_key = (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
            boolean volume_key_ptt = Conf.isVolumeKeyPtt() && volume_key;
            if (volume_key_ptt) {
                toggleRecording();
                return true;
            }else{
                return super.onKeyDown(keyCode, event);
            }
        }else{
            // Back is tracked, so that its key-up still reaches onBackPressed, which ends the talk.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                event.startTracking();
            }
            // While recording, every key-down is consumed, so no other key action runs during a
            // talk.
            return true;
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {

        boolean volume_key = (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
        // Headset hook and play/pause keys act only on key-up, so each press toggles once.
        boolean hardware_ptt = (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        boolean volume_key_ptt = Conf.isVolumeKeyPtt() && volume_key;
        if (hardware_ptt || volume_key_ptt) {
            toggleRecording();
            return true;
        }else if (!Conf.isVolumeKeyPtt() && volume_key){
            volumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
	
    /**
     * Returns the message as stored in the database, looked up by the packet's msg_id.
     */
    protected Message saveMessage(Packet packet) {
        String msgId = packet.getString("msg_id");
        messageDbManager.insertMessage(packet);
        return messageDbManager.getItem(msgId);
    }

	protected boolean popFragmentBackStack() {
		// popBackStack is asynchronous, so the fragment is still present when this returns. The
		// result only says whether there was an entry to pop.
		if (fragmentManager.getBackStackEntryCount() > 0){
			fragmentManager.popBackStack();
			return true;
		}
		else {
			return false;
		}
	}

    public void openHistoryPage() {
        Intent i = new Intent();
        i.putExtra("channel_id", app.defaultChannelId);
        startPage(HistoryPage.class, i);
    }

    public void openMemberPage() {
        Intent i = new Intent();
        i.putExtra("type", 1);
        startPage(MemberPage.class, i);
    }

    protected void startPage(Class<?> c, Intent i) {
        i.setClass(this, c);
        startActivity(i);
    }

    protected void showLogoutDialog(){
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_logout)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming resets the subsystems, sets the goto_loginpage preference and
                        // finishes every page; No just dismisses the dialog.
                        app.initSubsystems();
                        Conf.setPrefBoolean("goto_loginpage", true);
                        finishAllPages();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

	@Override
	protected void setupViews() {

        // Injection must come first, because every view field used below stays null until it runs.
        ButterKnife.inject(this);

        this.statusBarView.setInfo("Page", "Trunk radio");
        this.statusBarView.refresh();


        CameraButton cb = (CameraButton)findViewById(R.id.main_photo_btn);
        cb.setPage(this);

        this.pttButton.setOnTalkListener(new OnTalkListener() {
            @Override
            public void onTalkStart() {
                startRecording(app.defaultChannelId);
            }

            @Override
            public void onTalkEnd() {
                stopRecording();
            }
        });

        // The seekbar's range is set to the stream's maximum index, so each progress step equals
        // one volume index and can be written back unchanged.
        volumeSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The sound flag is used only while resumed. onResume's own seekbar sync runs
                // before resumed is set, so that update changes the volume silently.
                if (resumed) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
                            AudioManager.FLAG_PLAY_SOUND);
                }else{
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }
        });
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        tag = pageName;
		// Without a pass key, no view or receiver is set up, and the page is closed in favour of
		// the login page.
		if (app.getPassKey() == null){
			// don't continue the loading process
			finishAllPages();
			startPage(LoginPage.class);
		}
		else {
			setContentView(R.layout.page_main);
            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			setupViews();

			// initialize fragments
			fragmentManager = getSupportFragmentManager();
			timerFragment = (TimerFragment) fragmentManager.findFragmentById(R.id.fragment_timer);
			memberProfileFragment = new MemberProfileFragment();

			// initialize db
			messageDbManager = new MessageDbManager(this);

			// The hardware volume keys then adjust the music stream, which is the same stream the
			// seekbar shows.
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// The action filter and receiver must exist before onResume registers them.
			initReceivers();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here matches the registration in onResume, so no list refresh or fragment
		// action arrives while the page is paused.
		resumed = false;
		broadcastManager.unregisterReceiver(messageUpdatedReceiver);
		broadcastManager.unregisterReceiver(actionReceiver);
		stopRecording();
	}
	
	@Override
	protected void onResume() {
		BasePage.currentPage = pageName;
		super.onResume();

		// The channel is reset to the app default on each resume, before the list is rebuilt for
		// it.
		channelId = app.defaultChannelId;

		// Posted so that it runs after layout, when the list has a real height. The limit is the
		// number of rows that fit plus three: a 450 px list with 100 px rows gives ceil(4.5) + 3 =
		// 8 messages. The adapter is recreated on every resume, and the list scrolls to its last
		// row.
		lastMessageListView.post(new Runnable() {
			@Override
			public void run() {
				long listHeight = lastMessageListView.getHeight();
				int rowHeight = Utils.dpToPx(50);
				int messageLimit = (int)Math.ceil((double) listHeight / rowHeight) + 3;
				lastMessageAdapter = new LastMessageAdapter(MainPage.this, messageLimit);
				lastMessageListView.setAdapter(lastMessageAdapter);
				lastMessageListView.setSelection(lastMessageAdapter.getCount() - 1);
			}
		});

        broadcastManager.registerReceiver(messageUpdatedReceiver, messageUpdatedFilter);
        broadcastManager.registerReceiver(actionReceiver, actionFilter);
		statusBarView.start();
        volumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        if (publicChannelGridView != null) {
            publicChannelGridView.setPage(this);
        }
		// Any fragment left open, such as a member profile, is closed on return to the page.
		popFragmentBackStack();
		resumed = true;

        // On the first resume the adapter is still null because the posted runnable has not run
        // yet, so this does nothing. The adapter's constructor loads the messages itself.
        refreshLastMessages();

        broadcastManager.sendBroadcast(new Intent("wt.SHARE_LOCATION_CHANGE"));
        // The recorder follows the app's sharing state: it is started while sharing and stopped
        // otherwise.
        if (app.isSharing()){
            recorder.start();
        }else {
            recorder.stop();
        }
	}

    @Override
    protected void onTalkStart() {
        timerFragment.show();
        // The PTT button is an optional view and may be absent from the layout.
        if (pttButton != null) {
            pttButton.activate();
        }
    }

    @Override
    protected void onTalkStop() {
        timerFragment.hide();
        if (pttButton != null) {
            pttButton.deactivate();
        }
    }

	protected void refreshLastMessages() {
		// Does nothing until the adapter exists. After reloading, the list jumps to its last row
		// and a read-all broadcast is sent carrying the channel id in a packet. The same
		// readAllIntent is reused, and its packet extra is replaced each time.
		if (lastMessageAdapter != null) {
			lastMessageAdapter.reloadMessages();
			lastMessageAdapter.notifyDataSetChanged();
			lastMessageListView.setSelection(lastMessageAdapter.getCount() - 1);
			Packet p = new Packet();
			p.put("channel_id", channelId);
			readAllIntent.putExtra("packet", p);
			broadcastManager.sendBroadcast(readAllIntent);
			}
	}



	protected void initReceivers() {
		actionFilter = new IntentFilterBuilder()
			.addAction("wt.JOIN_TALK_CHANNEL_RPL")
            .addAction("wt.PUBLIC_CHANNEL_CHANGED")
            .addAction("wt.PAGE_HIDE_FRAGMENT")
            .addAction("wt.SHOW_MEMBER_PROFILE_FRAGMENT")
			.getFilter();
		
		actionReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context c, Intent i) {
				switch (i.getAction()) {
                    case "wt.JOIN_TALK_CHANNEL_RPL": {
                        // The online count is applied only when the reply is for the default
                        // channel; a missing count becomes 0.
                        if (i.getStringExtra("channel_id").equals(app.defaultChannelId)) {
                            statusBarView.setOnlineCount(i.getIntExtra("online_count", 0));
                        }
                        break;
                    }
                    case "wt.PUBLIC_CHANNEL_CHANGED": {
                        // channelId is updated before the reload because the adapter reads it when
                        // loading messages.
                        channelId = app.defaultChannelId;
                        refreshLastMessages();
                        loadMessagesNow();
                        break;
                    }
                    case "wt.PAGE_HIDE_FRAGMENT":
                        popFragmentBackStack();
                        break;
                    case "wt.SHOW_MEMBER_PROFILE_FRAGMENT": {
                        String member_id = i.getStringExtra("member_id");
                        String member_name = i.getStringExtra("member_name");
                        boolean no_chat_button = i.getBooleanExtra("no_chat_button", false);
                        showMemberProfile(member_id, member_name, no_chat_button);
                        break;
                    }
                }
			}
            
		};
	}

    /**
     * Pops any open fragment first, then shows a fresh profile fragment: the one shown before may
     * still be active, its pop still animating, and an active fragment takes no new arguments.
     */
    protected void showMemberProfile(String memberId, String memberName, boolean noChatButton) {
        popFragmentBackStack();
        memberProfileFragment = new MemberProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putString("member_id", memberId);
        bundle.putString("member_name", memberName);
        // The argument key is no_chat, while the broadcast extra is named no_chat_button.
        bundle.putBoolean("no_chat", noChatButton);

        memberProfileFragment.setArguments(bundle);

        FragmentTransaction trans = fragmentManager.beginTransaction();
        // The four animations cover enter, exit, pop-enter and pop-exit. Adding the profile to the
        // back stack lets Back and popFragmentBackStack remove it again.
        trans.setCustomAnimations(R.anim.member_profile_zoom_in, R.anim.member_profile_zoom_out, R.anim.member_profile_zoom_in, R.anim.member_profile_zoom_out);
        trans.replace(R.id.full_fragment_container, memberProfileFragment);
        trans.addToBackStack(null);
        trans.commit();

        hideKeyboard(getWindow().getDecorView().getRootView()); // hide keyboard in case it's shown
    }



    /**
     * Holds up to messageLimit messages of the page's current channelId, as returned by the
     * database. It builds a fresh view for each row without reusing convertView.
     */
    public class LastMessageAdapter extends BaseAdapter {
		protected FragmentActivity activity;
		private List<Message> messages;
		private int messageLimit;

        @Override
        public Object getItem(int position) {
            return getMessage(position);

        }

	    public LastMessageAdapter (FragmentActivity activity, int messageLimit) {
	        this.activity = activity;
	        this.messageLimit = messageLimit;
	        messages = new ArrayList<Message>();
	        reloadMessages();
	    }

	    @Override
	    public int getCount() {
	        return messages.size();
	    }

	    public Message getMessage(int position) {
	        return messages.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			// A position past the end yields a blank message view instead of an index error.
			if (position > messages.size() - 1) { // end of list
                return new BlankMessage(activity).createView();
			}
			else {
				Message message = getMessage(position);
                return message.createView();
			}
        }

		public void reloadMessages() {
			// hide all messages first
			for (Message m: messages) {
				if (m instanceof BaseMessage) {
					((BaseMessage)m).onHide(null);
				}
			}

			messages = new MessageDbManager(activity).getMessagesInChannel(channelId, messageLimit);
		}
    }

}
