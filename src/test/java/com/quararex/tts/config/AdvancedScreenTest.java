/*
 * Checks the advanced voice screen, opened from the settings tab: three echo sliders saved to
 * shared preferences and reset by the default button, and a try button that speaks a sample only
 * once the speech service is bound. Each test opens the screen afresh in setup and stops the
 * host's services after.
 */
package com.quararex.tts.config;

import static com.quararex.tts.config.Screens.slide;
import static com.quararex.tts.config.Screens.tab;
import static com.quararex.tts.config.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;

import com.quararex.tts.Host;
import com.quararex.tts.service.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdvancedScreenTest {
    private Host host;
    private TtsAdvanced advanced;
    private SharedPreferences prefs;

    @Before
    public void openFromTheSettings() throws Exception {
        StubServer.start(new File("stubs/data"));
        host = new Host();
        // Settings on tab index 1, then the more-voice row; follow turns the started intent into
        // the new top activity.
        tab(Screens.open(host, 1), "TtsConfig").findViewById(R.id.more_voice).performClick();
        host.follow();
        advanced = (TtsAdvanced) host.top();
        // The preference file the sliders write, read directly to check what was saved.
        prefs = advanced.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);
    }

    @After
    public void stopServices() throws Exception {
        host.stopServices();
    }

    private SeekBar bar(int id) {
        return advanced.findViewById(id);
    }

    @Test
    public void theEchoSlidersAreSavedAndShownAgainAndDefaultPutsThemBack() throws Exception {
        // slide touches where a finger would lift at each value, so the seek bars go through their
        // own touch handling.
        slide(bar(R.id.seekbar_customdecay), 7);
        slide(bar(R.id.seekbar_customdelay), 4);
        slide(bar(R.id.seekbar_custominitvolume), 10);
        assertEquals(7, prefs.getInt("Echo_Decay", -1));
        assertEquals(4, prefs.getInt("Echo_Delay", -1));
        assertEquals(10, prefs.getInt("Echo_InitVolume", -1));
        // A second instance launched on the same host starts from the saved values.
        TtsAdvanced again = (TtsAdvanced) host.launch(host.launchIntent("TtsAdvanced"));
        assertEquals(4, ((SeekBar) again.findViewById(R.id.seekbar_customdelay)).getProgress());

        // Default restores decay 2, delay 1 and initial volume 5, and moves the visible bar back
        // as well.
        advanced.findViewById(R.id.advanced_default).performClick();
        assertEquals(2, prefs.getInt("Echo_Decay", -1));
        assertEquals(1, prefs.getInt("Echo_Delay", -1));
        assertEquals(5, prefs.getInt("Echo_InitVolume", -1));
        assertEquals(1, bar(R.id.seekbar_customdelay).getProgress());
    }

    @Test
    public void tryBeforeTheServiceConnectsSpeaksNothing() throws Exception {
        // Makes binding to the service's action fail, so the screen launched next never gets a
        // connection.
        shadowOf(host.app).declareActionUnbindable("com.quararex.tts.service.TtsService");
        TtsAdvanced early = (TtsAdvanced) host.launch(host.launchIntent("TtsAdvanced"));
        Button tryButton = early.findViewById(R.id.advanced_try);
        tryButton.performClick();
        // With no service the tap leaves the label on "try" instead of switching it to "stop".
        assertEquals(early.getString(R.string.tryvoice), tryButton.getText().toString());
    }

    @Test
    public void tryOnceTheVoiceDataIsInSpeaksASampleAndASecondTapStopsIt() throws Exception {
        Button tryButton = advanced.findViewById(R.id.advanced_try);
        tryButton.performClick();
        // Speaking starts on other threads; the label turning to "stop" shows the sample is
        // playing.
        waitFor("the sample is spoken", () -> advanced.getString(R.string.stoptry).equals(tryButton.getText().toString()));
        tryButton.performClick();
        // Runs the main-looper work the second tap posted before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(advanced.getString(R.string.tryvoice), tryButton.getText().toString());
    }
}
