/*
 * Robolectric tests of HtmlActivity, the web view screen opened with a "url" or "html" extra, with
 * the sample event installed before each test. Helpers build the intent, open the activity, read
 * the web view's last loaded URL and simulate link taps through its WebViewClient. user() builds
 * the login, language, event and device id parameters that the activity appends to URLs. The tests
 * cover URL rewriting, toolbar placement, routing of tapped links, file chooser and QR scan
 * results, the back key, per-event QR servers, and downloads of linked files shared as content
 * URIs.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalix.digivents.AppTest;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.host.Host;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

public class HtmlActivityTest extends AppTest {
    @Before
    public void event() throws Exception {
        // Each test starts with event 500 and its logged-in user, so the values in user() match
        // what the activity appends.
        host.installEvent(Host.SAMPLE_EVENT);
    }

    Intent intent(String url) {
        return new Intent(app, HtmlActivity.class).putExtra("url", url);
    }

    static HtmlActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume, so the first URL is already
        // loaded when this returns.
        return Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.web_view);
    }

    static String loaded(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static boolean tap(Activity a, String url) {
        // Returns the client's answer: true means the activity handled the link itself instead of
        // letting the web view load it.
        return shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
    }

    String user(long event) {
        // The expected tail of user parameters; the event id is an argument because some tests
        // switch event.
        return "DIGIVENTS_LOGGED_USER=mrossi&DIGIVENTS_LOGGED_USER_ID=42&DIGIVENTS_DEVICE_LANGUAGE=" + app.getApplicationData().LINGUA
                + "&IdEvento=" + event + "&UDID=" + Utility.getDeviceId(app);
    }

    static RelativeLayout.LayoutParams params(Activity a, int id) {
        return (RelativeLayout.LayoutParams) a.findViewById(id).getLayoutParams();
    }

    static AlertDialog dialog() throws Exception {
        // Some dialogs appear only after background work, so this idles the main looper until one
        // is showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling runs the work the click posted before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    /** The bytes of the cached file that the intent hands on; it must share it as content. */
    byte[] shared(Intent i) throws Exception {
        // The content scheme and read grant are checked first; the file is then read by name from
        // the external cache dir.
        assertEquals("content", i.getData().getScheme());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return Files.readAllBytes(Paths.get(app.getExternalCacheDir().getPath(), i.getData().getLastPathSegment()));
    }

    @Test
    public void opensTheUrlRewrittenOrTheHtmlWithItsToolbar() {
        // Double-bracket placeholders are filled from the user and unknown ones become empty; a
        // URL without a scheme gets http, and the user parameters follow the existing query.
        assertEquals("http://cms.events.example/p?u=mrossi&x=&" + user(500), loaded(open(intent("export.events.example/p?u=[[Username]]&x=[[Nope]]"))));
        // For this embed host rel is forced to 0, and showinfo=0 goes after the user parameters.
        assertEquals("https://www.youtube.com/embed/v?rel=0&" + user(500) + "&showinfo=0", loaded(open(intent("https://www.youtube.com/embed/v?rel=1"))));
        // A fragment stays at the very end, after the appended parameters.
        assertEquals("http://www.events.example/faq?lang=es&" + user(500) + "#tickets", loaded(open(intent("www.events.example/faq?lang=es#tickets"))));
        // Event 222 adds its password only over https to its own servers.
        app.getApplicationData().ID_EVENTO(222);
        app.getPrefHelper().eventPassword("pw");
        String own = ApplicationData_V2.BASE_URL + "p";
        // own.substring(4) drops the leading "http", so the same address can be tried over https.
        assertEquals("https" + own.substring(4) + "?" + user(222) + "&id=pw", loaded(open(intent("https" + own.substring(4)))));
        assertEquals(own + "?" + user(222), loaded(open(intent(own))));
        assertEquals("https://www.other.example/p?" + user(222), loaded(open(intent("https://www.other.example/p"))));
        app.getApplicationData().ID_EVENTO(500);
        // An html extra is loaded as data instead of a URL.
        assertEquals("<b>Hi</b>", shadowOf(web(open(new Intent(app, HtmlActivity.class).putExtra("html", "<b>Hi</b>")))).getLastLoadData().data);

        HtmlActivity top = open(intent("www.events.example").putExtra("TOOLBAR_POSITION", "top"));
        // At the top, the toolbar sits below the action bar and the content below the toolbar; by
        // default it sits at the bottom with the content above it.
        assertEquals(R.id.actionbar_container, params(top, R.id.toolbar_html).getRule(RelativeLayout.BELOW));
        assertEquals(0, params(top, R.id.toolbar_html).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(R.id.toolbar_html, params(top, R.id.swipeContainer).getRule(RelativeLayout.BELOW));
        shadowOf(web(top)).pushEntryToHistory("a");
        shadowOf(web(top)).pushEntryToHistory("b");
        // With two history entries and nothing forward, a finished page shows back and hides next.
        shadowOf(web(top)).getWebViewClient().onPageFinished(web(top), "b");
        assertEquals(View.VISIBLE, top.findViewById(R.id.history_back_button).getVisibility());
        assertEquals(View.GONE, top.findViewById(R.id.history_next_button).getVisibility());

        HtmlActivity bottom = open(intent("www.events.example"));
        assertEquals(RelativeLayout.TRUE, params(bottom, R.id.toolbar_html).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(R.id.toolbar_html, params(bottom, R.id.swipeContainer).getRule(RelativeLayout.ABOVE));
        assertEquals(View.VISIBLE, bottom.findViewById(R.id.toolbar_html).getVisibility());
        // A position of "none" and the hide flag each hide the toolbar.
        assertEquals(View.GONE, open(intent("x").putExtra("TOOLBAR_POSITION", "none")).findViewById(R.id.toolbar_html).getVisibility());
        assertEquals(View.GONE, open(intent("x").putExtra("HIDE_HTML_TOOLBAR", true)).findViewById(R.id.toolbar_html).getVisibility());

        Intent social = intent("www.events.example/s?ID_W=340").putExtra("isModuloSocial", true);
        // Social module URLs get UPO=1 before the user parameters.
        assertEquals("http://www.events.example/s?ID_W=340&UPO=1&" + user(500), loaded(open(social)));
        // With post filtering on, an extra button shows the users icon, and clicking it reloads
        // with UPO=1 moved after the user parameters.
        app.getConfigConstants().SOCIAL_FILTER_POSTS = true;
        HtmlActivity upo = open(social);
        TextView extra = upo.findViewById(R.id.button_extra);
        assertEquals(app.getString(R.string.fa_users), extra.getText().toString());
        extra.performClick();
        assertEquals("http://www.events.example/s?ID_W=340&" + user(500) + "&UPO=1", loaded(upo));

        // Without a network nothing is loaded and a download error toast is shown.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(loaded(open(intent("www.events.example"))));
        assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routesTappedLinks() {
        HtmlActivity a = open(intent("www.events.example"));
        ShadowActivity s = shadowOf(a);
        // A PDF link, even with a query, opens the PDF viewer with the full URL.
        assertTrue(tap(a, "http://www.events.example/doc.pdf?v=2"));
        Intent next = s.getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://www.events.example/doc.pdf?v=2", next.getStringExtra("pdf"));

        assertTrue(tap(a, "mailto:info@events.example"));
        // mailto starts a chooser that wraps an email intent carrying the address.
        Intent mail = s.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"info@events.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        assertTrue(tap(a, "tel:+39061234"));
        assertEquals(Uri.parse("tel:+39061234"), s.getNextStartedActivity().getData());

        // The app's scheme with event id 500 opens the object screen with the id taken from the
        // path.
        assertTrue(tap(a, "digivents500://oggetto/201"));
        next = s.getNextStartedActivity();
        assertEquals(OggettoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(201, next.getLongExtra("IdOggetto", 0));

        // An intent URL leads to the market details page of the package it names.
        assertTrue(tap(a, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals(Uri.parse("market://details?id=com.example.scanner"), s.getNextStartedActivity().getData());

        // Image links open the image viewer; the return value is not checked here.
        tap(a, "http://www.events.example/photo.jpg");
        assertEquals(ImageViewActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());

        // A plain page link is handled by loading it in place with the user parameters appended,
        // so nothing is started.
        assertTrue(tap(a, "http://www.events.example/next"));
        assertNull(s.getNextStartedActivity());
        assertEquals("http://www.events.example/next?" + user(500), loaded(a));
    }

    @Test
    public void takesScanAndFileChooserResults() throws Exception {
        HtmlActivity a = open(intent("www.events.example"));
        // One-element arrays let the lambdas record the page's answer; Uri.EMPTY means not
        // answered yet, so null proves an answer of no file.
        Uri[][] chosen = {{Uri.EMPTY}};
        WebChromeClient.FileChooserParams images = new WebChromeClient.FileChooserParams() {
            public int getMode() { return 0; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // The camera is asked for even with the storage granted; a cancelled or denied request
        // answers the page with no file.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // An empty result array and a denial of the first permission each answer the page with
        // null.
        for (int[] denied : new int[][]{{}, {-1, 0}}) {
            HtmlActivity f = open(intent("www.events.example"));
            Uri[][] answer = {{Uri.EMPTY}};
            shadowOf(web(f)).getWebChromeClient().onShowFileChooser(web(f), v -> answer[0] = v, images);
            // The same code 1010 is then passed back as the permission result.
            assertEquals(1010, shadowOf(f).getNextStartedActivityForResult().requestCode);
            f.onRequestPermissionsResult(1010, null, denied);
            assertNull(answer[0]);
        }
        shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), v -> chosen[0] = v, images);
        assertEquals(1010, shadowOf(a).getNextStartedActivityForResult().requestCode);
        a.onRequestPermissionsResult(1010, null, new int[]{0, 0});
        // Once both permissions are granted, a dialog asks for the photo mode, and its neutral
        // button starts a chooser.
        AlertDialog chooser = dialog();
        assertEquals(app.getString(R.string.foto_mode), text(chooser));
        click(chooser, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // A cancelled chooser result with code 1002 answers the page with null.
        a.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);

        // Code 101 carries the scanned value in "data"; a URL on the event's servers loads with
        // the user parameters, while another host's URL loads unchanged.
        a.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", ApplicationData_V2.BASE_URL + "qr?c=1"));
        assertEquals(ApplicationData_V2.BASE_URL + "qr?c=1&" + user(500), loaded(a));
        a.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", "http://www.other.example/qr?c=1"));
        assertEquals("http://www.other.example/qr?c=1", loaded(a));

        // For event 994 a plain code is looked up on the host's server off the main thread, and
        // its URL is loaded with the user parameters.
        app.getApplicationData().ID_EVENTO(994);
        host.server.addQrCode("C1", "http://www.events.example/prize");
        a.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", "C1"));
        waitFor(() -> loaded(a).contains("prize"));
        assertEquals("http://www.events.example/prize?" + user(994), loaded(a));

        // An unknown code shows the invalid message, and OK finishes the activity.
        a.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", "C2"));
        AlertDialog d = dialog();
        assertEquals(app.getString(R.string.invalid_qr_code), text(d));
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backKeyGoesHomeOrBackInTheWebOrDropsIdP() {
        // With OPEN_HOME_ON_BACK, back starts Home as a new, cleared task.
        HtmlActivity home = open(intent("x").putExtra("OPEN_HOME_ON_BACK", true));
        home.onBackPressed();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());

        // The first back goes back in history, the second reloads the URL without ID_P and stays
        // open, and the third finishes.
        HtmlActivity a = open(intent("www.events.example/social?ID_W=340&ID_P=7").putExtra("ID_P", 7L));
        shadowOf(web(a)).pushEntryToHistory("a");
        shadowOf(web(a)).pushEntryToHistory("b");
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        a.onBackPressed();
        assertEquals("http://www.events.example/social?ID_W=340&" + user(500), loaded(a));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void perEventQrScansAskTheirServers() throws Exception {
        HtmlActivity a = open(intent("www.events.example"));
        host.server.addQrCode("P1", "http://www.events.example/product");
        app.getApplicationData().ID_EVENTO(414);
        // Event 414 with filter p1 answers an unknown code and a known one with fixed Italian
        // texts, and then reports the known read to its server with user, event and code.
        a.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", "XYZ").putExtra("filtro", "p1"));
        AlertDialog d = dialog();
        assertEquals("Codice QR non valido!", text(d));
        click(d, DialogInterface.BUTTON_POSITIVE);
        a.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", "P1").putExtra("filtro", "p1"));
        click(d = dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Codice QR letto con successo!", text(d));
        waitFor(() -> !host.server.qrReads.isEmpty());
        assertEquals("qr-c.events.example?IdUser=42&IdEvento=414&QR=P1&DIGIVENTS_LOGGED_USER=mrossi", host.server.qrReads.get(0));

        app.getApplicationData().ID_EVENTO(417);
        // Event 417 uses the localized texts and reloads the page once after a valid code; a code
        // it doesn't know is shown as invalid.
        a.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", "P1").putExtra("filtro", "p"));
        click(d = dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.qr_code_successfully_read), text(d));
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
        a.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", "P2"));
        click(d = dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.invalid_qr_code), text(d));

        app.getApplicationData().ID_EVENTO(357);
        // For event 357 an unknown product shows a toast, and a known one opens its URL with only
        // CLEAR_TOP set.
        a.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", "P2"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unknown product code", ShadowToast.getTextOfLatestToast());
        a.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", "P1"));
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("http://www.events.example/product", next.getStringExtra("url"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());

        app.getApplicationData().ID_EVENTO(994);
        // With the gamification address unreachable, the lookup fails and OK on the dialog
        // finishes the activity, as a cancelled scan also does.
        app.getConfigConstants().QR_GAMIFICATION_URL = "http://127.0.0.1:1/qr";
        a.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra("data", "P1"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        HtmlActivity b = open(intent("www.events.example"));
        b.onActivityResult(101, Activity.RESULT_CANCELED, null);
        assertTrue(b.isFinishing());
    }

    @Test
    public void downloadsLinkedFilesWithTheCookie() throws Exception {
        host.server.addFile("app.apk", new byte[]{1, 2});
        host.server.addFile("pic.png", new byte[]{3});
        host.server.addFile("doc.pdf", new byte[]{4});
        HtmlActivity a = open(intent("www.events.example"));
        ShadowActivity s = shadowOf(a);
        String files = ApplicationData_V2.PUBLIC_PAHT_URL;
        // The apk link is handled, downloaded and shared from the cache as content.
        assertTrue(tap(a, files + "app.apk"));
        waitFor(() -> s.peekNextStartedActivity() != null);
        assertArrayEquals(new byte[]{1, 2}, shared(s.getNextStartedActivity()));

        // The app-scheme share link downloads its image, shares it through the file provider and
        // also keeps it at the path IoUtils.getFileName gives.
        assertTrue(tap(a, "digivents500://instagram?image=" + files + "pic.png"));
        waitFor(() -> s.peekNextStartedActivity() != null);
        Intent share = s.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.raltalix.digivents/cache/pic.png", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertArrayEquals(new byte[]{3}, Files.readAllBytes(Paths.get(IoUtils.getFileName(app, files + "pic.png"))));
        tap(a, "digivents500://instagram?image=http://cdn.other.example/files/pic.png"); // no cookie: refused
        settle();
        assertNull(s.getNextStartedActivity());

        // EVT_BBR is set to this event and a cookie is put in the web view's cookie manager before
        // a login page with auth_type=1 finishes; after that, a PDF tap is downloaded and shared
        // with the PDF type instead of opening the viewer.
        app.getConfigConstants().EVT_BBR = 500;
        CookieManager.getInstance().setCookie(files, "ASPXAUTH=sample-500");
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), files + "login?auth_type=1");
        assertTrue(tap(a, files + "doc.pdf"));
        waitFor(() -> s.peekNextStartedActivity() != null);
        Intent pdf = s.getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertArrayEquals(new byte[]{4}, shared(pdf));

        host.server.addFile("b.pdf", new byte[]{5});
        // Opening the activity directly on a file URL also downloads and shares the file.
        ShadowActivity b = shadowOf(open(intent(files + "b.pdf")));
        waitFor(() -> b.peekNextStartedActivity() != null);
        assertArrayEquals(new byte[]{5}, shared(b.getNextStartedActivity()));

        // A file the server does not have starts nothing.
        tap(a, files + "missing.apk");
        settle();
        assertNull(s.getNextStartedActivity());
    }
}
