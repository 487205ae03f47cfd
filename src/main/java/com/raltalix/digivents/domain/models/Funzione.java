package com.raltalix.digivents.domain.models;

import java.util.List;

/**
 * A function of the event's home, with the object types it opens.
 */
public class Funzione {
    private long Id;
    private String Nome;
    /**
     * Null when the JSON has no TipiOggetto; callers get null, not an empty list.
     */
    private List<TipoOggetto> TipiOggetto;

    public long getId() {
        return Id;
    }

    public String getNome() {
        return Nome;
    }

    public List<TipoOggetto> getTipiOggetto() {
        return TipiOggetto;
    }
}
