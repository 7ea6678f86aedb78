/*
 * Robolectric tests for the text-to-speech service as seen by a bound caller. bind() starts the
 * stub server and binds through the service action. It records every status broadcast sent under
 * the caller name into heard, then waits until the service has an install state. Tests queue
 * tasks, then poll until status broadcasts or the sample counters in HostAudio change. They check
 * order, stopping, pausing, settings, caller permission, play period, install failure, phone
 * calls, sensor events and the share notice. A few tests create the host first so preferences or
 * files can be prepared before bind() runs.
 */
package com.quararex.tts.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.quararex.tts.Host;
import com.quararex.tts.HostAudio;
import com.quararex.tts.config.TtsConfigMain;
import com.quararex.tts.utility.TtsGlobals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBinder;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {
    /**
     * Ten words, long enough that a second call can act while the first task is still being
     * spoken.
     */
    private static final String LONG = "one two three four five six seven eight nine ten";

    private Host host;
    private TtsService service;
    private ITtsService tts;
    /**
     * Copy-on-write, so statuses() can iterate while new broadcasts are being added.
     */
    private final List<Intent> heard = new CopyOnWriteArrayList<Intent>();

    /** Starts the service as a bound caller does, and waits until its engine is installed. */
    private void bind() throws Exception {
        StubServer.start(new File("stubs/data"));
        // Keeps a host a test created beforehand, so preferences or files prepared on it are seen
        // by the service.
        if (host == null) {
            host = new Host();
        }
        // Status broadcasts use the caller name as the action, and every task built by task() uses
        // this caller name.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("reader"));
        // A one-element array lets the anonymous connection hand the interface back to this
        // method.
        final ITtsService[] bound = new ITtsService[1];
        host.app.bindService(new Intent("com.quararex.tts.service.TtsService"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = TtsServiceStub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling runs onServiceConnected, so bound[0] is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        tts = bound[0];
        service = (TtsService) host.service(TtsService.class.getName()).get();
        // Install state 0 means the service is not ready yet; tests that expect a failed install
        // read the value reached afterwards.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return service.installState != 0;
            }
        });
    }

    @After
    public void stopTheService() throws Exception {
        if (host != null) {
            host.stopServices();
        }
    }

    /**
     * Sets extra to "x" plus the id, so a broadcast's extra can be matched to its task, for
     * example "x2" for task 2.
     */
    private static TtsTask task(long id, String text) {
        TtsTask task = new TtsTask();
        task.caller = "reader";
        task.id = id;
        task.extra = "x" + id;
        task.text = text;
        return task;
    }

    /**
     * Turns each broadcast into a type without its prefix plus the task id; for example,
     * Status_Speak_Begin for id 1 becomes "Speak_Begin 1".
     */
    private String statuses() {
        List<String> seen = new ArrayList<String>();
        for (Intent intent : heard) {
            seen.add(intent.getStringExtra("type").replace("Status_", "") + " " + intent.getLongExtra("id", 0));
        }
        return seen.toString();
    }

    /**
     * Polls for up to 300 × 50 ms, 15 seconds, idling the main looper on each round, and then
     * checks once more. On failure it reports the statuses so far and the install state, or -9
     * when no service was bound.
     */
    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out with " + statuses() + " installState " + (service == null ? -9 : service.installState), done.call());
    }

    private void waitForStatuses(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return heard.size() >= count;
            }
        });
    }

    /** Waits until the task being spoken is heard. */
    private void waitForSound() throws Exception {
        final int before = HostAudio.music.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HostAudio.music.get() > before;
            }
        });
    }

    /** Samples that reach the music stream while the task is spoken to its end. */
    private int samplesOf(long id, String text) throws Exception {
        int before = HostAudio.music.get();
        int count = heard.size();
        assertEquals(0, tts.speak(task(id, text)));
        // Waiting for two more statuses, begin and finish, means the whole task has been spoken
        // before the sample count is taken.
        waitForStatuses(count + 2);
        return HostAudio.music.get() - before;
    }

    @Test
    public void aBoundCallersTasksAreSpokenInOrder() throws Exception {
        bind();
        int music = HostAudio.music.get();
        assertEquals(0, tts.speak(task(1, "Good morning")));
        // The second task is routed to the ring stream, so both HostAudio counters must rise past
        // 10000.
        TtsTask ring = task(2, "Rain later");
        ring.ringChannel = true;
        assertEquals(0, tts.speak(ring));
        waitForStatuses(4);
        assertEquals("[Speak_Begin 1, Speak_Finish 1, Speak_Begin 2, Speak_Finish 2]", statuses());
        assertEquals("x2", heard.get(3).getStringExtra("extra"));
        assertTrue(HostAudio.music.get() - music > 10000);
        assertTrue(HostAudio.ring.get() > 10000);
    }

    @Test
    public void aCallerInAnotherProcessIsServedThroughTheProxy() throws Exception {
        bind();
        // Wraps the raw binder so calls go through the proxy path a caller in another process
        // would use.
        ITtsService remote = new TtsServiceProxy(tts.asBinder());
        assertNull("nothing is playing", remote.getCurrentTask());
        assertEquals(0, remote.setSpeed(1.5f));
        TtsTask ring = task(7, "far away");
        ring.ringChannel = true;
        // A ring-stream task with queue mode 1; the test waits until ring samples rise, then reads
        // it back as the current task.
        ring.queueMode = 1;
        int heardBefore = HostAudio.ring.get();
        assertEquals(0, remote.speak(ring));
        waitFor(() -> HostAudio.ring.get() > heardBefore);
        assertTrue(service.currentInfo.task.ringChannel);
        assertEquals("far away", service.currentInfo.task.text);
        assertEquals("x7", remote.getCurrentTask().extra);
        // Stopping the caller ends task 7 with a manual-stop status and no finish.
        assertEquals(0, remote.stop("reader"));
        waitForStatuses(2);
        assertEquals("[Speak_Begin 7, Stopped_Manually 7]", statuses());
    }

    @Test
    public void stopRemoveStopAllAndPauseEachTellTheCaller() throws Exception {
        bind();
        tts.speak(task(1, LONG));
        waitForSound();
        tts.speak(task(2, "queued"));
        // stop ends only the task being spoken; task 2, queued after it, still begins and
        // finishes.
        tts.stop("reader");
        waitForStatuses(4);
        assertEquals("[Speak_Begin 1, Stopped_Manually 1, Speak_Begin 2, Speak_Finish 2]", statuses());

        heard.clear();
        tts.pause();
        tts.speak(task(3, "waits"));
        // While paused, task 3 gets no status within half a second.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", statuses());
        // Task 3 is reported as stopped only after removeCaller is called, and it is first in the
        // list, before task 4 begins.
        tts.removeCaller("reader");
        tts.speak(task(4, LONG));
        tts.speak(task(5, "queued"));
        tts.resume();
        waitForSound();
        tts.stopAll();
        waitForStatuses(4);
        // stopAll reports the queued task 5 before task 4, which is being spoken.
        assertEquals("[Stopped_Manually 3, Speak_Begin 4, Stopped_Manually 5, Stopped_Manually 4]", statuses());
    }

    @Test
    public void settingsReachTheEngine() throws Exception {
        bind();
        int plain = samplesOf(1, "hello world");
        tts.setSpeed(1.5f);
        int fast = samplesOf(2, "hello world");
        tts.setSpeed(1.0f);
        tts.setTimbre(5, 5);
        int higher = samplesOf(3, "hello world");
        // Speed 1.5 must give fewer than 80% of the plain samples, and timbre 5,5 fewer than 90%.
        // For example, with 50000 plain samples, fast must be under 40000 and higher under 45000.
        assertTrue(plain + " " + fast, fast * 10 < plain * 8);
        assertTrue(plain + " " + higher, higher * 10 < plain * 9);
        assertEquals(0, tts.setTone(1.2f));
        assertEquals(0, tts.setEchoDecay(0.5f));
        assertEquals(0, tts.setEchoDelay(0.1f));
        assertEquals(0, tts.setEchoVolume(0.5f));
    }

    @Test
    public void savedSettingsApplyWhenTheServiceStarts() throws Exception {
        host = new Host();
        // A stored speed of 10 must already shorten the first task before any setSpeed call,
        // checked against the same text at speed 1.0.
        host.app.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE).edit().putInt("Speed", 10).commit();
        bind();
        int fast = samplesOf(1, "hello world");
        tts.setSpeed(1.0f);
        assertTrue(fast * 10 < samplesOf(2, "hello world") * 8);
    }

    @Test
    public void callersOutsideTheTableAreRefusedAndTheServerGrantsNothing() throws Exception {
        bind();
        // Calls from a package the service does not know are refused with -1, and activate also
        // fails after the service has asked the stub server for permission.
        shadowOf(host.app.getPackageManager()).setNameForUid(99999, "com.unknown.app");
        ShadowBinder.setCallingUid(99999);
        assertEquals(-1, tts.speak(task(1, "hello")));
        assertEquals(-1, tts.activate());
        assertTrue(StubServer.requests().toString().contains("/tts/permission?package=com.quararex.tts.service"));

        // This known package can activate and speak with queue mode 1, yet setSpeed returns -1 for
        // it.
        shadowOf(host.app.getPackageManager()).setNameForUid(99998, "com.quararex.TextReader");
        ShadowBinder.setCallingUid(99998);
        assertEquals(0, tts.activate());
        assertEquals(-1, tts.setSpeed(1.0f));
        TtsTask jump = task(2, "hello");
        jump.queueMode = 1;
        assertEquals(0, tts.speak(jump));
    }

    @Test
    public void speakingIsRefusedOutsideThePlayPeriod() throws Exception {
        bind();
        // A period setting of -1 makes speak return -2 for an outside caller, while a task whose
        // caller is the service's own name is accepted.
        host.app.getSharedPreferences("PlayPeriod.config", Context.MODE_PRIVATE).edit().putInt("PeriodSetting", -1).commit();
        assertEquals(-2, tts.speak(task(1, "hello")));
        TtsTask own = task(2, "hello");
        own.caller = "TtsService";
        assertEquals(0, tts.speak(own));
    }

    @Test
    public void aFailedInstallRefusesSpeaking() throws Exception {
        host = new Host();
        File appDir = new File(TtsGlobals.appDir);
        appDir.getParentFile().mkdirs();
        // A plain file now sits where the app directory should be. The test expects the service to
        // end up in install state 2 and refuse to speak with -3.
        assertTrue(appDir.createNewFile());
        bind();
        assertEquals(2, service.installState);
        assertEquals(-3, tts.speak(task(1, "hello")));
        // Removes the file so later tests start without it.
        appDir.delete();
    }

    @Test
    public void aPhoneCallStopsSpeakingUntilItEnds() throws Exception {
        bind();
        tts.speak(task(1, LONG));
        waitForSound();
        tts.speak(task(2, "after the call"));
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call stops task 1 with the phone status. The 500 ms wait shows task 2 does not
        // start while the call lasts.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitForStatuses(2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Speak_Begin 1, Stopped_By_Phone 1]", statuses());
        // Once the call goes idle, the queued task 2 is spoken in full.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitForStatuses(4);
        assertEquals("[Speak_Begin 1, Stopped_By_Phone 1, Speak_Begin 2, Speak_Finish 2]", statuses());
        host.stopServices();
        // After the services are stopped, a new call must not change the last status, which stays
        // at Speak_Finish.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("the destroyed service no longer hears calls", "Status_Speak_Finish", service.status);
    }

    @Test
    public void turningThePhoneFaceDownStopsAll() throws Exception {
        bind();
        tts.speak(task(1, LONG));
        tts.speak(task(2, "queued"));
        waitForSound();
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // An accelerometer reading of -9.8 on the z axis alone acts like stopAll: queued task 2 is
        // reported before task 1, which is being spoken.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, -9.8f}).build());
        waitForStatuses(3);
        assertEquals("[Speak_Begin 1, Stopped_Manually 2, Stopped_Manually 1]", statuses());
    }

    @Test
    public void theTenthSpeakPostsTheShareNoticeOnce() throws Exception {
        host = new Host();
        // Starting the counter at 8 makes the call for task 1 the ninth speak and the call for
        // task 2 the tenth.
        host.app.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE).edit().putInt("SpeakingTimes", 8).commit();
        bind();
        NotificationManager notices = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        tts.speak(task(1, "nine"));
        // The share notice is posted on the tenth speak, not on the ninth.
        assertEquals(0, shadowOf(notices).size());
        tts.speak(task(2, "ten"));
        Notification share = shadowOf(notices).getAllNotifications().get(0);
        assertEquals(host.app.getString(com.quararex.tts.service.R.string.share_guide), share.tickerText);
        // After the notice is cleared, the eleventh speak posts none, so it appears only once. The
        // share image file must also be non-empty.
        notices.cancelAll();
        tts.speak(task(3, "eleven"));
        assertEquals(0, shadowOf(notices).size());
        assertFalse(new File(TtsGlobals.shareImagePath).length() == 0);
    }

    @Test
    public void tryVoiceOnTheSettingsScreenSpeaks() throws Exception {
        StubServer.start(new File("stubs/data"));
        host = new Host();
        // Opens the config screen directly on the settings tab without bind(), so the service is
        // started by the screen itself.
        TabActivity config = (TabActivity) host.launch(host.launchIntent("TtsConfig"));
        TtsConfigMain settings = (TtsConfigMain) config.getLocalActivityManager().getActivity("TtsConfig");
        final Button tryVoice = (Button) settings.findViewById(R.id.try_voice);
        int before = HostAudio.music.get();
        tryVoice.performClick();
        // The button label changes to "Stop" while the sample plays and back to "Try voice" when
        // it ends. Each wait may take up to 15 seconds.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tryVoice.getText().toString().equals("Stop");
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tryVoice.getText().toString().equals("Try voice");
            }
        });
        // Music samples must have risen, so the sample actually reached the music stream.
        assertTrue(HostAudio.music.get() > before);
    }
}
