package com.raltalix.digivents.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.List;
import java.util.Map;

/**
 * Base of every screen: the app's state and the action bar.
 */
public class DeaActivity extends Activity {
    protected Statistica stat;

    public Digivents getDigiventsContext() {
        // Holds only when the manifest's application class is Digivents.
        return (Digivents) getApplication();
    }

    public ApplicationData_V2 getApplicationData() {
        return getDigiventsContext().getApplicationData();
    }

    public ConfigConstants getConfigConstants() {
        return getDigiventsContext().getConfigConstants();
    }

    /**
     * Subclasses override this and showShareButton to show those views.
     */
    public boolean showHeaderImage() {
        return false;
    }

    protected boolean showBackButton() {
        // A missing extra parses as false, so the back button is hidden by default.
        return Boolean.parseBoolean(getIntent().getStringExtra("BACK_BUTTON_VISIBLE"));
    }

    protected boolean showShareButton() {
        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after onCreate and onStart, so a subclass's setContentView is already
        // done when updateUI looks up views.
        super.onPostCreate(savedInstanceState);
        updateUI();
    }

    private static void show(View view, boolean visible) {
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies the theme's action-bar colours and shows its header image, back and share buttons
     * as the screen asks; runs once the screen's layout is set.
     */
    protected void updateUI() {
        View actionbar = findViewById(R.id.actionbar);
        // Screens whose layout has no action bar, such as HomeActivity's plain list, skip all
        // theming.
        if (actionbar == null)
            return;
        actionbar.setBackgroundColor(ThemeSettings.ActionBar.fillColor(getDigiventsContext()));
        // The action bar view must be a ViewGroup.
        Utility.setViewGroupTextColor((ViewGroup) actionbar, ThemeSettings.ActionBar.textColor(getDigiventsContext()));
        show(findViewById(R.id.header_image), showHeaderImage());
        show(findViewById(R.id.share_button), showShareButton());
        View back = findViewById(R.id.back_button);
        show(back, showBackButton());
        if (back != null)
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
    }

    /**
     * The action bar's menu button: back to the event's home.
     */
    public void onMenu(View view) {
        // Starts a new HomeActivity on top of the stack. No flags clear the screens above it.
        startActivity(new Intent(this, HomeActivity.class));
    }

    /**
     * The screen of an object type: agenda types open the agenda, a type whose object has a Url
     * the web screen, a repository the media screen, any other the list of its objects.
     */
    public static Intent createIntentForTO(Activity activity, TipoOggetto to) {
        List<Map<String, Object>> oggetti = to.getOggetti();
        // Only the first object decides whether the type opens as a web page.
        Map<String, Object> first = oggetti != null && !oggetti.isEmpty() ? oggetti.get(0) : null;
        Intent intent;
        // The Agenda test comes first, so an agenda type opens the agenda even when its objects
        // have a Url.
        if ("Agenda".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            intent = new Intent(activity, AgendaActivity.class);
            intent.putExtra("IdTipoOggetto", to.getId());
        } else if (first != null && first.get("Url") != null) {
            intent = Utility.createHtmlIntent(activity, to, first);
        } else if ("Repository".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
            intent = new Intent(activity, MediaActivity.class);
            intent.putExtra(MediaActivity.TITOLO, to.getNomeTipoOggetto());
            // Put as a long so that the reader's getLongExtra finds it; an int extra would be
            // missed.
            intent.putExtra(MediaActivity.ID_PARENT, 0l);
        } else {
            intent = new Intent(activity, TipoOggettoListaActivity.class);
            intent.putExtra("IdTipoOggetto", to.getId());
        }
        return intent;
    }

    /**
     * Records the statistic, when there is one, and opens the screen.
     */
    public static void avviaActivity(Activity activity, Statistica stat, TipoOggetto to, Intent intent) {
        // A null statistic skips only the recording; the screen still opens.
        if (stat != null)
            StatsManager.getInstance().addStats(stat);
        activity.startActivity(intent);
    }

    /**
     * A function with one object type opens that type's screen, any other the list of its types.
     */
    public Intent createIntentForToFromFunzione(Funzione f) {
        // A null type list, or one with zero or several types, opens the list by function id.
        if (f.getTipiOggetto() != null && f.getTipiOggetto().size() == 1)
            return createIntentForTO(this, f.getTipiOggetto().get(0));
        Intent intent = new Intent(this, TipoOggettoListaActivity.class);
        intent.putExtra("IdFunzione", f.getId());
        return intent;
    }
}
