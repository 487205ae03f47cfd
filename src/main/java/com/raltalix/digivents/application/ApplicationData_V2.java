/*
 * Keeps the running event's state for the process and reads the event's data from the app's
 * DatabaseHelper on every call. Functions, the logged user and objects are JSON documents, parsed
 * by a Gson built in the constructor. Lookups walk functions, then their object types, then those
 * types' objects. The user is the first "utente" document, so each method that needs the user's id
 * reads and parses it again. my_agenda rows are keyed by object id and that user id.
 */
package com.raltalix.digivents.application;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.synchro.PositionPreserveMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The process-wide state of the running event: server addresses, event and client ids, and the
 * event's data read from the DatabaseHelper.
 */
public class ApplicationData_V2 {
    /**
     * These are static and not final, so a change affects the whole process; isOwnServerUrl reads
     * BASE_URL's host on every call.
     */
    public static String BASE_URL = "https://export.events.example/";
    public static String DIGIVENTS_API_URL = "https://cms.events.example";
    public static String WEB_API_URL = "https://webapi.events.example/";
    public static String PUBLIC_PAHT_URL = "https://export.events.example/public/";
    public static final String PREFERENCE_NAME = "digivents_preferences";

    /** type_my_agenda of a session the user added. */
    private static final long TYPE_MY_AGENDA_SESSION = 1;

    /**
     * The TypeToken keeps the generic type, so the adapter below is registered for Map<String,
     * Object> exactly.
     */
    private static final Type OBJECT_MAP = new TypeToken<Map<String, Object>>() {
    }.getType();

    public String FILES_DIR;
    public String LINGUA;
    public String APP_FULL_VERSION;

    private final Digivents app;
    private final Gson gson;
    private long idEvento;
    private long idCliente;
    private Evento evento;

    public ApplicationData_V2(Digivents app) {
        this.app = app;
        // Object maps keep their key order and whole numbers as Long; a field whose
        // "<key>@@type" is DATA is read as a Date.
        final Gson values = ServiceFactory.getGsonConvert().newBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .create();
        // Field values are parsed with the plain values Gson, so only the outer object becomes a
        // PositionPreserveMap; nested objects come back as Gson's default maps.
        this.gson = values.newBuilder()
                .registerTypeAdapter(OBJECT_MAP, (JsonDeserializer<Map<String, Object>>) (json, type, context) -> {
                    JsonObject object = json.getAsJsonObject();
                    Map<String, Object> map = new PositionPreserveMap<>();
                    for (Map.Entry<String, JsonElement> field : object.entrySet()) {
                        // For example, "Inizio" next to "Inizio@@type": "DATA" is read as a Date;
                        // the @@type field itself is also kept in the map, as a string.
                        JsonElement fieldType = object.get(field.getKey() + "@@type");
                        boolean isDate = fieldType != null && "DATA".equalsIgnoreCase(fieldType.getAsString());
                        // With LONG_OR_DOUBLE, 3 becomes Long 3 and 3.5 becomes a Double;
                        // findOggetto relies on whole ids being Long.
                        map.put(field.getKey(), values.fromJson(field.getValue(), isDate ? Date.class : Object.class));
                    }
                    return map;
                })
                .create();
    }

    public long ID_EVENTO() {
        // The id is 0 until one is set.
        return idEvento;
    }

    public void ID_EVENTO(long idEvento) {
        this.idEvento = idEvento;
    }

    /**
     * Also stores the event id in the preferences, for the next start.
     */
    public void ID_EVENTO(Context context, long idEvento) {
        ID_EVENTO(idEvento);
        // The id is set in memory first and then saved for the next start.
        Preferences.instance(context).eventId(idEvento);
    }

    public void ID_CLIENTE(long idCliente) {
        this.idCliente = idCliente;
    }

    public Evento evento() {
        return evento;
    }

    public void setEvento(Evento evento) {
        this.evento = evento;
    }

    /**
     * The logged user, or null when nobody is logged in.
     */
    public EvtUser USER_FULL() {
        List<String> users = app.getDbHelper().readDocuments("utente");
        // Only the first stored document is used; with none, nobody is logged in.
        return users.isEmpty() ? null : gson.fromJson(users.get(0), EvtUser.class);
    }

    public long ID_USER() {
        EvtUser user = USER_FULL();
        // Without a user this is 0, and the my_agenda queries then use id 0.
        return user == null ? 0 : user.getId();
    }

    public String USER() {
        EvtUser user = USER_FULL();
        return user == null ? "" : user.getUsername();
    }

    public String PASSWORD() {
        // The password comes from the preferences helper, not from the user document.
        return app.getPrefHelper().eventPassword();
    }

    public List<Funzione> findFunzioniHome() {
        List<Funzione> funzioni = new ArrayList<>();
        // Each call reads and parses every function again, so the returned objects are fresh and
        // changes to them are not stored.
        for (String json : app.getDbHelper().readDocuments("funzione"))
            funzioni.add(gson.fromJson(json, Funzione.class));
        return funzioni;
    }

    public Funzione findFunzione(long idFunzione) {
        for (Funzione f : findFunzioniHome())
            if (f.getId() == idFunzione)
                return f;
        return null;
    }

    public TipoOggetto findTipoOggetto(long idTipoOggetto) {
        for (Funzione f : findFunzioniHome())
            for (TipoOggetto to : f.getTipiOggetto())
                if (to.getId() == idTipoOggetto)
                    return to;
        return null;
    }

    public Map<String, Object> findOggetto(long idOggetto) {
        for (Funzione f : findFunzioniHome())
            for (TipoOggetto to : f.getTipiOggetto())
                if (to.getOggetti() != null)
                    for (Map<String, Object> oggetto : to.getOggetti())
                        if (Long.valueOf(idOggetto).equals(oggetto.get("Id")))
                            return oggetto;
        return null;
    }

    /**
     * The logged user's personal-agenda row of that session, or null.
     */
    public MyAgendaView findSessionInMyAgenda(long idObject) {
        try (Cursor c = app.getDbHelper().getReadableDatabase().query("my_agenda",
                new String[]{"id_object", "id_utente", "type_my_agenda"}, "id_object = ? and id_utente = ?",
                new String[]{String.valueOf(idObject), String.valueOf(ID_USER())}, null, null, null)) {
            // The columns are read in projection order, and only the first row counts.
            return c.moveToFirst() ? new MyAgendaView(c.getLong(0), c.getLong(1), c.getLong(2)) : null;
        }
    }

    public MyAgendaView addSessionToMyAgenda(Appuntamento appuntamento) {
        MyAgendaView view = new MyAgendaView(appuntamento.getId(), ID_USER(), TYPE_MY_AGENDA_SESSION);
        ContentValues values = new ContentValues();
        values.put("id_object", view.getIdObject());
        values.put("id_utente", view.getIdUtente());
        values.put("type_my_agenda", view.getTypeMyAgenda());
        // SQLiteDatabase.insert returns -1 on error, and the caller then gets null.
        return app.getDbHelper().getWritableDatabase().insert("my_agenda", null, values) >= 0 ? view : null;
    }

    public void removeSessionFromMyAgenda(long idObject) {
        // Only the logged user's row for that object is removed; other users' rows stay.
        app.getDbHelper().getWritableDatabase().delete("my_agenda", "id_object = ? and id_utente = ?",
                new String[]{String.valueOf(idObject), String.valueOf(ID_USER())});
    }
}
