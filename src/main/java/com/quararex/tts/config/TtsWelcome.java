/*
 * A full-screen welcome Activity whose image buttons open the config screen, open the
 * recommendation screen, or switch speech playback on and off. onCreate logs an event, runs an
 * update check and reads the stored on/off flag. It posts an update notification when the stored
 * server version code is higher than the installed one, may replace the global channel, and on
 * first install sends default user info once. It then starts TtsService. The play switch lives in
 * shared preferences: onClick writes it and onResume reads it back, so the image and playback
 * follow the stored value each time the screen returns.
 */
package com.quararex.tts.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quararex.update.UpdateChecker;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.tts.service.R;
import com.quararex.tts.service.TtsService;
import com.quararex.tts.util.ChannelReader;
import com.quararex.tts.util.RecommendClient;
import com.quararex.tts.utility.PlaybackController;
import com.quararex.tts.utility.TtsGlobals;

import java.util.List;

public class TtsWelcome extends Activity implements OnClickListener {
    /**
     * Preference key for the play switch, written in onClick and read in onCreate and onResume.
     */
    private final String     onOffSettingKey       = "OnOffSetting";
    private ImageView        earphoneToConfigView  = null;
    private ImageView        toConfigView          = null;
    private ImageView        recommendView         = null;
    private ImageView        playSwitchView        = null;
    private SharedPreferences preferences          = null;
    private RecommendClient eventLogger     = null;
    private UpdateChecker    updateChecker         = null;
    /**
     * In-memory copy of the stored switch; reads from preferences fall back to true when nothing
     * is stored.
     */
    private boolean          playOn                = false;
    private boolean          firstInstall          = true;
    
    @Override
    public void onClick(View view) {
        // Both the earphone image and the config image lead to the same TtsConfig screen.
        if (view == earphoneToConfigView || view == toConfigView) {
            eventLogger.logEvent("Welcome2Config", "", 2);
            Intent intent = new Intent(TtsWelcome.this, TtsConfig.class);
            startActivity(intent);
        } else if (view == recommendView) {
            eventLogger.logEvent("Welcome2Recommend", "", 2);
            boolean apiOK;
            // setFromPos runs whatever init returns, but the recommendation screen opens only when
            // init reports success.
            apiOK = RecommendAPI.init(this, "YOUR_RECOMMEND_APP_ID" , TtsGlobals.channel);
            RecommendAPI.setFromPos(this, 0);// 第二个参数，对数据进行分类

            if (apiOK) {
                RecommendAPI.openRecommendActivity(this);
            }

        } else if (view == playSwitchView) {
            eventLogger.logEvent("PlaySwitch", "", 2);
            
            // Inverts playOn: false becomes true and true becomes false.
            playOn = !playOn ? true : false;

            if (playOn) {
                playSwitchView.setBackgroundResource(R.drawable.play_on);
                PlaybackController.start(this);// 启动service
            } else {
                playSwitchView.setBackgroundResource(R.drawable.play_off);
                PlaybackController.stop(this);// 停止service
            }
            // The new state is saved at once so that onResume restores it; commit writes
            // synchronously before the click handler returns.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(onOffSettingKey, playOn);
            editor.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ttservice_welcome);
        
        // 获取事件记录实例
        eventLogger = new RecommendClient(this);
        // 记录该事件
        eventLogger.logEvent("TtsWelcome", "", 1); 
        
        updateChecker = new UpdateChecker(this);
        updateChecker.check();
        preferences = this.getSharedPreferences("com.quararex.tts.service_preference",
                Activity.MODE_PRIVATE);
        if (preferences != null) {
            // A missing key yields true, so playback counts as switched on until the user turns it
            // off.
            playOn = preferences.getBoolean(onOffSettingKey, true);
        }
        // Sent on every creation of this screen, before the version comparison below.
        sendBroadcast(new Intent().setAction("com.quararex.ttsservice.update"));
        try {
            // With the -1 default, a missing server version never exceeds a non-negative installed
            // version code. For example, a stored 12 against an installed 10 posts the
            // notification, and tapping it broadcasts the updatestart action.
            if (preferences.getInt(getString(R.string.p_serverVersion), -1) > getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionCode) {
                PendingIntent contentIntent = PendingIntent.getBroadcast(this,
                        0,
                        new Intent().setAction("com.quararex.ttsservice.updatestart"),
                        0);
                TtsGlobals.showNotification(TtsWelcome.this, getString(R.string.app_name),
                        getString(R.string.update_dialog_title),
                        getString(R.string.update_dialog_content),
                        contentIntent, TtsGlobals.playMode);
            }
        } catch (Exception err) {
            // Any failure here, such as the package info lookup throwing, is only printed, and
            // creation continues.
            err.printStackTrace();
        }
        String channelLog = "before obtain channel";
        channelLog += TtsGlobals.channel;
        // 若能取到渠道号则覆盖默认渠道
        String channel = ChannelReader.getChannel(this);
        // A null channel keeps the existing TtsGlobals.channel. Any other result replaces it for
        // the whole process.
        if (channel != null) {
            TtsGlobals.channel = channel;
        }
        channelLog = "after obtain channel";
        channelLog += TtsGlobals.channel;
        // onResume sets the background of playSwitchView, which is only assigned here; the
        // Activity lifecycle runs onCreate before onResume.
        earphoneToConfigView = (ImageView) findViewById(R.id.earphone_toconfig);
        earphoneToConfigView.setOnClickListener(this);
        toConfigView = (ImageView) findViewById(R.id.toconfig);
        toConfigView.setOnClickListener(this);
        recommendView = (ImageView) findViewById(R.id.recommend);
        recommendView.setOnClickListener(this);
        playSwitchView = (ImageView) findViewById(R.id.playswitch);
        playSwitchView.setOnClickListener(this);
        if (preferences != null) {
            firstInstall = preferences.getBoolean(
                    getString(R.string.p_IsFirstInstall), true);
            // The flag is cleared right after the default items are sent, so with the same
            // preference store they are sent only once.
            if (firstInstall == true) {
                // 第一次安装时，默认勾上的选项
            	// 获取相关默认预设条目
                List<String> defaultItems = eventLogger.buildUserInfo();
                // 存储默认条目
                eventLogger.sendUserInfo(defaultItems);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.p_IsFirstInstall), false);
                editor.commit();
            }
        }
        
        // Started on every creation, whatever the state of the play switch.
        startService(new Intent(this, TtsService.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows a confirmation dialog instead of the default handling; returning true
        // consumes the key, and other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.reminder).setMessage(R.string.reminder_content)
                    .setPositiveButton(R.string.ok, new ReminderOkListener(this))
                    .setNegativeButton(R.string.cancel, new ReminderCancelListener(this))
                    .create();
            dlg.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // Reading again here picks up any value stored while the screen was in the background, not
        // just the one loaded in onCreate.
        if (preferences != null) {
            playOn = preferences.getBoolean(onOffSettingKey, true);
        }
        // Start or stop is called on every resume, even when the state has not changed since the
        // last click.
        if (playOn) {
            playSwitchView.setBackgroundResource(R.drawable.play_on);
            PlaybackController.start(this);// 启动service
        } else {
            playSwitchView.setBackgroundResource(R.drawable.play_off);
            PlaybackController.stop(this);// 停止service
        }
        super.onResume();
    }
}
