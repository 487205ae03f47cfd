/*
 * Hosts a WebView screen that loads either an HTML string or a URL taken from the launching
 * intent, then routes link taps, file uploads, QR-scan and audio results, and back presses.
 * onCreate reads the intent extras and rewrites the URL (user variables, query string, per-event
 * parameters). It may hand PDF, HLS or offline cases to other activities; otherwise it loads the
 * URL. CustomWebViewClient intercepts each navigation, sending special schemes and file types to
 * intents or activities and loading the rest itself, while onPageFinished keeps currentUrl, the
 * history arrows and the UPO filter button in step. MyWebChromeClient handles fullscreen video and
 * the file chooser, whose callback is held in fields until a permission or activity result answers
 * it. Many branches depend on the event id from the application data.
 */
package com.raltalix.digivents.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.common.types.OnError;
import com.raltalix.digivents.common.types.OnSuccess;
import com.raltalix.digivents.data.socialwall.SocialWallService;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.gateways.GamificationGateway;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.StatsManager;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Extends DeaActivity, whose inherited helpers (getApplicationData, getConfigConstants,
 * getDigiventsContext, showBackButton, updateUI) supply event data and shared chrome; most
 * behaviour below branches on ID_EVENTO() from that data.
 */
public class HtmlActivity extends DeaActivity {

    /**
     * Intent extra that names where the history toolbar goes: "top", "bottom" (the default when
     * absent) or "none". buildToolbarHtml reads it, and the product-QR branch forwards it to the
     * next HtmlActivity.
     */
    public static final String PARAM_TOOLBAR_POSITION = "TOOLBAR_POSITION";
    /**
     * onCreate reads the URL under the same literal "url" rather than through this constant, so
     * the two must keep the same value.
     */
    public final static String URL = "url";
    /**
     * Key of the HTML string extra; when present, onCreate renders it and ignores the URL.
     */
    public final static String HTML = "html";
    private WebView webView;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * URL the WebView is showing or about to show. onCreate rewrites it, each intercepted link and
     * each finished page overwrite it, and the UPO toggle and onBackPressed read it.
     */
    private String currentUrl;
    /**
     * Set from the isModuloSocial extra; while it is false, updateUpoState returns at once and the
     * extra filter button is never shown.
     */
    private boolean isModuloSocial;
    /**
     * Both history handlers move only when the WebView has somewhere to go, so a tap on an empty
     * back or forward list is ignored.
     */
    public void onHistoryBack(View view) {
        if (webView.canGoBack())
            webView.goBack();
    }

    public void onHistoryNext(View view) {
        if (webView.canGoForward())
            webView.goForward();
    }

