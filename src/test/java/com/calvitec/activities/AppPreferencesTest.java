/*
 * Checks AppPreferences against a fresh application in each test, since AppHost's constructor
 * clears the shared instance. The tests cover defaults and overrides of stored settings, the
 * launch and install counters, and the scale factor chosen from the screen size.
 */
package com.calvitec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvitec.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void storedSettingsFallBackToDefaults() throws Exception {
        AppHost host = new AppHost();
        AppPreferences prefs = AppPreferences.getInstance(host.app);

        assertEquals(8080, prefs.getPort());
        assertFalse(prefs.isAutoStop());
        assertFalse(prefs.isShowHiddenFiles());
        assertTrue(prefs.isFirstStart());
        host.withSetting("pref_port", 9000).withSetting("pref_auto_stop", true);
        // The same instance sees the new values, so its getters read the stored preferences at
        // each call.
        assertEquals(9000, prefs.getPort());
        assertTrue(prefs.isAutoStop());
    }

    @Test
    public void usageIsCounted() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance(new AppHost().app);

        prefs.incrementLaunchCount();
        prefs.incrementLaunchCount();
        assertEquals(2, prefs.getLaunchCount());
        prefs.recordInstallDate();
        long installed = prefs.getInstallDate();
        assertTrue(installed > 0);
        Thread.sleep(5);
        prefs.recordInstallDate();
        // A second recordInstallDate 5 ms later keeps the first date, so the date is written only
        // once.
        assertEquals(installed, prefs.getInstallDate());
        assertEquals(0, prefs.getDaysSinceInstall());
    }

    @Test
    public void theScaleFactorFollowsTheShortSideOfTheScreen() throws Exception {
        AppHost host = new AppHost();
        AppPreferences prefs = AppPreferences.getInstance(host.app);

        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-mdpi");
        // Both orientations give 0.5, so the short side decides: 1080 on either axis halves the
        // scale, while 599 keeps 1.0.
        assertEquals(0.5, prefs.getScaleFactor(), 0);
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-mdpi");
        assertEquals(0.5, prefs.getScaleFactor(), 0);
        RuntimeEnvironment.setQualifiers("w599dp-h900dp-mdpi");
        assertEquals(1.0, prefs.getScaleFactor(), 0);
        host.withSetting("pref_quality", "native");
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-mdpi");
        // With quality set to native, the factor stays 1.0 even on the large screen.
        assertEquals(1.0, prefs.getScaleFactor(), 0);
    }
}
