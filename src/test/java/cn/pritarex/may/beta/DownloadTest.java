/*
 * Drives AppUpdater's download path through the bridge against Robolectric's DownloadManager
 * shadow. Each test starts a download, then edits the shadow record's status, sizes and bytes and
 * calls tick so the plug-in's polling sees the change. Assertions read the queued requests, the
 * collected downloadProgress events, the saved preferences and each call's Outcome, which stays
 * empty until a tick lets polling settle it.
 */
package cn.pritarex.may.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

public class DownloadTest extends WebLayerTest {
    @Test
    public void downloadAndInstallEnqueuesIntoUpdatesAndSavesIt() {
        Outcome outcome = download(SHA256, 2, "1.2 beta/3");

        assertNull(outcome.code);
        assertEquals(1, downloads().getRequestCount());
        // The version name 1.2 beta/3 is expected in the file name as 1.2_beta_3, with the space
        // and slash turned into underscores, inside an updates folder of the external downloads
        // directory.
        File expected = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "updates/banyu-1.2_beta_3.apk");
        assertEquals(Uri.fromFile(expected), record(0).getDestination());
        // The download was started with the uppercase hash, so this lowercase query matches only
        // if the saved hash is compared without regard to case.
        assertTrue(pending(SHA256.toLowerCase(), 2).data.optBoolean("pending"));
    }

    @Test
    public void progressEventsReportBytesPercentAndSmoothedSpeed() {
        download(SHA256, 2, "2.0");
        ShadowDownloadManager.ShadowRequest record = record(0);
        record.setStatus(DownloadManager.STATUS_RUNNING);
        record.setTotalSize(1_000_000);
        // The tick at zero seconds gives a baseline event; the next two cover 512000 and then
        // 300000 new bytes in one second each, and 812000 of 1000000 bytes truncates to 81
        // percent.
        tick(0);
        record.setBytesSoFar(512_000);
        tick(1);
        record.setBytesSoFar(812_000);
        tick(1);

        assertEquals(3, events.size());
        JSObject progress = lastEvent();
        assertEquals(812_000, progress.optLong("bytesDownloaded"));
        assertEquals(1_000_000, progress.optLong("totalBytes"));
        assertEquals(81, progress.optInt("percent"));
        // (2 x 512000 + 300000) / 3
        assertEquals(441_333, progress.optLong("bytesPerSecond"));
        assertEquals("downloading", progress.optString("phase"));
    }

    @Test
    public void progressPhasesFollowTheRecord() {
        download(SHA256, 2, "2.0");
        ShadowDownloadManager.ShadowRequest record = record(0);
        record.setStatus(DownloadManager.STATUS_PENDING);
        // A total of -1, DownloadManager's value for an unknown size, must still give 0 percent.
        record.setTotalSize(-1);
        tick(0);
        assertEquals("pending", lastEvent().optString("phase"));
        assertEquals(0, lastEvent().optInt("percent"));

        record.setStatus(DownloadManager.STATUS_PAUSED);
        tick(1);
        assertEquals("paused", lastEvent().optString("phase"));
        // No pause reason was set on the record, so the reason is expected as unknown.
        assertEquals("unknown", lastEvent().optString("reason"));

        record.setStatus(DownloadManager.STATUS_RUNNING);
        record.setBytesSoFar(100);
        tick(1);
        assertEquals("downloading", lastEvent().optString("phase"));
        // The bytes stay at 100 from here: nine seconds without progress still read as
        // downloading, and the tenth turns the phase to waiting with a speed of 0.
        tick(9);
        assertEquals("downloading", lastEvent().optString("phase"));
        tick(1);
        assertEquals("waiting", lastEvent().optString("phase"));
        assertEquals(0, lastEvent().optLong("bytesPerSecond"));
    }

    @Test
    public void inputIsCheckedBeforeAnythingIsEnqueued() {
        // Each row breaks one rule: a plain http URL, an empty URL, a three-character hash and a
        // version code of 0; a missing versionCode below is rejected too, and none may reach the
        // DownloadManager.
        String[][] bad = {
                {"http://updates.example/app.apk", SHA256, "2"},
                {"", SHA256, "2"},
                {"https://updates.example/app.apk", "abc", "2"},
                {"https://updates.example/app.apk", SHA256, "0"},
        };
        for (String[] input : bad) {
            Outcome outcome = call("downloadAndInstall", new JSObject().put("url", input[0])
                    .put("sha256", input[1]).put("versionCode", Integer.parseInt(input[2])));
            assertEquals(input[0] + " " + input[1] + " " + input[2],
                    "INVALID_UPDATE_METADATA", outcome.code);
        }
        assertEquals("INVALID_UPDATE_METADATA", call("downloadAndInstall",
                new JSObject().put("url", "https://updates.example/app.apk")
                        .put("sha256", SHA256)).code);
        assertEquals(0, downloads().getRequestCount());

        download(SHA256, 2, "2.0");
        // A second call while the first is still unsettled is refused without enqueuing another
        // request.
        assertEquals("UPDATE_IN_PROGRESS", download(SHA256, 2, "2.0").code);
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void destroyedActivityStopsPollingAndANewOneResumesTheSavedDownload() {
        download(SHA256, 2, "2.0");
        tick(0);
        // Destroying the activity must stop the polling, so later ticks add no events.
        activity.pause().stop().destroy();
        int before = events.size();
        tick(3);
        assertEquals(before, events.size());

        // launch builds a new activity and bridge with another listener on the same events list;
        // the repeated call is expected to pick up the saved record instead of enqueuing again.
        launch();
        Outcome outcome = download(SHA256, 2, "2.0");
        tick(0);

        assertNull(outcome.code);
        assertEquals(1, downloads().getRequestCount());
        assertEquals(before + 1, events.size());
    }

    @Test
    public void getPendingDownloadMatchesAndDropsAGoneRecord() {
        download(SHA256, 2, "2.0");

        // Another version code or another hash answers not pending but leaves the saved download
        // in place.
        assertFalse(pending(SHA256, 3).data.optBoolean("pending", true));
        assertFalse(pending("cd".repeat(32), 2).data.optBoolean("pending", true));
        assertTrue(savedDownload());

        // Removing record 0 directly makes the next query find it gone and clear the saved entry.
        activity.get().getSystemService(DownloadManager.class).remove(0);
        assertFalse(pending(SHA256, 2).data.optBoolean("pending", true));
        assertFalse(savedDownload());
    }

    @Test
    public void cancelDownloadRemovesTheRecordAndRejectsTheRunningCall() {
        Outcome running = download(SHA256, 2, "2.0");
        tick(0);
        int before = events.size();

        // Cancelling rejects the earlier download call, removes its record and saved entry, and
        // stops further events.
        Outcome cancel = call("cancelDownload", new JSObject());
        tick(3);

        assertEquals("DOWNLOAD_CANCELLED", running.code);
        assertTrue(cancel.data.optBoolean("cancelled"));
        assertEquals(0, downloads().getRequestCount());
        assertFalse(savedDownload());
        assertEquals(before, events.size());
    }

    @Test
    public void aFailedRecordRejectsWithItsCodeAndDropsTheSavedDownload() {
        Outcome outcome = download(SHA256, 2, "2.0");
        record(0).setStatus(DownloadManager.STATUS_FAILED);
        tick(0);

        assertEquals("DOWNLOAD_FAILED", outcome.code);
        assertFalse(savedDownload());
    }

    @Test
    public void aVanishedRecordRejects() {
        Outcome outcome = download(SHA256, 2, "2.0");
        // A record that vanishes while the call waits gives a different code from a failed one.
        activity.get().getSystemService(DownloadManager.class).remove(0);
        tick(0);

        assertEquals("DOWNLOAD_STATE_UNAVAILABLE", outcome.code);
    }
}