    /**
     * Shows the toolbar's extra button as a toggle between the full feed and the UPO=1 filtered
     * one. isUpo is computed once per call and captured by the listener, which is why
     * shouldOverrideUrlLoading and onPageFinished call this method again after each navigation to
     * rebind the button to the new URL.
     */
    private void updateUpoState() {
        if (!isModuloSocial)
            return;
        if (!getConfigConstants().SOCIAL_FILTER_POSTS)
            return;

        // The test is case-insensitive, so "&upo=1" and "&UPO=1" both count as filtered; a null
        // URL counts as unfiltered.
        final boolean isUpo =
                this.currentUrl != null ? this.currentUrl.toLowerCase().contains("&upo=1") : false;
        ViewGroup toolbar = findViewById(R.id.actionbar);
        final TextAwesome extraButton = toolbar.findViewById(R.id.button_extra);
        extraButton.setVisibility(View.VISIBLE);
        extraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with currentUrl ending in "&UPO=1", the tap strips that suffix and
                // reloads; otherwise "&UPO=1" is appended. The listener reads the currentUrl field
                // at click time, not at bind time.
                if (isUpo) {
                    currentUrl = currentUrl.replace("&UPO=1", "");
                    webView.loadUrl(currentUrl);
                } else {
                    currentUrl = currentUrl + "&UPO=1";
                    webView.loadUrl(currentUrl);
                }
            }
        });

        // The icon shows the current state: a single user when filtered, a group when not.
        if (isUpo) {
           extraButton.setText(R.string.fa_user);
        } else {
            extraButton.setText(R.string.fa_users);
        }
    }

    /**
     * Handles the recorder's returned file string. For event 1157 it uploads the recording through
     * SocialWallService behind a modal progress dialog; every other event only shows the returned
     * string in an alert.
     */
    private void onAudioRecordComplete(String file) {

        if (getApplicationData().ID_EVENTO() == 1157) {
            String TITOLO = getString(R.string.app_name);
            String MESSAGGIO = getString(R.string.please_wait);

            final ProgressDialog pd = ProgressDialog.show(this, TITOLO, MESSAGGIO);
            SocialWallService service = new SocialWallService(this.getDigiventsContext());
            service.sendAudio604Async(file, new OnSuccess<Void>() {
                @Override
                public void success(Void result) {
                    pd.dismiss();

                    // Stores in Preferences that an audio was sent, before the confirmation alert
                    // is posted.
                    Preferences.instance(HtmlActivity.this).audioRecorded(true);

                    // Both callbacks post their alerts with runOnUiThread instead of showing them
                    // directly from the callback.
                    HtmlActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showAlert(HtmlActivity.this, "La tua registrazione è stata inviata!");
                        }
                    });
                }
            }, new OnError() {
                @Override
                public void error(Exception error) {
                    pd.dismiss();

                    HtmlActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showAlert(HtmlActivity.this, "Oops, si è verificato un errore imprevisto! Ti preghiamo di riprovare.");
                        }
                    });
                }
            });
            // This return keeps the generic alert below from also showing the file for this event.
            return;
        }

        Utility.showAlert(this, file);
    }


    /**
     * Reloads the current page in place, without the connectivity check and cache clearing that
     * pull-to-refresh does.
     */
    public void onPageRefresh(View view) {
        webView.reload();
    }

    /**
     * Order matters here: the views are looked up first, because buildToolbarHtml edits
     * swipeRefreshLayout's layout params and the chrome client later adds fullscreen views into
     * customViewContainer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_html);

        webView = (WebView) findViewById(R.id.web_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

        // LOCK_NAVIGATION keeps the drawer locked closed and hides the menu button, so the user
        // can leave this screen only through back navigation.
        boolean lockNavigation = getIntent().getBooleanExtra("LOCK_NAVIGATION", false);
        if (lockNavigation) {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.relativeLayoutMain);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            View menuButton = findViewById(R.id.menu_button);
            menuButton.setVisibility(View.GONE);

        }

        // Runs before the URL is handled. It needs swipeRefreshLayout already assigned because it
        // rewrites that view's RelativeLayout rules.
        buildToolbarHtml();

        try {
            isModuloSocial = getIntent().getBooleanExtra("isModuloSocial", false);

            this.currentUrl = getIntent().getStringExtra("url");
            // User-dependent placeholders are resolved first, so every later check and rewrite
            // sees the substituted string.
            this.currentUrl = Utility.replaceUserVars(getDigiventsContext(), getApplicationData().USER_FULL(), this.currentUrl);

            // For a social page whose URL contains ID_W=340 (checked in upper case) while
            // SOCIAL_FILTER_POSTS is off, the URL is given UPO=1 through
            // Utility.checkUrlParameters and the extra toolbar button is hidden.
            if (isModuloSocial && !getConfigConstants().SOCIAL_FILTER_POSTS && this.currentUrl.toUpperCase().contains("ID_W=340")) {

                this.currentUrl = Utility.checkUrlParameters(this.currentUrl, "UPO", "1");

                ViewGroup toolbar = findViewById(R.id.actionbar);
                TextAwesome extraButton = toolbar.findViewById(R.id.button_extra);


                extraButton.setVisibility(View.GONE);
            }
            // fix url maps
            if (getDigiventsContext().getApplicationData().ID_EVENTO() == 595 && this.currentUrl.toLowerCase().startsWith("https://www.google.com/maps/d/edit?hl=es") && this.currentUrl.contains("41.3807075635778")) {
                this.currentUrl = "https://www.google.com/maps/d/edit?hl=es&mid=1LaOc1z-r724gd-aqRBFcidkyojZtl6eP&ll=41.3807075635778,2.128110702391041&z=16";
            }

            // Video pages (YouTube, Vimeo, or a URL ending in video.html) get an unspecified
            // orientation so the player can turn to landscape.
            if (this.currentUrl != null && (this.currentUrl.toLowerCase().contains("youtube.com") || this.currentUrl.toLowerCase().contains("vimeo.com") || this.currentUrl.toLowerCase().endsWith("video.html"))) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            final String html = getIntent().getStringExtra(HTML);
            webView.setBackgroundColor(Color.TRANSPARENT);

            // Event 1078 prefers cached content and enables the application cache in the app's
            // cache directory; every other event clears the cache and loads without it.
            if (getApplicationData().ID_EVENTO() != 1078) {
                webView.clearCache(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            } else {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

                //Allow Application Cache
                WebSettings webSettings = webView.getSettings();
                webSettings.setAppCacheEnabled(true);

                //Set Application Caches Path
                String cachePath = getBaseContext().getCacheDir().getPath();
                webSettings.setAppCachePath(cachePath);
            }

            // clear cache if user appears to have an internet connection
            if (IoUtils.isNetworkConnected(getDigiventsContext())) {
                webView.clearCache(true);
            }

            // The clients are kept in fields because hideCustomView calls back into
            // mWebChromeClient.
            mWebViewClient = new CustomWebViewClient(this);
            webView.setWebViewClient(mWebViewClient);

            mWebChromeClient = new MyWebChromeClient();
            webView.setWebChromeClient(mWebChromeClient);

            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);

            // The AndroidWrapper bridge, which lets the page toggle orientation, is added only for
            // event 453. AndroidSocialWallJs is added for every page, and page scripts call both
            // by these names.
            if (getDigiventsContext().getApplicationData().ID_EVENTO() == 453) {
                webView.addJavascriptInterface(new AndroidJsWrapperMediolanum(this), "AndroidWrapper");
            }

            webView.addJavascriptInterface(new SocialWallJsInterface(this, webView), "AndroidSocialWallJs");

            WebSettings webSettings = webView.getSettings();

            webView.setSaveEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setJavaScriptEnabled(true);
            // File URLs may be loaded, but the two settings below stop scripts in file pages from
            // reading other files or other origins.
            webSettings.setAllowFileAccess(true);

            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);

            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webSettings.setLoadWithOverviewMode(true);

            // Allow Mixed Content on Android Lollipop Devices
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }

            // A supplied HTML string is rendered directly and skips all URL handling below,
            // including the offline check; the background is set transparent again after loadData.
            if (html != null) {
                webView.loadData(html, "text/html", "utf-8");
                webView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // Event 1078 carries on offline so it can use its cache. Any other event shows a
                // toast and returns, which also skips the pull-to-refresh listener and the font
                // setup at the end of this method.
                if (getApplicationData().ID_EVENTO() == 1078) {
                    //cambiamenti per il web
                } else {
                    if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
                        String msg = getResources().getString(R.string.download_error);
                        Utility.showToast(this, msg);
                        return;
                    }
                }

                if (!this.currentUrl.startsWith("http") && !this.currentUrl.startsWith("file://"))
                    this.currentUrl = "http://" + this.currentUrl;

                // HLS playlists go to VideoActivity. NO_HISTORY keeps the player off the back
                // stack, and this activity stays beneath it without having loaded a page.
                if (this.currentUrl.endsWith("m3u8")) {
                    Intent videoIntent = new Intent(this, VideoActivity.class);
                    videoIntent.putExtra("urlVideo", this.currentUrl);
                    videoIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(videoIntent);
                    return;
                }

                // fix EVT_BBR
                if (getDigiventsContext().getApplicationData().ID_EVENTO() == getConfigConstants().EVT_BBR && !this.currentUrl.equalsIgnoreCase("http://mail.partner.example")) {
                    webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    webView.getSettings().setLoadWithOverviewMode(true);
                }

                // PDFs never load in the WebView, since both branches end in the return below.
                // Other events open PdfViewerActivity; the EVT_BBR event downloads the file and
                // hands it to an external viewer.
                if (this.currentUrl.toLowerCase().endsWith("pdf")) {

                    if (getDigiventsContext().getApplicationData().ID_EVENTO() != getConfigConstants().EVT_BBR)  {

                        // Example: "a+b%2Fc.pdf" first becomes "a%20b/c.pdf", and then the whole
                        // string is URL-encoded before it is passed as the "pdf" extra.
                        String pdf = URLEncoder.encode(this.currentUrl.replaceAll("\\+", "%20").replaceAll("%2F", "/"));
                        Intent webpageIntent = new Intent(getBaseContext(), PdfViewerActivity.class);
                        webpageIntent.putExtra("pdf", pdf);
                        webpageIntent.putExtra("titolo", "PDF");
                        startActivity(webpageIntent);

                    } else {
                        final String pdf = this.currentUrl;

                        String TITOLO = getString(R.string.app_name);
                        String MESSAGGIO = getString(R.string.please_wait);

                        final ProgressDialog prd = ProgressDialog.show(this, TITOLO, MESSAGGIO);

                        Runnable runnable = new Runnable() {
                            public void run() {
                                try {
                                    // The stored AUTH_COOKIE is sent only for relative paths or
                                    // for URLs that Utility.isOwnServerUrl accepts. Relative paths
                                    // are resolved against ApplicationData_V2.PUBLIC_PAHT_URL.
                                    String cookie = !pdf.startsWith("http") || Utility.isOwnServerUrl(pdf) ? Utility.loadUserPreference(getApplicationContext(), "AUTH_COOKIE") : null;
                                    final File file = pdf.startsWith("http") ? IoUtils.saveFileToSdCard(getDigiventsContext(), pdf, cookie) : IoUtils.saveFileToSdCard(getDigiventsContext(), ApplicationData_V2.PUBLIC_PAHT_URL + pdf, cookie);

                                    prd.dismiss();

                                    HtmlActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // The file is exposed through FileProvider with the
                                            // package name as the authority, and the read grant
                                            // lets the receiving viewer open it.
                                            intent.setDataAndType(FileProvider.getUriForFile(getBaseContext(), getPackageName(), file), Utility.getContentType(file.getName()));
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivity(intent);
                                        }
                                    });

                                } catch (Exception e) {
                                    prd.dismiss();
                                    e.printStackTrace();
                                }
                            }
                        };
                        // The download runs on a plain thread, off the main thread; only the
                        // intent launch is posted back to the UI thread.
                        Thread thread = new Thread(runnable);
                        thread.start();
                    }
                    return;
                }

                webView.getSettings().setUseWideViewPort(true);
                // Pagina HTML parte non visibile
                if (this.currentUrl.equalsIgnoreCase("http://www.events.example/repository/cliente/consumatori/index.html") || this.currentUrl.equalsIgnoreCase("http://www.sviluppoeconomico.gov.it/index.php?option=com_content&view=article&viewType=1&idarea1=593&idarea2=0&idarea3=0&idarea4=0&andor=AND&sectionid=0&andorcat=AND&partebassaType=0&idareaCalendario1=0&MvediT=1&showMenu=1&showCat=1&showArchiveNewsBotton=0&idmenu=2263&id=2012688")) {

                    webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    webView.getSettings().setLoadWithOverviewMode(true);
                }

                // Utility.buildQueryString rewrites the URL before the per-event additions below,
                // so their "?id=" and "?" tests see its result.
                this.currentUrl = Utility.buildQueryString(this, this.currentUrl);

                // evento 222: aggiunge la password come parametro id, solo in https verso i server dell'evento
                if (getDigiventsContext().getApplicationData().ID_EVENTO() == 222 && !this.currentUrl.contains("?id=")
                        && this.currentUrl.startsWith("https://") && Utility.isOwnServerUrl(this.currentUrl)) {
                    if (this.currentUrl.contains("?")) {
                        this.currentUrl = this.currentUrl + "&id=" + getDigiventsContext().getApplicationData().PASSWORD();
                    } else {
                        this.currentUrl = this.currentUrl + "?id=" + getDigiventsContext().getApplicationData().PASSWORD();
                    }
                }

                // YouTube embed URLs get rel=0 and showinfo=0 through Utility.checkUrlParameters.
                if (this.currentUrl.toLowerCase().contains("//www.youtube.com/embed/")) {
                    this.currentUrl = Utility.checkUrlParameters(this.currentUrl, "rel", "0");
                    this.currentUrl = Utility.checkUrlParameters(this.currentUrl, "showinfo", "0");

                    webView.loadUrl(this.currentUrl);
                } else {

                    // Other URLs have their //export. host prefix changed to //cms., except
                    // getYoutubeVideo requests.
                    if (!this.currentUrl.contains("getYoutubeVideo"))
                        this.currentUrl = this.currentUrl.replaceAll("//export.", "//cms.");

                    webView.loadUrl(this.currentUrl);

                }
                // Called right after loadUrl starts, so the filter button matches the URL just
                // requested; onPageFinished calls it again with the final URL.
                updateUpoState();

            }

            // listener del pull to reload
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                // Pull-to-refresh: offline, it only stops the spinner and shows a toast; online,
                // it clears the cache and reloads, and onPageFinished later stops the spinner.
                @Override
                public void onRefresh() {
                    // check if connection exists
                    if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
                        // else setRefreshing(false)
                        String msg = getResources().getString(R.string.download_error);
                        Utility.showToast(HtmlActivity.this, msg);
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        // else clear cache and refresh
                        webView.clearCache(true);
                        webView.reload();
                    }
                }
            });

            // The app font is applied over the whole root view, toolbar included, once the layout
            // is complete.
            ViewGroup contentFrameLayout = (ViewGroup) findViewById(android.R.id.content);
            View parentView = contentFrameLayout.getRootView();

            Utility.setAppFont((ViewGroup) parentView, HtmlActivity.this); //setFont

        } catch (Exception e) {
            // Any exception during setup is printed, and the activity stays open with whatever was
            // configured up to that point.
            e.printStackTrace();
        }

    }


    /**
     * Portrait shows the action bar and, when enabled, the history toolbar; landscape hides both
     * so the page gets the whole screen. The portrait branch also resets the requested orientation
     * to unspecified, which releases a portrait lock set by onBackPressed or onHideCustomView.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.actionbar_container).setVisibility(View.VISIBLE);
            if (toolbarHtmlEnabled)
                findViewById(R.id.toolbar_html).setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            findViewById(R.id.actionbar_container).setVisibility(View.GONE);
            if (toolbarHtmlEnabled)
                findViewById(R.id.toolbar_html).setVisibility(View.GONE);

        }
    }

    /**
     * Header visibility comes from the MOSTRA_HEADER extra and is false when the extra is absent.
     */
    @Override
    public boolean showHeaderImage() {
        if (getIntent().hasExtra("MOSTRA_HEADER")) {
            return getIntent().getBooleanExtra("MOSTRA_HEADER", false);
        }
        return false;
    }

    /**
     * Results are handled in two stages. First, any pending WebView file upload is resolved or
     * cancelled. Then QR results (101) and audio results (5950) are handled, and other codes go to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A non-OK result must still answer the WebView's file chooser: onReceiveValue(null) ends
        // that upload so the page can open the chooser again.
        if (resultCode != RESULT_OK) {
            // If we have somehow set a callback (e.g. for media) without the OK code, set it to null

            if (fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue(null);
                fileUploadCallback = null;
            }
            switch (requestCode) {
                case 101: // QR scan not completed, close the activity.
                    finish();
                    break;
                default:
                    break;
            }
            return;
        } else {
            // If we successfully captured media
            if (fileUploadCallback != null) {
                // For a camera photo the intent data is not used, because EXTRA_OUTPUT was set.
                // The URI is built from currentPhotoPath, which createImageFile stored.
                if (requestCode == REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL) {
                    Uri[] pathTakePhotoSocial = null;

                    try {
                        pathTakePhotoSocial = new Uri[]{Uri.fromFile(new File(currentPhotoPath))};
                    } catch (Exception e) {
                    }
                    // A null array is delivered if building the URI threw, and WebView treats that
                    // as a cancelled upload.
                    fileUploadCallback.onReceiveValue(pathTakePhotoSocial);
                    fileUploadCallback = null;
                    return;
                } else if (requestCode == REQUEST_CODE_FOR_MEDIA) {

                    // Gallery picks and video recordings share REQUEST_CODE_FOR_MEDIA, and both
                    // return their content URI in data.getData().
                    Uri[] pathMediaSocial = null;

                    try {
                        pathMediaSocial = new Uri[]{data.getData()};
                    } catch (Exception e) {
                    }
                    fileUploadCallback.onReceiveValue(pathMediaSocial);
                    fileUploadCallback = null;
                    return;
                }
            }
        }

        // From here on, resultCode is RESULT_OK. The whole switch is wrapped, so a null intent or
        // a missing extra is printed instead of crashing the activity.
        try {
            switch (requestCode) {
                case 101:
                    // Events 262 and 365, 414 and 437 share one flow and differ only in the host
                    // they report to: check the code against the filtro extra, send a GET without
                    // waiting for it, step the WebView back and confirm.
                    if (getDigiventsContext().getApplicationData().ID_EVENTO() == 262 || getDigiventsContext().getApplicationData().ID_EVENTO() == 365) {

                        String result = data.getStringExtra("data");
                        String qrCode = data.getStringExtra("filtro");
                        // A filtro value, when present, must equal the scanned text or be
                        // contained in it, ignoring case. Example: with filtro "stand7", data
                        // "CODE-STAND7" passes and "CODE-STAND8" shows the invalid alert. With no
                        // filtro, every code is accepted.
                        if (qrCode != null && !result.equalsIgnoreCase(qrCode) && !result.toUpperCase().contains(qrCode.toUpperCase()))
                            Utility.showAlert(this, "Codice QR non valido!");
                        else {

                            // The GET runs on an AsyncTask and its response is ignored; the
                            // success alert appears without waiting for it.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    Utility.sendRequestGet("http://qr-a.events.example/QRRead.ashx?IdUser=" + getDigiventsContext().getApplicationData().ID_USER() + "&IdEvento=" + getDigiventsContext().getApplicationData().ID_EVENTO() + "&QR=" + result + "&DIGIVENTS_LOGGED_USER=" + getDigiventsContext().getApplicationData().USER());
                                    return null;
                                }
                            }.execute();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.goBack();
                                    Utility.showAlert(HtmlActivity.this, "Codice QR letto con successo!");
                                }
                            });
                        }
                    } else if (getDigiventsContext().getApplicationData().ID_EVENTO() == 414) {

                        String result = data.getStringExtra("data");
                        String qrCode = data.getStringExtra("filtro");
                        if (qrCode != null && !result.equalsIgnoreCase(qrCode) && !result.toUpperCase().contains(qrCode.toUpperCase()))
                            Utility.showAlert(this, "Codice QR non valido!");
                        else {

                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    Utility.sendRequestGet("http://qr-c.events.example/QRRead.ashx?IdUser=" + getDigiventsContext().getApplicationData().ID_USER() + "&IdEvento=" + getDigiventsContext().getApplicationData().ID_EVENTO() + "&QR=" + result + "&DIGIVENTS_LOGGED_USER=" + getDigiventsContext().getApplicationData().USER());
                                    return null;
                                }
                            }.execute();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.goBack();
                                    Utility.showAlert(HtmlActivity.this, "Codice QR letto con successo!");
                                }
                            });
                        }
                    } else if (getDigiventsContext().getApplicationData().ID_EVENTO() == 437) {

                        String result = data.getStringExtra("data");
                        String qrCode = data.getStringExtra("filtro");
                        if (qrCode != null && !result.equalsIgnoreCase(qrCode) && !result.toUpperCase().contains(qrCode.toUpperCase()))
                            Utility.showAlert(this, "Codice QR non valido!");
                        else {

                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    Utility.sendRequestGet("http://qr-b.events.example/QRRead.ashx?IdUser=" + getDigiventsContext().getApplicationData().ID_USER() + "&IdEvento=" + getDigiventsContext().getApplicationData().ID_EVENTO() + "&QR=" + result + "&DIGIVENTS_LOGGED_USER=" + getDigiventsContext().getApplicationData().USER());
                                    return null;
                                }
                            }.execute();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    webView.goBack();
                                    Utility.showAlert(HtmlActivity.this, "Codice QR letto con successo!");
                                }
                            });
                        }
                    } else if (getDigiventsContext().getApplicationData().ID_EVENTO() == 417) {

                        String result = data.getStringExtra("data");
                        String qrCode = data.getStringExtra("filtro");

                        // Event 417 leaves validation to IoUtils.sendGamificationQRCode. A true
                        // result shows success and reloads the page; false or an error shows the
                        // invalid-code alert. Each outcome is posted to the UI thread.
                        AsyncCallback<Boolean> cb = new AsyncCallback<Boolean>() {
                            @Override
                            public void done(final Boolean result) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (result) {
                                            Utility.showAlert(HtmlActivity.this, R.string.qr_code_successfully_read);
                                            webView.reload();
                                        } else {
                                            Utility.showAlert(HtmlActivity.this, R.string.invalid_qr_code);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void error(Exception e) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Utility.showAlert(HtmlActivity.this, R.string.invalid_qr_code);
                                    }
                                });
                            }
                        };

                        IoUtils.sendGamificationQRCode(getDigiventsContext(), qrCode, result, cb);
                    }
                    // product QR - 357
                    else if (getDigiventsContext().getApplicationData().ID_EVENTO() == 357) {
                        // Event 357 asks a handler for a target URL, passing the scanned code and
                        // the user id as query parameters.
                        String result = data.getStringExtra("data");
                        String requestURL = "http://webapp.events.example/357app/handler/checkqr.ashx?qrCode=" + result;
                        requestURL = requestURL + "&DIGIVENTS_LOGGED_USER_ID=" + getDigiventsContext().getApplicationData().ID_USER();


                        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {
                            @Override
                            protected String doInBackground(String... urls) {

                                try {

                                    // Expects JSON such as {"status":"ok","url":...}. A non-200
                                    // code, a missing url or any exception yields the empty
                                    // string, which onPostExecute ignores. An "error" field is
                                    // shown as a toast.
                                    Response response = ServiceFactory.getHttpClient().newCall(new Request.Builder().url(urls[0]).build()).execute();
                                    if (response.code() != 200) {
                                        return "";
                                    }
                                    String data = response.body().string();
                                    JSONObject obj = new JSONObject(data);
                                    if (obj.has("status") && obj.getString("status").equalsIgnoreCase("ok") && obj.has("url")) {

                                        return obj.getString("url");
                                    }

                                    if (obj.has("error")) {
                                        final String errorMessage= obj.getString("error");

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Utility.showToast(HtmlActivity.this, errorMessage);
                                            }
                                        });
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return "";
                            }

                            @Override
                            protected void onPostExecute(String url) {
                                if (url != null && !url.isEmpty()) {

                                    // The target opens in a new HtmlActivity that copies the
                                    // MOSTRA_HEADER, BACK_BUTTON_VISIBLE and toolbar position
                                    // extras from this one, started with FLAG_ACTIVITY_CLEAR_TOP.
                                    Intent currentIntent = getIntent();

                                    Intent i = new Intent(HtmlActivity.this, HtmlActivity.class);
                                    i.putExtra("url", url);

                                    i.putExtra("MOSTRA_HEADER", currentIntent.getBooleanExtra("MOSTRA_HEADER", false));
                                    if (currentIntent.hasExtra("BACK_BUTTON_VISIBLE"))
                                        i.putExtra("BACK_BUTTON_VISIBLE", currentIntent.getStringExtra("BACK_BUTTON_VISIBLE"));
                                    if (currentIntent.hasExtra(PARAM_TOOLBAR_POSITION))
                                        i.putExtra(PARAM_TOOLBAR_POSITION, currentIntent.getStringExtra(PARAM_TOOLBAR_POSITION));
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);


                                }
                            }
                        };

                        asyncTask.execute(requestURL);

                    } else if (getApplicationData().ID_EVENTO() == 994 || getApplicationData().ID_EVENTO() == 1028){

                        // Event 1028 always sends the code. Event 994 sends it only for
                        // non-hostess users and only when QR_GAMIFICATION_URL is not empty. QR,
                        // IdUser and IdEvento are set on that URL.
                        EvtUser user = getApplicationData().USER_FULL();
                        String url = getConfigConstants().QR_GAMIFICATION_URL;

                        if (getApplicationData().ID_EVENTO() == 1028 || (!user.isHostess() && !url.isEmpty())) {

                            String qr = data.getStringExtra("data");
                            url = Utility.checkUrlParameters(url, "QR", qr);
                            url = Utility.checkUrlParameters(url, "IdUser", String.valueOf(user.getId()));
                            url = Utility.checkUrlParameters(url, "IdEvento", String.valueOf(getApplicationData().ID_EVENTO()));

                            GamificationGateway.requestTargetUrlAsync(url, new OnSuccess<String>() {
                                @Override
                                public void success(String targetUrl) {
                                    // The gateway returns either a URL starting with http, which
                                    // is loaded after buildQueryString, or a JSON object. Example:
                                    // {"success":true,"data":u} loads u;
                                    // {"success":false,"error":e} shows the text from
                                    // Utility.getErrorString and finishes the activity when
                                    // dismissed.
                                    if (targetUrl.startsWith("http")) {
                                        targetUrl = Utility.buildQueryString(HtmlActivity.this, targetUrl);
                                        webView.loadUrl(targetUrl);
                                    } else {
                                        try {
                                            TypeToken<Map<String, Object>> mapType =
                                                    new TypeToken<Map<String, Object>>() {
                                                    };
                                            Map<String, Object> res = WebApiGateway.gson().fromJson(targetUrl, mapType.getType());
                                            // A missing success key counts as false. A reply that
                                            // cannot be parsed is caught and leaves the page
                                            // unchanged.
                                            Boolean success = res.containsKey("success") ? (Boolean) res.get("success") : false;
                                            if (success && res.containsKey("data"))
                                                webView.loadUrl((String) res.get("data"));
                                            else if (res.containsKey("error") && res.get("error") != null) {
                                                String message = Utility.getErrorString(HtmlActivity.this, (String) res.get("error"));
                                                Utility.showAlert(HtmlActivity.this, getString(R.string.app_name), message, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                });
                                            }
                                        } catch (Exception err) {
                                        }
                                    }
                                }
                            }, new OnError() {
                                // A gateway failure shows its message and closes this screen when
                                // the alert is dismissed.
                                @Override
                                public void error(Exception error) {
                                    Utility.showAlert(HtmlActivity.this, getString(R.string.app_name), error.getMessage(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                                }
                            });
                        }
                    } else {

                        // Default flow: the scanned text is loaded as a URL in the WebView. User,
                        // id, language, event and device parameters are added only when it points
                        // at one of the event's own servers.
                        String result = data.getStringExtra("data");

                        String params = "";
                        // Each key is added only when the text does not already contain it.
                        // Example: for "host/p?x=1" with none present, params becomes
                        // DIGIVENTS_LOGGED_USER=u&DIGIVENTS_LOGGED_USER_ID=n&DIGIVENTS_DEVICE_LANGUAGE=l&IdEvento=e&UDID=d,
                        // joined with "&" because "?" exists. The checks are substring tests, so a
                        // text holding DIGIVENTS_LOGGED_USER_ID also counts as holding
                        // DIGIVENTS_LOGGED_USER.
                        if (!result.contains("DIGIVENTS_LOGGED_USER")) {
                            params += "DIGIVENTS_LOGGED_USER" + "=" + getDigiventsContext().getApplicationData().USER();
                        }
                        if (!result.contains("DIGIVENTS_LOGGED_USER_ID")) {
                            params += "&" + "DIGIVENTS_LOGGED_USER_ID" + "=" + getDigiventsContext().getApplicationData().ID_USER();
                        }
                        if (!result.contains("DIGIVENTS_DEVICE_LANGUAGE")) {
                            params += "&" + "DIGIVENTS_DEVICE_LANGUAGE" + "=" + getDigiventsContext().getApplicationData().LINGUA;
                        }
                        if (!result.contains("IdEvento")) {
                            params += "&" + "IdEvento" + "=" + getDigiventsContext().getApplicationData().ID_EVENTO();
                        }


                        if (!result.contains("UDID")) {
                            params += "&UDID=" + Utility.getDeviceId(getDigiventsContext());
                        }
                        // A code that leads off the event's own servers opens without the user's ids.
                        if (Utility.isOwnServerUrl(result)) {
                            if (result.contains("?")) {
                                result = result + "&" + params;

                            } else {
                                result = result + "?" + params;
                            }
                        }
                        // Any page still loading is stopped before the scanned URL replaces it.
                        webView.stopLoading();
                        webView.loadUrl(result);
                    }
                    break;
                // Audio recorder result: the sent file's URL arrives in the Sent-Audio-File-Url
                // extra.
                case 5950:
                    String fileUrl = data.getStringExtra("Sent-Audio-File-Url");
                    onAudioRecordComplete(fileUrl);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Accepts null because the history buttons stay null when the toolbar is missing, hidden or
     * set to none. Disabled buttons are GONE rather than greyed, so an empty history shows no
     * arrow.
     */
    private void setIconEnabled(TextAwesome button, boolean enable) {
        if (button == null)
            return;
        button.setEnabled(enable);
        if (enable)
            button.setVisibility(View.VISIBLE);
        else
            button.setVisibility(View.GONE);
    }

    /**
     * The toolbar view and its arrows, looked up by buildToolbarHtml and updated after every page
     * by onPageFinished.
     */
    private LinearLayout toolbarHtml;
    private TextAwesome historyBackButton;
    private TextAwesome historyNextButton;
    /**
     * Set true once buildToolbarHtml reaches the position check, and false for "none"; the early
     * returns for a missing toolbar or HIDE_HTML_TOOLBAR leave it unchanged.
     * onConfigurationChanged reads it before toggling the toolbar.
     */
    private boolean toolbarHtmlEnabled;

    /**
     * Places the history toolbar above or below the web content by rewriting RelativeLayout rules
     * on both the toolbar and swipeRefreshLayout. It also runs from updateUI, so each rule is set
     * or cleared explicitly instead of being taken from the layout file.
     */
    private void buildToolbarHtml() {
        toolbarHtml = (LinearLayout) findViewById(R.id.toolbar_html);

        if (toolbarHtml == null) {
            return;
        }

        Intent intent = getIntent();

        // HIDE_HTML_TOOLBAR takes priority over any position and leaves the arrow fields
        // unassigned.
        boolean hide = intent.getBooleanExtra("HIDE_HTML_TOOLBAR", false);
        if (hide) {
            toolbarHtml.setVisibility(View.GONE);
            return;
        }

        String position = intent.getStringExtra(PARAM_TOOLBAR_POSITION);
        if (position == null) {
            position = "bottom";
        }

        toolbarHtmlEnabled = true;
        if (position.equalsIgnoreCase("none")) {
            toolbarHtml.setVisibility(View.GONE);
            toolbarHtmlEnabled = false;
            return;
        }

        historyBackButton = (TextAwesome) toolbarHtml.findViewById(R.id.history_back_button);
        historyNextButton = (TextAwesome) toolbarHtml.findViewById(R.id.history_next_button);
        // Both arrows start hidden; onPageFinished shows them once the WebView has history in that
        // direction.
        setIconEnabled(historyBackButton, false);
        setIconEnabled(historyNextButton, false);

        historyBackButton.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));
        historyNextButton.setTextColor(ThemeSettings.ActionBar.textColor(getDigiventsContext()));

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toolbarHtml.getLayoutParams();
        RelativeLayout.LayoutParams swlp = (RelativeLayout.LayoutParams) swipeRefreshLayout.getLayoutParams();

        toolbarHtml.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getDigiventsContext()));
        // Top: the toolbar drops its bottom alignment and sits under the action bar, and the
        // content sits under the toolbar. On JELLY_BEAN and older, removeRule is not available, so
        // addRule with 0 clears the rule instead.
        if (position.equalsIgnoreCase("top")) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                swlp.removeRule(RelativeLayout.ABOVE);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                swlp.addRule(RelativeLayout.ABOVE, 0);
            }
            lp.addRule(RelativeLayout.BELOW, R.id.actionbar_container);
            swlp.addRule(RelativeLayout.BELOW, R.id.toolbar_html);

        } else if (position.equalsIgnoreCase("bottom")) {
            // Bottom: the toolbar aligns to the parent's bottom, and the content fills the space
            // between the action bar and the toolbar. Any position string other than top, bottom
            // or none leaves the rules as they are.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                lp.removeRule(RelativeLayout.BELOW);
            } else {
                lp.addRule(RelativeLayout.BELOW, 0);
            }
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            swlp.addRule(RelativeLayout.BELOW, R.id.actionbar_container);
            swlp.addRule(RelativeLayout.ABOVE, R.id.toolbar_html);
        }
    }

    /**
     * Rebuilds the toolbar whenever the shared UI refreshes, so theme colours and position are
     * applied again.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        buildToolbarHtml();
    }

    /**
     * Back is handled in priority order: the OPEN_HOME_ON_BACK redirect; event 453 returning to
     * portrait first; leaving fullscreen video; then either leaving the screen or stepping back in
     * web history.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().hasExtra("OPEN_HOME_ON_BACK")) {
            // With exactly one home function, that function opens directly; otherwise HomeActivity
            // starts on a fresh task.
            List<Funzione> list = this.getApplicationData().findFunzioniHome();
            if (list.size() == 1) {
                Funzione f = list.get(0);
                Intent i = null;
                TipoOggetto to = null;
                Statistica stat = null;
                // A function with exactly one object type opens that type, and its first object's
                // Id is recorded as the parent in the statistic (0 when it is missing or not a
                // Long). Otherwise the function's type list opens.
                if (f.getTipiOggetto() != null && f.getTipiOggetto().size() == 1) {
                    to = f.getTipiOggetto().get(0);
                    i = DeaActivity.createIntentForTO(this, to);
                    Long parent = 0l;
                    try {
                        parent = (Long) to.getOggetti().get(0).get("Id");
                    } catch (Exception ex) {
                    }
                    stat = new Statistica(getDigiventsContext(), parent, StatsManager.StatsType.FUNZIONE, 0l, StatsManager.StatsType.HOME);
                } else {
                    i = new Intent(this, TipoOggettoListaActivity.class);
                    i.putExtra("IdFunzione", f.getId());
                    stat = new Statistica(getDigiventsContext(), f.getId(), StatsManager.StatsType.FUNZIONE, 0l, StatsManager.StatsType.HOME);
                }
                DeaActivity.avviaActivity(this, stat, to, i);
            } else {
                Intent in = new Intent(this, HomeActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(in);
            }
            return;
        }

        // The third test reads as (showBackButton() && toolbar not GONE) || !canGoBack(): with a
        // visible toolbar and a back button, back leaves the page rather than walking web history,
        // and without history it always leaves.
        if (getDigiventsContext().getApplicationData().ID_EVENTO() == 453 && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (inCustomView()) {
            hideCustomView();
        } else if (showBackButton() && toolbarHtml.getVisibility() != View.GONE || !webView.canGoBack()) {
            // After login the stack is cleared to HomeActivity. A URL containing ID_P= first has
            // that parameter removed and is reloaded instead of closing the screen.
            if (getIntent().getBooleanExtra("fromLogin", false)) {
                Intent i = new Intent(this, HomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else if (currentUrl.contains("ID_P=")) {

                // Example: an ID_P extra of 42 and currentUrl "p?a=1&ID_P=42" reloads "p?a=1". The
                // value removed is the one from the intent, 0 when the extra is absent.
                long id_p = getIntent().getLongExtra("ID_P", 0l);

                currentUrl = currentUrl.replace("&ID_P=" +id_p, "");
                currentUrl = currentUrl.replace("?ID_P=" +id_p, "");

                webView.loadUrl(currentUrl);
            } else {
                super.onBackPressed();
            }
        } else {
            // Otherwise back walks the WebView's own history.
            webView.goBack();
        }
    }

    /**
     * Resumes this WebView and JavaScript timers. pauseTimers in onPause applies to every WebView
     * in the process, so the two calls must stay paired.
     */
    @Override
    public void onResume() {
        webView.onResume();
        webView.resumeTimers();
        super.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
        webView.pauseTimers();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Make sure you remove the WebView from its parent view before doing anything.
        try {
            ((ViewGroup) webView.getParent()).removeView(webView);
        } catch (Exception ex) {
        }
        // Child views are cleared before destroy; this step and the detach above each tolerate a
        // failure and continue.
        try {
            webView.removeAllViews();
        } catch (Exception ex) {
        }
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Leaving fullscreen video when the activity stops puts the WebView back and locks
        // portrait before the user returns.
        super.onStop();
        if (inCustomView()) {
            hideCustomView();
        }
    }

    private CustomWebViewClient mWebViewClient;
    private MyWebChromeClient mWebChromeClient;

    /**
     * Chrome client that handles console logging, fullscreen video, JS alerts, the video poster
     * and the file chooser.
     */
    class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Page console messages go to logcat under the MyApplication tag, with their line and
            // source.
            Log.d("MyApplication", cm.message() + " -- From line "
                    + cm.lineNumber() + " of "
                    + cm.sourceId());
            return super.onConsoleMessage(cm);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view is shown at a time; a second request is refused by telling
            // its callback it is already hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The WebView is hidden while the player's view fills customViewContainer, and
            // orientation is freed so the video can go landscape.
            mCustomView = view;
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            // Guards calls from onBackPressed or onStop when nothing is in fullscreen.
            if (mCustomView == null)
                return;

            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            // Hide the custom view.
            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            customViewContainer.removeView(mCustomView);
            // The callback tells WebView that the player has left fullscreen; afterwards
            // orientation is locked to portrait.
            customViewCallback.onCustomViewHidden();

            mCustomView = null;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Returning true means the app shows the alert itself. result.confirm() on OK lets the
            // page's script continue, since it waits until the JsResult is answered.
            Utility.showAlert(view.getContext(), getString(R.string.app_name), message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            return true;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Placeholder frame shown before a video starts: the app's default icon.
            return BitmapFactory.decodeResource(getResources(), R.drawable.icona_default);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The params and callback are kept in fields because on Android M and later the
            // chooser may continue only in onRequestPermissionsResult. Returning true tells
            // WebView the callback will be answered later.
            mFileChooserParams = fileChooserParams;
            mFilePathCallback = filePathCallback;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // >= M
                final String permissionToCamera = Manifest.permission.CAMERA;
                final String permissionToExternalStorage = Manifest.permission.READ_EXTERNAL_STORAGE;
                // Camera and storage are requested together; the chooser opens at once only when
                // both are already granted.
                if (checkSelfPermission(permissionToCamera)
                        != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(permissionToExternalStorage)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{
                                    permissionToCamera,
                                    permissionToExternalStorage},
                            PERMISSION_CAMERA_REQUEST_CODE);
                } else { // has permission
                    doOpenFileInput();
                }
            } else { // < M
                // Below Android M there are no runtime permissions, so the chooser opens at once.
                doOpenFileInput();
            }
            return true;
        }
    }

    class CustomWebViewClient extends WebViewClient {

        /**
         * Cookie string captured in onPageFinished for URLs containing auth_type=1; it is sent
         * with PDF downloads for the EVT_BBR event.
         */
        private String cookie;
        public CustomWebViewClient(HtmlActivity act) {
            super();
            this.act = act;
        }
        private HtmlActivity act;

        /**
         * Every navigation passes through here, and each path returns true, so the WebView never
         * loads a URL by itself. Each rule either hands the URL to another component or loads a
         * rewritten URL by hand. Rules are tested in order, and the first match wins.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A URL containing privacyaccepted.aspx records the privacy agreement and continues to
            // the class named in the clazz extra. When clazz is absent or cannot be loaded, the
            // app restarts at SplashActivity on a new task.
            if (url.toLowerCase().contains("privacyaccepted.aspx")) {
                Preferences.instance(HtmlActivity.this).privacyAgreed(true);

                String clazz = HtmlActivity.this.getIntent().getStringExtra("clazz");

                if (clazz != null && !clazz.isEmpty()) {
                    try {
                        Intent i = new Intent(HtmlActivity.this.getBaseContext(), Class.forName(clazz));
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        HtmlActivity.this.startActivity(i);

                    } catch (Exception e) {
                        Intent intent = new Intent(HtmlActivity.this.getBaseContext(), SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        HtmlActivity.this.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(HtmlActivity.this.getBaseContext(), SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    HtmlActivity.this.startActivity(intent);
                }

                return true;
            }

            // APK links are downloaded on a worker thread, then offered to the system through a
            // FileProvider URI with read permission.
            if (url.toLowerCase().endsWith(".apk")) {
                String TITOLO = getString(R.string.app_name);
                String MESSAGGIO = getString(R.string.please_wait);

                final ProgressDialog prd = ProgressDialog.show(HtmlActivity.this, TITOLO, MESSAGGIO);

                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            // This local cookie hides the field of the same name; only own-server
                            // URLs get the stored AUTH_COOKIE.
                            String cookie = Utility.isOwnServerUrl(url) ? Utility.loadUserPreference(getApplicationContext(), "AUTH_COOKIE") : null;
                            final File file = IoUtils.saveFileToSdCard(getDigiventsContext(), url, cookie);
                            prd.dismiss();

                            HtmlActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(FileProvider.getUriForFile(getBaseContext(), getPackageName(), file), Utility.getContentType(file.getName()));
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                }
                            });

                        } catch (Exception e) {
                            prd.dismiss();

                            e.printStackTrace();
                        }
                    }
                };
                Thread thread = new Thread(runnable);
                thread.start();
                return true;
            }

            if (url.toLowerCase().contains("//applink.example/")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }

            // Only the mailto: prefix is removed. The rest of the lowercased URL becomes the
            // single EXTRA_EMAIL entry, and a chooser lets the user pick a mail app.
            if (url.toLowerCase().startsWith("mailto:")) {
                String email = url.toLowerCase().replace("mailto:", "");

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("*/*");//"plain/text" //"text/html"
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                startActivity(Intent.createChooser(emailIntent, getString(R.string.email)));
                return true;
            }

            // The number is the URL minus its sms: prefix, passed to Utility.composeMessage with
            // an empty body.
            if (url.toLowerCase().startsWith("sms:")) {
                String numeroTelefono = url.replace("sms:", "");
                Utility.composeMessage(HtmlActivity.this, "", numeroTelefono);

                return true;
            }

            // This test checks the page being shown, not the target: while the sedi page is
            // displayed, every link on it opens outside the app.
            if (view.getUrl() != null && view.getUrl().toLowerCase().contains("//sedi.events.example/sedi.get.aspx")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }

            // Utility.openActivityFromLink gets the next chance; a true return means it has
            // handled the URL.
            if (Utility.openActivityFromLink(HtmlActivity.this,  url))
                return true;


            // PDF links follow onCreate: the viewer activity for most events, and a download plus
            // external viewer for EVT_BBR. Here the raw URL is passed without re-encoding.
            if (Utility.isUrlPdf(url)) {

                if (getDigiventsContext().getApplicationData().ID_EVENTO() != getConfigConstants().EVT_BBR) {
                    Intent webpageIntent = new Intent(getBaseContext(), PdfViewerActivity.class);
                    webpageIntent.putExtra("pdf", url);
                    webpageIntent.putExtra("titolo", "PDF");
                    startActivity(webpageIntent);

                } else {

                    String TITOLO = getString(R.string.app_name);
                    String MESSAGGIO = getString(R.string.please_wait);

                    final ProgressDialog prd = ProgressDialog.show(HtmlActivity.this, TITOLO, MESSAGGIO);

                    Runnable runnable = new Runnable() {
                        public void run() {
                            try {
                                // Here cookie is the field set by onPageFinished, which stays null
                                // until a page with auth_type=1 has loaded.
                                final File file = url.startsWith("http") ? IoUtils.saveFileToSdCard(getDigiventsContext(), url, cookie) : IoUtils.saveFileToSdCard(getDigiventsContext(), ApplicationData_V2.PUBLIC_PAHT_URL + url, cookie);
                                prd.dismiss();

                                HtmlActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(FileProvider.getUriForFile(getBaseContext(), getPackageName(), file), Utility.getContentType(file.getName()));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(intent);
                                    }
                                });

                            } catch (Exception e) {
                                prd.dismiss();
                                e.printStackTrace();
                            }
                        }
                    };
                    Thread thread = new Thread(runnable);
                    thread.start();
                }
                return true;
            }


            // Profile links: the user's own id opens ProfileActivity, and another id opens
            // ViewProfileActivity, except for event 426, where the tap is consumed and nothing
            // opens.
            if (url.toLowerCase().startsWith("http://m.events.example/profilo.asp?idoggetto=")) {
                Uri uri = Uri.parse(url);
                String idOggetto = uri.getQueryParameter("idoggetto");
                if (idOggetto != null && !idOggetto.isEmpty()) {
                    Intent intent = null;
                    if (Long.parseLong(idOggetto) == getDigiventsContext().getApplicationData().ID_USER()) {
                        intent = new Intent(HtmlActivity.this, ProfileActivity.class);
                    } else if (getDigiventsContext().getApplicationData().ID_EVENTO() != 426) {
                        intent = new Intent(HtmlActivity.this, ViewProfileActivity.class);
                        intent.putExtra("idm", Long.parseLong(idOggetto));
                        intent.putExtra("IS_NEW_CONTACT", false);
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            }

            // Outside the social wall, image and video links open in ImageViewActivity or
            // VideoActivity. On social wall URLs they fall through and load in the WebView.
            if (!url.contains("events.example/social")) {

                if (Utility.isUrlImage(url)) {

                    Intent intent = new Intent(HtmlActivity.this, ImageViewActivity.class);
                    intent.putExtra("image", url);
                    startActivity(intent);
                    return true;
                }

                if (Utility.isUrlVideo(url)) {
                    Intent intent = new Intent(HtmlActivity.this, VideoActivity.class);
                    intent.putExtra("urlVideo", url);
                    startActivity(intent);
                    return true;
                }
            }

            if (url.toLowerCase().startsWith("market://")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }

            // pattern open store
            if (url.toLowerCase().startsWith("intent://") && url.toLowerCase().contains("package=")) {

                int idx = url.indexOf("package=") + 8;
                int lastIdx = url.indexOf(";", idx);
                String packageName = url.substring(idx, lastIdx);

                Intent in = getPackageManager().getLaunchIntentForPackage(packageName);

                if (in == null) {
                    Uri uri = Uri.parse("market://details?id=" + packageName);
                    in = new Intent(Intent.ACTION_VIEW, uri);
                }
                startActivity(in);

                return true;
            }

            String uriPattern = "digivents" + getDigiventsContext().getApplicationData().ID_EVENTO() + "://";
            if (url.startsWith(uriPattern)) {
                Uri uri = Uri.parse(url);
                String key = "";

                if (uri != null)
                    key = uri.getHost();

                switch (key) {
                    case "funzione": {
                        try {
                            String path = uri.getPath();
                            // All slashes are stripped before parsing, so "/7" becomes 7. Parse
                            // failures and ids with no match are ignored.
                            long idFunzione = Long.parseLong(path.replace("/", ""));

                            Funzione f = getDigiventsContext().getApplicationData().findFunzione(idFunzione);

                            if (f != null) {
                                Intent intent = HtmlActivity.this.createIntentForToFromFunzione(f);
                                startActivity(intent);
                            }
                        } catch (Exception e) {

                        }
                    }
                    break;

                    case "tipooggetto": {
                        try {
                            String path = uri.getPath();
                            long idTipoOggetto = Long.parseLong(path.replace("/", ""));

                            TipoOggetto to = getDigiventsContext().getApplicationData().findTipoOggetto(idTipoOggetto);

                            // Object types open through DeaActivity.avviaActivity rather than
                            // startActivity, in the same way onBackPressed opens them.
                            if (to != null) {
                                Intent intent = DeaActivity.createIntentForTO(HtmlActivity.this, to);
                                DeaActivity.avviaActivity(HtmlActivity.this, stat, to, intent);
                            }
                        } catch (Exception e) {

                        }
                    }
                    break;


                    case "oggetto": {

                        try {
                            String path = uri.getPath();

                            long idOggetto = Long.parseLong(path.replace("/", ""));

                            // Only positive ids open OggettoActivity.
                            if (idOggetto > 0) {
                                Intent intent = new Intent(HtmlActivity.this, OggettoActivity.class);
                                intent.putExtra("IdOggetto", idOggetto);
                                startActivity(intent);
                            }

                        } catch (Exception e) {

                        }
                    }
                    break;

                    case "networking": {

                        Intent intent = new Intent(HtmlActivity.this, NetworkingActivity.class);
                        startActivity(intent);

                    }
                    break;

                    // instagram: downloads the image named in the image query parameter on a
                    // worker thread, then opens a share chooser for it through FileProvider;
                    // failures are ignored.
                    case "instagram": {

                        final String image= uri.getQueryParameter("image");

                        Runnable fileRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    String pathPredefinito = IoUtils.getFileName(getDigiventsContext(), image);
                                    final File fileToShare = IoUtils.downloadFile(getDigiventsContext(), image, new File(pathPredefinito));

                                    HtmlActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setType("image/*");

                                            Uri bmpUri = FileProvider.getUriForFile(getDigiventsContext(), getPackageName(), fileToShare);

                                            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                            startActivity(Intent.createChooser(shareIntent, ""));
                                        }
                                    });
                                } catch (Exception ex) {

                                }
                            }
                        };
                        Thread t = new Thread(fileRunnable);
                        t.start();

                    }
                    break;

                    default:
                        break;
                }

                return true;
            }

            // Any other URL is rewritten by Utility.buildQueryString, loaded by hand and stored as
            // currentUrl, and the UPO button is then rebound to it.
            String queryStringUrl = Utility.buildQueryString(HtmlActivity.this, url);

            System.out.println("----------URL----------" +"\n" +queryStringUrl+"\n"+"----------URL----------");

            view.loadUrl(queryStringUrl); //carico la pagina

            currentUrl = queryStringUrl;
            updateUpoState();

            return true;

        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            super.onReceivedHttpError(view, request, errorResponse);
        }

        /**
         * After each load, this captures cookies for auth_type=1 pages, refreshes the history
         * arrows, stores the final URL (which can differ from the requested one after redirects)
         * and rebinds the UPO button. Last, it stops the spinner started in onPageStarted.
         */
        @Override
        public void onPageFinished(WebView view, String url) { //Quando è caricata la pagina HTML
            if (url.contains("auth_type=1")) {
                cookie = CookieManager.getInstance().getCookie(url);
            }
            super.onPageFinished(view, url);
            setIconEnabled(historyBackButton, view.canGoBack());
            setIconEnabled(historyNextButton, view.canGoForward());

            currentUrl = url;
            updateUpoState();

            //in alcuni casi serve cancellare il back stack della webview
            if (getIntent().getBooleanExtra("isModuloSocial", false) && getIntent().hasExtra("ID_P") && !currentUrl.contains("ID_P=")) {
                webView.clearHistory();
            }

            swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The spinner turns on at every page start; onPageFinished turns it off.
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {


            // Mostro un toast solo se il messaggio di errore è relativo all'errore di connessione, e ho versione di Android >= M
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The match is on the description text, ignoring case; any other error stays
                // silent and goes to the default handling.
                if (error.getDescription().toString().equalsIgnoreCase("net::ERR_INTERNET_DISCONNECTED")) {
                    Utility.showToast(getDigiventsContext(), R.string.download_error);
                }
            }

            super.onReceivedError(view, request, error);

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {

            super.onPageCommitVisible(view, url);
        }

    }

    /**
     * Fullscreen video state shared by MyWebChromeClient, onBackPressed and onStop; a non-null
     * mCustomView means fullscreen is showing.
     */
    private FrameLayout customViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Goes through the chrome client so the same restore steps run as when WebView ends fullscreen
     * by itself.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    /**
     * Path of the last file made by createImageFile, read when the camera result returns.
     */
    private String currentPhotoPath = "";
    /**
     * Gallery picks and video recordings both use 1002, and camera photos use 1004;
     * onActivityResult tells them apart by these codes.
     */
    private static final int REQUEST_CODE_FOR_MEDIA = 1002;
    private static final int REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL = 1004;

    /**
     * Pending upload callback, set in openFileInput and answered by onActivityResult or the cancel
     * button, then set to null.
     */
    private ValueCallback<Uri[]> fileUploadCallback;

    /**
     * The name starts with JPEG_ and a yyyyMMdd_HHmmss stamp. createTempFile adds a unique part
     * and .jpg, inside a Pictures folder under the external cache that is created on demand.
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File path = new File(getExternalCacheDir(), "Pictures");
        if (!path.exists())
            path.mkdirs();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                path      /* directory */
        );
        // Save the path, read back when the photo result arrives
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Opens a filePicker.
     * <p>
     * This will be either a search with MediaType occuring and/or a photo taking with file creation.
     *
     * @param fileUploadCallback The callback presumably passed through from {@link MyWebChromeClient#onShowFileChooser(WebView, ValueCallback, FileChooserParams)}, used for sending the folder, et cetera that's the result of selecting a file.
     * @param acceptType         The type of content to be uploaded, presumably from {@link FileChooserParams#getAcceptTypes()} or some other tag, used for determining the content of a photo that needs to be taken.
     */
    protected void openFileInput(final ValueCallback<Uri[]> fileUploadCallback, final String acceptType) {
        // A null callback means nothing waits for a file, so no dialog is shown.
        if (null == fileUploadCallback) return;

        HtmlActivity.this.fileUploadCallback = fileUploadCallback;

        // The dialog is not cancelable, so the user must leave it through one of its buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setCancelable(false);

        if (acceptType.toLowerCase().contains("image")) { // image
            builder.setMessage(R.string.foto_mode)
                    .setPositiveButton(R.string.scatta, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            takePhoto();
                        }
                    });
        } else if (acceptType.toLowerCase().contains("video")) { // video
            builder.setMessage(R.string.video_mode)
                    .setPositiveButton(R.string.registra, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            takeVideo();
                        }
                    });
        }

        builder // gallery and cancel selection
                .setNeutralButton(R.string.gallery, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        pickMedia(acceptType);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Stop the file upload process in WebView; user cancelled.
                        if (HtmlActivity.this.fileUploadCallback != null) {
                            HtmlActivity.this.fileUploadCallback.onReceiveValue(null);
                            HtmlActivity.this.fileUploadCallback = null;
                        }
                    }
                })
                .show();
    }

    /**
     * The photo goes to the file from createImageFile through a FileProvider URI whose authority
     * is the package name. onActivityResult then reads currentPhotoPath, not the intent data.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(getBaseContext(), getPackageName(), photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CODE_FOR_TAKE_PHOTO_SOCIAL);
            }
        }
    }

    /**
     * No EXTRA_OUTPUT is given, so the camera app chooses where the video goes and returns its URI
     * in the result data.
     */
    private void takeVideo() {
        Intent takeMediaIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Ensure that there's a media (video) activity to handle the intent
        if (takeMediaIntent.resolveActivity(getPackageManager()) != null) {

            startActivityForResult(takeMediaIntent, REQUEST_CODE_FOR_MEDIA);
        }
    }

    /**
     * The accept type becomes the MIME filter of ACTION_GET_CONTENT, shown in a chooser titled
     * Select.
     */
    private void pickMedia(String acceptType) {
        Intent getContentIntent = new Intent();
        getContentIntent.setType(acceptType);
        getContentIntent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(getContentIntent, "Select"), REQUEST_CODE_FOR_MEDIA);
    }

    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1010;
    /**
     * Chooser params and callback saved by onShowFileChooser for doOpenFileInput, which may run
     * later from onRequestPermissionsResult.
     */
    WebChromeClient.FileChooserParams mFileChooserParams;
    private ValueCallback<Uri[]> mFilePathCallback;

    /**
     * Only the first accept type is used; any exception, including from an empty list, is caught
     * and ignored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void doOpenFileInput() {
        try {
            String acceptType = mFileChooserParams.getAcceptTypes()[0];
            openFileInput(mFilePathCallback, acceptType);
        } catch (Throwable tt) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The chooser opens only when every requested permission is granted. Example: [GRANTED,
        // DENIED] stops at the second entry with granted false, and the WebView callback gets
        // null. An empty array, as on a cancelled request, also counts as denied.
        switch (requestCode) {
            case PERMISSION_CAMERA_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                boolean granted = grantResults.length > 0;
                for (int res : grantResults) {
                    if (granted && res == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    } else {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    doOpenFileInput();
                } else if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
                return;
            }
        }
    }

    /**
     * No share button on this screen.
     */
    @Override
    protected boolean showShareButton() {
        return false;
    }

    private class SocialWallJsInterface {
        HtmlActivity ctx;
        WebView webView;

        SocialWallJsInterface(HtmlActivity ctx, WebView webView) {
            this.ctx = ctx;
            this.webView = webView;
        }

        @JavascriptInterface
        public void test(String msg) {
            Utility.showAlert(ctx, ctx.getString(R.string.app_name), msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // evaluateJavascript must run on the UI thread, hence runOnUiThread.
                            // Once the alert is acknowledged, it calls the page's audioUploaded
                            // function with a fixed URL string.
                            webView.evaluateJavascript("javascript:audioUploaded(\"https://www.google.com\");", null);
                        }
                    });
                }
            });
        }

    }

    /**
     * Bridge exposed to page scripts as AndroidWrapper, and only for event 453.
     */
    private class AndroidJsWrapperMediolanum {
        Context ctx;

        AndroidJsWrapperMediolanum(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void rotate() {
            // Switches between portrait and sensor landscape based on the current orientation; for
            // this event, onBackPressed turns landscape back to portrait.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
