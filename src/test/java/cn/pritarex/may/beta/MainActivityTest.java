/*
 * Checks that the launch intent starts MainActivity, that the app name resource resolves, and that
 * the bridge routes getPendingDownload to AppUpdater, which reports nothing pending on a fresh
 * start.
 */
package cn.pritarex.may.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MainActivityTest extends WebLayerTest {
    @Test
    public void launcherStartsMainActivityWhoseBridgeReachesTheUpdater() {
        assertEquals(MainActivity.class.getName(),
                activity.getIntent().getComponent().getClassName());
        assertEquals("伴语", activity.get().getString(R.string.app_name));

        Outcome outcome = pending(SHA256, 2);

        assertFalse(outcome.data.optBoolean("pending", true));
    }
}
