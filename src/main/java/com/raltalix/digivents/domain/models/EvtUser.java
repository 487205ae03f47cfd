package com.raltalix.digivents.domain.models;

/**
 * The logged user. Utility.replaceUserVars reads these fields by name, so [[FULLNAME]] in a text
 * becomes the user's full name.
 */
public class EvtUser {
    /**
     * Renaming a field changes both the JSON key Gson reads and the name replaceUserVars looks up.
     */
    private long Id;
    private String Username;
    private String FullName;
    private boolean Hostess;

    public long getId() {
        return Id;
    }

    public String getUsername() {
        return Username;
    }

    public String getFullName() {
        return FullName;
    }

    public boolean isHostess() {
        return Hostess;
    }
}
