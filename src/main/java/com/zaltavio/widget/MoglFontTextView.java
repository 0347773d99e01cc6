/*
 * Text view whose constructors apply a typeface loaded from the assets. applyFont keeps it in a
 * static field, so every MoglFont widget in the process shares one Typeface. It is loaded the
 * first time a widget is built outside edit mode.
 */
package com.zaltavio.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view in the app's font, FreigSanProMed.otf from the assets.
 */
public class MoglFontTextView extends TextView {

    private static Typeface font;

    public MoglFontTextView(Context context) {
        super(context);
        applyFont(this);
    }

    public MoglFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(this);
    }

    /**
     * Also used by the other MoglFont widgets. The font is loaded once per process, and not at
     * all in the layout editor preview.
     */
    static void applyFont(TextView view) {
        // The layout preview skips the font, so no asset is read there.
        if (view.isInEditMode()) {
            return;
        }
        if (font == null) {
            font = Typeface.createFromAsset(view.getContext().getAssets(), "FreigSanProMed.otf");
        }
        view.setTypeface(font);
    }
}
