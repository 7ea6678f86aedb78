/*
 * Robolectric tests drive the service's update flow end to end against StubServer, which answers
 * each request with a file from a data folder and logs a line per request. Each test starts the
 * server on a folder, then builds a Host and pumps it through waitFor while background work runs.
 * The @After hook calls stopServices on host, so every test assigns it. Results are read back from
 * the service's shared preferences, the files at TtsGlobals paths and the shadow
 * NotificationManager, and fetches are told apart by counting request-log lines by prefix.
 */
package com.quararex.tts.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.quararex.tts.Host;
import com.quararex.tts.config.TtsAbout;
import com.quararex.tts.utility.AdLoader;
import com.quararex.tts.utility.CoopLoader;
import com.quararex.tts.utility.TtsGlobals;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Its root starts with no files, so serving it makes every request end in 404.
     */
    @Rule
    public TemporaryFolder empty = new TemporaryFolder();

    /**
     * Assigned by each test right after the server starts, and used by waitFor and the teardown.
     */
    private Host host;

    @After
    public void stopServices() throws Exception {
        host.stopServices();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), calling host.follow() between checks. The
     * follow and check after the loop let work that ended during the last sleep count before the
     * "timed out" assertion.
     */
    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            host.follow();
            Thread.sleep(50);
        }
        host.follow();
        assertTrue("timed out", done.call());
    }

    private NotificationManager notices() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The log keeps the requests of earlier tests in the same JVM, so callers take a count first
     * and compare the later count against it.
     */
    private int versionChecks() {
        return requests("GET speech.example /tts/version");
    }

    /**
     * Counts log lines ("METHOD HOST PATH?QUERY FORM") that begin with the given prefix.
     */
    private static int requests(String start) {
        int count = 0;
        for (String request : StubServer.requests()) {
            count += request.startsWith(start) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theDailyCheckSavesTheAnswerRefreshesTheListsAndTellsOfTheNewVersion() throws Exception {
        StubServer.start(new File("stubs/data"));
        host = new Host();
        // The lists are deleted first, so the wait below passes only once the update has written
        // them again.
        new File(TtsGlobals.coopJsonPath).delete();
        new File(TtsGlobals.adJsonPath).delete();
        new File(TtsGlobals.recommendJsonPath).delete();
        // Baseline for the once-a-day check at the end.
        final int checks = versionChecks();
        final SharedPreferences prefs = host.app.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);
        host.app.sendBroadcast(new Intent("com.quararex.ttsservice.update"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The version file in stubs/data gives serverVersion 2, so the version check has
                // been saved once this reads 2.
                return prefs.getInt("serverVersion", -1) == 2 && new File(TtsGlobals.coopJsonPath).exists()
                        && new File(TtsGlobals.adJsonPath).exists() && new File(TtsGlobals.recommendJsonPath).exists();
            }
        });
        assertEquals("http://downloads.example/download/TtsService.apk", prefs.getString("url", null));
        assertTrue(prefs.getString("description", "").startsWith("Version 2"));
        assertEquals(2, prefs.getInt("coopVersion", -1));
        assertTrue(new String(Files.readAllBytes(new File(TtsGlobals.coopJsonPath).toPath())).contains("com.example.notes"));
        // The new-version notice is posted under the id TtsGlobals.playMode.
        Notification notice = shadowOf(notices()).getNotification(TtsGlobals.playMode);
        assertEquals(host.app.getString(com.quararex.tts.service.R.string.app_name), notice.tickerText);

        // A second broadcast on the same day must not fetch again. After idling the main looper
        // and waiting 300 ms for any background request to be logged, the count is exactly one
        // above the baseline, which is the first broadcast's check.
        host.app.sendBroadcast(new Intent("com.quararex.ttsservice.update"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals("once a day", checks + 1, versionChecks());
    }

    @Test
    public void aPartnerOrAdListTheServerFailsToGiveKeepsTheLoadedOne() throws Exception {
        // This folder holds only the version file, so the requests for coop.json and ad.json end
        // in 404.
        File data = empty.newFolder();
        new File(data, "speech.example/tts").mkdirs();
        Files.copy(new File("stubs/data/speech.example/tts/version").toPath(), new File(data, "speech.example/tts/version").toPath());
        StubServer.start(data);
        host = new Host();
        final SharedPreferences prefs = host.app.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE);
        new File(TtsGlobals.coopJsonPath).delete();
        // With the saved file and version removed, initCoop loads the bundled list (3 entries,
        // version 1), and initAd below does the same for ads (2 entries, version 0).
        prefs.edit().remove("coopVersion").commit();
        CoopLoader.initCoop(host.app); // the bundled list, version 1
        new File(TtsGlobals.adJsonPath).delete();
        prefs.edit().remove("adVersion").commit();
        AdLoader.initAd(host.app); // the bundled list, version 0
        final int asked = requests("GET speech.example /tts/coop.json");
        final int askedAds = requests("GET speech.example /tts/ad.json");
        host.app.sendBroadcast(new Intent("com.quararex.ttsservice.update"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until both lists have been asked for after the broadcast, not just until
                // the version is saved.
                return prefs.getInt("serverVersion", -1) == 2 && requests("GET speech.example /tts/coop.json") > asked
                        && requests("GET speech.example /tts/ad.json") > askedAds;
            }
        });
        // Gives the handling of the 404 answers time to finish, so the unchanged lengths and
        // versions below show the failed fetches kept the loaded lists.
        Thread.sleep(300);
        assertEquals(3, TtsGlobals.coopArray.length());
        assertEquals(1, prefs.getInt("coopVersion", -1));
        assertEquals(2, TtsGlobals.adArray.length());
        assertEquals(0, prefs.getInt("adVersion", -1));
    }

    @Test
    public void updateStartDownloadsTheApkWithProgressAndOffersToInstallIt() throws Exception {
        StubServer.start(new File("stubs/data"));
        host = new Host();
        // The download starts from this broadcast, and its progress notice uses id 101.
        host.app.sendBroadcast(new Intent("com.quararex.ttsservice.updatestart"));
        host.follow();
        final File apk = new File(Environment.getExternalStorageDirectory(), "snda/tts/apps/TtsService.apk");
        assertTrue(shadowOf(notices()).getNotification(101).tickerText.toString().startsWith("Downloading"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return apk.exists();
            }
        });
        // ISO_8859_1 maps each byte to one char, so comparing the two strings compares the files
        // byte for byte.
        assertTrue(Files.readString(apk.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)
                .equals(Files.readString(new File("stubs/data/downloads.example/download/TtsService.apk").toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)));
        // When the download is done, notice 101's content intent is the install intent: a VIEW of
        // the file URI with the APK MIME type.
        Intent install = shadowOf(shadowOf(notices()).getNotification(101).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Services are keyed by class name, so a missing key means the download service has
        // stopped.
        assertFalse("the service stops when done", host.services.containsKey("com.quararex.tts.utils.DownloadService"));
    }

    @Test
    public void aMissingFileEndsInTheFailureNotice() throws Exception {
        // With an empty root the APK request ends in 404.
        StubServer.start(empty.getRoot());
        host = new Host();
        host.app.sendBroadcast(new Intent("com.quararex.ttsservice.updatestart"));
        host.follow();
        // Waits for the service to stop rather than for a file, since none is written.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !host.services.containsKey("com.quararex.tts.utils.DownloadService");
            }
        });
        Notification notice = shadowOf(notices()).getNotification(101);
        assertEquals("TTS download failed", shadowOf(notice).getContentText());
    }

    /** Robolectric keeps the manifest's filters without their data, so the media actions come without the card's path. */
    @Test
    public void losingTheMediaStopsTheServiceAndMountingClearsTheNotice() throws Exception {
        StubServer.start(new File("stubs/data"));
        host = new Host();
        // Each media-loss action is tried against a freshly started service, and the assertion
        // message names the action that left it running.
        for (String action : new String[] {Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_UNMOUNTED,
                Intent.ACTION_MEDIA_BAD_REMOVAL, Intent.ACTION_MEDIA_SHARED}) {
            host.app.startService(new Intent(host.app, TtsService.class));
            host.follow();
            assertTrue(host.services.containsKey(TtsService.class.getName()));
            host.app.sendBroadcast(new Intent(action));
            host.follow();
            assertFalse(action, host.services.containsKey(TtsService.class.getName()));
        }
        // A notice is posted first, so that the MOUNTED broadcast has something to clear and the
        // size of 0 shows it did.
        TtsGlobals.showNotification(host.app, "no card", "TTS", "no card", null, TtsGlobals.state);
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        host.follow();
        assertEquals(0, shadowOf(notices()).size());
    }

    @Test
    public void checkingForUpdatesOnTheAboutScreenEndsWithTheApkReadyToInstall() throws Exception {
        StubServer.start(new File("stubs/data"));
        host = new Host();
        TtsAbout about = (TtsAbout) host.launch(new Intent(host.app, TtsAbout.class));
        about.findViewById(R.id.layout_checkupdate).performClick();
        // getButton can return null before the dialog is shown, so the poll checks the dialog and
        // its button before reading the label.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null
                        && "Update now".equals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            }
        });
        // Pressing "Update now" starts the same download as the updatestart broadcast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final File apk = new File(Environment.getExternalStorageDirectory(), "snda/tts/apps/TtsService.apk");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions are awaited so that notice 101 already holds the final install
                // intent when it is read.
                return apk.exists() && !host.services.containsKey("com.quararex.tts.utils.DownloadService");
            }
        });
        Intent install = shadowOf(shadowOf(notices()).getNotification(101).contentIntent).getSavedIntent();
        assertEquals(Uri.fromFile(apk), install.getData());
    }
}
