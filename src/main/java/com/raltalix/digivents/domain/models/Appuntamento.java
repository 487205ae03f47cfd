/*
 * An agenda appointment from the event data; its start and end come back as fresh Calendars.
 */
package com.raltalix.digivents.domain.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An agenda appointment with the objects linked to it.
 */
public class Appuntamento {
    private long Id;
    private String Titolo;
    private String Testo;
    private String Dettaglio;
    private boolean MostraOra;
    private Date DataOra;
    private Date DataOraFine;
    /**
     * Starts as an empty list, so getOggetti returns a list until the field is replaced.
     */
    private List<Map<String, Object>> Oggetti = new ArrayList<>();

    /**
     * Each call builds a new Calendar in the device's default zone from the Date, so callers may
     * add or roll it without changing the appointment's stored time.
     */
    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    public long getId() {
        return Id;
    }

    public String getTitolo() {
        return Titolo;
    }

    public String getTesto() {
        return Testo;
    }

    public String getDettaglio() {
        return Dettaglio;
    }

    public boolean isMostraOra() {
        return MostraOra;
    }

    public Calendar getDataOra() {
        return calendar(DataOra);
    }

    public Calendar getDataOraFine() {
        return calendar(DataOraFine);
    }

    public List<Map<String, Object>> getOggetti() {
        return Oggetti;
    }
}
