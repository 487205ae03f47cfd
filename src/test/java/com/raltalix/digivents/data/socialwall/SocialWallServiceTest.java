package com.raltalix.digivents.data.socialwall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.raltalix.digivents.AppTest;
import com.raltalix.digivents.common.types.OnSuccess;
import com.raltalix.digivents.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class SocialWallServiceTest extends AppTest {
    private SocialWallService wall;
    private File cache;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void install() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome")); // so UTC slips show
        host.installEvent(Host.SAMPLE_EVENT);
        wall = app.getService(SocialWallService.class);
        cache = new File(app.getFilesDir(), "_ts_w_500.json");
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private void serverPost(int question, String time) {
        JsonObject p = new JsonObject();
        p.addProperty("IdEvento", 500);
        p.addProperty("question", question);
        p.addProperty("_time", time);
        host.server.posts.add(p);
    }

    private static Date utc(String s) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(s);
    }

    private Boolean check() throws Exception {
        Boolean[] r = {null};
        wall.newContentsAvailable(new OnSuccess<Boolean>() {
            public void success(Boolean b) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                r[0] = b;
            }
        });
        waitFor(() -> r[0] != null);
        return r[0];
    }

    /** Sends an audio post; "ok", or the error's class name, or null when neither callback ran. */
    private String send() throws Exception {
        String[] r = {null};
        wall.sendAudio604Async("/sdcard/rec/a1.m4a", new OnSuccess<Void>() {
            public void success(Void v) { r[0] = "ok"; }
        }, e -> r[0] = e.getClass().getSimpleName());
        waitFor(() -> r[0] != null);
        return r[0];
    }

    @Test
    public void serviceIsFoundByClass() {
        assertNotNull(wall);
        assertSame(wall, app.getService(SocialWallService.class));
        assertTrue(app.getDomainServiceList().contains(wall));
    }

    @Test
    public void timestampsAreCachedPerEvent() throws Exception {
        serverPost(12, "2024-05-01T10:00:00");
        serverPost(12, "2024-05-01T11:30:00");
        serverPost(13, "2024-05-02T08:00:00");
        Map<String, Date> ts = wall.getTimestamps();
        assertEquals(2, ts.size());
        assertEquals(utc("2024-05-01T11:30:00"), ts.get("12"));
        assertEquals(utc("2024-05-02T08:00:00"), ts.get("13"));
        assertTrue(new String(Files.readAllBytes(cache.toPath())).contains("2024-05-01T11:30:00"));
    }

    @Test
    public void timestampsOfflineOrNull() throws Exception {
        Files.write(cache.toPath(), "{\"7\":\"2024-01-01T00:00:00\"}".getBytes());
        assertTrue(wall.getTimestamps().isEmpty()); // server has no posts: null answer
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        serverPost(12, "2024-05-01T10:00:00");
        Map<String, Date> ts = wall.getTimestamps();
        assertEquals(1, ts.size());
        assertEquals(utc("2024-01-01T00:00:00"), ts.get("7"));
    }

    @Test
    public void noNewContentsWhenLocalIsCurrent() throws Exception {
        serverPost(12, "2024-05-01T10:00:00");
        wall.getTimestamps();
        app.getPrefHelper().putStringNew("_TS_W_12_", "2024-05-01T10:00:00");
        assertFalse(check());
    }

    @Test
    public void newContentsCases() throws Exception {
        assertTrue(check()); // no local timestamps at all
        Files.write(cache.toPath(), "{\"12\":\"2024-05-01T10:00:00\",\"13\":\"2024-05-01T10:00:00\"}".getBytes());
        app.getPrefHelper().putStringNew("_TS_W_12_", "2024-05-01T10:00:00");
        assertTrue(check()); // cached key 13 has no local timestamp
        app.getPrefHelper().putStringNew("_TS_W_13_", "2024-05-01T09:59:59");
        assertTrue(check()); // cached 13 is later than the local one
        app.getPrefHelper().putStringNew("_TS_W_13_", "2024-05-01T10:00:00");
        assertFalse(check());
    }

    @Test
    public void audioPostCarriesTheLoggedUser() throws Exception {
        assertEquals("ok", send());
        JsonObject p = host.server.posts.get(0);
        assertEquals(604, p.get("question").getAsInt());
        assertEquals("audio", p.get("tipo").getAsString());
        assertEquals("/sdcard/rec/a1.m4a", p.get("audio").getAsString());
        assertEquals("a1.m4a", p.get("filename").getAsString());
        assertEquals("audio utente Mario Rossi", p.get("title").getAsString());
        assertEquals(42, p.get("DIGIVENTS_LOGGED_USER_ID").getAsLong());
    }

    @Test
    public void audioPostWithoutUserOrRefused() throws Exception {
        app.getDbHelper().dropAllTables();
        assertEquals("ok", send());
        assertEquals("audio utente ", host.server.posts.get(0).get("post").getAsString());
        assertEquals(0, host.server.posts.get(0).get("DIGIVENTS_LOGGED_USER_ID").getAsLong());
        app.getApplicationData().ID_EVENTO(999); // an event the server does not know
        assertEquals("Exception", send());
        assertEquals(1, host.server.posts.size());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("IOException", send());
    }
}
