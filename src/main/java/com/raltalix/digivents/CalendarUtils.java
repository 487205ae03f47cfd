/*
 * Writes, finds and deletes events in the device calendar through the calendar content provider,
 * using the activity's content resolver. pushAppointmentsToCalender builds one Events row and
 * returns the id parsed from the uri of the inserted row. findEventInCalendarByStartDate finds an
 * event again by its exact start time, and deleteCalendarEntry removes a row by id, so a caller
 * can find an earlier insert and delete it.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * Appointments in the device calendar, through CalendarContract.
 */
public class CalendarUtils {
    /**
     * Every inserted event goes into the calendar whose provider id is 1; the device's calendars
     * are not looked up.
     */
    private static final long CALENDAR_ID = 1;

    /**
     * Inserts the event in the device calendar and returns its id, or 0 when it was not stored.
     */
    public static long pushAppointmentsToCalender(Activity activity, String title, String description, String place,
                                                  int status, long startDate, long endDate,
                                                  boolean needReminder, boolean needMailService, TimeZone timeZone) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, CALENDAR_ID);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);
        event.put(CalendarContract.Events.EVENT_LOCATION, place);
        event.put(CalendarContract.Events.STATUS, status);
        event.put(CalendarContract.Events.DTSTART, startDate);
        event.put(CalendarContract.Events.DTEND, endDate);
        // The provider is given the zone's id string, not an offset.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        // The flag columns take integers, so each boolean is stored as 1 or 0.
        event.put(CalendarContract.Events.HAS_ALARM, needReminder ? 1 : 0);
        event.put(CalendarContract.Events.HAS_ATTENDEE_DATA, needMailService ? 1 : 0);
        Uri uri = activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        // insert gives null when the provider did not store the row, and the caller then gets 0.
        if (uri == null)
            return 0;
        // parseId reads the last path segment of the returned uri, so a uri ending in /events/42
        // gives 42.
        return ContentUris.parseId(uri);
    }

    /**
     * The id of the event that starts at that time, or 0 when there is none.
     */
    public static long findEventInCalendarByStartDate(Activity activity, long startDate) {
        // Only the _ID column is asked for, and the start time is bound as a string argument;
        // try-with-resources closes the cursor on every path.
        try (Cursor cursor = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.DTSTART + " = ?", new String[]{String.valueOf(startDate)}, null)) {
            // When several events share that start, the first row returned wins; a null cursor or
            // an empty result falls through to 0.
            if (cursor != null && cursor.moveToFirst())
                return cursor.getLong(0);
        }
        return 0;
    }

    public static void deleteCalendarEntry(Activity activity, long eventId) {
        // The event is addressed by appending its id to the events uri, so no selection is needed.
        activity.getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
    }
}
