package com.raltalix.digivents.ui.components.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its text with the icon font, so an icon string shows its icon.
 */
public class TextAwesome extends TextView {
    /**
     * This is a path inside the app's assets. Each constructor loads a new Typeface from it for
     * every instance.
     */
    private static final String FONT = "fonts/fontawesome-webfont.ttf";

    public TextAwesome(Context context) {
        super(context);
        setTypeface(Typeface.createFromAsset(context.getAssets(), FONT));
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), FONT));
    }
}
