/*
 * Robolectric tests cover RecommendClient, JsonRecords and ActivationManager against StubServer
 * serving stubs/data. @Before restarts the server on that folder and builds a fresh Host and
 * client for each test, so a test that switches the server to an empty folder does not affect the
 * next. Requests that leave no return value are checked by polling the server's request log with
 * waitForRequest.
 */
package com.quararex.tts.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quararex.tts.Host;
import com.quararex.tts.utility.ActivationManager;
import com.quararex.tts.utility.TtsGlobals;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecommendClientTest {
    @Rule
    public TemporaryFolder empty = new TemporaryFolder();

    private Host host;
    /**
     * Built from the application context; the user-info test builds a second one from an Activity.
     */
    private RecommendClient client;

    @Before
    public void serve() throws Exception {
        StubServer.start(new File("stubs/data"));
        host = new Host();
        client = new RecommendClient(host.app);
    }

    @Test
    public void theVersionCheckReturnsWhatTheServerHolds() throws Exception {
        // The fields come from the version file; jsonSource is the raw partner list that
        // buildJsonArray turns into a JSONArray.
        RecommendInfo info = client.fetchVersionInfo();
        assertEquals(2, info.version);
        assertEquals("http://downloads.example/download/TtsService.apk", info.url);
        assertEquals(Integer.valueOf(0), info.levels.get("com.quararex.tts.service"));
        assertEquals(2, info.coopVersion);
        assertEquals("Notes", RecommendClient.buildJsonArray(info.jsonSource).getJSONObject(0).getString("app_name"));

        // start() only changes the data folder of the running server, so from here every request
        // ends in 404 and both fetchers return null; buildJsonArray(null) yields an empty array.
        StubServer.start(empty.getRoot());
        assertNull(client.fetchVersionInfo());
        assertNull(RecommendClient.fetchAdList("http://speech.example/tts/ad.json"));
        assertEquals(0, RecommendClient.buildJsonArray(null).length());
    }

    @Test
    public void hotWordsComeBackAsAJsonArray() throws Exception {
        JSONArray words = RecommendClient.fetchHotWords();
        assertEquals(4, words.length());
        assertTrue(words.getJSONObject(3).getString("url").startsWith("http://"));
    }

    @Test
    public void aUsageEventIsKeptAndTheUserInfoReachesTheServer() throws Exception {
        // The record file starts out as text that is not JSON. The count of 1, with one entry
        // keyed "1" whose count is 2, shows that the unreadable content did not survive.
        FileUtil.writeFile(TtsGlobals.ttsDir + "/record2.json", "left half-written");
        client.logEvent("TryVoice", "", 2);
        client.record("TryVoice", "", 2);
        JSONObject log = JsonRecords.readJson(TtsGlobals.ttsDir + "/record2.json");
        assertEquals(1, log.getInt("count"));
        assertEquals("TryVoice", log.getJSONObject("1").getString("operation"));
        assertEquals(2, log.getJSONObject("1").getInt("count"));
        FileUtil.writeFile(TtsGlobals.ttsDir + "/record3.json", "left half-written");
        // saveRecord over a file that is not JSON still leaves a readable record whose count is 1.
        JsonRecords.saveRecord(TtsGlobals.ttsDir + "/record3.json", log, "app", null, null, 1);
        assertEquals(1, JsonRecords.readJson(TtsGlobals.ttsDir + "/record3.json").getInt("count"));

        // The form is logged URL-decoded after the path, so the prefix below matches the posted
        // fields app, version_code and channel.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecommendClient fromScreen = new RecommendClient(activity);
        fromScreen.sendUserInfo(fromScreen.buildUserInfo());
        assertTrue(waitForRequest("POST speech.example /tts/userinfo app=com.quararex.tts.service&version_code=1&channel=quararex"));
    }

    @Test
    public void activationIsRefusedByTheServerAndTheBuiltInTablePassesItsOwn() {
        // The server answers /tts/permission with 403, so getPermissionInfo returns null; the
        // request must still reach the log.
        ActivationManager.syncActivateTable(host.app);
        assertNull(RecommendClient.getPermissionInfo());
        assertTrue(waitForRequest("GET speech.example /tts/permission?package=com.quararex.tts.service"));

        // Table rules shown by the checks below: an unknown package is refused, and a package
        // passes only if its entry's level is at most the one asked. A ranged entry needs a "_N"
        // suffix, where 5000 passes but 5001 and a non-number fail.
        assertFalse(ActivationManager.isPackageActivated("com.unknown.caller", TtsGlobals.integerOne));
        assertTrue(ActivationManager.isPackageActivated("com.quararex.TextReader", TtsGlobals.integerOne));
        assertTrue(ActivationManager.isPackageActivated("com.quararex.tts.service", TtsGlobals.integerZero));
        assertFalse("level 1 is not enough for level 0", ActivationManager.isPackageActivated("com.quararex.TextReader", TtsGlobals.integerZero));
        assertFalse("a ranged entry needs a protocol", ActivationManager.isPackageActivated("com.qidian.SingleReader.B", TtsGlobals.integerOne));
        assertTrue(ActivationManager.isPackageActivated("com.qidian.SingleReader.B_5000", TtsGlobals.integerOne));
        assertFalse(ActivationManager.isPackageActivated("com.qidian.SingleReader.B_5001", TtsGlobals.integerOne));
        assertFalse(ActivationManager.isPackageActivated("com.qidian.SingleReader.B_x", TtsGlobals.integerOne));
    }

    @Test
    public void aSavedTableIsReadBackWithItsRanges() {
        // The table is synced before and after saving, so the checks read back what
        // saveActivateTable stored. The ranged key passes 3 and refuses 10, and a built-in row
        // that was not saved is refused.
        ActivationManager.syncActivateTable(host.app);
        RecommendInfo info = new RecommendInfo();
        info.levels.put("com.quararex.tts.service", 0);
        info.levels.put("com.quararex.TextReader_#?3#?9", 1);
        ActivationManager.saveActivateTable(host.app, info);
        ActivationManager.syncActivateTable(host.app);

        assertTrue(ActivationManager.isPackageActivated("com.quararex.TextReader_3", TtsGlobals.integerOne));
        assertFalse(ActivationManager.isPackageActivated("com.quararex.TextReader_10", TtsGlobals.integerOne));
        assertFalse("rows not saved are gone", ActivationManager.isPackageActivated("com.duokan.reader", TtsGlobals.integerOne));
    }

    @Test
    public void checkUpdateCallsTheCallbackWithTheServersAnswer() throws Exception {
        // The callback may run on another thread; the one-slot queue hands the info back. poll
        // returns null after 10 s if the callback never runs, and then the next line fails.
        final BlockingQueue<RecommendInfo> answers = new ArrayBlockingQueue<RecommendInfo>(1);
        client.checkUpdate(new UpdateCallback() {
            @Override
            public void onUpdateAvailable(RecommendInfo info) {
                answers.add(info);
            }
        });
        RecommendInfo info = answers.poll(10, TimeUnit.SECONDS);
        assertEquals(2, info.version);
        assertEquals("http://speech.example/tts/ad.json", info.adUrl);
    }

    /**
     * Checks the log up to 100 times, 100 ms apart (about 10 s), and returns true on the first
     * line with the prefix; an interrupt ends the wait with false.
     */
    private static boolean waitForRequest(String start) {
        for (int i = 0; i < 100; i++) {
            for (String line : StubServer.requests()) {
                if (line.startsWith(start)) {
                    return true;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
