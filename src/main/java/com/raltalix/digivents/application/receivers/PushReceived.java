/*
 * Keeps a single badge in Preferences: the module, its user and a count of notifications received
 * for that pair.
 */
package com.raltalix.digivents.application.receivers;

import com.goapp.pushnotifications.callbacks.NotificationCallback;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Preferences;

/**
 * Counts a received notification on its module's badge, for the logged user.
 */
public class PushReceived implements NotificationCallback {
    private final Digivents app;

    public PushReceived(Digivents app) {
        this.app = app;
    }

    @Override
    public void notify(String module) {
        Preferences prefs = app.getPrefHelper();
        long user = app.getApplicationData().ID_USER();
        // This is read before the writes below overwrite the stored module. With "news" for user 5
        // at count 2, another "news" for user 5 gives 3, while "agenda" or another user restarts
        // at 1.
        boolean sameBadge = module.equals(prefs.moduleToBadge()) && user == prefs.moduleToBadgeUser();
        prefs.moduleToBadge(module);
        prefs.moduleToBadgeUser(user);
        prefs.moduleToBadgeCount(sameBadge ? prefs.moduleToBadgeCount() + 1 : 1);
    }
}
