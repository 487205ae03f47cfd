/*
 * Keeps the synchronised event data in a local SQLite file: evento, utente and funzione each hold
 * one JSON document per row keyed by id, and my_agenda holds the user's personal-agenda rows.
 * SQLiteOpenHelper creates the schema in onCreate on first open. readDocuments returns a table's
 * documents for callers to parse. dropAllTables deletes the rows of every listed table but keeps
 * the tables themselves.
 */
package com.raltalix.digivents.application;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltalix.digivents.Digivents;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's synchronised data: the event, the logged user and the functions, one JSON document
 * a row, and the user's personal agenda.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "digivents_data.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Each table created in onCreate must be listed here, or dropAllTables leaves its rows behind.
     */
    private static final String[] TABLES = {"evento", "utente", "funzione", "my_agenda"};

    public DatabaseHelper(Digivents context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE evento (id INTEGER PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE utente (id INTEGER PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE funzione (id INTEGER PRIMARY KEY, json TEXT NOT NULL)");
        // my_agenda has no key, so the same object, user and type can be stored twice; its columns
        // match the three fields of MyAgendaView.
        db.execSQL("CREATE TABLE my_agenda (id_object INTEGER NOT NULL, id_utente INTEGER NOT NULL, type_my_agenda INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The JSON documents of a table, in id order.
     */
    public List<String> readDocuments(String table) {
        List<String> documents = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(table, new String[]{"json"}, null, null, null, null, "id")) {
            while (c.moveToNext())
                documents.add(c.getString(0));
        }
        return documents;
    }

    /**
     * Empties every table.
     */
    public void dropAllTables() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : TABLES)
            db.delete(table, null, null);
    }
}
