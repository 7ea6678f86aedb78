/*
 * Exercises the lab tab of the tab host: the tab switcher's colours and icons, the rotating ad
 * banner, the partner grid, the hot words fetched from the stub server and the recommendation
 * wall. The stub server starts on the bundled data before each test and may be restarted on a
 * temporary folder to change its answers; lab() opens the tab host as the launcher does and
 * returns its "TtsLab" tab. Taps are checked through the next activity the application was asked
 * to start, which is null when a tap opens nothing.
 */
package com.quararex.tts.config;

import static com.quararex.tts.config.Screens.image;
import static com.quararex.tts.config.Screens.nextStarted;
import static com.quararex.tts.config.Screens.tab;
import static com.quararex.tts.config.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quararex.tts.Host;
import com.quararex.tts.service.R;
import com.quararex.tts.utility.TtsGlobals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LabScreenTest {
    /**
     * Root for server data built inside a test; newFolder() with no name gives a root that answers
     * nothing.
     */
    @Rule
    public TemporaryFolder empty = new TemporaryFolder();

    private Host host;

    @Before
    public void serve() throws Exception {
        StubServer.start(new File("stubs/data"));
        host = new Host();
    }

    @After
    public void stopServices() throws Exception {
        host.stopServices();
    }

    /**
     * A null type sends no "type" extra, so the launcher path runs and the lab tab is current.
     */
    private TtsLab lab() throws Exception {
        return (TtsLab) tab(Screens.open(host, null), "TtsLab");
    }

    @Test
    public void theLauncherOpensTheTabsOnTheLabAndATabSwapsTheLook() throws Exception {
        TabActivity config = Screens.open(host, null);
        // The launcher is the first activity the host started, and it finishes once the tabs are
        // up.
        assertTrue(host.activities.get(0).isFinishing());
        TabHost tabs = config.getTabHost();
        assertEquals("TtsLab", tabs.getCurrentTabTag());
        TextView labLabel = tabs.getTabWidget().getChildAt(0).findViewById(R.id.tab_label);
        TextView setLabel = tabs.getTabWidget().getChildAt(1).findViewById(R.id.tab_label);
        // The current tab's label uses the pressed colour and the other one white.
        int pressed = config.getResources().getColor(R.color.tabtextpressed);
        int white = config.getResources().getColor(R.color.white);
        assertEquals(pressed, labLabel.getCurrentTextColor());

        tabs.getTabWidget().getChildAt(1).performClick();
        // The switch starts the config tab's activity, so the looper is idled before that tab is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tab(config, "TtsConfig") instanceof TtsConfigMain);
        assertEquals(white, labLabel.getCurrentTextColor());
        assertEquals(pressed, setLabel.getCurrentTextColor());
        assertEquals(R.drawable.to_lab_config_pressed, image((ImageView) tabs.getTabWidget().getChildAt(1).findViewById(R.id.tab_icon)));

        tabs.getTabWidget().getChildAt(0).performClick();
        assertEquals(pressed, labLabel.getCurrentTextColor());
        assertEquals(white, setLabel.getCurrentTextColor());
        assertEquals(R.drawable.to_lab_app_pressed, image((ImageView) tabs.getTabWidget().getChildAt(0).findViewById(R.id.tab_icon)));
    }

    @Test
    public void theBannerRotatesAndATapOpensTheAppOrItsPage() throws Exception {
        TtsLab lab = lab();
        // Opening the lab writes the bundled ad list to the ad file, matching the raw resource
        // exactly.
        assertEquals(raw(lab, R.raw.ad), Files.readString(new File(TtsGlobals.adJsonPath).toPath()));
        lab.findViewById(R.id.ttslab_AD).performClick();
        assertEquals("http://speech.example/apps/reader.html", nextStarted().getDataString());

        // Ten seconds of main-looper time move the banner on to the next ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // With a launcher activity installed, that ad's tap starts the app instead of opening a
        // page.
        Screens.install("com.example.weather");
        lab.findViewById(R.id.ttslab_AD).performClick();
        assertEquals("com.example.weather", nextStarted().getComponent().getPackageName());
        ImageView banner = lab.findViewById(R.id.ttslab_AD);
        // Screens.image gives -1 for a drawable decoded from a file, so this waits until a
        // downloaded banner replaces the bundled one.
        waitFor("the downloaded banner shows", () -> banner.getDrawable() != null && image(banner) == -1);
    }

    @Test
    public void anAdForAnInstalledAppWithNoLauncherOpensNothing() throws Exception {
        TtsLab lab = lab();
        PackageInfo reader = new PackageInfo();
        reader.packageName = "com.example.reader";
        reader.versionName = "1.0";
        reader.versionCode = 3;
        // Installed with no launcher activity, unlike Screens.install, so the ad's tap finds
        // nothing to start.
        shadowOf(lab.getPackageManager()).installPackage(reader);
        lab.findViewById(R.id.ttslab_AD).performClick();
        assertNull(nextStarted());
    }

    @Test
    public void thePartnerGridShowsTheBundledListWithInstallFlags() throws Exception {
        // Installed before the lab opens; the grid shows a right arrow for it and a download icon
        // for the reader, which is not installed.
        Screens.install("com.example.weather");
        TtsLab lab = lab();
        GridView grid = lab.findViewById(R.id.lv_collaborators);
        assertEquals(3, grid.getAdapter().getCount());
        // The flags settle on real threads, so the test polls the weather entry, found by its
        // package tag.
        waitFor("the flags are settled", () -> image(grid.findViewWithTag("com.example.weather")) == R.drawable.right_arrow);
        assertEquals(R.drawable.ttslab_download, image(grid.findViewWithTag("com.example.reader")));
        assertEquals("Clock", ((TextView) grid.getChildAt(2).findViewById(R.id.ivAppName)).getText().toString());

        // Position 0 is the reader, opened as a web page; position 1 is the weather app, started
        // directly.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("http://speech.example/apps/reader.html", nextStarted().getDataString());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals("com.example.weather", nextStarted().getComponent().getPackageName());
    }

    @Test
    public void hotWordsComeFromTheServerAndATapOpensTheirPage() throws Exception {
        TtsLab lab = lab();
        TextView fourth = lab.findViewById(R.id.ttslab_hotword4);
        // Hot words arrive from the server on real threads; the fourth being filled marks the
        // fetch as done.
        waitFor("hot words", () -> "Learn English".equals(fourth.getText().toString()));
        assertEquals("Morning news", ((TextView) lab.findViewById(R.id.ttslab_hotword1)).getText().toString());
        int[] words = {R.id.ttslab_hotword1, R.id.ttslab_hotword2, R.id.ttslab_hotword3, R.id.ttslab_hotword4};
        String[] pages = {"morning_news", "audio_books", "weather_today", "learn_english"};
        for (int i = 0; i < 4; i++) {
            lab.findViewById(words[i]).performClick();
            assertEquals("http://speech.example/apps/" + pages[i] + ".html", nextStarted().getDataString());
        }
    }

    @Test
    public void theRecommendationWallOpens() throws Exception {
        lab().findViewById(R.id.ttslab_recommend).performClick();
        // The tap is seen only as one log line under the RecommendSDK tag.
        assertEquals(1, ShadowLog.getLogsForTag("RecommendSDK").size());
    }

    /**
     * Reads a raw resource whole and decodes it as UTF-8, for comparison with the ad file.
     */
    private static String raw(TtsLab lab, int id) throws Exception {
        return new String(lab.getResources().openRawResource(id).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Counts logged hot-word requests, so a test can tell a new fetch from an earlier one.
     */
    private static long hotWordRequests() {
        return StubServer.requests().stream().filter(r -> r.contains("/tts/hotwords")).count();
    }

    @Test
    public void hotWordsTheServerDoesNotGiveStayEmptyAndATapOpensNothing() throws Exception {
        // A server answer with a single word, so slots two to four get nothing.
        Files.writeString(empty.newFolder("speech.example", "tts").toPath().resolve("hotwords"),
                "[{\"title\": \"One\", \"url\": \"http://speech.example/one\"}]");
        StubServer.start(empty.getRoot());
        TtsLab lab = lab();
        TextView first = lab.findViewById(R.id.ttslab_hotword1);
        waitFor("the one word", () -> "One".equals(first.getText().toString()));
        lab.findViewById(R.id.ttslab_hotword2).performClick();
        assertNull(nextStarted());
        first.performClick();
        assertEquals("http://speech.example/one", nextStarted().getDataString());

        StubServer.start(empty.newFolder());
        // Taken before the lab reopens, so the wait below sees only the new request.
        long asked = hotWordRequests();
        lab = lab();
        waitFor("the failed fetch", () -> hotWordRequests() > asked);
        // A logged request does not mean its failure has been handled; the pause lets the fetch
        // thread finish and the idle runs what it posted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.ttslab_hotword1, R.id.ttslab_hotword2, R.id.ttslab_hotword3, R.id.ttslab_hotword4}) {
            lab.findViewById(id).performClick();
        }
        assertNull(nextStarted());
        // On the new screen the first word is empty and none of the four taps opened anything.
        assertEquals("", ((TextView) lab.findViewById(R.id.ttslab_hotword1)).getText().toString());
    }

    @Test
    public void theBannerWrapsAroundAndAListOnDiskIsKeptEvenWhenEmpty() throws Exception {
        TtsLab lab = lab();
        // Twenty seconds bring the banner back to the reader ad, so the rotation wraps past the
        // end of the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        lab.findViewById(R.id.ttslab_AD).performClick();
        assertEquals("http://speech.example/apps/reader.html", nextStarted().getDataString());

        Files.writeString(new File(TtsGlobals.adJsonPath).toPath(), "[]");
        lab = lab();
        // The empty list on disk is kept as it is rather than replaced by the bundled one.
        assertEquals(0, TtsGlobals.adArray.length());
        // With no ads the banner shows the bundled placeholder drawable and a tap opens nothing.
        assertEquals(R.drawable.ttslab_ad, image(lab.findViewById(R.id.ttslab_AD)));
        lab.findViewById(R.id.ttslab_AD).performClick();
        assertNull(nextStarted());
    }
}
