/*
 * An object type listed in a Funzione's TipiOggetto: its names, flags, and its objects as
 * field-to-value maps.
 */
package com.raltalix.digivents.domain.models;

import java.util.List;
import java.util.Map;

/**
 * An object type: its objects as field maps and, for agenda types, its appointments.
 */
public class TipoOggetto {
    private long Id;
    private String NomeTipoOggetto;
    private String LabelTipoOggetto;
    private String Label;
    private String Tag;
    private String TipoBaseTipoOggetto;
    private boolean RichiedeLogin;
    private boolean MostraHeader;
    private List<Map<String, Object>> Oggetti;
    private List<Appuntamento> Appuntamenti;

    public long getId() {
        return Id;
    }

    public String getNomeTipoOggetto() {
        return NomeTipoOggetto;
    }

    public String getLabelTipoOggetto() {
        return LabelTipoOggetto;
    }

    public String getLabel() {
        return Label;
    }

    public String getTag() {
        return Tag;
    }

    public String getTipoBaseTipoOggetto() {
        return TipoBaseTipoOggetto;
    }

    public boolean isRichiedeLogin() {
        return RichiedeLogin;
    }

    public boolean isMostraHeader() {
        return MostraHeader;
    }

    /**
     * Returns the stored list itself, so a caller's change to it also changes this type's objects;
     * the same holds for getAppuntamenti.
     */
    public List<Map<String, Object>> getOggetti() {
        return Oggetti;
    }

    public List<Appuntamento> getAppuntamenti() {
        return Appuntamenti;
    }
}
