package com.sytetra.android.BeMakeup;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

// view animations of the panels, labels and hints (fade and slide from an edge)
public class AnimLib {

    /**
     * Only BOTTOM exists; flyIn and flyOut both slide vertically by one height of the view itself.
     */
    public enum Direction {
        BOTTOM
    }

    public static void fadeIn(View view, int duration) {
        start(view, new AlphaAnimation(0.0f, 1.0f), duration);
    }

    public static void fadeOut(View view, int duration) {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setFillAfter(view.getVisibility() == View.VISIBLE); // a label left shown stays faded out
        start(view, anim, duration);
    }

    // slide in from the given edge to the view's place
    public static void flyIn(View view, int duration, Direction dir) {
        // The view starts one of its own heights below its place (Y 1.0 relative to self) and ends
        // at offset 0.
        start(view, new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0), duration);
    }

    // slide out from the view's place to the given edge
    public static void flyOut(View view, int duration, Direction dir) {
        // The view ends one of its own heights below its place; with no fill after, it snaps back
        // there unless the caller hides it.
        start(view, new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f), duration);
    }

    private static void start(View view, Animation anim, int duration) {
        // Duration is in milliseconds; a negative value makes setDuration throw
        // IllegalArgumentException.
        anim.setDuration(duration);
        // no fill after: the animation is dropped when it ends, so a view set GONE is then neither drawn nor touched
        view.startAnimation(anim);
    }
}
