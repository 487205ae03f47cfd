/*
 * An immutable row of the my_agenda table: the object, the user and the agenda type, set once by
 * the constructor.
 */
package com.raltalix.digivents.domain.models;

/**
 * A row of the user's personal agenda.
 */
public class MyAgendaView {
    private long IdObject;
    private long IdUtente;
    private long TypeMyAgenda;

    public MyAgendaView(long idObject, long idUtente, long typeMyAgenda) {
        IdObject = idObject;
        IdUtente = idUtente;
        TypeMyAgenda = typeMyAgenda;
    }

    public long getIdObject() {
        return IdObject;
    }

    public long getIdUtente() {
        return IdUtente;
    }

    public long getTypeMyAgenda() {
        return TypeMyAgenda;
    }
}
