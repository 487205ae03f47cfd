/*
 * A select described by Fields, Table and Where. It is serialised as JSON and posted to
 * Query/execute with the event's Basic key. executeInBackground does the network work on a new
 * thread and hands either the rows or the exception to the callback on the main thread.
 */
package com.raltalix.digivents.domain.models;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.ui.components.DigiventsQueryCallback;

/**
 * A select on the event's server data, run by the web API.
 */
public class DigiventsQuery {
    /**
     * transient keeps Gson from writing the context into the request body, which is this object.
     */
    private final transient Digivents context;
    private String Fields;
    private String Table;
    private String Where;

    public DigiventsQuery(Digivents context) {
        this.context = context;
    }

    public void setFields(String fields) {
        Fields = fields;
    }

    public void setTable(String table) {
        Table = table;
    }

    public void setWhere(String where) {
        Where = where;
    }

    /**
     * Runs the query in the background and answers on the main thread.
     */
    public void executeInBackground(final DigiventsQueryCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reading the event is inside the try, so any failure here, this one included,
                    // reaches onError rather than ending the thread.
                    Evento evento = context.getApplicationData().evento();
                    // The query object itself is the body, and the answer is parsed into
                    // DigiventsQueryResult rows.
                    final DigiventsQueryResult result = WebApiGateway.post(context,
                            WebApiGateway.getBasicAuthKey(evento.getDigiventsAppKey(), evento.getDigiventsClientKey()),
                            "Query/execute", DigiventsQuery.this, new TypeToken<DigiventsQueryResult>() {
                            });
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(result);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }
}
