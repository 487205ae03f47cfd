// Stand-in for the push library com.goapp.pushnotifications, which is not served here: the
// handler type of received and opened notifications.
package com.goapp.pushnotifications.callbacks;

public interface NotificationCallback {
    void notify(String module);
}
