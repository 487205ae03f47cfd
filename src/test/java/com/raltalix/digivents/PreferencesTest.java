/*
 * Robolectric tests of the Preferences wrapper that check each value both through its getters and
 * directly in the shared preferences file it writes. They show that some keys are stored encrypted
 * and that blank strings read back empty. Plain keys can be listed and removed by a prefix matched
 * without regard to case. Beacon ids are kept as a comma-joined list without repeats.
 */
package com.raltalix.digivents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltalix.digivents.application.ApplicationData_V2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Preferences prefs = Preferences.instance(app);
    /**
     * The raw file, read past the wrapper, to see what is actually stored.
     */
    private final SharedPreferences stored = app.getSharedPreferences(ApplicationData_V2.PREFERENCE_NAME, Context.MODE_PRIVATE);

    @Test
    public void valuesAreStoredEncryptedAndReadBack() {
        prefs.authCookie("ASPXAUTH=abc");
        prefs.eventId(1157);
        assertEquals("ASPXAUTH=abc", prefs.authCookie());
        assertEquals("ASPXAUTH=abc", Utility.loadUserPreference(app, "AUTH_COOKIE"));
        assertEquals(1157, prefs.eventId());
        // The cookie under AUTH_COOKIE and the event id under __CODE__ are stored encrypted, so
        // neither raw value shows.
        assertFalse(stored.getString("AUTH_COOKIE", "").contains("ASPXAUTH"));
        assertNotEquals("1157", stored.getString("__CODE__", ""));

        // Input of only spaces reads back empty, and an unset provider key also reads as empty.
        prefs.checkInFilter("   ");
        assertEquals("", prefs.checkInFilter());
        assertEquals("", prefs.pushProviderAppKey());
    }

    @Test
    public void plainValuesPrefixesAndBeacons() {
        prefs.moduleToBadge("SOCIAL");
        // This key is stored as plain text.
        assertEquals("SOCIAL", stored.getString("MODULE_TO_BADGE", null));
        assertEquals("SOCIAL", prefs.moduleToBadge());

        prefs.putStringNew("_TS_W_12_", "2026-01-01T10:00:00");
        prefs.putStringNew("_ts_w_13_", "2026-01-02T10:00:00");
        // Both keys match although one is in lower case.
        Map<String, Object> walls = prefs.getAllByPrefix("_TS_W_");
        assertEquals(2, walls.size());
        assertEquals("2026-01-01T10:00:00", walls.get("_TS_W_12_"));
        prefs.removeByPrefix("_ts_w_");
        assertTrue(prefs.getAllByPrefix("_TS_W_").isEmpty());
        // Removing by prefix leaves other keys alone.
        assertEquals("SOCIAL", prefs.moduleToBadge());

        prefs.beaconMessageSent("B1", true);
        prefs.beaconMessageSent("B2", true);
        prefs.beaconMessageSent("B1", true);
        // The list starts with a comma, and the repeated B1 is not added a second time.
        assertEquals(",B1,B2", prefs.beacons());
        assertTrue(prefs.beaconMessageSent("B2"));
        assertFalse(prefs.beaconMessageSent("B3"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aPlainValueReadAsEncryptedFails() {
        // A plain value under a key that is read as encrypted cannot be decrypted, so the getter
        // throws.
        prefs.putStringNew("AUTH_COOKIE", "ASPXAUTH=plain");
        prefs.authCookie();
    }
}
