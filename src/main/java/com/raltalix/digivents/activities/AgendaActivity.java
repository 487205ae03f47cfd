/*
 * Shows the appointments of one object type in a list and filters them as the user types. The type
 * is found through the IdTipoOggetto extra in the app's data. The adapter gets that type's
 * appointments, this activity and a Handler, and the search field passes each change to the
 * adapter's filter.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.ui.adapters.AgendaListContentAdapter;

/**
 * The agenda of the object type in the IdTipoOggetto extra, with a search field.
 */
public class AgendaActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_agenda);

        // findTipoOggetto searches the object types of every home function and returns null when
        // none has this id; a missing extra gives id 0.
        TipoOggetto to = getApplicationData().findTipoOggetto(getIntent().getLongExtra("IdTipoOggetto", 0));
        // new Handler() binds to the looper of the thread running onCreate, which is the main
        // thread.
        final AgendaListContentAdapter adapter = new AgendaListContentAdapter(getDigiventsContext(),
                R.layout.com_raltalix_agenda_row, to.getAppuntamenti(), this, new Handler());
        ((ListView) findViewById(R.id.list_agenda)).setAdapter(adapter);

        ((EditText) findViewById(R.id.search_agenda)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs asynchronously, and each new keystroke cancels the filter
                // requests that have not run yet.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
