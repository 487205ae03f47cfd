/*
 * The downloaded event, read by Gson field by field under these exact names; its two keys form the
 * Basic authorisation of web API calls.
 */
package com.raltalix.digivents.domain.models;

public class Evento {
    private long Id;
    private String DigiventsAppKey;
    private String DigiventsClientKey;
    /** The event's IANA time zone, e.g. Europe/Rome. */
    private String TimeZoneIANADefault;

    public String getDigiventsAppKey() {
        return DigiventsAppKey;
    }

    public String getDigiventsClientKey() {
        return DigiventsClientKey;
    }

    public String getTimeZoneIANADefault() {
        return TimeZoneIANADefault;
    }
}
