package com.raltalix.digivents.activities;

import android.content.Context;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Preferences;

/**
 * The options screen; its statics end the user's session or the event.
 */
public class OptionsActivity extends DeaActivity {

    /**
     * Ends the user's session and clears the user's data. The two flags are the callers' options
     * for the screens that follow; this part of the app acts the same for all of them.
     */
    public static void caseLogout(Context context, boolean restart, boolean showMessage) {
        Digivents app = (Digivents) context.getApplicationContext();
        // Emptying the cookie ends the session. Deleting with a null clause removes every "utente"
        // row, so USER_FULL returns null afterwards.
        Preferences.instance(context).authCookie("");
        app.getDbHelper().getWritableDatabase().delete("utente", null, null);
        app.onLogoutAction();
    }

    /**
     * Ends the user's session and the stored event, as caseLogout does for its flags.
     */
    public static void cambiaEvento(Context context, boolean restart, boolean showMessage) {
        Preferences prefs = Preferences.instance(context);
        prefs.authCookie("");
        // Stored user rows are not deleted here, unlike in caseLogout.
        prefs.eventId(0);
        ((Digivents) context.getApplicationContext()).onChangeEventAction();
    }
}
