/*
 * A text view that sets its typeface from the app asset "dejavusans.ttf" in each constructor. The
 * two constructors that take attributes skip this when isInEditMode() is true, so the layout
 * editor preview keeps the default typeface. Each construction creates a new Typeface from the
 * asset.
 */
package com.zaltavio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.zaltavio.R;

public class UnicodeTextView extends android.support.v7.widget.AppCompatTextView {

    public UnicodeTextView(Context context) {
        super(context);

        String fontFace = "dejavusans.ttf";
        if (fontFace != null) {
            // Typeface.createFromAsset throws a RuntimeException if the asset cannot be found, so
            // construction fails.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontFace);
            setTypeface(typeface);
        }
    }

    public UnicodeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            // The styled attributes are obtained and recycled straight away, returning the
            // TypedArray to the framework's pool.
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.UnicodeTextView);
            String fontFace = "dejavusans.ttf";
            arr.recycle();
            if (fontFace != null) {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontFace);
                setTypeface(typeface);
            }
        }
    }
    
    public UnicodeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            // This constructor follows the same steps as the two-argument one, with the style
            // passed on to the superclass.
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.UnicodeTextView);
            String fontFace = "dejavusans.ttf";
            arr.recycle();
            if (fontFace != null) {
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontFace);
                setTypeface(typeface);
            }
        }
    }
    
}
