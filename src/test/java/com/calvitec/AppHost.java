package com.calvitec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvitec.activities.AppPreferences;
import com.calvitec.mirroring.ScreenRecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;

/**
 * Does Android's part for the app under Robolectric, and no more: launches MainActivity, creates
 * the service that it starts, runs its start, hands its binder to the binding, and turns the main
 * looper. Run alone, it keeps the app up in real time for -Dapp.seconds (120 by default):
 *
 *   mvn test -Dtest=AppHost -Dapp.seconds=120
 *
 * The tests launch the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> activity;
    public ServiceController<ScreenRecordingService> service;

    /**
     * Cleared so that getInstance builds a new instance on this test's application.
     */
    public AppHost() throws Exception {
        // The preferences are a process-wide singleton; each test has an application of its own.
        Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void run() throws Exception {
        launch();
        System.out.println("The file server is at " + ((TextView) activity.get()
                .findViewById(R.id.main_address)).getText() + ", here http://127.0.0.1:"
                + AppPreferences.getInstance(app).getPort());
        // Long.getLong reads the system property. The value is in seconds, so it is scaled to
        // milliseconds.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("app.seconds", 120);
        while (System.currentTimeMillis() < end) {
            // The real sleep lets server threads run. idleFor then advances the looper clock by
            // the same 50 ms, so delayed posts fire.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Handles service intents sent meanwhile, such as those from the toggle button.
            serve();
        }
    }

    public AppHost withSetting(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Anything else is stored as text, so port 9000 becomes "9000".
            editor.putString(key, value.toString());
        }
        // commit, not apply, so the value is written before the code under test reads it.
        editor.commit();
        return this;
    }

    public void launch() {
        // Comes before the activity, so the binder is registered when onCreate binds.
        createService();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Delivers the start intent sent in onCreate, which starts the server.
        serve();
    }

    /**
     * Creates the service that the next start or bind reaches, and hands its binder to bindings,
     * which Robolectric answers at once.
     */
    private void createService() {
        service = Robolectric.buildService(ScreenRecordingService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenRecordingService.class), service.get().onBind(null));
    }

    /**
     * Does what Android does with the service intents sent since the last call, then runs what
     * is due on the main looper.
     */
    public void serve() {
        ShadowApplication shadowApp = shadowOf(app);
        // A stop would destroy the real service, so a fresh one is created for the next start.
        // Only one stop is checked per call.
        if (shadowApp.getNextStoppedService() != null) {
            service.destroy();
            createService();
        }
        Intent start;
        while ((start = shadowApp.getNextStartedService()) != null) {
            // Flags 0 and start id 1 for each start.
            service.withIntent(start).startCommand(0, 1);
        }
        // Runs what is pending on the main looper, such as broadcasts sent from server threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes what launch opened, so that the server frees its port.
     */
    public void close() {
        if (activity != null) {
            // Destroying the activity unbinds it. serve then handles any stop it sent.
            activity.pause().stop().destroy();
            serve();
        }
        // Stops the server, so the port is free for the next test.
        service.destroy();
    }

    /**
     * Whether a view under root shows the text, as a snackbar or a label does.
     */
    public static boolean showsText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int freePort() throws IOException {
        // Port 0 asks the system for a free port. The socket closes before use, so another process
        // could still take the port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /**
     * The body of a GET to this machine, or null when nothing answers.
     */
    public static String get(int port, String pathAndQuery) {
        try {
            return new String(readAll(open(port, pathAndQuery)), "UTF-8");
        } catch (IOException e) {
            // A refused connection gives null. The tests use this to see that the server is down.
            return null;
        }
    }

    public static HttpURLConnection open(int port, String pathAndQuery) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
    }

    public static byte[] readAll(HttpURLConnection connection) throws IOException {
        // For an error status getInputStream throws, so the error stream is read instead.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            body.write(buffer, 0, length);
        }
        in.close();
        return body.toByteArray();
    }
}
