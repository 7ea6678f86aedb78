package com.quararex.tts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.quararex.tts.utility.TtsGlobals;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

/**
 * The part of a phone that Robolectric leaves out: it carries out the activities and services that
 * the app starts, and creates a bound service on its first use, as Android would from the
 * manifest. Used by the start and by tests that go through several screens.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<Activity>();
    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();

    /**
     * Grants the permissions the manifest asks for and names the app's uid, as a phone does when
     * it installs the app, gives the phone its accelerometer and a mounted card with none of the
     * app's files on it (the app keeps their paths for the whole process), and answers binds to the
     * manifest's services.
     */
    public Host() throws Exception {
        PackageManager pm = app.getPackageManager();
        String[] asked = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        shadowOf(pm).setNameForUid(Process.myUid(), app.getPackageName());
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deleteTree(new File(TtsGlobals.appDir));
        for (ServiceInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            ComponentName component = new ComponentName(info.packageName, info.name);
            IBinder binder = new BindOnUse(component);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
            for (IntentFilter filter : shadowOf(pm).getIntentFiltersForService(component)) {
                for (Iterator<String> actions = filter.actionsIterator(); actions.hasNext();) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(actions.next()), component, binder);
                }
            }
        }
    }

    /** The first activity that the manifest declares as launcher, or the one named (short or full name). */
    public Intent launchIntent(String name) {
        Intent intent;
        if (name == null || name.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            name = firstActivityFor(intent);
        } else {
            intent = new Intent();
            if (name.indexOf('.') < 0) {
                name = "com.quararex.tts.config." + name;
            }
        }
        return intent.setComponent(new ComponentName(app.getPackageName(), name));
    }

    private static boolean appThreadRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().startsWith("com.quararex.")) {
                return true;
            }
        }
        return false;
    }

    private static boolean synthesizing() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("snda.in.ttslib.SynthesisTask")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** The first activity in the manifest whose filters take the intent. */
    private String firstActivityFor(Intent intent) {
        try {
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForActivity(new ComponentName(info.packageName, info.name))) {
                    if (filter.match(app.getContentResolver(), intent, false, "Host") >= 0) {
                        return info.name;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no activity for " + intent);
    }

    /** Creates the activity the intent names and runs it to the screen, then follows what it starts. */
    public Activity launch(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(componentClass(intent).asSubclass(Activity.class), intent).setup().get();
        activities.add(activity);
        follow();
        return activity;
    }

    /** Carries out the services and activities that have been started or stopped since the last call. */
    public void follow() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                service(componentClass(service).getName()).withIntent(service).startCommand(0, round + 1);
                continue;
            }
            Intent stopped = shadowOf(app).getNextStoppedService();
            if (stopped != null) {
                ServiceController<? extends Service> controller = services.remove(componentClass(stopped).getName());
                if (controller != null) {
                    controller.destroy();
                }
                continue;
            }
            for (Iterator<ServiceController<? extends Service>> running = services.values().iterator(); running.hasNext();) {
                ServiceController<? extends Service> controller = running.next();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    running.remove();
                    controller.destroy();
                }
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started == null) {
                for (Activity a : activities) {
                    started = shadowOf(a).getNextStartedActivity();
                    if (started != null) {
                        break;
                    }
                }
            }
            if (started == null || started.getComponent() == null) {
                return;
            }
            activities.add(Robolectric.buildActivity(componentClass(started).asSubclass(Activity.class), started).setup().get());
        }
    }

    /** The service of that class, created on first use. */
    public ServiceController<? extends Service> service(String className) throws Exception {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            services.put(className, controller);
        }
        return controller;
    }

    /**
     * Destroys the services the host created, as a phone does when it stops the app, once the app's
     * own threads (start-up, list and update threads) have ended, and lets the engine's synthesis
     * end; a test that creates a service calls this when it ends, so that nothing of it reaches the
     * next test.
     */
    public void stopServices() throws InterruptedException {
        for (int i = 0; i < 200 && appThreadRunning(); i++) {
            Thread.sleep(50);
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        for (int i = 0; i < 200 && synthesizing(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity in front: the last one created that has not finished. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /** Writes a PNG of the activity's window to target/screens/NAME.png. */
    public File screenshot(Activity activity, String name) throws Exception {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private Class<?> componentClass(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        return Class.forName(component.getClassName());
    }

    /** Handed to a bound caller; creates the service and binds to it when the caller first uses it. */
    private final class BindOnUse extends Binder {
        private final ComponentName component;
        private IBinder bound = null;

        BindOnUse(ComponentName component) {
            this.component = component;
        }

        private IBinder bound() {
            if (bound == null) {
                try {
                    bound = service(component.getClassName()).get().onBind(new Intent().setComponent(component));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return bound;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return bound().queryLocalInterface(descriptor);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return bound().transact(code, data, reply, flags);
        }
    }
}
