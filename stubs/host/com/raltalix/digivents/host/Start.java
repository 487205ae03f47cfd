// The start: runs the app in Robolectric, its host here. The application is created from the
// manifest, the host's part is done (see Host), the sample event is installed as its download
// would, and the screen named on the command line is opened and printed:
//   (no argument) or SplashActivity   the launcher, then the home it opens
//   HtmlActivity URL [LINK]           the web screen on URL; LINK is then tapped in the page
//   AgendaActivity [SEARCH]           the agenda of the sample event, filtered by SEARCH
package com.raltalix.digivents.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.activities.AgendaActivity;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("start.args", String.join("\u0001", args));
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Screen {
        private Host host;

        @Test
        public void open() throws Exception {
            String[] args = System.getProperty("start.args", "").split("\u0001");
            String screen = args[0].isEmpty() ? "SplashActivity" : args[0];
            Digivents app = (Digivents) RuntimeEnvironment.getApplication();
            host = new Host(app);
            host.installEvent(Host.SAMPLE_EVENT);
            System.out.println("Event " + app.getApplicationData().ID_EVENTO() + ", user " + app.getApplicationData().USER()
                    + " (id " + app.getApplicationData().ID_USER() + "), language " + app.getApplicationData().LINGUA);
            System.out.println("Push device id " + app.getPrefHelper().pushClientDeviceId()
                    + ", subscribed to " + app.getPushProvider().getSubscribedChannels());

            Activity activity;
            if (screen.equals("HtmlActivity")) {
                Intent intent = new Intent(app, HtmlActivity.class).putExtra(HtmlActivity.URL, args.length > 1 ? args[1] : "www.events.example");
                activity = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
                idle();
                WebView web = activity.findViewById(R.id.web_view);
                if (args.length > 2) {
                    System.out.println("Tapping " + args[2]);
                    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, args[2]);
                    idle();
                }
            } else if (screen.equals("AgendaActivity")) {
                Intent intent = new Intent(app, AgendaActivity.class).putExtra("IdTipoOggetto", 10L);
                activity = Robolectric.buildActivity(AgendaActivity.class, intent).setup().get();
                if (args.length > 1)
                    ((EditText) activity.findViewById(R.id.search_agenda)).setText(args[1]);
                idle();
            } else {
                activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
                idle();
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && screen.equals("SplashActivity")) {
                System.out.println("Splash opened " + next.getComponent().getShortClassName());
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                idle();
                next = shadowOf(activity).getNextStartedActivity();
            }

            System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
            print(activity.getWindow().getDecorView(), "  ");
            if (next != null)
                System.out.println("It opened " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction()) + " " + next.getExtras());
            for (int i = 0; i < 50 && host.server.statistics.isEmpty(); i++)
                Thread.sleep(100);
            System.out.println("Statistics received by the server: " + host.server.statistics);
            host.stop();
        }

        private static void idle() throws InterruptedException {
            for (int i = 0; i < 10; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        private void print(View view, String indent) throws Exception {
            if (view.getVisibility() != View.VISIBLE)
                return;
            String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
            if (view instanceof WebView) {
                ShadowWebView web = shadowOf((WebView) view);
                System.out.println(indent + "WebView" + id + " url=" + web.getLastLoadedUrl()
                        + (web.getLastLoadData() != null ? " html=" + web.getLastLoadData().data : ""));
            } else if (view instanceof TextView) {
                String text = ((TextView) view).getText().toString();
                for (java.lang.reflect.Field icon : R.string.class.getFields())
                    if (icon.getName().startsWith("fa_") && text.equals(view.getResources().getString(icon.getInt(null))))
                        text = "[" + icon.getName() + "]";
                if (!text.isEmpty() || !id.isEmpty())
                    System.out.println(indent + view.getClass().getSimpleName() + id + " \"" + text + "\"");
            } else if (view instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view;
                System.out.println(indent + "List" + id + " with " + list.getAdapter().getCount() + " rows");
                View[] rows = new View[list.getAdapter().getCount()];
                for (int i = 0; i < rows.length; i++)
                    rows[i] = list.getAdapter().getView(i, null, (ViewGroup) view);
                idle();
                for (int i = 0; i < rows.length; i++) {
                    System.out.println(indent + "  row " + i + ":");
                    print(rows[i], indent + "    ");
                }
            } else if (view instanceof ViewGroup) {
                if (!id.isEmpty())
                    System.out.println(indent + view.getClass().getSimpleName() + id);
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
            }
        }
    }
}
