// The host's part of running the app in Robolectric, as a phone and the event's servers would do
// it: the lifecycle and calendar providers, the server stand-in on loopback with the app's
// addresses pointing at it, and an event written to the app's database as its download would.
package com.raltalix.digivents.host;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.repositories.EventoRepository;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

public class Host {
    public static final File SAMPLE_EVENT = new File("stubs/host/sample-event.json");

    public final Digivents app;
    public final EventServer server;

    public Host(Digivents app) throws IOException {
        this.app = app;
        this.server = new EventServer();
        ApplicationData_V2.BASE_URL = server.address() + "/";
        ApplicationData_V2.WEB_API_URL = server.address() + "/api/";
        ApplicationData_V2.DIGIVENTS_API_URL = server.address() + "/cms";
        ApplicationData_V2.PUBLIC_PAHT_URL = server.address() + "/files/";
        app.getConfigConstants().QR_GAMIFICATION_URL = server.address() + "/qr/target";
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", server.address().replaceAll(".*:", ""));
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-trojan");
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    /**
     * Ends what the end of the app's process would: the server, and the process-wide state of the
     * lifecycle library and the image loader, so that the next app starts as in a new process.
     */
    public void stop() throws ReflectiveOperationException {
        server.stop();
        ImageLoader.getInstance().destroy();
        Field initialized = Class.forName("android.arch.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        Object[][] fresh = {{"mRegistry", new LifecycleRegistry(owner)}, {"mStartedCounter", 0}, {"mResumedCounter", 0},
                {"mPauseSent", true}, {"mStopSent", true}};
        for (Object[] value : fresh) {
            Field field = ProcessLifecycleOwner.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(owner, value[1]);
        }
    }

    /**
     * Writes the event's rows and keys as its download would, without making it current.
     */
    public JsonObject writeEvent(File json) throws IOException {
        JsonObject event;
        try (Reader reader = new FileReader(json)) {
            event = new Gson().fromJson(reader, JsonObject.class);
        }
        SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
        JsonObject evento = event.getAsJsonObject("evento");
        insert(db, "evento", evento);
        if (event.has("utente"))
            insert(db, "utente", event.getAsJsonObject("utente"));
        for (JsonElement funzione : event.getAsJsonArray("funzioni"))
            insert(db, "funzione", funzione.getAsJsonObject());
        server.addEvent(evento.get("Id").getAsLong(), evento.get("DigiventsAppKey").getAsString(), evento.get("DigiventsClientKey").getAsString());
        server.setCookie(event.get("cookie").getAsString());
        app.getPrefHelper().authCookie(event.get("cookie").getAsString());
        app.getPrefHelper().pushProviderAppKey(event.get("pushAppKey").getAsString());
        app.getPrefHelper().pushProviderRESTKey(event.get("pushRestKey").getAsString());
        return event;
    }

    /**
     * Writes the event and makes it the current one, as the end of its download does.
     */
    public JsonObject installEvent(File json) throws IOException {
        JsonObject event = writeEvent(json);
        app.getApplicationData().ID_EVENTO(app, event.getAsJsonObject("evento").get("Id").getAsLong());
        app.getApplicationData().setEvento(EventoRepository.instance(app).getFirstOrDefault());
        app.initPushProvider();
        return event;
    }

    private static void insert(SQLiteDatabase db, String table, JsonObject document) {
        ContentValues row = new ContentValues();
        row.put("id", document.get("Id").getAsLong());
        row.put("json", document.toString());
        db.insert(table, null, row);
    }
}
