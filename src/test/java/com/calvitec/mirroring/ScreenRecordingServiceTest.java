/*
 * Checks that the service behind /ping stops itself after 30 seconds without a ping, and only when
 * auto-stop is on. Time is advanced on Robolectric's main looper instead of waited out. With
 * auto-stop off, 31 idle seconds leave the service running. With it on, a ping at 29 seconds
 * restarts the count. The service then stops between 29 and 31 seconds after that ping, and the
 * port stops answering.
 */
package com.calvitec.mirroring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvitec.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingServiceTest {

    private AppHost host;

    @After
    public void close() {
        host.close();
    }

    private void idleFor(int seconds) {
        // Advances the main looper's fake clock and runs the tasks that fall due in that span, so
        // no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void withAutoStopThirtySecondsWithoutPingStopTheService() throws Exception {
        int port = AppHost.freePort();
        host = new AppHost().withSetting("pref_port", port);
        host.launch();

        // Off by default: the server stays.
        assertEquals("cb('1')", AppHost.get(port, "/ping?callback=cb"));
        idleFor(31);
        assertFalse(shadowOf(host.service.get()).isStoppedBySelf());

        host.withSetting("pref_auto_stop", true);
        // This ping starts the 30-second count once auto-stop is on.
        AppHost.get(port, "/ping?callback=cb");
        idleFor(29);
        assertEquals("cb('1')", AppHost.get(port, "/ping?callback=cb"));
        idleFor(29);
        assertFalse(shadowOf(host.service.get()).isStoppedBySelf());
        // Now 31 seconds have passed since the last ping, past the 30-second limit.
        idleFor(2);
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        // null shows that the port no longer answers.
        assertNull(AppHost.get(port, "/ping?callback=cb"));
    }
}
