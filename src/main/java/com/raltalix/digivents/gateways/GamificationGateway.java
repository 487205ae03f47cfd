/*
 * Fetches a text answer from a given address on a new thread. It delivers the trimmed text to
 * onSuccess, or the exception to onError, both on the main thread.
 */
package com.raltalix.digivents.gateways;

import android.os.Handler;
import android.os.Looper;

import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.common.types.OnError;
import com.raltalix.digivents.common.types.OnSuccess;

import okhttp3.Request;

public class GamificationGateway {

    /**
     * Reads the gamification address in the background and answers with its text on the main
     * thread.
     */
    public static void requestTargetUrlAsync(final String url, final OnSuccess<String> onSuccess, final OnError onError) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // trim drops surrounding whitespace such as a trailing newline; a non-2xx
                    // status throws from call and goes to onError instead.
                    onSuccess.post(ServiceFactory.call(new Request.Builder().url(url).build()).trim());
                } catch (final Exception e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onError.error(e);
                        }
                    });
                }
            }
        }).start();
    }
}
