/*
 * Builds fresh 350 ms slides measured in parent widths, with accelerate easing that starts slow
 * and speeds up. X -1 is one parent width to the left, 0 the resting place and 1 one width to the
 * right; Y never moves.
 */
package com.zaltavio.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Horizontal slides by the full parent width, for ViewFlipper page changes.
 */
public class Animations {

    public static Animation inFromLeftAnimation() {
        return slide(-1, 0);
    }

    public static Animation outToRightAnimation() {
        return slide(0, 1);
    }

    public static Animation inFromRightAnimation() {
        return slide(1, 0);
    }

    public static Animation outToLeftAnimation() {
        return slide(0, -1);
    }

    /**
     * A new Animation per call keeps two views from sharing one running instance.
     */
    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(350);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }
}
