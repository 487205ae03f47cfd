/*
 * A usage record that takes the event, user and device from the application data when it is
 * constructed.
 */
package com.raltalix.digivents.domain.models;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.Date;

/**
 * One usage record: what was opened (object and type) from where (parent and its type).
 */
public class Statistica {
    /**
     * transient keeps the context out of the serialised record while getContext still exposes it.
     */
    private final transient Digivents context;
    private long IdEvento;
    private long IdUser;
    private String UDID;
    private long IdOggetto;
    private String Tipo;
    private long IdParent;
    private String TipoParent;
    private Date Data;

    public Statistica(Digivents context, long idOggetto, StatsManager.StatsType tipo, long idParent, StatsManager.StatsType tipoParent) {
        this.context = context;
        this.IdEvento = context.getApplicationData().ID_EVENTO();
        this.IdUser = context.getApplicationData().ID_USER();
        this.UDID = Utility.getDeviceId(context);
        this.IdOggetto = idOggetto;
        // Stored as the enum constant's name, so renaming a StatsType constant changes the
        // recorded text.
        this.Tipo = tipo.name();
        this.IdParent = idParent;
        this.TipoParent = tipoParent.name();
        // The time of construction, not of sending.
        this.Data = new Date();
    }

    public Digivents getContext() {
        return context;
    }
}
