// Stand-in for the device calendar, which Robolectric lacks: a content provider for
// CalendarContract.AUTHORITY keeping events in SQLite, registered by the tests and the start.
package com.raltalix.digivents.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, eventLocation TEXT, eventStatus INTEGER, dtstart INTEGER, dtend INTEGER,"
                + " eventTimezone TEXT, hasAlarm INTEGER, hasAttendeeData INTEGER)");
        return true;
    }

    private static String byId(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("events", projection, byId(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("events", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("events", byId(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("events", values, byId(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
