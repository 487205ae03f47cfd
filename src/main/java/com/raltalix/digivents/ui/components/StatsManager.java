/*
 * Posts each usage statistic to the web API's "Statistics/add" endpoint on a new background
 * thread. It authenticates with basic auth built from the current event's app and client keys, and
 * the answer is read as a bare JSON element. One shared instance is created eagerly when the class
 * loads.
 */
package com.raltalix.digivents.ui.components;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.gateways.WebApiGateway;

/**
 * Sends usage statistics to the web API in the background.
 */
public class StatsManager {
    private static final StatsManager instance = new StatsManager();

    public enum StatsType {
        APPOPENING, UNKNOWN, FUNZIONE, HOME
    }

    public static StatsManager getInstance() {
        return instance;
    }

    /**
     * Without a loaded event there is no key to send with, so nothing is sent.
     */
    public void addStats(final Statistica stat) {
        final Evento evento = stat.getContext().getApplicationData().evento();
        if (evento == null)
            return;
        // A new thread is started for every call, so posts are not queued and may finish in any
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String basicAuth = WebApiGateway.getBasicAuthKey(evento.getDigiventsAppKey(), evento.getDigiventsClientKey());
                    WebApiGateway.post(stat.getContext(), basicAuth, "Statistics/add", stat, new TypeToken<JsonElement>() {
                    });
                } catch (Exception e) {
                    // A failed post is only printed, so the caller gets no signal of it.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
