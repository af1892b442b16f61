/*
 * Turns the image one full circle every 30 seconds at constant speed, starting when the view is
 * attached to a window and stopping when it is detached.
 */
package free.vpn.proxy.china.vpn.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * An image that turns slowly about its centre while it is on screen.
 */
public class RotatingImageView extends AppCompatImageView {

    public RotatingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pivot fractions of 0.5 relative to the view itself put the centre of rotation in the
        // middle of the image, whatever its size.
        Animation rotation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(30000L);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        startAnimation(rotation);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before the super call, so the endless animation does not outlive the window.
        clearAnimation();
        super.onDetachedFromWindow();
    }
}
