/*
 * Maps one parametri_evento row: a Key and Value text pair tied to an event by IdEvento, stored in
 * the id_evento column. Room fills instances through the setters; Key and Value may be null, the
 * two longs may not.
 */
package com.raltalix.digivents.data.parametrievento;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "parametri_evento")
public class ParametroEvento {
    @PrimaryKey
    private long Id;
    private String Key;
    private String Value;
    @ColumnInfo(name = "id_evento")
    private long IdEvento;

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public long getIdEvento() {
        return IdEvento;
    }

    public void setIdEvento(long idEvento) {
        IdEvento = idEvento;
    }
}
