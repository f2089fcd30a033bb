/*
 * Starts ScreenRecordingService as a foreground service and binds to it in the same call, so the
 * service outlives the binding. stop only unbinds, and only once, guarded by bound. On connection
 * the LocalBinder yields the service and passes it to onBound, which has an empty body here and
 * can be overridden by a subclass.
 */
package com.calvitec.mirroring;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/**
 * Starts ScreenRecordingService and binds to it; onBound hands the service over once bound.
 */
public class ServiceStarter implements ServiceConnection {

    private final Context context;
    private boolean bound = false;

    public ServiceStarter(Context context) {
        this.context = context;
    }

    public void start() {
        Intent intent = new Intent(context, ScreenRecordingService.class);
        ContextCompat.startForegroundService(context, intent);
        // bindService returns false when binding fails, and stop then skips unbindService.
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
    }

    public void onBound(ScreenRecordingService service) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        onBound(((ScreenRecordingService.LocalBinder) binder).getService());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

}
