/*
 * Edit text whose typeface is set by MoglFontTextView.applyFont in both constructors, sharing the
 * single loaded font.
 */
package com.zaltavio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Edit text in the app's font (see MoglFontTextView).
 */
public class MoglFontEditText extends EditText {

    public MoglFontEditText(Context context) {
        super(context);
        MoglFontTextView.applyFont(this);
    }

    public MoglFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        MoglFontTextView.applyFont(this);
    }
}
