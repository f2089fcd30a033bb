package com.calvitec.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import example.apphost.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTransmitTaskTest {

    /**
     * JUnit builds a new test instance for each test, so this list starts empty every time.
     */
    private final List<Boolean> results = new ArrayList<Boolean>();

    private void transmit() throws Exception {
        ConfigTransmitTask task = new ConfigTransmitTask("sma12", "10.1.2.3", 2, 3, 4, 5, 6, null, new ConfigListener() {
            @Override
            public void onConfigResult(boolean success) {
                results.add(success);
            }
        });
        // get blocks for up to 30 seconds, until the task finishes. Idling the main looper
        // afterwards runs anything it posted there before the results are counted.
        task.execute().get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSettingsReachTheConfigServer() throws Exception {
        ConfigServer server = new ConfigServer("target/app-host.p12", "changeit".toCharArray(), 443);
        try {
            transmit();
        } finally {
            // The server is stopped in finally, so port 443 is freed even when transmit throws.
            server.stop();
        }

        assertEquals(1, results.size());
        assertTrue(results.get(0));
        // The task was given "sma12", but the settings arrived under mId "12", which is the key
        // ConfigServer stores them by.
        Map<String, String> stored = server.getConfig("12");
        assertEquals("10.1.2.3", stored.get("ip"));
        assertEquals("2 3 4 5 6", stored.get("p") + " " + stored.get("q") + " " + stored.get("g") + " "
                + stored.get("pr") + " " + stored.get("v"));
        // The value of t is passed as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(stored.get("t"), stored.get("t").matches("[0-9a-f]{32}"));
    }

    @Test
    public void withNoServerTheListenerHearsFalse() throws Exception {
        transmit();
        assertEquals(1, results.size());
        assertEquals(false, results.get(0));
    }
}
