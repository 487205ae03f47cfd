/*
 * Reads the event from the local database and parses it with the shared Gson.
 */
package com.raltalix.digivents.repositories;

import android.content.Context;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.domain.models.Evento;

import java.util.List;

/**
 * The event stored in the event database.
 */
public class EventoRepository {
    private final Digivents app;

    private EventoRepository(Digivents app) {
        this.app = app;
    }

    public static EventoRepository instance(Context context) {
        // The application context must be a Digivents; each call returns a new repository.
        return new EventoRepository((Digivents) context.getApplicationContext());
    }

    /**
     * The stored event, or null when none was downloaded.
     */
    public Evento getFirstOrDefault() {
        List<String> events = app.getDbHelper().readDocuments("evento");
        // Rows come in id order, so the lowest id wins if more than one is stored.
        return events.isEmpty() ? null : ServiceFactory.getGsonConvert().fromJson(events.get(0), Evento.class);
    }
}
