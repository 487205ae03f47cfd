// Stand-in for the push library com.goapp.pushnotifications, which is not served here: a provider
// keeps the device's subscriptions in memory and logs each change.
package com.goapp.pushnotifications.providers;

import android.util.Log;

import com.goapp.pushnotifications.dto.PushParams;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class PushProvider {
    private static final String TAG = "PushProvider";
    private PushParams pushParams = new PushParams();
    private final Set<String> subscribedChannels = new LinkedHashSet<>();

    public abstract void initialize(String appKey, PushParams pushParams);

    protected void setPushParams(PushParams pushParams) {
        this.pushParams = pushParams;
    }

    public PushParams getPushParams() {
        return pushParams;
    }

    /**
     * Subscribes the device to the channels and to the chat channel of the parameters, if set.
     */
    public void subscribeChannels(String clientDeviceId, List<String> channels) {
        subscribedChannels.addAll(channels);
        if (pushParams.getChatChannel() != null)
            subscribedChannels.add(pushParams.getChatChannel());
        Log.i(TAG, clientDeviceId + " subscribed to " + subscribedChannels);
    }

    public void unsubscribeAllChannels() {
        subscribedChannels.clear();
        Log.i(TAG, "all channels unsubscribed");
    }

    public List<String> getSubscribedChannels() {
        return new ArrayList<>(subscribedChannels);
    }
}
