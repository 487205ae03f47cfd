/*
 * Static helpers for the app's I/O: AES stream encryption and decryption, a network check,
 * downloading a url into a file, and posting a scanned code to Gamification/qrcode. Downloads go
 * through the shared OkHttpClient. They carry the auth cookie from Preferences only when
 * downloadFile sees one of the event's own server urls. Stream data is copied in 8 KB chunks.
 */
package com.raltalix.digivents.synchro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.gateways.WebApiGateway;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Request;
import okhttp3.Response;

public class IoUtils {
    // The storage format of the encrypted preferences: AES/CBC with this key and iv.
    private static final byte[] KEY = "D1g1v3nts-Pr3fs!".getBytes();
    private static final byte[] IV = "Pr3fs-1v-D1g1v3n".getBytes();

    /**
     * Copies until read returns -1; neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    private static void crypt(int mode, InputStream in, OutputStream out) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        // Closing the CipherInputStream also closes in. The padded final block is written during
        // the copy, and out stays open for the caller.
        try (CipherInputStream cis = new CipherInputStream(in, cipher)) {
            copy(cis, out);
        }
    }

    public static void encrypt(InputStream in, OutputStream out) throws Exception {
        crypt(Cipher.ENCRYPT_MODE, in, out);
    }

    public static void decrypt(InputStream in, OutputStream out) throws Exception {
        crypt(Cipher.DECRYPT_MODE, in, out);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when no network is active, which counts as disconnected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Path in the app's external cache where the file at url is kept.
     */
    public static String getFileName(Digivents app, String url) {
        // Only the last path segment is kept. A url ending in /files/map.pdf?v=2 maps to map.pdf
        // in the cache, and two urls with the same last segment share one file.
        return new File(app.getExternalCacheDir(), Uri.parse(url).getLastPathSegment()).getPath();
    }

    private static File download(String url, String cookie, File file) throws IOException {
        // With no cookie the header is sent empty.
        Request request = new Request.Builder().url(url).header("Cookie", cookie == null ? "" : cookie).build();
        try (Response response = ServiceFactory.getHttpClient().newCall(request).execute()) {
            // On a failed status nothing is written and any existing file is left as it was.
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + " for " + url);
            // Creates the cache folder on first use; FileOutputStream then replaces any earlier
            // copy.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(response.body().byteStream(), out);
            }
        }
        return file;
    }

    public static File saveFileToSdCard(Digivents app, String url, String cookie) throws IOException {
        return download(url, cookie, new File(getFileName(app, url)));
    }

    /**
     * Downloads with the user's auth cookie when the url is on the event's own servers.
     */
    public static File downloadFile(Digivents app, String url, File file) throws IOException {
        // The cookie goes only to the event's own servers, so other hosts never receive it.
        return download(url, Utility.isOwnServerUrl(url) ? app.getPrefHelper().authCookie() : null, file);
    }

    /**
     * Sends a scanned code to the gamification service in the background; done receives whether
     * it was accepted.
     */
    public static void sendGamificationQRCode(final Digivents app, final String filter, final String scanned, final AsyncCallback<Boolean> callback) {
        // Unlike DigiventsQuery, the callback runs on this background thread, not the main one, so
        // callers must post to the UI themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Evento evento = app.getApplicationData().evento();
                    // LinkedHashMap keeps the keys in this order in the JSON body.
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("IdEvento", app.getApplicationData().ID_EVENTO());
                    data.put("IdUser", app.getApplicationData().ID_USER());
                    data.put("Filtro", filter);
                    data.put("QRCode", scanned);
                    JsonObject res = WebApiGateway.post(app, WebApiGateway.getBasicAuthKey(evento.getDigiventsAppKey(), evento.getDigiventsClientKey()),
                            "Gamification/qrcode", data, new TypeToken<JsonObject>() {
                            });
                    // Only an answer whose success is true counts as accepted; a missing key gives
                    // false, and network or HTTP failures go to error instead.
                    callback.done(res != null && res.has("success") && res.get("success").getAsBoolean());
                } catch (Exception e) {
                    callback.error(e);
                }
            }
        }).start();
    }
}
