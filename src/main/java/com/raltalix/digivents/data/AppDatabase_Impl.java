/*
 * Implements the Room database at runtime: createOpenHelper builds a RoomOpenHelper whose delegate
 * creates, drops, opens and validates the parametri_evento schema, then passes the configuration
 * to the helper factory. The same table is registered with the invalidation tracker, emptied by
 * clearAllTables, and served through one lazily created query object.
 */
package com.raltalix.digivents.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.raltalix.digivents.data.parametrievento.ParametroEventoRepository;
import com.raltalix.digivents.data.parametrievento.ParametroEventoRepository_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached query object; volatile so the unsynchronized fast-path read in
  // parametroEventoRepository sees a fully published instance.
  private volatile ParametroEventoRepository _parametroEventoRepository;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate gets schema version 1; the hash strings let RoomOpenHelper check an existing
    // file's stored identity hash against this schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and nullability here must match onValidateSchema exactly, or an opened file
        // fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `parametri_evento` (`Id` INTEGER NOT NULL, `Key` TEXT, `Value` TEXT, `id_evento` INTEGER NOT NULL, PRIMARY KEY(`Id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 records the identity hash that later opens compare against.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '285b4af2ccdfd667e7cdcf0ec80c0ce8')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `parametri_evento`");
        // Dropping tables is destructive, so every registered callback is told through
        // onDestructiveMigration.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the tracker is initialised and before callbacks run, so
        // both see an open handle.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares the expected table description with what TableInfo.read finds on disk; a bundled
      // asset whose Key column were NOT NULL, for example, would differ in notNull and return an
      // invalid result listing Expected and Found.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsParametriEvento = new HashMap<String, TableInfo.Column>(4);
        // The fourth argument is the primary-key position: 1 marks Id as the sole key column, 0
        // marks ordinary columns.
        _columnsParametriEvento.put("Id", new TableInfo.Column("Id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParametriEvento.put("Key", new TableInfo.Column("Key", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParametriEvento.put("Value", new TableInfo.Column("Value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsParametriEvento.put("id_evento", new TableInfo.Column("id_evento", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysParametriEvento = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesParametriEvento = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoParametriEvento = new TableInfo("parametri_evento", _columnsParametriEvento, _foreignKeysParametriEvento, _indicesParametriEvento);
        final TableInfo _existingParametriEvento = TableInfo.read(_db, "parametri_evento");
        if (! _infoParametriEvento.equals(_existingParametriEvento)) {
          return new RoomOpenHelper.ValidationResult(false, "parametri_evento(com.raltalix.digivents.data.parametrievento.ParametroEvento).\n"
                  + " Expected:\n" + _infoParametriEvento + "\n"
                  + " Found:\n" + _existingParametriEvento);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "285b4af2ccdfd667e7cdcf0ec80c0ce8", "14c3a39eb5472c6153cbcf51ec44140a");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "parametri_evento");
  }

  @Override
  public void clearAllTables() {
    // Must run off the main thread; the delete is wrapped in a transaction so it commits all at
    // once.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `parametri_evento`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves pages into the main file and
      // VACUUM then shrinks it, but only when no outer transaction is still open, since VACUUM
      // cannot run inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ParametroEventoRepository parametroEventoRepository() {
    // Double-checked locking: the common path avoids the lock, and the second null check inside it
    // stops two threads from each creating an instance.
    if (_parametroEventoRepository != null) {
      return _parametroEventoRepository;
    } else {
      synchronized(this) {
        if(_parametroEventoRepository == null) {
          _parametroEventoRepository = new ParametroEventoRepository_Impl(this);
        }
        return _parametroEventoRepository;
      }
    }
  }
}
