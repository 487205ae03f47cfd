/*
 * Runs the event-parameter query against the Room database passed in, turning each cursor row into
 * a ParametroEvento. The pooled statement and the cursor are both released in the finally block,
 * whether mapping succeeds or throws.
 */
package com.raltalix.digivents.data.parametrievento;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ParametroEventoRepository_Impl implements ParametroEventoRepository {
  private final RoomDatabase __db;

  public ParametroEventoRepository_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<ParametroEvento> findByIdEvento(long idEvento) {
    final String _sql = "select * from parametri_evento where id_evento = ?";
    // Acquires a pooled statement sized for one bind argument; placeholders are numbered from 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, idEvento);
    // Rejects calls made inside a suspending transaction, which blocking queries must not join.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name and throw if a column is missing, so select *
      // works regardless of column order.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "Id");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "Key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "Value");
      final int _cursorIndexOfIdEvento = CursorUtil.getColumnIndexOrThrow(_cursor, "id_evento");
      // No matching rows gives an empty list, never null.
      final List<ParametroEvento> _result = new ArrayList<ParametroEvento>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ParametroEvento _item;
        _item = new ParametroEvento();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        _item.setKey(_tmpKey);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        _item.setValue(_tmpValue);
        final long _tmpIdEvento;
        _tmpIdEvento = _cursor.getLong(_cursorIndexOfIdEvento);
        _item.setIdEvento(_tmpIdEvento);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
