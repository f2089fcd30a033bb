/*
 * Starts the file-server service when the activity is created, through a ServiceStarter, and lets
 * one button toggle it. The running flag decides which way the next click goes and what showState
 * writes. The address label joins the first non-loopback IPv4 address found with the port read
 * from AppPreferences at each refresh. When a connection-established broadcast arrives and the
 * minimizing setting is on, the task is sent to the back. The options menu opens the settings,
 * help and about screens.
 */
package com.calvitec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvitec.activities.AboutActivity;
import com.calvitec.activities.AppPreferences;
import com.calvitec.activities.BrowserHelpActivity;
import com.calvitec.activities.SettingsActivity;
import com.calvitec.activities.WifiHelpActivity;
import com.calvitec.mirroring.ScreenRecordingService;
import com.calvitec.mirroring.ServiceStarter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Launcher screen: starts the file server and shows the address that a browser opens.
 */
public class MainActivity extends AppCompatActivity {

    private ServiceStarter serviceStarter;
    /**
     * Set only by startServer and stopServer; it decides what the button does and what showState
     * shows.
     */
    private boolean running = false;
    private TextView addressView;
    private Button toggleButton;

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The setting is read at each broadcast, so a change in the settings takes effect
            // without registering again.
            if (AppPreferences.getInstance(context).isMinimizing()) {
                moveTaskToBack(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        addressView = findViewById(R.id.main_address);
        toggleButton = findViewById(R.id.main_toggle);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (running) {
                    stopServer();
                } else {
                    startServer();
                }
                // Refreshes after the toggle so that the label and the button follow the new value
                // of running.
                showState();
            }
        });

        // Registered here and unregistered in onDestroy, so it listens for the activity's whole
        // life.
        registerReceiver(connectionReceiver, new IntentFilter("com.screenmirrorapp.connection_established"));
        serviceStarter = new ServiceStarter(this);
        // No showState call is needed here, because onResume always follows onCreate and fills the
        // label.
        startServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The port may have changed in the settings.
        showState();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectionReceiver);
        // Only unbinds; the service was also started, so it keeps running until something stops
        // it.
        serviceStarter.stop();
        super.onDestroy();
    }

    private void startServer() {
        serviceStarter.start();
        running = true;
    }

    private void stopServer() {
        serviceStarter.stop();
        // Unbinding alone would leave the started service running, so the service is stopped as
        // well.
        stopService(new Intent(this, ScreenRecordingService.class));
        running = false;
    }

    private void showState() {
        if (running) {
            addressView.setText("http://" + getIpAddress() + ":" + AppPreferences.getInstance(this).getPort());
            toggleButton.setText(R.string.server_stop);
        } else {
            addressView.setText(R.string.server_stopped);
            toggleButton.setText(R.string.server_start);
        }
    }

    /**
     * The phone's IPv4 address on its network, or the loopback address when it has none.
     */
    private static String getIpAddress() {
        try {
            // Interfaces and addresses are walked in the order the system lists them, and the
            // first match wins, so with several networks the result is whichever comes first.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // Fall through
        }
        // Reached when no interface has a non-loopback IPv4 address or when listing them fails.
        return "127.0.0.1";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                screen = SettingsActivity.class;
                break;
            case R.id.menu_wifi_help:
                screen = WifiHelpActivity.class;
                break;
            case R.id.menu_browser_help:
                screen = BrowserHelpActivity.class;
                break;
            case R.id.menu_about:
                screen = AboutActivity.class;
                break;
            default:
                // Items not listed here go to the superclass and start no screen.
                return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }

}
