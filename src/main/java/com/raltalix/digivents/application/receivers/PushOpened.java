/*
 * Handles a tapped notification by starting SplashActivity from the application context, whatever
 * module the notification names.
 */
package com.raltalix.digivents.application.receivers;

import android.content.Intent;

import com.goapp.pushnotifications.callbacks.NotificationCallback;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.activities.SplashActivity;

/**
 * A tapped notification opens the app.
 */
public class PushOpened implements NotificationCallback {
    private final Digivents app;

    public PushOpened(Digivents app) {
        this.app = app;
    }

    @Override
    public void notify(String module) {
        Intent intent = new Intent(app, SplashActivity.class);
        // Starting an activity from a non-activity context needs NEW_TASK; CLEAR_TOP drops
        // activities above an existing SplashActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        app.startActivity(intent);
    }
}
