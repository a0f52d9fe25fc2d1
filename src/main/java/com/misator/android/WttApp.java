/*
 * Sets up the application on top of CoreApp: crash reporting, configuration, and flags for
 * background audio and base-station mode. It also turns local call broadcasts into CallingService
 * starts. startBackground initializes Conf before reading any setting, and it wipes all local data
 * through initSubsystems when no pass key is stored. The service also calls initSubsystems when
 * the pass key is discarded. getPassKey caches the key in passKey, and the wipe clears that cache.
 */
package com.misator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.MapsInitializer;
import com.valravio.core.CoreApp;
import com.valravio.core.db.StickerDbManager;
import com.valravio.library.IntentFilterBuilder;
import com.valravio.library.db.ConfigDbManager;
import com.valravio.library.util.FileUtils;
import com.valravio.library.util.Utils;
import com.misator.android.calling.CallingService;
import com.misator.android.db.ChannelDbManager;
import com.misator.android.db.MemberDbManager;
import com.misator.android.db.MessageDbManager;
import com.misator.android.item.MemberItem;
import com.misator.android.page.BasePage;
import com.misator.ict.android.R;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WttApp extends CoreApp {

    protected final String appTag = "WttApp";

    /**
     * Read from the stored talk channel at startup; the service joins it on wt.JOIN_TALK_CHANNEL.
     */
    public String defaultChannelId;

    /**
     * Loaded at startup with -1 when nothing is stored; each setter call also persists it.
     */
    protected long lastAllMemberLoadedTime;

    protected boolean playAudioOutsideApp;

    protected boolean baseStationMode;

    /**
     * Created in startBackground, so it is null before that runs.
     */
    public ConcurrentHashMap<String, Boolean> stateFlags;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
    }

    @Override
    public void initSubsystems() {
        Log.w(appTag, "delete pass_key and all sqlite databases");

        // Dropping the cached value makes getPassKey() read the pass key again after the wipe.
        passKey = null;

        disconnectSocket();

        // keep the remember-me credentials across the reset
        String username = Conf.getDbString("remember_me_username", "");
        String password = Conf.getDbString("remember_me_password", "");

        // Every local database is cleared. The remember-me values read above are written back into
        // the freshly cleared config store.
        new ChannelDbManager(this).clear();
        new MemberDbManager(this).clear();
        new MessageDbManager(this).clear();
        new ConfigDbManager(this).clear();
        new StickerDbManager(this).clear();

        Conf.setDbString("remember_me_username", username);
        Conf.setDbString("remember_me_password", password);

        File stickerDir = new File(getFilesDir() + "/sticker/");
        FileUtils.deleteRecursively(stickerDir);

        // All shared preferences are erased. setDefaultValues with readAgain set to true then
        // re-applies every default from R.xml.prefs, and the four lines below override those
        // defaults.
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();

        PreferenceManager.setDefaultValues(this, R.xml.prefs, true);
        Conf.setPrefBoolean("volume_key_ptt", false);
        Conf.setPrefBoolean("report_location", true);
        Conf.setPrefBoolean("attach_location", true);
        Conf.setPrefBoolean("base_station_mode", false);
    }

    public long getLastAllMemberLoadedTime() {
        return lastAllMemberLoadedTime;
    }

    public void setLastAllMemberLoadedTime(long lastAllMemberLoadedTime) {
        this.lastAllMemberLoadedTime = lastAllMemberLoadedTime;
        Conf.setDbLong("lastAllMemberLoadedTime", lastAllMemberLoadedTime);

    }

    @Override
    public String getUploadBase() {
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM) + File.separator + "BluefinVoice" + File.separator;
    }

    @Override
    public String getCallerName() {
        return appTag;
    }

    @Override
    public String getPassKey() {
        if (passKey == null) {
            passKey = Conf.getPassKey();
        }
        return passKey;
    }

    public boolean canPlayAudioInBackground(){
        // True while any page is current (currentPage is non-empty) or when playing outside the
        // app is allowed; that setting defaults to true at startup.
        return !BasePage.currentPage.isEmpty() || playAudioOutsideApp;
    }

    public void setPlayAudioOutsideApp(boolean playAudioOutsideApp) {
        this.playAudioOutsideApp = playAudioOutsideApp;
        Conf.setPrefBoolean("play_audio_outside_app", playAudioOutsideApp);
    }

    public boolean isSharing() {
        return false;
    }

    public boolean isKeepScreenOnDisabled() {
        // True in base-station mode, otherwise it follows the always_on_screen preference, which
        // defaults to true.
        return baseStationMode || Conf.getPrefBoolean("always_on_screen", true);
    }

    public boolean getBaseStationMode() {
        return baseStationMode;
    }

    public void setBaseStationMode(boolean baseStationMode) {
        // Unlike setPlayAudioOutsideApp, this setter does not write the preference; startup reads
        // base_station_mode again.
        this.baseStationMode = baseStationMode;
    }

    @Override
    protected void startBackground() {
        super.startBackground();

        // Must run before any Conf call below, including the pass key check and the wipe.
        Conf.init(this, new ConfigDbManager(this));

        defaultChannelId = Conf.getTalkChannel();

        stateFlags = new ConcurrentHashMap<String, Boolean>();

        // No stored pass key means all local data and preferences are reset before the remaining
        // settings are read.
        if (getPassKey() == null) {
            initSubsystems();
        }

        // Read after the possible wipe, so a reset starts from the defaults.
        lastAllMemberLoadedTime = Conf.getDbLong("lastAllMemberLoadedTime", -1L);

        playAudioOutsideApp = Conf.getPrefBoolean("play_audio_outside_app", true);

        baseStationMode = Conf.getPrefBoolean("base_station_mode", false);

        IntentFilter interMessageFlt = new IntentFilterBuilder()
                .addAction("wt.CALLING_NEW_CALL")
                .addAction("wt.CALLING_INCOMING_CALL").getFilter();
        // Routes the two calling broadcasts to their handlers; it is registered with
        // LocalBroadcastManager, so only in-process broadcasts reach it.
        BroadcastReceiver interMessageReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if("wt.CALLING_NEW_CALL".equals(action)){
                    handleNewCall(intent);
                } else if("wt.CALLING_INCOMING_CALL".equals(action)){
                    handleIncomingCall(intent);
                }
            }

        };
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(interMessageReceiver, interMessageFlt);

        // A map initialization failure is only printed; startup continues.
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // the recording amplifier is never allowed below 1
        float recordingAmplifer = Float.parseFloat(Conf.getPrefString("recording_amplifier", "1"));
        // For example, a stored "0.5" is rewritten as "1", while "1.5" is kept.
        if(recordingAmplifer < 1) {
            Conf.setPrefString("recording_amplifier", "1");
        }
    }

    private void handleIncomingCall(Intent intent) {
        String tag = "WttApp";
        Log.w(tag, "calling incoming call");
        String callingServer = intent.getStringExtra("calling_server");
        String callingId = intent.getStringExtra("calling_id");
        String memberId = intent.getStringExtra("member_id");
        String memberName = intent.getStringExtra("member_name");

        // The call server and the id both come from the broadcast; incoming calls pass 2 as the
        // action code, and new calls pass 1.
        startCallingService(2, callingServer, callingId, memberId, memberName);

        ChannelDbManager channelDbManager = new ChannelDbManager(this);

        // The member's channel gets a fresh last-message time in the database.
        channelDbManager.updateLastMessageTime(MemberItem.getChannelId(memberId), System.currentTimeMillis());
    }

    private void handleNewCall(Intent intent) {
        String tag = "WttApp";
        Log.w(tag, "calling new call");
        // Only one call runs at a time: while CallingService reports running, a new call request
        // just shows a toast.
        if (CallingService.running) {
            Toast.makeText(getApplicationContext(),
                    Utils.getString(R.string.app_name) + " in calling", Toast.LENGTH_SHORT).show();
        } else {
            // A new call gets a locally generated random id and passes no server.
            String callingId = UUID.randomUUID().toString();
            String memberId = intent.getStringExtra("member_id");
            String memberName = intent.getStringExtra("member_name");
            startCallingService(1, null, callingId, memberId, memberName);

            ChannelDbManager channelDbManager = new ChannelDbManager(this);

            channelDbManager.updateLastMessageTime(MemberItem.getChannelId(memberId), System.currentTimeMillis());
        }
    }

    private void startCallingService(int action, String callingServer, String callingId, String memberId, String memberName) {
        // The Intent's context is the inherited instance field.
        Intent callingService = new Intent(instance, CallingService.class);
        callingService.putExtra("action", action);
        callingService.putExtra("member_id", memberId);
        callingService.putExtra("member_name", memberName);
        callingService.putExtra("calling_id", callingId);
        callingService.putExtra("calling_server", callingServer);

        startService(callingService);
    }

    @Override
    protected void preInit() {
        logTag = appTag;
        super.preInit();
        // Tells CoreApp which service and watchdog classes to use.
        serviceClass = WttService.class;
        watchdogClass = WttWatchdog.class;
    }

    @Override
    @Deprecated
    public String getNodeHost() {
        return ServerApi.getNodeHost();
    }
}
