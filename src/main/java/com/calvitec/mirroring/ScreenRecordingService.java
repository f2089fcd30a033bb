/*
 * Runs FileServer inside a foreground service. Each start command posts the notification and
 * creates a server if the field is empty, reading the port from AppPreferences. A connection-lost
 * broadcast stops the server, the notification and the service, and onPortChanged swaps in a new
 * server on the current port. stopServer clears the field, which lets the next start command
 * create a new server.
 */
package com.calvitec.mirroring;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.calvitec.NotificationHelper;
import com.calvitec.activities.AppPreferences;
import com.calvitec.config.FileServer;

import java.io.IOException;

/**
 * Foreground service that runs the file server on the port of the settings, until it is stopped
 * or the browser's connection is lost.
 */
public class ScreenRecordingService extends Service {

    private static final String TAG = ScreenRecordingService.class.getSimpleName();
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new LocalBinder();
    private FileServer server;

    private final BroadcastReceiver connectionLostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bound clients keep the service alive, so the server and notification go now.
            stopServer();
            stopForeground(true);
            stopSelf();
        }
    };

    public class LocalBinder extends Binder {
        ScreenRecordingService getService() {
            return ScreenRecordingService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(connectionLostReceiver, new IntentFilter("com.screenmirrorapp.connection_lost"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called at every start command, since a service started with startForegroundService must
        // enter the foreground soon after.
        startForeground(NOTIFICATION_ID, NotificationHelper.buildNotification(this));
        // Repeated start commands keep the existing server object instead of opening the port a
        // second time.
        if (server == null) {
            startServer();
        }
        // START_STICKY has the system recreate the service after it is killed; the intent may then
        // be null, which this method never reads.
        return START_STICKY;
    }

    /**
     * Restarts the server on the port now in the settings.
     */
    public void onPortChanged() {
        stopServer();
        startServer();
    }

    private void startServer() {
        server = new FileServer(this, AppPreferences.getInstance(this).getPort());
        try {
            server.startServer();
        } catch (IOException e) {
            // A failed start is only logged; the field stays set, so later start commands do not
            // try again until stopServer clears it.
            Log.e(TAG, "The file server did not start", e);
        }
    }

    private void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectionLostReceiver);
        stopServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

}
