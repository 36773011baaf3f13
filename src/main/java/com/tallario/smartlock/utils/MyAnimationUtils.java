package com.tallario.smartlock.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Expands a view to a height and collapses it again (banners and settings rows). A new call on a
 * view stops the animation still running on it.
 */
public class MyAnimationUtils {
    private static final long DURATION = 300;
    private static final Map<View, ValueAnimator> RUNNING = new WeakHashMap<>();

    /** Makes the view visible and grows its height from 0 to the given pixels. */
    public static void animateOpen(View view, int height) {
        cancel(view);
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, height, false);
    }

    /** Shrinks the view's height to 0, then hides it (GONE). */
    public static void animateClose(View view) {
        cancel(view);
        if (view.getVisibility() == View.GONE) return;
        animateHeight(view, view.getHeight(), 0, true);
    }

    private static void cancel(View view) {
        ValueAnimator old = RUNNING.remove(view);
        if (old != null) old.cancel();
    }

    private static void animateHeight(final View view, int from, int to, final boolean hideAtEnd) {
        final ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp == null) return;
                lp.height = (int) animation.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (RUNNING.get(view) == animator) RUNNING.remove(view);
                if (hideAtEnd && !cancelled) view.setVisibility(View.GONE);
            }
        });
        RUNNING.put(view, animator);
        animator.start();
    }
}
