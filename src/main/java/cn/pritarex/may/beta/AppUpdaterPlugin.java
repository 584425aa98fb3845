/*
 * Downloads an APK update through the system DownloadManager, checks it, and hands it to the
 * Android package installer as a Capacitor plugin. downloadAndInstall validates the request and
 * either reattaches a download saved in shared preferences or enqueues a new one. It then holds
 * the call in pendingCall while a main-looper Handler polls the download once a second and emits
 * downloadProgress events. When the download succeeds, a single worker thread checks the file's
 * SHA-256, package name, version code and signing certificate under a 60-second timeout, and posts
 * back to open the installer or reject the call.
 */
package cn.pritarex.may.beta;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {
    /**
     * Preferences file for the single saved download record; the four keys below are written
     * together by persistDownload and wiped together by clearPersistedDownload.
     */
    private static final String PREFS_NAME = "banyu_app_updater";
    private static final String PREF_DOWNLOAD_ID = "download_id";
    private static final String PREF_SHA256 = "sha256";
    private static final String PREF_VERSION_CODE = "version_code";
    private static final String PREF_FILE_NAME = "file_name";
    /**
     * Poll interval; reportDownloadProgress re-posts itself with this delay until the call ends or
     * verification starts.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000L;
    /**
     * Time allowed between the start of verification and the installer opening; if
     * verificationTimeout runs first, the call is rejected with VERIFICATION_TIMEOUT.
     */
    private static final long VERIFICATION_TIMEOUT_MS = 60_000L;
    /**
     * If a running download's byte count has not grown for this long, progressPhase reports
     * "waiting" instead of "downloading".
     */
    private static final long STALL_NOTICE_MS = 10_000L;

    /**
     * One worker thread keeps hashing and archive parsing off the main looper; its outcome is
     * posted back through progressHandler, so the call is resolved or rejected on the main looper.
     */
    private final ExecutorService verifier = Executors.newSingleThreadExecutor();
    /**
     * Polling, the verification timeout and the post-verification steps all run on this
     * main-looper Handler, one after another.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressReporter = this::reportDownloadProgress;
    private final Runnable verificationTimeout = () -> rejectPending(
            "APK verification timed out.",
            "VERIFICATION_TIMEOUT",
            null
    );
    /**
     * The JavaScript call waiting for the outcome of downloadAndInstall; while non-null, a second
     * downloadAndInstall is rejected with UPDATE_IN_PROGRESS.
     */
    private PluginCall pendingCall;
    private File targetFile;
    private String expectedSha256;
    private long expectedVersionCode;
    /**
     * -1 means no download is tracked; set from enqueue or from the saved record on reattach.
     */
    private long activeDownloadId = -1;
    /**
     * Read after verification to decide whether a missing install permission also opens the system
     * settings screen.
     */
    private boolean promptForInstallPermission;
    /**
     * Set when verification begins so it runs only once per call and so the poller stops
     * re-posting itself.
     */
    private boolean verificationStarted;

    /**
     * Polling state for the speed estimate and stall detection: bytes and time at the previous
     * poll, time bytes last grew, smoothed speed, and consecutive query failures; all reset by
     * resetProgressTracking.
     */
    private long lastProgressBytes;
    private long lastProgressTimeMs;
    private long lastByteChangeTimeMs;
    private long smoothedSpeed;
    private int queryFailureCount;

    @PluginMethod
    public void getPendingDownload(PluginCall call) {
        String expectedSha = call.getString("sha256");
        Integer expectedCode = call.getInt("versionCode");
        SharedPreferences prefs = preferences();

        long id = prefs.getLong(PREF_DOWNLOAD_ID, -1);
        // All three saved values must match the request. The checksum match ignores case. A missing
        // id defaults to -1, which fails the id >= 0 test, so it never matches.
        boolean metadataMatches = id >= 0
                && expectedCode != null
                && expectedCode.longValue() == prefs.getLong(PREF_VERSION_CODE, -1)
                && expectedSha != null
                && expectedSha.equalsIgnoreCase(prefs.getString(PREF_SHA256, ""));
        // downloadExists treats a failed entry as absent, so a failed download for the same
        // version reports pending false and its saved record is wiped on the next line.
        boolean exists = metadataMatches && downloadExists(id);
        if (metadataMatches && !exists) clearPersistedDownload();

        JSObject result = new JSObject();
        result.put("pending", exists);
        call.resolve(result);
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        long id = activeDownloadId >= 0 ? activeDownloadId : preferences().getLong(PREF_DOWNLOAD_ID, -1);
        if (id >= 0) downloadManager().remove(id);

        // Captured before clearPending nulls the field; clearPending also stops polling and the
        // timeout and wipes the saved record.
        PluginCall pending = pendingCall;
        clearPending();
        if (pending != null) {
            pending.reject("Update download cancelled.", "DOWNLOAD_CANCELLED");
        }
        JSObject result = new JSObject();
        result.put("cancelled", id >= 0);
        call.resolve(result);
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        if (pendingCall != null) {
            call.reject("An update download is already running.", "UPDATE_IN_PROGRESS");
            return;
        }
        String url = call.getString("url");
        String sha256 = call.getString("sha256");
        Integer versionCode = call.getInt("versionCode");
        String versionName = call.getString("versionName", "update");
        // The option defaults to true when absent, and Boolean.TRUE.equals turns an explicit null
        // into false.
        promptForInstallPermission = Boolean.TRUE.equals(
                call.getBoolean("promptForPermission", true)
        );

        if (url == null || !url.startsWith("https://")) {
            call.reject("APK download URL must use HTTPS.", "INVALID_UPDATE_METADATA");
            return;
        }
        // The checksum must be exactly 64 hex digits and the version code at least 1; a 63-digit
        // checksum or versionCode 0 is rejected.
        if (
                sha256 == null ||
                        !sha256.matches("[0-9a-fA-F]{64}") ||
                        versionCode == null ||
                        versionCode < 1
        ) {
            call.reject("APK checksum or version is invalid.", "INVALID_UPDATE_METADATA");
            return;
        }

        File downloadsDir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir == null) {
            call.reject(
                    "External downloads directory is unavailable.",
                    "DOWNLOAD_DIRECTORY_UNAVAILABLE"
            );
            return;
        }
        // Same folder as the DownloadManager destination below ("updates/" plus the file name), so
        // targetFile names the exact file DownloadManager writes.
        File updatesDir = new File(downloadsDir, "updates");
        if (!updatesDir.exists() && !updatesDir.mkdirs()) {
            call.reject("Could not prepare the update directory.", "DOWNLOAD_DIRECTORY_UNAVAILABLE");
            return;
        }

        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so the name cannot add path separators; "1.2 beta/x" becomes "1.2_beta_x".
        String safeVersionName = versionName.replaceAll("[^0-9A-Za-z._-]", "_");
        targetFile = new File(updatesDir, "banyu-" + safeVersionName + ".apk");
        // Stored lowercased to match the lowercase hex that sha256() produces, though comparisons
        // also ignore case.
        expectedSha256 = sha256.toLowerCase(Locale.ROOT);
        expectedVersionCode = versionCode;

        // If an earlier download with the same checksum, version and file name still exists, this
        // call takes it over and polling resumes without a new request.
        if (attachPersistedDownload(call)) return;

        // Only remove partial/stale files after no matching DownloadManager
        // record can be reattached.
        discardPersistedDownload();
        // Any earlier file at the target path is removed so the new download writes a fresh file;
        // if deletion fails, the call is rejected before pendingCall is set.
        if (targetFile.exists() && !targetFile.delete()) {
            call.reject("Could not replace the previous update file.", "DOWNLOAD_FILE_UNAVAILABLE");
            return;
        }
        verificationStarted = false;
        // Set before enqueueing so the catch block's rejectPending can reject this call.
        pendingCall = call;

        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("伴语更新 " + versionName);
            request.setDescription("正在下载安装包");
            request.setMimeType("application/vnd.android.package-archive");
            // Metered networks are allowed; roaming is not.
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE
            );
            request.setDestinationInExternalFilesDir(
                    getContext(),
                    Environment.DIRECTORY_DOWNLOADS,
                    "updates/" + targetFile.getName()
            );
            activeDownloadId = downloadManager().enqueue(request);
            // Saved at once so a later getPendingDownload or downloadAndInstall with matching
            // metadata can find this download.
            persistDownload();
            resetProgressTracking();
            // The first poll runs immediately; later polls are scheduled by reportDownloadProgress
            // itself.
            progressHandler.post(progressReporter);
        } catch (RuntimeException exception) {
            rejectPending("Could not start the update download.", "DOWNLOAD_START_FAILED", exception);
        }
    }

    /**
     * Must run after targetFile, expectedSha256 and expectedVersionCode are set, because it
     * compares them with the saved record. On a match it adopts the saved id and starts polling
     * without enqueueing anything.
     */
    private boolean attachPersistedDownload(PluginCall call) {
        SharedPreferences prefs = preferences();
        long id = prefs.getLong(PREF_DOWNLOAD_ID, -1);
        if (
                id < 0 ||
                        expectedVersionCode != prefs.getLong(PREF_VERSION_CODE, -1) ||
                        !expectedSha256.equalsIgnoreCase(prefs.getString(PREF_SHA256, "")) ||
                        !targetFile.getName().equals(prefs.getString(PREF_FILE_NAME, "")) ||
                        !downloadExists(id)
        ) {
            return false;
        }

        activeDownloadId = id;
        pendingCall = call;
        verificationStarted = false;
        resetProgressTracking();
        progressHandler.post(progressReporter);
        return true;
    }

    /**
     * True when DownloadManager has a row for the id whose status is not FAILED, so pending,
     * running, paused and successful downloads all count. Any runtime exception, such as a missing
     * column, yields false.
     */
    private boolean downloadExists(long id) {
        try (Cursor cursor = downloadManager().query(
                new DownloadManager.Query().setFilterById(id)
        )) {
            return cursor != null
                    && cursor.moveToFirst()
                    && cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    ) != DownloadManager.STATUS_FAILED;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void persistDownload() {
        preferences().edit()
                .putLong(PREF_DOWNLOAD_ID, activeDownloadId)
                .putString(PREF_SHA256, expectedSha256)
                .putLong(PREF_VERSION_CODE, expectedVersionCode)
                .putString(PREF_FILE_NAME, targetFile.getName())
                .apply();
    }

    /**
     * Removes whichever download the saved record names from DownloadManager before wiping the
     * record, so an earlier download for another version does not linger.
     */
    private void discardPersistedDownload() {
        long id = preferences().getLong(PREF_DOWNLOAD_ID, -1);
        if (id >= 0) downloadManager().remove(id);
        clearPersistedDownload();
    }

    private void clearPersistedDownload() {
        // clear() wipes the whole file, which in this class only ever holds the four download
        // keys.
        preferences().edit().clear().apply();
    }

    private void resetProgressTracking() {
        long now = SystemClock.elapsedRealtime();
        lastProgressBytes = 0;
        lastProgressTimeMs = now;
        lastByteChangeTimeMs = now;
        smoothedSpeed = 0;
        queryFailureCount = 0;
    }

    /**
     * Reads one DownloadManager row per run, on the main looper. It hands off to verification on
     * success, rejects on failure, and otherwise emits a downloadProgress event. It returns
     * without rescheduling once the call has ended.
     */
    private void reportDownloadProgress() {
        if (pendingCall == null || activeDownloadId < 0) return;
        try (Cursor cursor = downloadManager().query(
                new DownloadManager.Query().setFilterById(activeDownloadId)
        )) {
            // A missing row means the download was removed, so the call is rejected and the loop
            // stops.
            if (cursor == null || !cursor.moveToFirst()) {
                rejectPending(
                        "The update download is missing.",
                        "DOWNLOAD_STATE_UNAVAILABLE",
                        null
                );
                return;
            }
            // Negative byte counts are clamped to zero. totalBytes is not clamped; the percent
            // step treats a non-positive total as 0%.
            long transferredBytes = Math.max(
                    0,
                    cursor.getLong(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    )
            );
            long totalBytes = cursor.getLong(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            );
            int status = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
            );
            // The reason column is read only for paused or failed downloads; otherwise it is 0.
            int reason = status == DownloadManager.STATUS_PAUSED
                    || status == DownloadManager.STATUS_FAILED
                    ? cursor.getInt(
                            cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                    )
                    : 0;
            // A successful query resets the counter, so only three consecutive failures reject the
            // call.
            queryFailureCount = 0;

            // lastProgressBytes becomes the final size for the verifying event. The finally block
            // then stops polling because verificationStarted is true.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                lastProgressBytes = transferredBytes;
                startVerification();
                return;
            }
            if (status == DownloadManager.STATUS_FAILED) {
                rejectPending(
                        "The update download failed.",
                        downloadFailureCode(reason),
                        null
                );
                return;
            }

            long now = SystemClock.elapsedRealtime();
            long elapsedMs = now - lastProgressTimeMs;
            // Speed is the byte difference since the last poll: 3,000,000 more bytes after 1,500
            // ms gives 3,000,000 * 1000 / 1500 = 2,000,000 bytes per second.
            long instantaneousBytesPerSecond = elapsedMs > 0
                    ? Math.max(0, (transferredBytes - lastProgressBytes) * 1000 / elapsedMs)
                    : 0;
            // Speed and the stall clock change only when bytes grew. The new sample gets one third
            // weight: an old 900,000 and a new 600,000 give (1,800,000 + 600,000) / 3 = 800,000.
            if (transferredBytes > lastProgressBytes) {
                lastByteChangeTimeMs = now;
                smoothedSpeed = smoothedSpeed == 0
                        ? instantaneousBytesPerSecond
                        : (smoothedSpeed * 2 + instantaneousBytesPerSecond) / 3;
            }

            // Integer percent capped at 100; 45,000,000 of 60,000,000 bytes gives 75. An unknown
            // or zero total gives 0.
            int percent = totalBytes > 0
                    ? (int) Math.min(100, (transferredBytes * 100) / totalBytes)
                    : 0;
            String phase = progressPhase(status, now);
            String reasonName = status == DownloadManager.STATUS_PAUSED
                    ? pausedReason(reason)
                    : null;

            JSObject progress = new JSObject();
            progress.put("bytesDownloaded", transferredBytes);
            progress.put("totalBytes", totalBytes);
            progress.put("percent", percent);
            // Speed is reported only in the "downloading" phase; pending, paused and waiting
            // report 0.
            progress.put(
                    "bytesPerSecond",
                    "downloading".equals(phase) ? smoothedSpeed : 0
            );
            progress.put("phase", phase);
            if (reasonName != null) progress.put("reason", reasonName);
            notifyListeners("downloadProgress", progress);

            // The baseline moves only after an event is emitted, so the next speed sample covers
            // one interval.
            lastProgressBytes = transferredBytes;
            lastProgressTimeMs = now;
        } catch (RuntimeException exception) {
            // Up to two consecutive query exceptions are tolerated and polling continues; the
            // third rejects the call.
            if (++queryFailureCount >= 3) {
                rejectPending(
                        "Could not inspect the update download.",
                        "DOWNLOAD_STATE_UNAVAILABLE",
                        exception
                );
            }
        } finally {
            // Reschedules only while a call is pending and verification has not started; after a
            // rejection or hand-off, one of these checks stops the loop.
            if (pendingCall != null && !verificationStarted) {
                progressHandler.postDelayed(progressReporter, PROGRESS_INTERVAL_MS);
            }
        }
    }

    /**
     * For example, a running download whose bytes last grew 12,000 ms ago reports "waiting".
     * Successful and failed statuses never reach here.
     */
    private String progressPhase(int status, long now) {
        if (status == DownloadManager.STATUS_PENDING) return "pending";
        if (status == DownloadManager.STATUS_PAUSED) return "paused";
        return status == DownloadManager.STATUS_RUNNING
                && now - lastByteChangeTimeMs >= STALL_NOTICE_MS
                ? "waiting"
                : "downloading";
    }

    /**
     * Other pause reasons, such as waiting for Wi-Fi, map to "unknown".
     */
    private String pausedReason(int reason) {
        if (reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK) {
            return "waiting_for_network";
        }
        if (reason == DownloadManager.PAUSED_WAITING_TO_RETRY) {
            return "waiting_to_retry";
        }
        return "unknown";
    }

    /**
     * Groups DownloadManager error reasons into rejection codes. Reasons not listed, including
     * HTTP status codes such as 404 that DownloadManager reports as the reason, become
     * DOWNLOAD_FAILED.
     */
    private String downloadFailureCode(int reason) {
        if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
            return "DOWNLOAD_FAILED_INSUFFICIENT_SPACE";
        }
        if (
                reason == DownloadManager.ERROR_HTTP_DATA_ERROR ||
                        reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS ||
                        reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE
        ) {
            return "DOWNLOAD_FAILED_HTTP";
        }
        if (reason == DownloadManager.ERROR_CANNOT_RESUME) {
            return "DOWNLOAD_FAILED_NETWORK";
        }
        if (
                reason == DownloadManager.ERROR_FILE_ERROR ||
                        reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS ||
                        reason == DownloadManager.ERROR_DEVICE_NOT_FOUND
        ) {
            return "DOWNLOAD_FAILED_STORAGE";
        }
        return "DOWNLOAD_FAILED";
    }

    /**
     * Stops polling, emits a final verifying event at 100%, arms the timeout, and runs the checks
     * on the worker thread. If the timeout rejects first, pendingCall is null, so a later
     * openSystemInstaller or rejection posted from the worker does nothing.
     */
    private void startVerification() {
        if (pendingCall == null || verificationStarted) return;

        verificationStarted = true;
        progressHandler.removeCallbacks(progressReporter);
        JSObject progress = new JSObject();
        progress.put("bytesDownloaded", lastProgressBytes);
        progress.put("totalBytes", lastProgressBytes);
        progress.put("percent", 100);
        progress.put("bytesPerSecond", 0);
        progress.put("phase", "verifying");
        notifyListeners("downloadProgress", progress);
        progressHandler.postDelayed(verificationTimeout, VERIFICATION_TIMEOUT_MS);
        verifier.execute(() -> {
            try {
                verifyDownloadedApk();
                progressHandler.post(this::openSystemInstaller);
            } catch (Exception exception) {
                // A ValidationException supplies its own code; any other exception, such as an I/O
                // error while reading the file, becomes UPDATE_VALIDATION_FAILED.
                String code = exception instanceof ValidationException
                        ? ((ValidationException) exception).code
                        : "UPDATE_VALIDATION_FAILED";
                progressHandler.post(() -> rejectPending(
                        "Downloaded APK validation failed.",
                        code,
                        exception
                ));
            }
        });
    }

    /**
     * Checks run in order (file present, checksum, package name, version, signature), and the
     * first failure throws with its own code.
     */
    private void verifyDownloadedApk() throws Exception {
        if (targetFile == null || !targetFile.isFile()) {
            throw new ValidationException("UPDATE_FILE_MISSING", "Downloaded APK is missing.");
        }

        String actualSha256 = sha256(targetFile);
        if (!expectedSha256.equalsIgnoreCase(actualSha256)) {
            throw new ValidationException(
                    "UPDATE_CHECKSUM_MISMATCH",
                    "Downloaded APK checksum does not match."
            );
        }

        PackageManager packageManager = getContext().getPackageManager();
        // From Android P, GET_SIGNING_CERTIFICATES fills signingInfo; on older releases
        // GET_SIGNATURES fills signatures. signaturesFor reads whichever was filled.
        int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
                targetFile.getAbsolutePath(),
                signatureFlags
        );
        PackageInfo installedInfo = packageManager.getPackageInfo(
                getContext().getPackageName(),
                signatureFlags
        );

        if (
                archiveInfo == null ||
                        !getContext().getPackageName().equals(archiveInfo.packageName)
        ) {
            throw new ValidationException(
                    "UPDATE_PACKAGE_MISMATCH",
                    "Downloaded APK package id does not match."
            );
        }
        long archiveVersion = versionCodeFor(archiveInfo);
        long installedVersion = versionCodeFor(installedInfo);
        // The archive must carry exactly the requested version and be strictly newer than the
        // installed one; with 42 requested and 42 installed, it fails.
        if (
                archiveVersion != expectedVersionCode ||
                        archiveVersion <= installedVersion
        ) {
            throw new ValidationException(
                    "UPDATE_VERSION_MISMATCH",
                    "Downloaded APK version does not match."
            );
        }
        if (!signaturesMatch(installedInfo, archiveInfo)) {
            throw new ValidationException(
                    "UPDATE_SIGNATURE_MISMATCH",
                    "Downloaded APK signature does not match."
            );
        }
    }

    /**
     * True when any installed certificate's SHA-256 digest equals any archive certificate's
     * digest; if either side has no signatures, the result is false.
     */
    private boolean signaturesMatch(PackageInfo installed, PackageInfo archive) throws Exception {
        Signature[] installedSignatures = signaturesFor(installed);
        Signature[] archiveSignatures = signaturesFor(archive);
        for (Signature installedSignature : installedSignatures) {
            byte[] installedDigest = certificateDigest(installedSignature);
            for (Signature archiveSignature : archiveSignatures) {
                if (MessageDigest.isEqual(installedDigest, certificateDigest(archiveSignature))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With a single signer, the full certificate history is used, so an archive signed with a
     * rotated key whose history holds the installed certificate still matches. Before P, or
     * without signingInfo, it falls back to signatures and returns an empty array when that is
     * null.
     */
    private Signature[] signaturesFor(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            return info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        }
        return info.signatures == null ? new Signature[0] : info.signatures;
    }

    /**
     * Before P only the int versionCode exists, and it is widened to long.
     */
    private long versionCodeFor(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
    }

    private byte[] certificateDigest(Signature signature) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
    }

    /**
     * Streams the file in 8 KB chunks and returns 64 lowercase hex characters, two per digest
     * byte; byte 0x0a becomes "0a".
     */
    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte item : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", item));
        }
        return result.toString();
    }

    /**
     * Runs on the main looper after verification passes, and returns at once if the call already
     * ended, for example by timeout. On Android O and later it needs the app's permission to
     * install unknown packages.
     */
    private void openSystemInstaller() {
        if (pendingCall == null) return;

        if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !getContext().getPackageManager().canRequestPackageInstalls()
        ) {
            if (promptForInstallPermission) {
                Intent settings = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName())
                );
                getActivity().startActivity(settings);
            }
            // A failed permission check keeps the saved record and file, so a retry with the same
            // metadata reattaches to the finished download and verifies it again without
            // downloading. The code tells the caller whether the settings screen was shown.
            rejectPendingPreservingDownload(
                    "Install permission is required.",
                    promptForInstallPermission
                            ? "INSTALL_PERMISSION_REQUIRED"
                            : "INSTALL_PERMISSION_TAP_REQUIRED",
                    null
            );
            return;
        }

        try {
            // The APK is exposed through the app's "<package>.fileprovider" authority, and the
            // grant flag gives the installer read access to that URI.
            Uri apkUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    targetFile
            );
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(install);

            // The call resolves as soon as the installer starts; the install itself is not
            // awaited, and clearPending wipes the saved record.
            PluginCall call = pendingCall;
            clearPending();
            JSObject result = new JSObject();
            result.put("installerOpened", true);
            call.resolve(result);
        } catch (RuntimeException exception) {
            rejectPending("Could not open the Android installer.", "INSTALLER_OPEN_FAILED", exception);
        }
    }

    /**
     * Clears all state and the saved record first, then rejects the captured call if there was
     * one. With no pending call, it only clears.
     */
    private void rejectPending(String message, String code, Exception exception) {
        PluginCall call = pendingCall;
        clearPending();
        if (call == null) return;
        if (exception == null) {
            call.reject(message, code);
        } else {
            call.reject(message, code, exception);
        }
    }

    /**
     * Like rejectPending, but leaves the saved record and the downloaded file in place so a later
     * call can reattach.
     */
    private void rejectPendingPreservingDownload(String message, String code, Exception exception) {
        PluginCall call = pendingCall;
        progressHandler.removeCallbacks(progressReporter);
        progressHandler.removeCallbacks(verificationTimeout);
        pendingCall = null;
        activeDownloadId = -1;
        verificationStarted = false;
        if (call == null) return;
        if (exception == null) {
            call.reject(message, code);
        } else {
            call.reject(message, code, exception);
        }
    }

    /**
     * Cancels both scheduled runnables and wipes the saved record, but does not remove the
     * DownloadManager entry.
     */
    private void clearPending() {
        progressHandler.removeCallbacks(progressReporter);
        progressHandler.removeCallbacks(verificationTimeout);
        clearPersistedDownload();
        pendingCall = null;
        activeDownloadId = -1;
        verificationStarted = false;
    }

    @Override
    protected void handleOnDestroy() {
        progressHandler.removeCallbacks(progressReporter);
        verifier.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Carries the rejection code that startVerification passes to the call.
     */
    private static class ValidationException extends Exception {
        final String code;

        ValidationException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
