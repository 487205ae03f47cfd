package com.raltalix.digivents.gateways.socialwall;

/**
 * A post for the social wall.
 */
public class Post {
    /**
     * The field names are the JSON keys sent to the wall, so they keep the server's mixed case.
     */
    public long IdEvento;
    public int question;
    public String tipo;
    public String title;
    public String post;
    public String audio;
    public String filename;
    public long DIGIVENTS_LOGGED_USER_ID;
}
