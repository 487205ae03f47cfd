// Stand-in for the push library com.goapp.pushnotifications, which is not served here: the
// members the app calls, keeping subscriptions in memory and logging them.
package com.goapp.pushnotifications.callbacks;

public interface DeviceIdReceivedCallback {
    void notify(String clientDeviceId);
}
