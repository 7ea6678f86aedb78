package com.quararex.tts.config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.quararex.tts.Host;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the screen tests share: opening the tab host, waiting for real threads, a finger's slide. */
final class Screens {
    private Screens() {
    }

    /**
     * The tab host opened as the launcher opens it, or on the tab the "type" extra names, on a day
     * when the daily update check has run already (UpdateTest covers it).
     */
    static TabActivity open(Host host, Integer type) throws Exception {
        // Setting "pre_time" to now marks today's update check as already run, so opening the tabs
        // starts none.
        host.app.getSharedPreferences("com.quararex.tts.service_preference", Context.MODE_PRIVATE).edit()
                .putLong("pre_time", System.currentTimeMillis()).commit();
        // Null opens through the launcher, which lands on the lab tab; otherwise the "type" extra
        // chooses the tab.
        if (type == null) {
            host.launch(host.launchIntent("TtsLauncher"));
        } else {
            host.launch(host.launchIntent("TtsConfig").putExtra("type", type));
        }
        return (TabActivity) host.top();
    }

    static Activity tab(TabActivity config, String tag) {
        return config.getLocalActivityManager().getActivity(tag);
    }

    /** Polls up to 10 s, running the main looper between polls. */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // 100 polls of 100 ms each make the 10 s limit.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so a last-moment success still
        // passes; a failure names what was awaited.
        assertTrue(what, done.call());
    }

    /** A touch that lifts at VALUE, as a finger puts the thumb there. */
    static void slide(SeekBar bar, int value) {
        // Maps the value onto the track between the paddings. For example, width 200, paddings of
        // 10, max 10 and value 4 give 10 + 180 × 4 / 10 = 82.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * value / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // The finger lifts at the same x 50 ms later, so the thumb ends on that value.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The resource the view's image came from: 0 for none, -1 for one decoded from a file. */
    static int image(ImageView view) {
        Drawable d = view.getDrawable();
        // A drawable not loaded from a resource reports -1 here.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /** Installs PKG as a phone would, with a launcher activity. */
    static void install(String pkg) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.versionCode = 3;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The launcher activity and its MAIN/LAUNCHER filter make the package resolve a launch
        // intent, as an installed app does.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    static Intent nextStarted() {
        // Each call takes the next started activity off the queue; it gives null when none is
        // left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
