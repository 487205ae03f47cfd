/*
 * Result callback. post can be called from any thread and queues success on the main looper, so
 * success runs after post has returned.
 */
package com.raltalix.digivents.common.types;

import android.os.Handler;
import android.os.Looper;

public abstract class OnSuccess<T> {
    public abstract void success(T result);

    /**
     * Runs success on the main thread.
     */
    public void post(final T result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                success(result);
            }
        });
    }
}
