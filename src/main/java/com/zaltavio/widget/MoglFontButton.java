/*
 * Button whose typeface is set by MoglFontTextView.applyFont in both constructors, sharing the
 * single loaded font.
 */
package com.zaltavio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button in the app's font (see MoglFontTextView).
 */
public class MoglFontButton extends Button {

    public MoglFontButton(Context context) {
        super(context);
        MoglFontTextView.applyFont(this);
    }

    public MoglFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        MoglFontTextView.applyFont(this);
    }
}
