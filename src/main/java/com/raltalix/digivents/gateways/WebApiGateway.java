/*
 * Serialises an object with the shared Gson, posts it to the web API with a Basic Authorization
 * header and parses the answer into the caller's type; the network check comes before any request.
 */
package com.raltalix.digivents.gateways;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * JSON calls to the web API, authorised with the event's Basic key.
 */
public class WebApiGateway {
    public static String getBasicAuthKey(String appKey, String clientKey) {
        // For appKey "a" and clientKey "b" the text is "a:b" and the result is "Basic YTpi".
        // NO_WRAP keeps the value free of line breaks, which would break the header.
        return "Basic " + Base64.encodeToString((appKey + ":" + clientKey).getBytes(), Base64.NO_WRAP);
    }

    public static Gson gson() {
        return ServiceFactory.getGsonConvert();
    }

    /**
     * Posts data as JSON to WEB_API_URL + path and reads the answer as the given type.
     */
    public static <T> T post(Context context, String basicAuth, String path, Object data, TypeToken<T> type) throws IOException {
        // Offline callers get an IOException without a request being built.
        if (!IoUtils.isNetworkConnected(context))
            throw new IOException("No network connection");
        Request request = new Request.Builder()
                .url(ApplicationData_V2.WEB_API_URL + path)
                .header("Authorization", basicAuth)
                .post(RequestBody.create(ServiceFactory.JSON, gson().toJson(data)))
                .build();
        return gson().fromJson(ServiceFactory.call(request), type.getType());
    }
}
