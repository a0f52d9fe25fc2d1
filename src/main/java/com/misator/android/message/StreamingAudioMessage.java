/*
 * Plays a streamed or cached audio message inside a chat message view, with one play/stop button
 * and a seek bar that only displays progress. Players are stored per message id in a static map,
 * so a view rebuilt for a message that is still playing picks up the same player and resumes
 * showing progress. Playback starts from a tap, from openFile, or from a per-message broadcast.
 * When a message finishes, it can broadcast the play action for the next audio message, which
 * chains playback from one message to the next. stopPlayback releases the player, resets the
 * controls and clears the keep-screen-on flag.
 */
package com.misator.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.valravio.library.media.MyMediaPlayer;
import com.valravio.library.util.CacheUtils;
import com.valravio.library.util.Utils;
import com.misator.android.ServerApi;
import com.misator.android.db.MessageDbManager;
import com.misator.ict.android.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * 流式音频消息
 */
public class StreamingAudioMessage extends FileMessage {

  /**
   * When true, finishing one message looks up the next audio message and broadcasts its play
   * action.
   */
  public static boolean playNext = true;
  /**
   * Id of the message now playing, or empty after stopPlayback; shared by every instance.
   */
  public static String currentPlayingId = "";
  protected ImageView actionButton;
  protected SeekBar playbackSeekBar;

  protected MyMediaPlayer mediaPlayer;

  protected IntentFilter intentFilter;

  protected BroadcastReceiver playbackReceiver;

  /**
   * Players keyed by message id and shared by all instances, so playback outlives the view;
   * releasePlayer removes entries, and weak keys may also let an entry drop once its id string is
   * no longer referenced elsewhere.
   */
  protected static WeakHashMap<String, MyMediaPlayer> mediaPlayers = new WeakHashMap<String, MyMediaPlayer>();

  public StreamingAudioMessage(FragmentActivity activity) {
    super(activity);
  }

  @Override
  public String getThumbnailUrl() {
    return null;
  }

