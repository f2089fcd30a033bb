/*
 * Runs MainActivity through AppHost on a port found free at setup and stored as pref_port, then
 * checks the results over real HTTP on 127.0.0.1. Each test launches the app itself, and close in
 * @After shuts the activity and the service so the server frees the port. host.serve follows
 * actions that send service intents or post to the main looper, since under Robolectric nothing
 * else runs them.
 */
package com.calvitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.calvitec.activities.AboutActivity;
import com.calvitec.activities.BrowserHelpActivity;
import com.calvitec.activities.SettingsActivity;
import com.calvitec.activities.WifiHelpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppHost host;
    private int port;

    @Before
    public void setUp() throws Exception {
        port = AppHost.freePort();
        // The port is read from the settings at each server start, so it must be stored before
        // launch.
        host = new AppHost().withSetting("pref_port", port);
    }

    @After
    public void close() {
        host.close();
    }

    private String address() {
        return ((TextView) host.activity.get().findViewById(R.id.main_address)).getText().toString();
    }

    @Test
    public void startsTheServerOnThePortOfTheSettings() {
        host.launch();

        // Passing address() as the message shows the actual label if the match fails; any dotted
        // IPv4 host is accepted because the test machine's own address is used.
        assertTrue(address(), address().matches("http://\\d+\\.\\d+\\.\\d+\\.\\d+:" + port));
        // A JSONP call: the callback name wraps the response, and the first entry expected is the
        // internal storage root.
        assertTrue(AppHost.get(port, "/dir?callback=cb").startsWith("cb([{\"name\":\"Internal Storage\""));
        // Runs what the request posted to the main looper before checking that the task stayed in
        // front.
        host.serve();
        // Minimising is off by default.
        assertFalse(shadowOf(host.activity.get()).isTaskMovedToBack());
    }

    @Test
    public void theNotificationReopensTheStartScreen() {
        host.launch();

        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertEquals("File Server", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(host.app.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals("file_mirror_channel", notification.getChannelId());
        // The content intent is a PendingIntent, and its shadow exposes the Intent that a tap
        // would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.screenmirrorapp.notification.show", tap.getAction());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void theButtonStopsAndStartsTheServer() {
        host.launch();
        Button toggle = (Button) host.activity.get().findViewById(R.id.main_toggle);

        toggle.performClick();
        // Delivers the stopService intent, on which the host destroys the service, closing its
        // server, and creates a fresh one.
        host.serve();
        assertEquals(host.app.getString(R.string.server_stopped), address());
        // get returns null once nothing listens on the port.
        assertNull(AppHost.get(port, "/ping?callback=cb"));

        toggle.performClick();
        // Delivers the new start intent so that the fresh service starts its server.
        host.serve();
        assertTrue(address().endsWith(":" + port));
        // The ping answer comes back wrapped in the callback name.
        assertEquals("cb('1')", AppHost.get(port, "/ping?callback=cb"));
    }

    @Test
    public void theMenuOpensEachScreenAndItsButtonClosesIt() {
        host.launch();
        // Each row pairs a menu item with the button that closes its screen, and classes holds the
        // expected activity in the same order.
        int[][] screens = {
                {R.id.menu_about, R.id.about_ok},
                {R.id.menu_browser_help, R.id.help_browser_got_it},
                {R.id.menu_wifi_help, R.id.help_wifi_got_it},
        };
        Class<?>[] classes = {AboutActivity.class, BrowserHelpActivity.class, WifiHelpActivity.class};
        for (int i = 0; i < screens.length; i++) {
            assertTrue(shadowOf(host.activity.get()).clickMenuItem(screens[i][0]));
            Intent opened = shadowOf(host.activity.get()).getNextStartedActivity();
            assertEquals(classes[i].getName(), opened.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) classes[i], opened).setup().get();
            screen.findViewById(screens[i][1]).performClick();
            assertTrue(screen.isFinishing());
        }
        // Only the started intent is checked for settings, with no button pressed.
        assertTrue(shadowOf(host.activity.get()).clickMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(host.activity.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aConnectingBrowserMinimisesTheAppWhenSet() {
        // The setting is stored before launch, so the activity's receiver reads it as on.
        host.withSetting("pref_minimizing", true).launch();

        // The response is ignored; the request only has to reach the server so that the connection
        // broadcast is sent.
        AppHost.get(port, "/dir?callback=cb");
        host.serve();
        assertTrue(shadowOf(host.activity.get()).isTaskMovedToBack());
    }
}
