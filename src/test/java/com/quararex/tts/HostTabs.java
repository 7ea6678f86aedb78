package com.quararex.tts;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Tabs as a phone shows them. Robolectric's own shadows of TabHost, its TabSpec, TabActivity and
 * ActivityGroup keep tabs in lists and show nothing: the shadows here implement nothing there, so
 * the framework's own code runs. A tab's activity is started by LocalActivityManager, which
 * Robolectric cannot run; here the host creates it and hands its window to the tab.
 */
public final class HostTabs {
    private HostTabs() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(TabActivity.class)
    public static class Activity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(LocalActivityManager.class)
    public static class Activities {
        private final Map<String, ActivityController<? extends android.app.Activity>> started = new HashMap<String, ActivityController<? extends android.app.Activity>>();
        private String current = null;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // The tab being left is paused before the next one shows; reselecting the current tab
            // pauses nothing.
            if (current != null && !current.equals(id)) {
                started.get(current).pause();
            }
            ActivityController<? extends android.app.Activity> tab = started.get(id);
            // A tab's first visit runs its whole start-up up to resume, and later visits only
            // resume it. Tapping the tab already current leaves it untouched, so it is never
            // resumed twice.
            if (tab == null) {
                // The intent must name its component, as tab intents do; the activity class is
                // looked up by that name.
                tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent)
                        .create().start().postCreate(null).resume();
                started.put(id, tab);
            } else if (!id.equals(current)) {
                tab.resume();
            }
            current = id;
            return tab.get().getWindow();
        }

        @Implementation
        protected android.app.Activity getActivity(String id) {
            // An id never started gives null, and so does the null id before any tab has started.
            return started.containsKey(id) ? started.get(id).get() : null;
        }

        @Implementation
        protected android.app.Activity getCurrentActivity() {
            return getActivity(current);
        }
    }
}
