/*
 * Drives the recommendation SDK as the app uses it, under Robolectric, with StubServer serving
 * files from stubs/data and logging each request as a line. Each test starts from reset SDK
 * singletons and caches and a plain caller activity. openScreen calls RecommendAPI.init and
 * openRecommendActivity, and Host.follow builds the screen that was started. openList and
 * openDetail go further by waiting for the list and clicking a row. The SDK's tasks run on real
 * threads, so every check polls through waitFor, which idles the main looper between tries.
 * Request checks read only the log lines added since requestsBefore.
 */
package com.quararex.recommend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.a.a.TaskManager;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.listview.DownloadItemListAdapter;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.task.AsyncImageLoader;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;
import com.quararex.tts.Host;
import com.quararex.tts.service.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The recommendation SDK as the app joins it: RecommendAPI from a screen of the app, then the SDK's
 * own screens and tasks against the stand-in server (stubs/data).
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendSdkTest {
    /**
     * Reference copy of the file the server hands out for notes.apk. Downloads are compared with
     * it byte for byte, or by length when a download stops part way.
     */
    private static final File APK = new File("stubs/data/res.appstore.example/apk/notes.apk");

    /**
     * A fresh, empty folder for each test. Restarting StubServer on it leaves nothing to serve,
     * which the failure tests use to make the list or the APK fetch fail.
     */
    @Rule
    public TemporaryFolder empty = new TemporaryFolder();

    private Host host;
    private Activity caller;
    /**
     * Size of StubServer's request log when the test started. request() and the refused-init check
     * read only the lines after it, so earlier tests' traffic never matches.
     */
    private int requestsBefore;

    @Before
    public void start() throws Exception {
        // Started before each test, so every test begins on the stubs/data content even if an
        // earlier test switched the server to the empty folder.
        StubServer.start(new File("stubs/data"));
        requestsBefore = StubServer.requests().size();
        // Host grants the manifest's permissions and mounts external storage, which the download
        // tests write to.
        host = new Host();
        // A new process: the SDK's singletons and caches start empty, as on a phone.
        field(DataCenter.class, "dataCenter").set(null, null);
        // Clears the activities' static instances so each test sees only the screens it opens;
        // aDownloadCallback reads mInstance afterwards.
        field(AppListActivity.class, "mInstance").set(null, null);
        field(AppDetailActivity.class, "mInstance").set(null, null);
        ((Map<?, ?>) field(AsyncImageLoader.class, "bmpCache").get(null)).clear();
        ((List<?>) field(AsyncImageLoader.class, "loadingTask").get(null)).clear();
        // Without this, an init from an earlier test would still count, and
        // aRefusedInitOpensNothing could not show a refused init opening nothing.
        RecommendAPI.bInit = false;
        // A plain activity acting as the app's screen. Adding it to host.activities lets follow()
        // find the activities it starts and lets top() fall back to it.
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        host.activities.add(caller);
    }

    @After
    public void release() {
        // Releases a held server so a request still waiting from the pause test can end and does
        // not block the next test.
        StubServer.hold(false);
        RecommendAPI.close();
    }

    @Test
    public void initWithTheAppsIdAndChannelThenOpenShowsTheListFromTheServer() throws Exception {
        ListView list = openList();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Notes", text(row(list, 0), R.id.app_name));
        assertEquals("Weather", text(row(list, 1), R.id.app_name));
        assertEquals("下载", text(row(list, 0), R.id.app_download));
        // The trailing "?" makes the match require a query string, which the assertions below
        // search.
        String request = request("GET r.appstore.example /api/toplistupdatelist?");
        assertTrue(request, request.contains("appid=tts001"));
        // the channel "quararex", 3DES-encoded as the protocol has it (openssl enc -des-ede3)
        assertTrue(request, request.contains("channelid=1C006894A5EF7BECFB8065E7FBB18831"));
    }

    @Test
    public void aRowOpensTheDetailWithItsScreenshots() throws Exception {
        // The detail screen is reached by clicking row 0 of the list, so this also checks that the
        // row carries its app through to the detail.
        AppDetailActivity detail = openDetail(0);
        assertEquals("Notes", text(detail.getWindow().getDecorView(), R.id.titleNameView));
        assertEquals("Example Apps", text(detail.getWindow().getDecorView(), R.id.appauthorTextView));
        final Gallery gallery = (Gallery) detail.findViewById(R.id.gallery);
        assertEquals(2, gallery.getAdapter().getCount());
        // The screenshots load on background threads; the Gallery's image views are found by their
        // URL tag, and each must have a drawable.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ImageView first = (ImageView) gallery.findViewWithTag("http://images.example/screens/notes_1.png");
                ImageView second = (ImageView) gallery.findViewWithTag("http://images.example/screens/notes_2.png");
                return first != null && first.getDrawable() != null && second != null && second.getDrawable() != null;
            }
        });
        // request() throws if the image was never fetched, so the bitmaps came from the server and
        // not from the bmpCache cleared in start().
        request("GET images.example /screens/notes_1.png");
        request("GET images.example /screens/notes_2.png");
    }

    @Test
    public void downloadFetchesTheApkWithAProgressNotificationThenOffersToInstallIt() throws Exception {
        AppDetailActivity detail = openDetail(0);
        detail.findViewById(R.id.downloadButton).performClick();
        final File apk = new File(Environment.getExternalStorageDirectory(), "snda/rmd/apk/notes.apk");
        // Status 2 is the state the tests wait for before they compare the whole file with APK.
        final DownloadInfo info = waitForDownload("1001", 2);
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(apk.toPath()));
        assertTrue(request("GET res.appstore.example /apk/notes.apk?").contains("appreco=1001&status=install"));

        // The notification is posted under the download's nCookie, the same id TaskManager uses
        // for the task in the next test.
        Notification notification = shadowOf(notificationManager()).getNotification(info.nCookie);
        assertEquals("正在下载Notes", notification.tickerText.toString());
        assertEquals(R.layout.sdw_recommend_notification, notification.contentView.getLayoutId());
        assertIsInstaller(shadowOf(notification.contentIntent).getSavedIntent(), apk);
        // When the download ends, the SDK itself starts the installer for the same file the
        // notification points to.
        assertIsInstaller(nextStartedActivity(), apk);
    }

    @Test
    public void theNotificationOpensTheDownloadManagerWhereADownloadIsPausedResumedInstalledAndDeleted() throws Exception {
        AppDetailActivity detail = openDetail(0);
        // While the server is held, the download stays at status 0 long enough to be paused from
        // the manager's list.
        StubServer.hold(true);
        detail.findViewById(R.id.downloadButton).performClick();
        final DownloadInfo info = waitForDownload("1001", 0);
        Notification running = shadowOf(notificationManager()).getNotification(info.nCookie);
        // Sending the content intent starts the manager from the app context, and follow() builds
        // it.
        running.contentIntent.send();
        host.follow();
        DownloadActivity manager = (DownloadActivity) host.top();
        ListView list = find(manager.getWindow().getDecorView(), ListView.class);
        File apk = new File(info.strLocalPath);

        // The first click on a running row pauses it (status 1). After the server is released, the
        // test waits until TaskManager drops the task, so the length check sees a file that is no
        // longer being written.
        click(list, 0);
        assertEquals("paused", 1, info.nStatus);
        StubServer.hold(false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TaskManager.getInstance().getTask(info.nCookie) == null;
            }
        });
        assertTrue("stopped part way", apk.length() < APK.length());

        // The second click resumes. The installer it starts once the file is complete is drained,
        // so the third click's intent is the one checked.
        click(list, 0);
        waitForDownload("1001", 2);
        assertEquals("resumed", APK.length(), apk.length());
        nextStartedActivity();

        click(list, 0);
        assertIsInstaller(nextStartedActivity(), apk);

        // Choosing the context item with id 4 on row 0 is expected to remove the file, the row and
        // the notification.
        manager.onContextItemSelected(contextItem(4, list, 0));
        assertFalse(apk.exists());
        assertEquals(0, list.getAdapter().getCount());
        assertNull(shadowOf(notificationManager()).getNotification(info.nCookie));
    }

    @Test
    public void thePushedNotificationIsPostedWhenTheServerHasOne() throws Exception {
        openList();
        // The pushed notification is posted under id 0 once the query answer arrives on a
        // background thread.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(notificationManager()).getNotification(0) != null;
            }
        });
        Notification pushed = shadowOf(notificationManager()).getNotification(0);
        assertEquals("系统通知", pushed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新应用：Notes，朗读你的笔记", pushed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Uri.parse("http://r.appstore.example/app/1001"), shadowOf(pushed.contentIntent).getSavedIntent().getData());
        // timestamp=0 in the first query; the server's answer is then written to nt.rc for the
        // next one.
        assertTrue(request("POST r.appstore.example /api/queryNotify").contains("timestamp=0"));
        assertEquals("the server's timestamp is kept for the next query", "1348732800000", MiscUtil.readFile("nt.rc"));
    }

    @Test
    public void statisticsAndAppInfoReachTheServer() throws Exception {
        // The SDK was opened on this phone before, and counted an event then.
        host.app.getSharedPreferences("recommend_pref", 0).edit().putString("first_open", "1").commit();
        // Counts an event before the list opens, so the open has a stored count to upload.
        StatAgent.onEvent(host.app, "click_download", "1002");
        openList();
        // The trailing space ends the prefix at the path, so only a request for exactly
        // /api/uploadlog matches.
        assertTrue(waitForRequest("POST r.appstore.example /api/uploadlog ").contains("click_download-1002\":1"));
        assertTrue(waitForRequest("POST r.appstore.example /api/uploadappinfo ").contains("\"brand\":"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the counts the server has are taken off, and the week's upload is noted
                return host.app.getSharedPreferences("recommend_stat_prefs", 0).getAll().toString().indexOf("click_download") < 0
                        && MiscUtil.readFile("tj.rc") != null;
            }
        });
    }

    @Test
    public void aRefusedInitOpensNothing() throws Exception {
        // A blank app id and a null channel are each refused.
        assertFalse(RecommendAPI.init(caller, " ", "quararex"));
        assertFalse(RecommendAPI.init(caller, "tts001", null));
        // After a refused init, the open returns false, shows a toast and starts no screen, so
        // top() is still the caller.
        assertFalse(RecommendAPI.openRecommendActivity(caller));
        host.follow();
        assertEquals(caller, host.top());
        assertEquals("init failed", ShadowToast.getTextOfLatestToast());
        // The spaces around the host name match the host field of a log line, so no list, stat or
        // notify task reached that host.
        for (String line : StubServer.requests().subList(requestsBefore, StubServer.requests().size())) {
            assertFalse("no task ran: " + line, line.contains(" r.appstore.example "));
        }
    }

    @Test
    public void aFailedListShowsTheErrorAndTheNextOpenFetchesAgain() throws Exception {
        // With nothing to serve, the list fetch fails, and the loading text shows the error while
        // the list stays hidden.
        StubServer.start(empty.getRoot());
        final AppListActivity failed = (AppListActivity) openScreen();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(failed.getWindow().getDecorView(), R.id.loadingTextView).equals("文件不存在");
            }
        });
        assertEquals(View.GONE, failed.findViewById(R.id.app_list).getVisibility());

        StubServer.start(new File("stubs/data"));
        // finish() marks the failed screen as finishing, so top() can never return it again.
        failed.finish();
        // A second open fetches again rather than keeping the failure and shows both apps.
        assertEquals(2, openList().getAdapter().getCount());
    }

    @Test
    public void aDownloadThatFailsSaysSoAndOneAlreadyThereIsOfferedWithoutFetchingIt() throws Exception {
        AppDetailActivity detail = openDetail(0);
        // The detail was loaded from stubs/data; switching only now makes just the APK fetch fail.
        StubServer.start(empty.getRoot());
        detail.findViewById(R.id.downloadButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Notes下载失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        Notification failed = null;
        // Keeps the last notification titled notes.apk, so an earlier one with that title is
        // overridden.
        for (Notification posted : shadowOf(notificationManager()).getAllNotifications()) {
            failed = "notes.apk".equals(posted.extras.getString(Notification.EXTRA_TITLE)) ? posted : failed;
        }
        assertEquals("文件不存在", failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(DownloadActivity.class.getName(), shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());

        StubServer.start(new File("stubs/data"));
        detail.findViewById(R.id.downloadButton).performClick();
        // The same button now succeeds, and the installer it starts is drained.
        File apk = new File(waitForDownload("1001", 2).strLocalPath);
        nextStartedActivity();
        long written = apk.lastModified();
        // The pause gives a rewrite of the file a different modification time, so the equality
        // below shows it was not fetched again.
        Thread.sleep(20);
        detail.findViewById(R.id.downloadButton).performClick();
        assertIsInstaller(nextStartedActivity(), apk);
        assertEquals("not written again", written, apk.lastModified());
    }

    @Test
    public void aDownloadCallbackWithoutAnErrorCodeSaysTheDownloadFailed() throws Exception {
        AppDetailActivity detail = openDetail(0);
        // A callback map like the SDK's, with a task type and app key but no error code.
        Map callback = new java.util.HashMap();
        callback.put("tasktype", 104);
        callback.put("appkey", "1001");
        detail.doCallBack(callback);
        // The toast is posted to the main looper, so it is idled before reading.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Notes下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // Clears the first toast, so the list screen's assertion cannot pass on the detail's
        // toast.
        ShadowToast.reset();
        ((AppListActivity) field(AppListActivity.class, "mInstance").get(null)).doCallBack(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Notes下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAppInstalledWhileTheListIsOpenShowsAsInstalledAndMovesDown() throws Exception {
        ListView list = openList();
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionCode = 3;
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        // Installs the package in the shadow package manager and then broadcasts
        // ACTION_PACKAGE_ADDED, as Android does after an install.
        shadowOf(host.app.getPackageManager()).installPackage(notes);
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Weather", text(row(list, 0), R.id.app_name));
        assertEquals("Notes", text(row(list, 1), R.id.app_name));
        assertEquals("已安装", text(row(list, 1), R.id.app_download));
    }

    @Test
    public void aWriteToTheDatabaseReportsItsSuccess() throws Exception {
        openList();
        // Row 0 was already stored by the list load, so this write takes the update path. The two
        // download writes that follow use the same key: the first inserts, the second updates.
        assertTrue("update", DataCenter.getInstance().getDB().addAppInfo(DataCenter.getInstance().listAppInfo.getAt(0)));
        DownloadInfo info = new DownloadInfo();
        info.strAppKey = "1001";
        info.strFileTitle = "Notes";
        info.strFileName = "notes.apk";
        assertTrue("insert", DataCenter.getInstance().getDB().addDownloadInfo(info));
        assertTrue("update", DataCenter.getInstance().getDB().addDownloadInfo(info));
    }

    @Test
    public void aResumedDownloadOfAnAppNoLongerListedStillRuns() throws Exception {
        openList();
        File apk = new File(Settings.getAppDownloadPath(host.app), "notes.apk");
        apk.getParentFile().mkdirs();
        // Leaves the first 100 bytes of the real APK at the path, as a download stopped part way
        // would.
        Files.write(apk.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(APK.toPath()), 100));
        DownloadAppFileTask task = new DownloadAppFileTask(host.app, null);
        task.setUrl("http://res.appstore.example/apk/notes.apk");
        task.setSavePath(Settings.getAppDownloadPath(host.app));
        task.setContinue(true);
        // App key 9999 is not in the list the server sent.
        task.setAppKey("9999", "Gone");
        TaskManager.run(task, null, false);
        // The download's entry is created under that key all the same, and the file must end up
        // equal to APK.
        assertEquals("notes.apk", waitForDownload("9999", 2).strFileName);
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void anImageCutOffMidwayIsNotKeptAsTheImage() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the one connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try (Socket socket = server.accept()) {
                    socket.setSoLinger(true, 0); // the connection drops: a reset, not an end
                    // The header promises 5000 bytes but only 2000 zero chars follow. ISO-8859-1
                    // turns each char into one byte, so exactly 2000 body bytes are sent.
                    socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: 5000\r\n\r\n"
                            + new String(new char[2000])).getBytes("ISO-8859-1"));
                    // Holds the socket open briefly before the lingered close resets it.
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            }
        }.start();
        final List<String> loaded = new java.util.ArrayList<String>();
        // Nothing is cached for the URL, so loadImage returns null and reports later through the
        // callback.
        assertNull(AsyncImageLoader.loadImage(host.app, "http://127.0.0.1:" + server.getLocalPort() + "/cut.png",
                new AsyncImageLoader.Callback() {
                    public void imageLoaded(android.graphics.Bitmap bitmap, String url) {
                        loaded.add(url);
                    }
                }));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The callback is expected once, after the failed read.
                return loaded.size() == 1;
            }
        });
        server.close();
        // The partial data must not be left in the image folder under the URL's file name.
        assertFalse(new File(Settings.getAppImagePath(host.app), "cut.png").exists());
    }

    @Test
    public void aDownloadOfUnknownSizeShowsInTheManagerWhichStopsRefreshingWhenClosed() throws Exception {
        openList();
        DownloadInfo queued = new DownloadInfo();
        queued.strAppKey = "1001";
        queued.strFileName = "notes.apk";
        // Queued straight into the download list with no size set, so the percentage has no total
        // to divide by.
        DataCenter.getInstance().listDownload.addDownloadInfo(queued);
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        ListView list = find(controller.get().getWindow().getDecorView(), ListView.class);
        assertEquals("0%", text(row(list, 0), DownloadItemListAdapter.LISTVIEWITEM_PERCENT));

        // A result map holding only the app key, with no error code.
        controller.get().processDownloadApkFile(new java.util.HashMap<String, Object>(java.util.Collections.singletonMap("appkey", "1001")));
        assertEquals("a result without an error code is a failure", 3, queued.nStatus);

        // Read by reflection to check that the periodic refresh is posted while the manager is
        // open.
        Handler handler = (Handler) field(DownloadActivity.class, "uiHandler").get(controller.get());
        Runnable refresh = (Runnable) field(DownloadActivity.class, "refreshTask").get(controller.get());
        assertTrue(handler.hasCallbacks(refresh));
        // Running the lifecycle to destroy must remove the posted refresh.
        controller.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(refresh));
    }

    // --- the app's side and the host's

    /** The app's screen sets the SDK up with the id and channel of its manifest and opens the list. */
    private Activity openScreen() throws Exception {
        // Read from the manifest's meta-data, as the app does.
        String appId = com.quararex.a.d.PackageUtil.getMetaData(caller, "RECOMMEND_APPID");
        String channel = com.quararex.a.d.PackageUtil.getMetaData(caller, "APPLICATION_CHANNEL");
        assertTrue(RecommendAPI.init(caller, appId, channel));
        RecommendAPI.setFromPos(caller, 0);
        assertTrue(RecommendAPI.openRecommendActivity(caller));
        // Builds the screen the open started, so top() returns it.
        host.follow();
        return host.top();
    }

    /**
     * The list stays hidden until the background fetch fills it, so visibility is the sign it has
     * loaded.
     */
    private ListView openList() throws Exception {
        final ListView list = (ListView) openScreen().findViewById(R.id.app_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getVisibility() == View.VISIBLE;
            }
        });
        return list;
    }

    private AppDetailActivity openDetail(int position) throws Exception {
        click(openList(), position);
        host.follow();
        return (AppDetailActivity) host.top();
    }

    /**
     * Clicks with a freshly built row view, then idles so work the click posts, such as starting
     * an activity, runs.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a new view from the adapter on each call, so it reflects the adapter's data at that
     * moment.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth first, in child order; returns the first match or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The menu info carries the row's view, with both the position and the id set to position.
     */
    private static MenuItem contextItem(int id, final ListView list, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row(list, position), position, position);
            }
        };
    }

    /**
     * Opens private fields. Static ones are read and written with a null instance.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Polls up to 200 times, sleeping 20 ms only while nothing has started (about 4 s in all).
     * Each call takes the intent off the queue.
     */
    private Intent nextStartedActivity() throws Exception {
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(host.app).getNextStartedActivity();
            Thread.sleep(started == null ? 20 : 0);
        }
        assertNotNull("an activity was started", started);
        return started;
    }

    private static void assertIsInstaller(Intent intent, File apk) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Uri.fromFile(apk), intent.getData());
    }

    /**
     * Looks the entry up again after the wait and returns that lookup.
     */
    private static DownloadInfo waitForDownload(final String appKey, final int status) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                DownloadInfo info = DataCenter.getInstance().listDownload.getDownloadInfo(appKey);
                return info != null && info.nStatus == status;
            }
        });
        return DataCenter.getInstance().listDownload.getDownloadInfo(appKey);
    }

    /**
     * Returns the first logged line, since requestsBefore, that starts with the prefix. The error
     * lists those lines.
     */
    private String request(String start) {
        List<String> requests = StubServer.requests();
        for (String line : requests.subList(requestsBefore, requests.size())) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        throw new AssertionError("no request " + start + " in " + requests.subList(requestsBefore, requests.size()));
    }

    /**
     * Polls request(), treating its AssertionError as "not yet".
     */
    private String waitForRequest(final String start) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    request(start);
                    return true;
                } catch (AssertionError e) {
                    return false;
                }
            }
        });
        return request(start);
    }

    /** Runs the main looper until the condition holds (10 s at most): background threads are real. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 tries with a 20 ms sleep after each failed check gives the 10 s limit.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
