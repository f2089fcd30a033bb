/*
 * Checks the settings screen's port and auto-stop preferences against a running AppHost. Each test
 * starts from a free port and auto-stop set to true, then openSettings launches the host, builds
 * SettingsActivity and takes its SettingsFragment from android.R.id.content. enterPort plays the
 * port dialog through the preference's change listener, so a refused value never reaches the
 * stored settings. A premium user can move the server to a new port, and bad values raise a toast
 * instead. An unpaid user finds both preferences disabled.
 */
package com.calvitec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.calvitec.AppHost;
import com.calvitec.R;
import com.calvitec.util.AppInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private AppHost host;
    private int port;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        // A port that is free on this machine, so the host can bind it. It is also the value every
        // refused entry must leave in place.
        port = AppHost.freePort();
        host = new AppHost().withSetting("pref_port", port).withSetting("pref_auto_stop", true);
    }

    @After
    public void close() {
        // Premium is set through a static call, so it is switched back off after every test, paid
        // or not, before the host is closed.
        AppInfo.setPremium(false);
        host.close();
    }

    private void openSettings() {
        host.launch();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        host.serve();
        // The fragment is looked up only after the activity is set up and the host has served
        // once, so its preferences exist when a test reads them.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * What the port's dialog does with the text entered.
     */
    private void enterPort(String text) {
        EditTextPreference preference = (EditTextPreference) fragment.findPreference("pref_port");
        // The value is stored only when the listener accepts it, which is how the dialog behaves.
        // A refused entry keeps both the preference text and the stored port unchanged.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, text)) {
            preference.setText(text);
        }
        host.serve();
    }

    @Test
    public void aValidPortRestartsTheServerOnItAndBadOnesAreRefused() throws Exception {
        AppInfo.setPremium(true);
        openSettings();
        assertTrue(fragment.findPreference("pref_port").isEnabled());

        // One value just below the range (1024), one just above it (65535 + 1), and one that does
        // not parse as a number.
        for (String bad : new String[] {"1024", "65536", "80a"}) {
            enterPort(bad);
            assertEquals("The port number must be between 1025 and 65535", ShadowToast.getTextOfLatestToast());
            assertEquals(port, AppPreferences.getInstance(activity).getPort());
            // The toast is cleared after each bad value. Each message is then checked on its own,
            // and the assertNull after the valid port sees only toasts raised by that port.
            ShadowToast.reset();
        }
        int newPort = AppHost.freePort();
        enterPort(String.valueOf(newPort));

        assertNull(ShadowToast.getLatestToast());
        assertEquals("cb('1')", AppHost.get(newPort, "/ping?callback=cb"));
        // The server no longer answers on the old port, so AppHost.get returns null there.
        assertNull(AppHost.get(port, "/ping?callback=cb"));
        assertEquals(String.valueOf(newPort), fragment.findPreference("pref_port").getSummary());
        assertTrue(AppHost.showsText(activity.getWindow().getDecorView(), activity.getString(R.string.net_restart_warning)));
    }

    @Test
    public void unpaidUsersCannotSetPortOrAutoStop() {
        openSettings();

        assertFalse(fragment.findPreference("pref_port").isEnabled());
        assertFalse(fragment.findPreference("pref_auto_stop").isEnabled());
        // pref_auto_stop was seeded as true in setUp, yet an unpaid user sees it unchecked as well
        // as disabled.
        assertFalse(((CheckBoxPreference) fragment.findPreference("pref_auto_stop")).isChecked());
    }
}
