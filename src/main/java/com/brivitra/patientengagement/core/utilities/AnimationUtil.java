package com.brivitra.patientengagement.core.utilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;

/**
 * Fades views in and out.
 */
public class AnimationUtil {

    private AnimationUtil() {
    }

    /**
     * Makes the view visible and fades it in.
     * @param duration The length of the fade in milliseconds; a negative value uses the system's short animation time.
     */
    public static void showAnimated(Context context, final View view, long duration) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .alpha(1f)
                .setDuration(getDuration(context, duration))
                .setListener(null);
    }

    /**
     * Fades the view out, then makes it gone.
     * @param duration The length of the fade in milliseconds; a negative value uses the system's short animation time.
     */
    public static void hideAnimated(Context context, final View view, long duration) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.animate()
                .alpha(0f)
                .setDuration(getDuration(context, duration))
                .setListener(new AnimatorListenerAdapter() {
                    private boolean canceled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        canceled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        if (!canceled) {
                            view.setVisibility(View.GONE);
                            view.setAlpha(1f);
                        }
                    }
                });
    }

    private static long getDuration(Context context, long duration) {
        if (duration >= 0 || context == null) {
            return Math.max(duration, 0);
        }
        return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }
}
