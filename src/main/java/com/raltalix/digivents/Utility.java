/*
 * Static helpers that the screens share: an installation id kept in Preferences, alerts and
 * toasts, url building and checks, view styling, permissions and text clean-up. Several of them
 * reach the app's state by casting the context's application context to Digivents, so they need a
 * context of this app. buildQueryString adds the user's and event's parameters through
 * checkUrlParameters, and isOwnServerUrl compares a url's host with that of
 * ApplicationData_V2.BASE_URL.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.TipoOggetto;

import java.lang.reflect.Field;
import java.net.URLConnection;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

public class Utility {
    private static final String DEVICE_ID = "DEVICE_ID";
    /**
     * The lazy group makes "[[A]] and [[B]]" give two matches, A and B, rather than one match that
     * spans both.
     */
    private static final Pattern USER_VAR = Pattern.compile("\\[\\[(.+?)\\]\\]");

    /**
     * Makes this installation's id once; later calls keep the stored one.
     */
    public static void buildDeviceId(Context context) {
        Preferences prefs = Preferences.instance(context);
        // An empty stored value means no id yet, so an existing id is never replaced.
        if (prefs.getStringNew(DEVICE_ID, "").isEmpty())
            prefs.putStringNew(DEVICE_ID, UUID.randomUUID().toString());
    }

    public static String getDeviceId(Context context) {
        // The id is built first, so even the very first call returns a fresh id instead of an
        // empty one.
        buildDeviceId(context);
        return Preferences.instance(context).getStringNew(DEVICE_ID, "");
    }

    public static String getAppFullVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName "2.1" with code 35 gives "2.1 (35)".
            return info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // When the app's own package is not found, the caller gets an empty string.
            return "";
        }
    }

    public static Throwable getCauseFromThrowable(Throwable throwable) {
        Throwable cause = throwable;
        // Walks down to the innermost cause; the self-check stops on a throwable that is its own
        // cause.
        while (cause.getCause() != null && cause.getCause() != cause)
            cause = cause.getCause();
        return cause;
    }

    /**
     * The push channels of the current event.
     */
    public static List<String> buildPushChannel(Context context) {
        List<String> channels = new ArrayList<>();
        // A single channel, "evento_" plus the event id; for example, event 12 gives "evento_12",
        // and an id that was never set gives "evento_0".
        channels.add("evento_" + ((Digivents) context.getApplicationContext()).getApplicationData().ID_EVENTO());
        return channels;
    }

    public static void showAlert(Context context, String message) {
        // The title is the app's name, and the OK button only closes the dialog.
        showAlert(context, context.getString(R.string.app_name), message, null);
    }

    public static void showAlert(Context context, int messageResId) {
        showAlert(context, context.getString(messageResId));
    }

    public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
        // AlertDialog needs a window to show in, so the context should be an Activity.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, int messageResId) {
        showToast(context, context.getString(messageResId));
    }

    /**
     * Replaces each [[NAME]] with the user's field of that name (case ignored), or with "" when
     * there is no user or no such field.
     */
    public static String replaceUserVars(Context context, EvtUser user, String text) {
        // Null text gives null, not an empty string.
        if (text == null)
            return null;
        Matcher m = USER_VAR.matcher(text);
        // appendReplacement and appendTail build the result in this buffer, piece by piece.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = "";
            if (user != null) {
                // Only fields declared on EvtUser itself are searched. The loop does not stop at a
                // match, so if two names differ only in case, the last one wins.
                for (Field f : EvtUser.class.getDeclaredFields()) {
                    if (f.getName().equalsIgnoreCase(m.group(1))) {
                        try {
                            // This lets private fields be read.
                            f.setAccessible(true);
                            Object v = f.get(user);
                            // A null field gives an empty string and any other value gives its
                            // toString; for example, a numeric id 7 gives "7".
                            value = v == null ? "" : v.toString();
                        } catch (IllegalAccessException e) {
                            value = "";
                        }
                    }
                }
            }
            // quoteReplacement keeps $ and \ literal; otherwise a value such as "$5" would be read
            // as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        // This adds the text after the last match; text with no markers comes back unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Sets the query parameter to the value, replacing it when present and adding it otherwise,
     * before the url's #fragment.
     */
    public static String checkUrlParameters(String url, String name, String value) {
        // The name must follow ? or &, so "id" does not match inside "userid=", and quoting makes
        // dots in the name literal. The old value runs up to the next & or #.
        Matcher m = Pattern.compile("([?&])" + Pattern.quote(name) + "=[^&#]*").matcher(url);
        if (m.find())
            return url.substring(0, m.start()) + m.group(1) + name + "=" + value + url.substring(m.end());
        // For example, "a/b#top" with x=1 gives end 3 and, with no ?, the result "a/b?x=1#top".
        int end = url.contains("#") ? url.indexOf('#') : url.length();
        // For example, "a?y=2" with x=1 gives "a?y=2&x=1".
        return url.substring(0, end) + (url.substring(0, end).contains("?") ? "&" : "?") + name + "=" + value + url.substring(end);
    }

    /**
     * Adds the logged user, user id, device language, event and device id parameters that the
     * url does not carry yet.
     */
    public static String buildQueryString(Context context, String url) {
        Digivents app = (Digivents) context.getApplicationContext();
        // The values are read on every call, and USER and ID_USER each read the user from the
        // database again.
        String[][] params = {
                {"DIGIVENTS_LOGGED_USER", app.getApplicationData().USER()},
                {"DIGIVENTS_LOGGED_USER_ID", String.valueOf(app.getApplicationData().ID_USER())},
                {"DIGIVENTS_DEVICE_LANGUAGE", app.getApplicationData().LINGUA},
                {"IdEvento", String.valueOf(app.getApplicationData().ID_EVENTO())},
                {"UDID", getDeviceId(app)}};
        for (String[] param : params)
            if (!url.contains(param[0] + "="))
                url = checkUrlParameters(url, param[0], param[1]);
        return url;
    }

    /**
     * Whether the url is on the event's own servers: the host of BASE_URL or one of its domain
     * (for export.events.example, events.example and its subdomains). Only these get the user's
     * cookie and ids.
     */
    public static boolean isOwnServerUrl(String url) {
        String host = Uri.parse(url).getHost();
        String own = Uri.parse(ApplicationData_V2.BASE_URL).getHost();
        // getHost is null for relative or unparsable urls, and such urls are never treated as own.
        if (host == null || own == null)
            return false;
        // If the own host has no dot, indexOf gives -1 and the domain is the whole host.
        String domain = own.substring(own.indexOf('.') + 1);
        // Only the url's host is lowercased; the own host is compared exactly as BASE_URL spells
        // it.
        host = host.toLowerCase();
        // The leading dot keeps a host such as "xevents.example" from matching the domain
        // "events.example".
        return host.equals(own) || host.equals(domain) || host.endsWith("." + domain);
    }

    public static String loadUserPreference(Context context, String key) {
        return Preferences.instance(context).getString(key);
    }

    public static String getContentType(String fileName) {
        // The type is guessed from the extension; for example, "a.png" gives "image/png", and an
        // unknown extension gives octet-stream.
        String type = URLConnection.guessContentTypeFromName(fileName);
        return type != null ? type : "application/octet-stream";
    }

    /**
     * Sends a GET and returns the answer's body, or null when it fails.
     */
    public static String sendRequestGet(String url) {
        // execute blocks the calling thread, and Android rejects network calls on the main thread.
        // The try closes the response whatever happens.
        try (Response response = ServiceFactory.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // The body is returned whatever the HTTP status, so an error page comes back as text;
            // only exceptions give null.
            return response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The string resource named by the error code, or the code itself when there is none.
     */
    public static String getErrorString(Context context, String code) {
        // getIdentifier looks the code up as a resource name and returns 0 when there is none.
        int id = context.getResources().getIdentifier(code, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : code;
    }

    /**
     * Applies the build's regular font from assets to every text in the view group.
     */
    public static void setAppFont(ViewGroup group, Context context) {
        String font = ((Digivents) context.getApplicationContext()).getFontRegularName();
        // A null or empty font name leaves every view unchanged.
        if (font == null || font.isEmpty())
            return;
        // The typeface is created again at each level of nesting, because the recursion re-enters
        // this method.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), font);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Nested groups are walked recursively. TextAwesome views are skipped so they keep
            // their own typeface, while buttons and edit fields, being TextViews, get the font.
            if (child instanceof ViewGroup)
                setAppFont((ViewGroup) child, context);
            else if (child instanceof TextView && !(child instanceof com.raltalix.digivents.ui.components.fontawesome.TextAwesome))
                ((TextView) child).setTypeface(typeface);
        }
    }

    public static void composeMessage(Activity activity, String message, String phoneNumber) {
        // The smsto: uri opens a messaging app on that number, and sms_body pre-fills the text.
        // With no app to handle it, startActivity throws.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
        intent.putExtra("sms_body", message);
        activity.startActivity(intent);
    }

    /**
     * Opens the dialer for a tel: link; any other link is left to the caller.
     */
    public static boolean openActivityFromLink(Activity activity, String url) {
        // The prefix check ignores case. ACTION_DIAL only fills in the dialer and places no call.
        if (url.toLowerCase().startsWith("tel:")) {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            return true;
        }
        return false;
    }

    private static boolean hasExtension(String url, String... extensions) {
        // The query is cut off before the check, so "doc.PDF?v=2" becomes "doc.pdf" and counts as
        // a pdf; a #fragment is not cut.
        String path = url.toLowerCase();
        int end = path.indexOf('?');
        if (end >= 0)
            path = path.substring(0, end);
        for (String extension : extensions)
            if (path.endsWith("." + extension))
                return true;
        return false;
    }

    public static boolean isUrlPdf(String url) {
        return hasExtension(url, "pdf");
    }

    public static boolean isUrlImage(String url) {
        return hasExtension(url, "jpg", "jpeg", "png", "gif", "bmp", "webp");
    }

    public static boolean isUrlVideo(String url) {
        return hasExtension(url, "mp4", "3gp", "mov", "m4v", "webm", "mkv");
    }

    /**
     * Works without a context too, from the system's display metrics.
     */
    public static float getDensity(Context context) {
        // With a null context, the system resources give the default display's density.
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics().density;
    }

    /**
     * Opens an object that has a Url straight in the web screen; returns false for any other.
     */
    public static boolean aperturaDiretta(Activity activity, TipoOggetto tipoOggetto, Map<String, Object> oggetto) {
        // With no object or no Url, nothing is started.
        if (oggetto == null || oggetto.get("Url") == null)
            return false;
        activity.startActivity(createHtmlIntent(activity, tipoOggetto, oggetto));
        return true;
    }

    /**
     * The web screen on an object's Url, with the object's toolbar and back-button settings and
     * the type's header.
     */
    public static Intent createHtmlIntent(Context context, TipoOggetto tipoOggetto, Map<String, Object> oggetto) {
        Intent intent = new Intent(context, HtmlActivity.class);
        // A null Url throws here; aperturaDiretta and DeaActivity.createIntentForTO check it
        // first.
        intent.putExtra("url", oggetto.get("Url").toString());
        intent.putExtra(HtmlActivity.PARAM_TOOLBAR_POSITION, getHtmlToolbarPositionFromObjKeySet(oggetto));
        // The value is passed as a string or null; DeaActivity.showBackButton parses it, so
        // anything but "true" in any case hides the button.
        intent.putExtra("BACK_BUTTON_VISIBLE", getBackButtonVisibleFromObjKeySet(oggetto));
        // Without a type, the MOSTRA_HEADER extra is not set at all.
        if (tipoOggetto != null)
            intent.putExtra("MOSTRA_HEADER", tipoOggetto.isMostraHeader());
        return intent;
    }

    private static String valueAsString(Map<String, Object> objKeySet, String key) {
        Object value = objKeySet.get(key);
        // toString turns a Boolean true into "true" and a number into its text.
        return value == null ? null : value.toString();
    }

    public static String getHtmlToolbarPositionFromObjKeySet(Map<String, Object> objKeySet) {
        return valueAsString(objKeySet, HtmlActivity.PARAM_TOOLBAR_POSITION);
    }

    public static String getBackButtonVisibleFromObjKeySet(Map<String, Object> objKeySet) {
        return valueAsString(objKeySet, "BACK_BUTTON_VISIBLE");
    }

    /**
     * Loads the image through the app's image loader, which sends the auth cookie to the event's
     * own servers; sampleSize scales it down by that factor.
     */
    public static Drawable createDrawable(Digivents app, String url, int sampleSize) {
        BitmapFactory.Options decoding = new BitmapFactory.Options();
        // For example, 4 decodes at a quarter of the width and height; BitmapFactory rounds other
        // values down to a power of two.
        decoding.inSampleSize = sampleSize;
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .decodingOptions(decoding)
                .build();
        // loadImageSync blocks until the image is loaded; with the memory and disk caches on,
        // repeated urls skip the network.
        return new BitmapDrawable(app.getResources(), ImageLoader.getInstance().loadImageSync(url, options));
    }

    public static void setViewGroupTextColor(ViewGroup group, int color) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // This recurses like setAppFont but colours every TextView, with no exceptions.
            if (child instanceof ViewGroup)
                setViewGroupTextColor((ViewGroup) child, color);
            else if (child instanceof TextView)
                ((TextView) child).setTextColor(color);
        }
    }

    /**
     * True when every permission is granted; otherwise asks for them and returns false.
     */
    public static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // As soon as one permission is missing, the whole list is requested, and the
                // answer arrives in onRequestPermissionsResult with this requestCode.
                activity.requestPermissions(permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public static String stripAccent(String text) {
        if (text == null)
            return "";
        // NFD splits an accented letter into its base letter and a combining mark, and removing
        // \p{M} keeps the base, so "è" becomes "e".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
