/*
 * Declares the Room database with the single parametri_evento table and exposes its query
 * interface; initialize builds an instance whose file is first copied from the bundled asset
 * install/digivents.db.
 */
package com.raltalix.digivents.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.raltalix.digivents.data.parametrievento.ParametroEvento;
import com.raltalix.digivents.data.parametrievento.ParametroEventoRepository;

@Database(entities = {ParametroEvento.class }, version = 1)
public abstract class AppDatabase extends RoomDatabase {
    public final static String DATABASE_NAME = "digivents.db";

    public abstract ParametroEventoRepository parametroEventoRepository();

    // Each call builds a separate instance; the asset copy happens only when no database file
    // exists yet.
    public static AppDatabase initialize(Context context) {
        return Room.databaseBuilder(context, AppDatabase.class, DATABASE_NAME)
                    .createFromAsset("install/" + DATABASE_NAME)
                    .build();
    }
}
