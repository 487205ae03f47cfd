// Stand-in for the push library com.goapp.pushnotifications, which is not served here: the
// registration parameters the app sets.
package com.goapp.pushnotifications.dto;

import java.util.ArrayList;
import java.util.List;

public class PushParams {
    private String apiHost;
    private long eventId;
    private long userId;
    private String udid;
    private String clientKey;
    private String language;
    private String authCookie;
    private List<String> pushChannels = new ArrayList<>();
    private String chatChannel;

    public PushParams setApiHost(String apiHost) { this.apiHost = apiHost; return this; }

    public PushParams setEventId(long eventId) { this.eventId = eventId; return this; }

    public PushParams setUserId(long userId) { this.userId = userId; return this; }

    public PushParams setUDID(String udid) { this.udid = udid; return this; }

    public String getUDID() { return udid; }

    public PushParams setClientKey(String clientKey) { this.clientKey = clientKey; return this; }

    public PushParams setLanguage(String language) { this.language = language; return this; }

    public PushParams setAuthCookie(String authCookie) { this.authCookie = authCookie; return this; }

    public PushParams setPushChannels(List<String> pushChannels) { this.pushChannels = pushChannels; return this; }

    public PushParams setChatChannel(String chatChannel) { this.chatChannel = chatChannel; return this; }

    public String getChatChannel() { return chatChannel; }

    @Override
    public String toString() {
        return "event " + eventId + ", user " + userId + ", language " + language + ", host " + apiHost;
    }
}
