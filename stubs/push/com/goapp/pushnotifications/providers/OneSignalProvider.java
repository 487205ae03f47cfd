// Stand-in for the push library com.goapp.pushnotifications, which is not served here: registering
// gives the device a made-up id, derived from the app key and the device's UDID; without an app key
// the registration gets no id.
package com.goapp.pushnotifications.providers;

import android.content.Context;
import android.util.Log;

import com.goapp.pushnotifications.callbacks.DeviceIdReceivedCallback;
import com.goapp.pushnotifications.callbacks.NotificationCallback;
import com.goapp.pushnotifications.dto.PushParams;

import java.util.UUID;

public class OneSignalProvider extends PushProvider {
    private final DeviceIdReceivedCallback deviceIdReceived;

    public OneSignalProvider(Context context, String senderId, NotificationCallback opened,
                             NotificationCallback received, DeviceIdReceivedCallback deviceIdReceived) {
        this.deviceIdReceived = deviceIdReceived;
    }

    @Override
    public void initialize(String appKey, PushParams pushParams) {
        setPushParams(pushParams);
        String deviceId = appKey == null || appKey.isEmpty() ? ""
                : UUID.nameUUIDFromBytes((appKey + "/" + pushParams.getUDID()).getBytes()).toString();
        Log.i("OneSignalProvider", "registered " + pushParams + " as '" + deviceId + "'");
        deviceIdReceived.notify(deviceId);
    }
}