  /**
   * Reuses the stored player for this message if one exists; otherwise it creates one and starts
   * async preparation, returning early if the source cannot be set. Listeners are attached on
   * every call, replacing earlier ones on a reused player.
   */
  public void play() {
    mediaPlayer = mediaPlayers.get(messageId);
    if (mediaPlayer == null) {
      Log.d("StreamingAudioMessage", "init new mediaPlayer");
      mediaPlayer = new MyMediaPlayer();
      // On failure prepareSource has already released and nulled the player, so nothing is put in
      // the map.
      if (!prepareSource()) {
        return;
      }
      mediaPlayers.put(messageId, mediaPlayer);
    } else {
      // A reused player that is still playing only needs a new progress thread bound to this
      // view's seek bar.
      if (mediaPlayer.isPlaying()) {
        startProgressUpdate();
      }
    }

    actionButton.setImageResource(R.drawable.audio_stop);
    currentPlayingId = messageId;
    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        mp.start();
        startProgressUpdate();

        if (!app.isKeepScreenOnDisabled()) {
          activity.getWindow().addFlags(
                  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      }
    });
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        // The next message's receiver gets "wt.AUDIO_MESSAGE_PLAY_<id>" and calls play on itself;
        // this player is then released by stopPlayback.
        if (playNext) {
          MessageDbManager dbMgr = new MessageDbManager(app);
          String newId = dbMgr.getNextAudioMessageId(StreamingAudioMessage.this);
          if (newId != null) {
            Intent intent = new Intent("wt.AUDIO_MESSAGE_PLAY_" + newId);
            broadcastManager.sendBroadcast(intent);
          }
        }
        stopPlayback();
      }
    });
    mediaPlayer
            .setOnErrorListener(new MediaPlayer.OnErrorListener() {
              @Override
              public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlayback();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
              }
            });
  }

  @Override
  public void resend() {
  }

  /**
   * Works through the map entry rather than the field, then clears both; with no entry it only
   * clears the field and map key.
   */
  protected void releasePlayer() {
    if (mediaPlayers.get(messageId) != null) {
      mediaPlayers.get(messageId).stop();
      mediaPlayers.get(messageId).release();
    }
    mediaPlayer = null;
    mediaPlayers.remove(messageId);
  }

  @Override
  protected int getLeftLayoutId() {
    return R.layout.inc_message_audio_left;
  }

  @Override
  protected int getRightLayoutId() {
    return R.layout.inc_message_audio_right;
  }

  @Override
  protected void openFile() {
    togglePlayback();
  }

  protected void resetControls() {
    if (actionButton != null) {
      actionButton.setImageResource(R.drawable.audio_play);
      // A max of 0 leaves the bar empty until the next startProgressUpdate sets the duration.
      playbackSeekBar.setMax(0);
    }
  }

  @Override
  public void onHide(Intent data) {
    super.onHide(data);
    stopPlayback();
    // The receiver was registered in registerPlaybackReceiver when the layout was inflated.
    broadcastManager.unregisterReceiver(playbackReceiver);
  }

  @Override
  protected void registerUploadReceiver() {
  }

  @Override
  protected void parseData() {
    super.parseData();

    try {
      // The content JSON's "id" becomes fileId, which names the cache file and the streaming URL;
      // a parse error leaves fileId unchanged.
      fileId = (new JSONObject(this.content)).optString("id", null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void togglePlayback() {
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      stopPlayback();
    } else {
      play();
    }
  }

  /**
   * Source order is the local filePath, then the cached "<fileId>.mp3", else the server streaming
   * URL, which is also downloaded to the cache under that name for later plays. Any exception
   * during setup releases the player and returns false.
   */
  protected boolean prepareSource() {
    String url = filePath;
    if (url == null) {
      String fileName = fileId + ".mp3";
      if (CacheUtils.getCachedFilePath(fileName) != null) {
        url = CacheUtils.getCachedFilePath(fileName);
      } else {
        url = ServerApi.getNodeHost() + "/streaming_audio/" + this.fileId;
        CacheUtils.downloadToCache(url, fileName);
      }
    }

    boolean success = true;
    try {
      Log.d("StreamingAudioMessage", url);
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setDataSource(url);
      mediaPlayer.prepareAsync();
      mediaPlayer.setVolume(1f, 1f);
    } catch (Exception e) {
      success = false;
      mediaPlayer.release();
      mediaPlayer = null;
      e.printStackTrace();
    }

    return success;
  }

  /**
   * 音频播放广播接收器，弱引用
   */
  public static class SABroadcastReceiver extends BroadcastReceiver {
    /**
     * Weak reference, so the registered receiver does not keep the message object alive.
     */
    WeakReference<StreamingAudioMessage> ownerRef;

    public SABroadcastReceiver(StreamingAudioMessage owner) {
      ownerRef = new WeakReference<StreamingAudioMessage>(owner);
    }

    // 播放或停止
    @Override
    public void onReceive(Context c, Intent intent) {
      String action = intent.getAction();
      StreamingAudioMessage owner = ownerRef.get();
      if (owner != null) {
        MediaPlayer mediaPlayer = owner.mediaPlayer;
        // play
        if (action.startsWith("wt.AUDIO_MESSAGE_PLAY_")) {
          // 音乐没在播放时播放
          if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            owner.play();
          }
        } else if (action.startsWith("wt.AUDIO_MESSAGE_STOP_ALL")) {
          // 停止播放
          owner.stopPlayback();
        }
      }
    }
  }

  /**
   * Each instance listens for its own play action plus the shared stop-all action; onHide
   * unregisters it.
   */
  protected void registerPlaybackReceiver() {
    intentFilter = new IntentFilter();
    intentFilter.addAction("wt.AUDIO_MESSAGE_PLAY_" + messageId);
    intentFilter.addAction("wt.AUDIO_MESSAGE_STOP_ALL");
    playbackReceiver = new SABroadcastReceiver(this);
    broadcastManager.registerReceiver(playbackReceiver, intentFilter);
  }

  protected void initViews() {
    actionButton = (ImageView) contentView.findViewById(R.id.audio_action_btn);
    playbackSeekBar = (SeekBar) contentView.findViewById(R.id.audio_progress);
    // The bar is display-only; the update thread sets its progress.
    playbackSeekBar.setEnabled(false);
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        togglePlayback();
      }
    });
  }

  // 加载布局
  @Override
  protected void inflateLayout(int layoutId) {
    dataStub.setLayoutResource(layoutId);
    contentView = (LinearLayout) dataStub.inflate();
    setupClickListener();
    initViews();
    registerPlaybackReceiver();
    // An existing player means this message was playing when its view was rebuilt, so play
    // reattaches to it instead of creating another.
    if (mediaPlayers.get(messageId) != null) {
      Log.d("StreamingAudioMessage", "Ok, mediaplayer not null");
      play();
    }
  }

  protected void stopPlayback() {
    currentPlayingId = "";
    releasePlayer();
    resetControls();
    // However playback ends, the screen may turn off again, unless the page keeps it on.
    if (!app.isKeepScreenOnDisabled()) {
      activity.getWindow().clearFlags(
              WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  // 启用线程显示进度条
  protected void startProgressUpdate() {
    // Duration and positions are both in milliseconds, so progress values fit this max.
    playbackSeekBar.setMax(mediaPlayer.getDuration());
    new Thread(new Runnable() {
      @Override
      public void run() {
        Log.d("StreamingAudioMessage", "update progress");
        try {
          int prevProgress = 0;
          int progress;
          // The loop ends once the player stops; the null check returns if releasePlayer cleared
          // the field during the sleep, and errors from a released player are caught below.
          while (mediaPlayer.isPlaying()) {
            Utils.sleep(0.03); // 每 30 毫秒刷新一次进度
            if (mediaPlayer == null) {
              return;
            }

            progress = mediaPlayer.getCurrentPosition();
            // Only forward movement is shown: with prev 1200 and position 1180, the bar stays at
            // 1200 and prev remains 1200.
            if (mediaPlayer.isPlaying() && prevProgress < progress) {
              currentPlayingId = messageId;
              playbackSeekBar.setProgress(progress);
            } else {
              progress = prevProgress;
            }
            prevProgress = progress;

          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }
    }).start();
  }

}
