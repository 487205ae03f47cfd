/*
 * Robolectric tests of the application object's startup, push registration, logout, background
 * service, image loading and web API calls, each run against the host that AppTest sets up. Two
 * nested subclasses override the event id and app version, so onCreate can be checked as a
 * single-event build and as a multi-event build after a version bump. Most tests first write or
 * install the sample event through the host. They then call onCreate or a helper again and check
 * preferences, application data, push channels and what the host's server recorded.
 */
package com.raltalix.digivents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Process;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.digivents.activities.OptionsActivity;
import com.raltalix.digivents.activities.SplashActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.services.BackgroundService;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public class DigiventsTest extends AppTest {

    /** A single-event build of a newer version. */
    public static class SingleEventBuild extends Digivents {
        @Override
        protected long getEventId() {
            // The build's fixed event id; the prefs are expected to hold it after the first
            // startup, before anything else is stored.
            return 777;
        }

        @Override
        protected int getCurrentAppVersion() {
            // One higher than the version 1 that the tests store, so the next onCreate sees an
            // upgrade.
            return 2;
        }
    }

    /** A build of a newer version that serves several events. */
    public static class MultiEventBuild extends SingleEventBuild {
        /**
         * The only difference from SingleEventBuild is this empty override; the multi-event test
         * expects a bump to reset the database and push instead of only logging out.
         */
        @Override
        public void customizeEventParameters() {
        }
    }

    @Test
    public void startRestoresTheStoredEventWithItsPush() throws Exception {
        // Only the event data and the chosen id are stored here; onCreate must load event 500 and
        // its keys from them.
        host.writeEvent(Host.SAMPLE_EVENT);
        app.getPrefHelper().eventId(500);
        app.onCreate();

        assertEquals(500, app.getApplicationData().ID_EVENTO());
        assertEquals("app-500", app.getApplicationData().evento().getDigiventsAppKey());
        // Startup registers with push, which leaves a non-empty device id in the prefs.
        assertFalse(app.getPrefHelper().pushClientDeviceId().isEmpty());
        assertEquals(app.getFilesDir().toString(), app.getApplicationData().FILES_DIR);
        assertEquals("1.0 (1)", app.getApplicationData().APP_FULL_VERSION);
        // The device id is stable across calls.
        assertEquals(Utility.getDeviceId(app), Utility.getDeviceId(app));

        // Restarting with event 822 selected changes the static web API base URL, so that field
        // follows the stored event id.
        app.getPrefHelper().eventId(822);
        app.onCreate();
        assertEquals("https://webapi.event-a.example/", ApplicationData_V2.WEB_API_URL);
    }

    @Test
    @Config(application = SingleEventBuild.class)
    public void versionBumpLogsOutOfASingleEventBuildAndStoresItsEvent() throws Exception {
        assertEquals(777, app.getPrefHelper().eventId());
        assertEquals(2, app.getPrefHelper().currentAppVersion());

        host.writeEvent(Host.SAMPLE_EVENT);
        // Storing version 1 against the build's 2 makes onCreate log the user out (user 0, empty
        // cookie), keep event 777 and raise the stored version to 2.
        app.getPrefHelper().currentAppVersion(1);
        app.onCreate();
        assertEquals(0, app.getApplicationData().ID_USER());
        assertEquals("", app.getPrefHelper().authCookie());
        assertEquals(777, app.getApplicationData().ID_EVENTO());
        assertEquals(2, app.getPrefHelper().currentAppVersion());
    }

    @Test
    @Config(application = MultiEventBuild.class)
    public void versionBumpChangesEventOfAMultiEventBuild() throws Exception {
        host.installEvent(Host.SAMPLE_EVENT);
        // The old helper is kept to show that the bump replaces the database helper; push channels
        // end up empty and the event becomes the build's 777.
        DatabaseHelper helper = app.getDbHelper();
        app.getPrefHelper().currentAppVersion(1);
        app.onCreate();
        assertEquals(777, app.getPrefHelper().eventId());
        assertNotSame(helper, app.getDbHelper());
        assertTrue(app.getPushProvider().getSubscribedChannels().isEmpty());
    }

    @Test
    public void everyStartOfTheProcessSendsOneAppOpening() throws Exception {
        host.installEvent(Host.SAMPLE_EVENT);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The opening is posted off the main thread, so the test waits for the first one, then
        // settles to catch any second post.
        waitFor(() -> !host.server.statistics.isEmpty());
        settle();

        assertEquals(1, host.server.statistics.size());
        JsonObject stat = host.server.statistics.get(0);
        assertEquals("APPOPENING", stat.get("Tipo").getAsString());
        assertEquals(500, stat.get("IdEvento").getAsLong());
    }

    @Test
    public void uncaughtExceptionIsReportedWithTheEventKeyThenTheProcessKilled() throws Exception {
        // With no event installed yet, no report reaches the server.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("outer", new IllegalStateException("root cause")));
        assertTrue(host.server.exceptions.isEmpty());

        host.installEvent(Host.SAMPLE_EVENT);
        // With the event present, one report is posted with an empty Message and the root cause's
        // stack trace rather than the outer exception, and then the process is killed.
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("outer", new IllegalStateException("root cause")));
        assertEquals(1, host.server.exceptions.size());
        JsonObject report = host.server.exceptions.get(0);
        assertEquals("", report.get("Message").getAsString());
        assertTrue(report.get("StackTrace").getAsString().startsWith("java.lang.IllegalStateException: root cause"));
        assertTrue(report.has("Timestamp"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void pushSubscribesTheEventAndChatChannelsOnlyWhenItCan() throws Exception {
        host.installEvent(Host.SAMPLE_EVENT);
        assertFalse(app.getPrefHelper().pushClientDeviceId().isEmpty());
        // The event channel comes first, then the logged-in user's chat channel.
        assertEquals(Arrays.asList("evento_500", "chat_42"), app.getPushProvider().getSubscribedChannels());

        app.getPushProvider().unsubscribeAllChannels();
        // With the user row deleted, re-init subscribes only the event channel.
        app.getDbHelper().getWritableDatabase().delete("utente", null, null);
        app.initPushProvider();
        assertEquals(Collections.singletonList("evento_500"), app.getPushProvider().getSubscribedChannels());

        app.getPrefHelper().pushEnabled(false);
        app.initPushProvider();
        assertTrue(app.getPushProvider().getSubscribedChannels().isEmpty());

        app.getPrefHelper().pushEnabled(true);
        // An empty provider key subscribes nothing and also clears the stored device id.
        app.getPrefHelper().pushProviderAppKey("");
        app.initPushProvider();
        assertEquals("", app.getPrefHelper().pushClientDeviceId());
        assertTrue(app.getPushProvider().getSubscribedChannels().isEmpty());
    }

    @Test
    public void logoutEndsTheSessionAndChangeOfEventAlsoThePushAndDatabase() throws Exception {
        host.installEvent(Host.SAMPLE_EVENT);
        // Enabling the service here lets the logout be seen stopping it.
        app.getConfigConstants().ENABLE_BACKGROUND_SERVICE = true;
        app.startBackgroundWatcher();
        app.getPrefHelper().privacyAgreed(true);

        // Logout clears privacy consent, cookie, user and home functions and stops the service,
        // but keeps event 500.
        OptionsActivity.caseLogout(app, false, false);
        assertFalse(app.getPrefHelper().privacyAgreed());
        assertEquals("", app.getPrefHelper().authCookie());
        assertEquals(0, app.getApplicationData().ID_USER());
        assertTrue(app.getApplicationData().findFunzioniHome().isEmpty());
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(500, app.getPrefHelper().eventId());

        host.installEvent(Host.SAMPLE_EVENT);
        DatabaseHelper helper = app.getDbHelper();
        // Changing event also clears the stored event id and push channels and replaces the
        // database helper.
        OptionsActivity.cambiaEvento(app, false, false);
        assertEquals(0, app.getPrefHelper().eventId());
        assertTrue(app.getPushProvider().getSubscribedChannels().isEmpty());
        assertNotSame(helper, app.getDbHelper());
        assertTrue(app.getApplicationData().findFunzioniHome().isEmpty());
    }

    @Test
    public void backgroundWatcherRunsOnlyWhenTheBuildEnablesIt() {
        // The service is off by default, so nothing starts.
        app.startBackgroundWatcher();
        assertNull(shadowOf(app).getNextStartedService());

        app.getConfigConstants().ENABLE_BACKGROUND_SERVICE = true;
        app.startBackgroundWatcher();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        app.stopBackgroundWatcher();
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void imagesAreLoadedWithTheAuthCookie() throws Exception {
        host.installEvent(Host.SAMPLE_EVENT);
        // A real PNG from the app's resources, 48 pixels wide, is served under two names.
        byte[] png = java.nio.file.Files.readAllBytes(new java.io.File("src/main/res/drawable/icona_default.png").toPath());
        host.server.addFile("logo.png", png);
        host.server.addFile("other.png", png);

        Bitmap logo = ImageLoader.getInstance().loadImageSync(ApplicationData_V2.PUBLIC_PAHT_URL + "logo.png");
        assertEquals(48, logo.getWidth());
        // The cookie goes only to the event's servers, so another host that asks for it refuses.
        assertNull(ImageLoader.getInstance().loadImageSync("http://cdn.other.example/files/other.png"));

        // With an expired cookie the event's own server refuses too, so the loader returns null.
        app.getPrefHelper().authCookie("ASPXAUTH=expired");
        assertNull(ImageLoader.getInstance().loadImageSync(ApplicationData_V2.PUBLIC_PAHT_URL + "other.png"));
    }

    @Test
    public void webApiCallsFailOnARefusedKeyAndOffline() throws Exception {
        host.installEvent(Host.SAMPLE_EVENT);
        TypeToken<JsonElement> answer = new TypeToken<JsonElement>() {
        };
        // The right client key answers true; a wrong key and then a missing active network each
        // throw IOException.
        assertTrue(WebApiGateway.post(app, WebApiGateway.getBasicAuthKey("app-500", "client-500"), "Statistics/add", new JsonObject(), answer).getAsBoolean());
        assertThrows(IOException.class, () -> WebApiGateway.post(app, WebApiGateway.getBasicAuthKey("app-500", "wrong"), "Statistics/add", new JsonObject(), answer));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertThrows(IOException.class, () -> WebApiGateway.post(app, WebApiGateway.getBasicAuthKey("app-500", "client-500"), "Statistics/add", new JsonObject(), answer));
    }
}
