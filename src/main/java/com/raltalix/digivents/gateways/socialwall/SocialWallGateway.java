/*
 * Two social-wall calls on DIGIVENTS_API_URL, each with the event id as a query parameter. One
 * reads the walls' timestamps, the other posts a Post as JSON and reports the server's success
 * flag. Both throw IOException on a failed status.
 */
package com.raltalix.digivents.gateways.socialwall;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;

import java.io.IOException;
import java.util.Map;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The social wall's calls on DIGIVENTS_API_URL.
 */
public class SocialWallGateway {

    /**
     * The time of each wall's newest content, as UTC yyyy-MM-dd'T'HH:mm:ss text; null when the
     * server has none.
     */
    public static Map<String, String> checkNewContents(long idEvento) throws IOException {
        String json = ServiceFactory.call(new Request.Builder()
                .url(ApplicationData_V2.DIGIVENTS_API_URL + "/socialwall/timestamps?IdEvento=" + idEvento)
                .build());
        // Parsed as plain strings, so the Gson date format is not applied and callers parse the
        // times themselves.
        return ServiceFactory.getGsonConvert().fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public static boolean sendPost(long idEvento, Post post) throws IOException {
        String json = ServiceFactory.call(new Request.Builder()
                .url(ApplicationData_V2.DIGIVENTS_API_URL + "/socialwall/post?IdEvento=" + idEvento)
                .post(RequestBody.create(ServiceFactory.JSON, ServiceFactory.getGsonConvert().toJson(post)))
                .build());
        JsonObject answer = ServiceFactory.getGsonConvert().fromJson(json, JsonObject.class);
        // {"success":true} gives true; a null answer, a missing success key or false gives false.
        return answer != null && answer.has("success") && answer.get("success").getAsBoolean();
    }
}
