/*
 * Write-only record sent by WebApiService.saveSessionToMyAgenda. Gson writes each private field
 * under its own name, so renaming one changes the JSON key.
 */
package com.raltalix.digivents.domain.models;

/**
 * A personal-agenda record as the web API stores it.
 */
public class EvtUserAgenda {
    private long IdAgenda;
    private long IdEvtUser;
    private long IdTipoMyAgenda;
    private String Note;

    public void setIdAgenda(long idAgenda) {
        IdAgenda = idAgenda;
    }

    public void setIdEvtUser(long idEvtUser) {
        IdEvtUser = idEvtUser;
    }

    public void setIdTipoMyAgenda(long idTipoMyAgenda) {
        IdTipoMyAgenda = idTipoMyAgenda;
    }

    public void setNote(String note) {
        Note = note;
    }
}
