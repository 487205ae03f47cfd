/*
 * A started service that does nothing itself; Watcher starts and stops it with the same explicit
 * intent, and no client can bind to it.
 */
package com.raltalix.digivents.application.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that keeps the app's background work alive while the watcher runs it.
 */
public class BackgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, and then it gets
        // a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class Watcher {
        public void startWatch(Context context) {
            context.startService(new Intent(context, BackgroundService.class));
        }

        public void stopWatch(Context context) {
            context.stopService(new Intent(context, BackgroundService.class));
        }
    }
}
