/*
 * Builds the app's HTTP plumbing: one lazily created OkHttpClient, Gson instances with a fixed
 * date format, a plain call helper that turns a non-2xx status into an IOException, and a Retrofit
 * WebApiService over WEB_API_URL. The Retrofit service and the gateways all send through the same
 * client and use this date format, so a change to either reaches every call.
 */
package com.raltalix.digivents.application.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.EvtUserAgenda;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class ServiceFactory {
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Created by the first getHttpClient call and then reused, so every caller shares one client
     * and its connections.
     */
    private static OkHttpClient httpClient;

    /**
     * The web API's calls made through Retrofit.
     */
    public interface WebApiService {
        @POST("MyAgenda/save")
        Call<EvtUserAgenda> saveSessionToMyAgenda(@Header("Cookie") String authCookie, @Body EvtUserAgenda evtUserAgenda);

        @GET("MyAgenda/remove")
        Call<ServiceResponse<Object>> removeSessionFromMyAgenda(@Header("Cookie") String authCookie, @Query("idAgenda") long idAgenda, @Query("idEvtUser") long idEvtUser);
    }

    public static Gson getGsonConvert() {
        // The default reads and writes dates in the device's zone, which is what Retrofit and
        // WebApiGateway use.
        return getGsonConvert(false);
    }

    /**
     * Dates are written and read as yyyy-MM-dd'T'HH:mm:ss, in UTC when utc is set and in the
     * device's zone otherwise.
     */
    public static Gson getGsonConvert(boolean utc) {
        // Each Gson instance gets its own formatter. SimpleDateFormat keeps parse state, so both
        // adapters lock on it when one Gson is used from several threads.
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        if (utc)
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> {
                    synchronized (format) {
                        return new JsonPrimitive(format.format(date));
                    }
                })
                .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
                    synchronized (format) {
                        try {
                            return format.parse(json.getAsString());
                        } catch (ParseException e) {
                            // Wrapping as JsonParseException lets the failure surface from
                            // fromJson like any other malformed input.
                            throw new JsonParseException(e);
                        }
                    }
                })
                .create();
    }

    /**
     * Synchronised so two threads asking at the same time still get one client.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null)
            httpClient = new OkHttpClient();
        return httpClient;
    }

    /**
     * Sends the request and returns the answer's body; a failed status is an IOException.
     */
    public static String call(Request request) throws IOException {
        try (Response response = getHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + " from " + request.url());
            // The body is read to a string before the try block closes the response.
            return response.body().string();
        }
    }

    /**
     * Builds a new Retrofit each time but reuses the shared client.
     */
    public static WebApiService getService() {
        return new Retrofit.Builder()
                .baseUrl(ApplicationData_V2.WEB_API_URL)
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create(getGsonConvert()))
                .build()
                .create(WebApiService.class);
    }
}
