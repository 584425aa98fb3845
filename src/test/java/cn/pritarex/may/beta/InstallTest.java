/*
 * Exercises AppUpdater's install checks: finish writes the downloaded file, tells the package
 * manager shadow which package id, version and signer that file parses to, marks the newest record
 * successful and waits for the call to settle. The installed app gets SIGNER before each test, so
 * the parsed archive is compared with it, with the requested version and with the SHA-256 of APK.
 * Tests then read the rejection code, the started intent and whether the saved download survived.
 */
package cn.pritarex.may.beta;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

/**
 * The test plays the phone's package parser for the downloaded file and the installed app's
 * signer; the plug-in hashes the real file.
 */
public class InstallTest extends WebLayerTest {
    /**
     * Only the hash of these bytes matters to the plug-in; the package facts come from the shadow.
     */
    static final byte[] APK = "signed update".getBytes(UTF_8);
    static final Signature SIGNER = new Signature("0a0b0c");

    ShadowPackageManager packages;

    @Before
    public void installedApp() throws Exception {
        // FileProvider keeps its roots per authority for the whole run, while Robolectric gives
        // each test a new external files folder: drop the roots of an earlier test.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Gives the installed app SIGNER, so an archive signed the same way passes and one signed
        // by another signature fails.
        packages = shadowOf(app.getPackageManager());
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(SIGNER);
    }

    static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    static String sha256(byte[] bytes) throws Exception {
        // HexFormat writes lowercase hex, so these calls send a lowercase hash, unlike the base
        // class's uppercase SHA256.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    Outcome update(int versionCode, boolean promptForPermission) throws Exception {
        return call("downloadAndInstall", update(sha256(APK), versionCode, "2.0")
                .put("promptForPermission", promptForPermission));
    }

    /**
     * The DownloadManager finishes the newest record with these bytes, and the parser reads
     * this package id, version and signer from them; then the call settles.
     */
    Outcome finish(Outcome outcome, byte[] bytes, String packageName, long version, Signature signer)
            throws Exception {
        // The path follows the versionName 2.0 that update sends; with null bytes nothing is
        // written, giving the missing-file case.
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "updates/banyu-2.0.apk");
        if (bytes != null) Files.write(apk.toPath(), bytes);
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.setLongVersionCode(version);
        archive.signingInfo = signedBy(signer);
        // The shadow answers archive parsing by absolute path, so this must be the path the
        // plug-in reads.
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        record(downloads().getRequestCount() - 1).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        tick(0);
        // The result may reach the main looper later, so this polls up to 500 times 10 ms apart,
        // about five seconds, idling the looper each round, and returns the outcome even if it
        // never settled.
        for (int i = 0; i < 500 && outcome.data == null && outcome.code == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome;
    }

    Outcome finish(Outcome outcome) throws Exception {
        return finish(outcome, APK, app.getPackageName(), 2, SIGNER);
    }

    @Test
    public void aVerifiedUpdateOpensTheSystemInstaller() throws Exception {
        packages.setCanRequestPackageInstalls(true);

        Outcome outcome = finish(update(2, true));

        assertNull(outcome.code);
        // The last progress event before the installer opens is expected to carry the verifying
        // phase.
        assertEquals("verifying", lastEvent().optString("phase"));
        assertTrue(outcome.data.optBoolean("installerOpened"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the app's FileProvider under the updates path,
        // with read permission granted and a new task.
        assertEquals("content://cn.pritarex.may.beta.fileprovider/updates/banyu-2.0.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION,
                install.getFlags());
        assertFalse(savedDownload());
    }

    @Test
    public void withoutTheInstallGrantTheDownloadIsKeptForARetry() throws Exception {
        // With promptForPermission false, a missing install grant rejects without opening any
        // screen, and a second call while this one waits is refused.
        Outcome silent = update(2, false);
        assertEquals("UPDATE_IN_PROGRESS", update(2, true).code);
        assertEquals("INSTALL_PERMISSION_TAP_REQUIRED", finish(silent).code);
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the prompt allowed, the unknown-sources settings screen for this package opens and
        // the downloaded file is kept.
        assertEquals("INSTALL_PERMISSION_REQUIRED", finish(update(2, true)).code);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cn.pritarex.may.beta", settings.getData().toString());
        assertTrue(savedDownload());

        packages.setCanRequestPackageInstalls(true);
        // Once the grant is present, the retry reuses the kept download, so only one request was
        // ever enqueued.
        assertTrue(finish(update(2, true)).data.optBoolean("installerOpened"));
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void eachFailedCheckRejectsWithItsCode() throws Exception {
        String id = app.getPackageName();
        Signature other = new Signature("0d0e0f");
        assertEquals("UPDATE_FILE_MISSING", finish(update(2, true), null, id, 2, SIGNER).code);
        assertEquals("UPDATE_CHECKSUM_MISMATCH",
                finish(update(2, true), "tampered".getBytes(UTF_8), id, 2, SIGNER).code);
        assertEquals("UPDATE_PACKAGE_MISMATCH",
                finish(update(2, true), APK, "other.app", 2, SIGNER).code);
        // An archive version of 1 fails even when 1 was requested, and 3 fails against a requested
        // 2.
        assertEquals("UPDATE_VERSION_MISMATCH", finish(update(1, true), APK, id, 1, SIGNER).code);
        assertEquals("UPDATE_VERSION_MISMATCH", finish(update(2, true), APK, id, 3, SIGNER).code);
        assertEquals("UPDATE_SIGNATURE_MISMATCH", finish(update(2, true), APK, id, 2, other).code);
        // Each failed check is expected to drop the saved download.
        assertFalse(savedDownload());
    }
}
