/*
 * Builds the colours and backgrounds that screens use: solid rounded drawables scaled to the
 * screen density, plus the action-bar and cell colours. For the action bar, -1 means that no
 * custom colour is set.
 */
package com.raltalix.digivents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The colours of the screens: the build's own action-bar colours when it sets them, the app's
 * colour resources otherwise.
 */
public class ThemeSettings {

    public static GradientDrawable getGradientDrawable(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is 4 dp in pixels; for example, a density of 2.0 gives 8 px.
        drawable.setCornerRadius(4 * Utility.getDensity(context));
        return drawable;
    }

    public static class ActionBar {
        public static int fillColor(Digivents app) {
            int custom = app.getActionBarCustomFillColor();
            // -1 is also the int of opaque white (0xFFFFFFFF), so a custom pure white falls back
            // to the resource colour, as it does in textColor below.
            return custom != -1 ? custom : app.getColor(R.color.actionbar_fill);
        }

        public static int textColor(Digivents app) {
            int custom = app.getActionBarCustomTextColor();
            return custom != -1 ? custom : app.getColor(R.color.actionbar_text);
        }
    }

    public static class Cell {
        public static Drawable getBackgroundDrawable(Digivents app) {
            // Each call returns a new drawable, so views do not share one drawable's state.
            return getGradientDrawable(app, app.getColor(R.color.cell_background));
        }

        public static Drawable getBackgroundDrawableDark(Digivents app) {
            return getGradientDrawable(app, app.getColor(R.color.cell_background_dark));
        }

        public static int textColor(Digivents app) {
            return app.getColor(R.color.cell_text);
        }
    }
}
