package com.raltalix.digivents.ui.adapters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.AppTest;
import com.raltalix.digivents.R;
import com.raltalix.digivents.activities.AgendaActivity;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.LoginActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AgendaListContentAdapterTest extends AppTest {
    private AgendaActivity act;
    private ListView list;

    private void open(boolean logged) throws Exception {
        host.installEvent(Host.SAMPLE_EVENT);
        if (!logged)
            app.getDbHelper().getWritableDatabase().delete("utente", null, null);
        act = Robolectric.buildActivity(AgendaActivity.class, new Intent(app, AgendaActivity.class).putExtra("IdTipoOggetto", 10L)).setup().get();
        list = act.findViewById(R.id.list_agenda);
    }

    private View row(int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The texts in a linked object's title or subtitle. */
    private static String labels(View row, int object, int id) {
        ViewGroup g = ((ViewGroup) row.findViewById(R.id.llOggettiAgenda)).getChildAt(object).findViewById(id);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++)
            s.append(((TextView) g.getChildAt(i)).getText()).append('|');
        return s.toString();
    }

    private static void up(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView icon(View row) throws Exception {
        TextView icon = row.findViewById(R.id.ivEventoCalendario);
        waitFor(() -> icon.getVisibility() == View.VISIBLE);
        return icon;
    }

    private View tapObject(int row, int object) {
        View r = row(row);
        up(((ViewGroup) r.findViewById(R.id.llOggettiAgenda)).getChildAt(object));
        return r;
    }

    @Test
    public void rowShowsTimesTextsAndLinkedObjects() throws Exception {
        open(true);
        View r = row(0);
        assertEquals("9:30 AM", text(r, R.id.tvOraAgenda));
        assertEquals(" - 10:15 AM", text(r, R.id.tvOraFineAgenda));
        assertEquals("Opening keynote", text(r, R.id.tvTitoloAgenda));
        assertEquals("Welcome, Mario Rossi!\n\n", text(r, R.id.tvTestoAgenda));
        assertEquals("Anna Bianchi|", labels(r, 0, R.id.llDynamicRowTitle));
        assertEquals("Keynote speaker|4/2/80|", labels(r, 0, R.id.llDynamicRowSubtitle));
        assertEquals("Main hall|", labels(r, 1, R.id.llDynamicRowTitle));
        assertEquals(View.VISIBLE, r.findViewById(R.id.ivFrecciaLista).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.ivFrecciaLista).getVisibility());
    }

    @Test
    public void loggedUserSavesAndRemovesAtTheServer() throws Exception {
        open(true);
        TextView icon = icon(row(0));
        assertEquals(R.string.fa_calendar_plus_o, icon.getTag());
        up(icon);
        assertEquals(R.string.fa_calendar_minus_o, icon.getTag());
        Object saved = null; // the server's count, once the save has reached it
        for (int i = 0; i < 20 && !Integer.valueOf(R.string.fa_calendar_minus_o).equals(saved); i++)
            saved = (icon = icon(row(0))).getTag();
        assertEquals(R.string.fa_calendar_minus_o, saved);
        up(icon);
        waitFor(() -> app.getApplicationData().findSessionInMyAgenda(100) == null);
        assertEquals(R.string.fa_calendar_plus_o, icon.getTag());
        assertEquals(R.string.fa_calendar_plus_o, icon(row(0)).getTag());
    }

    @Test
    public void withoutLoginTheDeviceCalendarKeepsTheSession() throws Exception {
        open(false);
        TextView icon = icon(row(0));
        assertEquals(R.string.fa_calendar_plus_o, icon.getTag());
        // Without the calendar permission it is asked for and nothing is added.
        up(icon);
        yes();
        assertEquals(1, shadowOf(act).getLastRequestedPermission().requestCode);
        assertEquals(R.string.fa_calendar_plus_o, icon.getTag());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        up(icon);
        yes();
        assertEquals(R.string.fa_calendar_minus_o, icon.getTag());
        icon = icon(row(0));
        assertEquals(R.string.fa_calendar_minus_o, icon.getTag());
        up(icon);
        assertEquals(R.string.fa_calendar_plus_o, icon(row(0)).getTag());
    }

    @Test
    public void tappingLinkedObjectsOpensTheirScreens() throws Exception {
        open(true);
        tapObject(0, 0);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(OggettoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(201L, i.getLongExtra("IdOggetto", 0));
        tapObject(1, 0);
        i = shadowOf(act).getNextStartedActivity();
        assertEquals(HtmlActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://www.events.example/survey/301", i.getStringExtra("url"));
        assertTrue(i.getBooleanExtra("HIDE_HTML_TOOLBAR", false));
        app.getDbHelper().getWritableDatabase().delete("utente", null, null);
        tapObject(1, 0);
        i = shadowOf(act).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(HtmlActivity.class.getName(), i.getStringExtra("clazz"));
    }

    @Test
    public void searchIgnoresAccentsAndCase() throws Exception {
        open(true);
        EditText search = act.findViewById(R.id.search_agenda);
        search.setText("CAFE");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Café networking", text(row(0), R.id.tvTitoloAgenda));
        search.setText("wélcome");
        waitFor(() -> list.getAdapter().getCount() == 1 && text(row(0), R.id.tvTitoloAgenda).startsWith("Opening"));
        assertEquals("Opening keynote", text(row(0), R.id.tvTitoloAgenda));
        search.setText("");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void serverFailuresKeepTheLocalAgendaAndHideTheIcon() throws Exception {
        open(true);
        TextView icon = icon(row(0));
        up(icon);
        settle();
        ApplicationData_V2.WEB_API_URL = "http://127.0.0.1:1/api/";
        up(icon);
        settle();
        assertNotNull(app.getApplicationData().findSessionInMyAgenda(100));
        View r = row(0);
        settle();
        icon = r.findViewById(R.id.ivEventoCalendario);
        assertEquals(View.GONE, icon.getVisibility());
        // A tap before the state is known does nothing.
        up(icon);
        assertNull(icon.getTag());
    }
}
