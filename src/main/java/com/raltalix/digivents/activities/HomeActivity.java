/*
 * Lists the event's home functions from the local database and opens the screen of the one tapped.
 * The app object gets the list through checkFunzioniBeforeRender before it is shown. On a tap,
 * handleFunzioneClick can take over; otherwise the tap is recorded as a statistic, and
 * createIntentForToFromFunzione picks the screen.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's home: its functions, each opening its screen.
 */
public class HomeActivity extends DeaActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<Funzione> funzioni = getApplicationData().findFunzioniHome();
        // Called before the names are taken, so the list shown is the list as it stands after this
        // call.
        getDigiventsContext().checkFunzioniBeforeRender(funzioni);

        List<String> nomi = new ArrayList<>();
        for (Funzione f : funzioni)
            nomi.add(f.getNome());
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nomi));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match because the names were added in the same order as the functions.
                Funzione f = funzioni.get(position);
                if (getDigiventsContext().handleFunzioneClick(HomeActivity.this, f))
                    return;
                Statistica stat = new Statistica(getDigiventsContext(), f.getId(), StatsManager.StatsType.FUNZIONE, 0l, StatsManager.StatsType.HOME);
                avviaActivity(HomeActivity.this, stat, null, createIntentForToFromFunzione(f));
            }
        });
        // The bare list is the whole content, so no view has the action-bar id, and the base
        // updateUI returns early.
        setContentView(list);
    }
}
