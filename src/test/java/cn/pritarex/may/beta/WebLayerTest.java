/*
 * Shared setup for the plug-in tests: launch builds MainActivity from the real launch intent
 * before each test and subscribes the events list to downloadProgress. The helpers build call
 * data, send calls through the bridge and read the DownloadManager shadow and the saved
 * preferences. Subclasses move time with tick, since polling only runs as the main looper is
 * idled.
 */
package cn.pritarex.may.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its launch intent and calls AppUpdater through the bridge, as the web
 * layer does; the phone's DownloadManager is Robolectric's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebLayerTest {
    /**
     * Uppercase hex, 64 characters long, so it also exercises case handling against lowercase
     * queries.
     */
    static final String SHA256 = "AB".repeat(32);

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept across relaunches: launch adds a listener on each new bridge, so events from an old and
     * a new activity land in the same list.
     */
    final List<JSObject> events = new ArrayList<>();
    ActivityController<MainActivity> activity;

    @Before
    public void launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity.get().getBridge().addListener("AppUpdater", "downloadProgress", events::add);
    }

    /**
     * The Outcome is returned at once; it stays empty until the plug-in resolves or rejects, which
     * for a download happens on a later tick.
     */
    Outcome call(String method, JSObject data) {
        Outcome outcome = new Outcome();
        activity.get().getBridge().callPluginMethod("AppUpdater", method, data, outcome);
        return outcome;
    }

    static JSObject update(String sha256, int versionCode, String versionName) {
        return new JSObject()
                .put("url", "https://updates.example/app.apk")
                .put("sha256", sha256)
                .put("versionCode", versionCode)
                .put("versionName", versionName);
    }

    Outcome download(String sha256, int versionCode, String versionName) {
        return call("downloadAndInstall", update(sha256, versionCode, versionName));
    }

    Outcome pending(String sha256, int versionCode) {
        return call("getPendingDownload",
                new JSObject().put("sha256", sha256).put("versionCode", versionCode));
    }

    ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * The tests address records by id from 0 in enqueue order.
     */
    ShadowDownloadManager.ShadowRequest record(long id) {
        return shadowOf(downloads().getRequest(id));
    }

    /**
     * Any entry in the plug-in's preferences file counts as a saved download.
     */
    boolean savedDownload() {
        return !app.getSharedPreferences("banyu_app_updater", Context.MODE_PRIVATE).getAll().isEmpty();
    }

    JSObject lastEvent() {
        return events.get(events.size() - 1);
    }

    /**
     * idleFor moves the looper clock forward and runs every task due by then, so tick(0) runs only
     * what is due now.
     */
    static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The outcome of one call: data once resolved, the code once rejected.
     */
    static class Outcome implements PluginCall.Listener {
        JSObject data;
        String code;

        @Override
        public void resolved(JSObject data) {
            this.data = data;
        }

        @Override
        public void rejected(String message, String code, Exception exception) {
            this.code = code;
        }
    }
}
