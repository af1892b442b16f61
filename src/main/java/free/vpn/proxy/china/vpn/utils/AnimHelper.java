/*
 * Builds the status screen's view animations. Every public method goes through start, which makes
 * the view visible and begins the animation at once. Slide-outs hide the view again at the end,
 * while pulse and startFloat pass through repeat to run forever, reversing each cycle. The
 * direction and mode constants are only compared with each other, never used as numbers.
 */
package free.vpn.proxy.china.vpn.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import free.vpn.proxy.china.vpn.common.AnimationEndListener;

/**
 * View animations of the status screen. Each starts on its view at once.
 */
public class AnimHelper {
    /**
     * Matched by value only; any other direction leaves that axis still.
     */
    private static final int LEFT = 11;
    private static final int RIGHT = 12;
    private static final int UP = 13;
    private static final int DOWN = 14;
    private static final int IN = 21;
    private static final int OUT = 22;

    /**
     * Slides the view by its own size in the given direction: IN ends at its place and shows it,
     * OUT starts there and hides it at the end.
     */
    public static Animation createSlide(int direction, int mode, final View view) {
        // Offsets are fractions of the view's own size. Example: LEFT IN runs from 1 to 0 on x,
        // entering from the right; LEFT OUT runs from 0 to -1, leaving to the left.
        float dx = direction == LEFT ? -1f : direction == RIGHT ? 1f : 0f;
        float dy = direction == UP ? -1f : direction == DOWN ? 1f : 0f;
        // Any mode other than IN is treated as an exit.
        boolean in = mode == IN;
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, in ? -dx : 0f, Animation.RELATIVE_TO_SELF, in ? 0f : dx,
                Animation.RELATIVE_TO_SELF, in ? -dy : 0f, Animation.RELATIVE_TO_SELF, in ? 0f : dy);
        animation.setDuration(480L);
        if (!in) {
            animation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE keeps the view's space in the layout after it slides out.
                    view.setVisibility(View.INVISIBLE);
                }
            });
        }
        return start(view, animation);
    }

    public static void revealView(View view) {
        // Grows from nothing to full size about the view's centre; the duration is set on the
        // returned animation right after it starts.
        start(view, new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)).setDuration(320L);
    }

    public static void fadeIn(View view) {
        fadeIn(view, 320L);
    }

    public static void fadeIn(View view, long duration) {
        start(view, new AlphaAnimation(0f, 1f)).setDuration(duration);
    }

    public static void pulse(View view) {
        // Scales to 115% about the centre and back, 600 ms each way.
        repeat(start(view, new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)), 600L);
    }

    public static void startFloat(View view, long duration) {
        // Rises by a tenth of its own height and sinks back, taking the given duration each way.
        repeat(start(view, new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -0.1f)), duration);
    }

    private static Animation start(View view, Animation animation) {
        // The view is made visible first, so one hidden by an earlier slide-out shows again.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
        return animation;
    }

    private static void repeat(Animation animation, long duration) {
        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
    }
}
