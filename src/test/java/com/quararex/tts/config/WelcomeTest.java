/*
 * Robolectric tests for the welcome screen, each launching it through the host with an empty
 * launch intent. The tests check what opening does: window flags, the operation record file, the
 * notification, first-install preferences, the service and requests to the stub server. They also
 * check where each icon leads, the play switch, and the exit dialog on back. Background server
 * calls are counted from the stub server's request log, so assertions compare counts taken before
 * and after the screen opens.
 */
package com.quararex.tts.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.quararex.tts.Host;
import com.quararex.tts.service.R;
import com.quararex.tts.service.TtsService;
import com.quararex.tts.util.JsonRecords;
import com.quararex.tts.utility.PlayPeriodScheduler;
import com.quararex.tts.utility.TtsGlobals;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private Host host;
    private SharedPreferences prefs;

    @Before
    public void install() throws Exception {
        StubServer.start(new File("stubs/data"));
        host = new Host();
        prefs = host.app.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);
    }

    @After
    public void stopServices() throws Exception {
        host.stopServices();
    }

    private TtsWelcome open() throws Exception {
        return (TtsWelcome) host.launch(host.launchIntent(""));
    }

    /**
     * Counts logged stub requests whose line begins with the given method, host and path prefix.
     */
    private int requests(String start) {
        int count = 0;
        for (String request : StubServer.requests()) {
            count += request.startsWith(start) ? 1 : 0;
        }
        return count;
    }

    /**
     * Returns the resource id the view's background drawable was built from, so the tests can tell
     * on and off images apart.
     */
    private static int backgroundOf(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void openingSetsEverythingUpAndStartsTheService() throws Exception {
        prefs.edit().putInt("serverVersion", 2).commit();
        // Counts are taken before opening, so requests from earlier activity in the same run don't
        // affect the comparison.
        int userInfo = requests("POST speech.example /tts/userinfo");
        int versionChecks = requests("GET speech.example /tts/version");
        TtsWelcome welcome = open();

        // Checks that the window is full screen by testing the fullscreen bit in the window flags.
        assertTrue((welcome.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("TtsWelcome", JsonRecords.readJson(TtsGlobals.ttsDir + "/record1.json").getJSONObject("1").getString("operation"));
        assertEquals(R.drawable.play_on, backgroundOf(welcome, R.id.playswitch));
        NotificationManager notices = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(host.app.getString(R.string.app_name), shadowOf(notices).getNotification(TtsGlobals.playMode).tickerText);
        assertEquals("quararex", TtsGlobals.channel);
        assertFalse(prefs.getBoolean("IsFirstInstall", true));
        assertTrue(host.services.containsKey(TtsService.class.getName()));
        // The two server calls finish in the background, so the loop polls for up to 100 × 50 ms,
        // 5 seconds, until both counts have risen.
        for (int i = 0; i < 100 && (requests("POST speech.example /tts/userinfo") == userInfo
                || requests("GET speech.example /tts/version") == versionChecks); i++) {
            Thread.sleep(50);
        }
        assertEquals(userInfo + 1, requests("POST speech.example /tts/userinfo"));
        assertEquals(versionChecks + 1, requests("GET speech.example /tts/version"));

        // A second open followed by a 300 ms wait must not post the user info again, because the
        // first-install flag is already false.
        open();
        Thread.sleep(300);
        assertEquals("the first-install items are saved once", userInfo + 1, requests("POST speech.example /tts/userinfo"));
    }

    @Test
    public void theEarphoneAndSettingsIconsOpenTheSettingsTab() throws Exception {
        // Runs the same check for both icons, each on a newly opened welcome screen, expecting tab
        // index 1 of the config screen.
        for (int icon : new int[] {R.id.earphone_toconfig, R.id.toconfig}) {
            TtsWelcome welcome = open();
            welcome.findViewById(icon).performClick();
            host.follow();
            TtsConfig config = (TtsConfig) host.top();
            assertEquals(1, config.getTabHost().getCurrentTab());
        }
    }

    @Test
    public void theRecommendIconOpensTheListOnlyWhenInitAccepts() throws Exception {
        TtsWelcome welcome = open();
        // With the channel cleared, the recommend icon starts nothing. Restoring the value that
        // opening set, as asserted in the first test, starts the app list activity.
        TtsGlobals.channel = null;
        welcome.findViewById(R.id.recommend).performClick();
        assertNull(shadowOf(welcome).getNextStartedActivity());

        TtsGlobals.channel = "quararex";
        welcome.findViewById(R.id.recommend).performClick();
        assertEquals("com.quararex.recommend.ui.AppListActivity", shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePlaySwitchTurnsPlaybackOffAndOnAndIsRestored() throws Exception {
        TtsWelcome welcome = open();
        // Switching off changes the image and the saved setting, takes the device out of the play
        // period and stops the service.
        welcome.findViewById(R.id.playswitch).performClick();
        host.follow();
        assertEquals(R.drawable.play_off, backgroundOf(welcome, R.id.playswitch));
        assertFalse(prefs.getBoolean("OnOffSetting", true));
        assertFalse(PlayPeriodScheduler.isWithinPlayPeriod(welcome));
        assertFalse(host.services.containsKey(TtsService.class.getName()));

        // A new welcome screen reads the saved off state. Clicking it again restores play, the
        // play period and the service.
        TtsWelcome again = open();
        assertEquals(R.drawable.play_off, backgroundOf(again, R.id.playswitch));
        again.findViewById(R.id.playswitch).performClick();
        host.follow();
        assertEquals(R.drawable.play_on, backgroundOf(again, R.id.playswitch));
        assertTrue(PlayPeriodScheduler.isWithinPlayPeriod(again));
        assertTrue(host.services.containsKey(TtsService.class.getName()));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        TtsWelcome welcome = open();
        // Back is consumed and raises the reminder dialog instead of leaving. The negative button
        // only closes the dialog.
        assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.reminder_content), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(welcome.isFinishing());

        // The positive button of a second reminder finishes the activity.
        welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
    }
}
