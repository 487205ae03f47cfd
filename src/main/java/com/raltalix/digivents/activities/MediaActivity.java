package com.raltalix.digivents.activities;

/**
 * The media screen, opened with a title and a parent folder.
 */
public class MediaActivity extends DeaActivity {
    /**
     * Extra keys. ID_PARENT must be put as a long to be read back.
     */
    public static final String TITOLO = "TITOLO";
    public static final String ID_PARENT = "ID_PARENT";
}
