/*
 * Drives the About screen, reached from the settings tab, through update checks, the user guide
 * and sharing, against a stub server that serves answers from a folder. Each test gets a fresh
 * Host and About screen from the setup method, and the host's services are stopped after it. Tests
 * that need a different answer restart the stub server on a temporary folder before calling
 * check().
 */
package com.quararex.tts.config;

import static com.quararex.tts.config.Screens.nextStarted;
import static com.quararex.tts.config.Screens.tab;
import static com.quararex.tts.config.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.tts.Host;
import com.quararex.tts.service.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
    /**
     * A fresh folder for each test, so a server root built by one test holds nothing from another.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private Host host;
    private TtsAbout about;

    @Before
    public void openAboutFromTheSettings() throws Exception {
        // The bundled stub data, whose update answer the first tests rely on to offer version 2.
        StubServer.start(new File("stubs/data"));
        host = new Host();
        about = open();
    }

    @After
    public void stopServices() throws Exception {
        host.stopServices();
    }

    /**
     * Opens the settings on tab index 1 through the "type" extra, taps the About row and follows
     * the started intent, so the top activity is the About screen; called again later to see how a
     * new screen shows a saved result.
     */
    private TtsAbout open() throws Exception {
        tab(Screens.open(host, 1), "TtsConfig").findViewById(R.id.layout_aboutme).performClick();
        host.follow();
        return (TtsAbout) host.top();
    }

    /**
     * The text under the update row, which is marked once a newer version has been found.
     */
    private String summary() {
        return ((TextView) about.findViewById(R.id.checkupdate_summary)).getText().toString();
    }

    /** Taps "check for updates" and returns the dialog that answers once the check is done. */
    private AlertDialog check() throws Exception {
        about.findViewById(R.id.layout_checkupdate).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor("the check answers", () -> !progress.isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerVersionIsOfferedAndCanBeStarted() throws Exception {
        AlertDialog offer = check();
        assertEquals("Version 2: clearer voices and a faster start.", shadowOf(offer).getMessage().toString());
        // Finding a newer version also stores its number in the screen's preferences under
        // "serverVersion".
        assertEquals(2, about.prefs.getInt("serverVersion", -1));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's work run before the sent broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(about.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.quararex.ttsservice.updatestart".equals(i.getAction())));

        // The same server gives the same offer again; declining it leaves the summary marked with
        // the new-version text.
        offer = check();
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(about.getString(R.string.new_version), summary());
    }

    @Test
    public void theCheckSaysWhenThereIsNoNewerVersionOrNoNetwork() throws Exception {
        // A root holding only speech.example/tts/version with version 1; served, it makes the
        // check report no update and leave the summary empty.
        Files.writeString(data.newFolder("speech.example", "tts").toPath().resolve("version"), "{\"version\": 1}");
        StubServer.start(data.getRoot());
        assertEquals(about.getString(R.string.no_update), shadowOf(check()).getMessage().toString());
        assertEquals("", summary());

        // An empty root answers nothing, and the check then reports no network rather than no
        // update.
        StubServer.start(data.newFolder());
        assertEquals(about.getString(R.string.no_network), shadowOf(check()).getMessage().toString());
    }

    @Test
    public void theCurrentVersionShowsAndOneFoundNewerIsMarkedLaterAndNotifiedAtTheNextStart() throws Exception {
        assertEquals(about.getString(R.string.version), ((TextView) about.findViewById(R.id.view_currversion)).getText().toString());
        // Run only so that version 2 is found; its dialog is left open.
        check();
        // A newly opened About screen reads the stored result and shows the mark in red.
        TextView mark = open().findViewById(R.id.checkupdate_summary);
        assertEquals(about.getString(R.string.new_version), mark.getText().toString());
        assertEquals(Color.RED, mark.getCurrentTextColor());

        // Opening the tab host as the launcher does is the next start, and it posts exactly one
        // notification.
        Screens.open(host, null);
        NotificationManager notes = (NotificationManager) about.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notes).size());
    }

    @Test
    public void theUserGuideOpens() throws Exception {
        about.findViewById(R.id.layout_userguide).performClick();
        host.follow();
        assertTrue(host.top() instanceof TtsGuide);
        // The guide's page is the first child of the content view, and that page's first child
        // holds the guide text.
        ViewGroup page = (ViewGroup) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.guide_content), ((TextView) page.getChildAt(0)).getText().toString());
    }

    @Test
    public void shareOffersTheTextToOtherApps() {
        about.findViewById(R.id.layout_share).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent carrying the share text.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(about.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
