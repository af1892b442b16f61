// Stand-in for the rate library's animation helper: fades a view in.
package co.mellevel.lib.rate.anim;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimatorHelper {
    public static Animator createAnimator(View view) {
        return ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(300);
    }
}
