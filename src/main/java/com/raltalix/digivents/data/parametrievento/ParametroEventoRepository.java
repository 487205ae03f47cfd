/*
 * Declares the Room query that lists every parameter row belonging to one event id.
 */
package com.raltalix.digivents.data.parametrievento;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ParametroEventoRepository {

    @Query("select * from parametri_evento where id_evento = :idEvento")
    List<ParametroEvento> findByIdEvento(long idEvento);

}
