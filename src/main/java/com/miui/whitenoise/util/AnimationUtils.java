/*
 * Static helpers for view animation. XML animations load through the framework's AnimationUtils,
 * and every alpha or translationX move goes through one private method that builds and starts an
 * ObjectAnimator. Fade-ins and slide-ins take a duration, while fade-outs and slide-outs always
 * use the 100 ms default. resetAnimate undoes both properties these helpers change.
 */
package com.miui.whitenoise.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import com.miui.whitenoise.SoundEffectApp;

public class AnimationUtils {

    /**
     * In milliseconds; used for every fade-out and slide-out.
     */
    private static final long DEFAULT_DURATION = 100;

    public static Animation loadAnimation(int id) {
        // For callers without a Context: uses the application's.
        return loadAnimation(SoundEffectApp.getMyApplicationContext(), id);
    }

    public static Animation loadAnimation(Context context, int id) {
        return android.view.animation.AnimationUtils.loadAnimation(context, id);
    }

    private static void animate(View view, String property, float from, float to, long duration,
                                Animator.AnimatorListener listener) {
        // The animation starts from the given value, not the view's current one, so a view jumps
        // to from before it animates.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, from, to);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    public static void animateAlphaIn(View view, long duration) {
        animateAlphaIn(view, duration, null);
    }

    public static void animateAlphaIn(View view, long duration, Animator.AnimatorListener listener) {
        animate(view, "alpha", 0f, 1f, duration, listener);
    }

    /**
     * Fades the views in; the listener follows the first one.
     */
    public static void animateAlphaIn(long duration, Animator.AnimatorListener listener, View... views) {
        for (int i = 0; i < views.length; i++) {
            // Only the first view gets the listener, so its callbacks fire once for the group; all
            // views share one duration, so they end together.
            animateAlphaIn(views[i], duration, i == 0 ? listener : null);
        }
    }

    public static void animateAlphaOut(View view, Animator.AnimatorListener listener) {
        animate(view, "alpha", 1f, 0f, DEFAULT_DURATION, listener);
    }

    public static void animateAlphaOut(Animator.AnimatorListener listener, View... views) {
        for (int i = 0; i < views.length; i++) {
            // As with fade-in, the listener rides on the first view only.
            animateAlphaOut(views[i], i == 0 ? listener : null);
        }
    }

    /**
     * Slides the view from offset back to its place.
     */
    public static void animateTranslateIn(View view, float offset, long duration, Animator.AnimatorListener listener) {
        animate(view, "translationX", offset, 0f, duration, listener);
    }

    public static void animateTranslateOut(View view, float offset, Animator.AnimatorListener listener) {
        // Moves from the resting place out to offset in 100 ms, e.g. offset -200 slides 200 pixels
        // to the left.
        animate(view, "translationX", 0f, offset, DEFAULT_DURATION, listener);
    }

    public static void showView(View... views) {
        for (View view : views) {
            // Only sets visibility; alpha is left alone, so a view faded out to 0 stays invisible
            // until resetAnimate.
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the views back where they were before any of these animations.
     */
    public static void resetAnimate(View... views) {
        for (View view : views) {
            view.setAlpha(1f);
            view.setTranslationX(0f);
        }
    }
}
