// Stand-in for the ad library's native ad type that brings its own AdChoices mark.
package co.mellevel.lib.ad.nativead;

import android.view.ViewGroup;
import android.widget.TextView;

public class AdChoicesNativeAd extends BaseNativeAd {
    public void addAdChoicesView(ViewGroup container) {
        TextView mark = new TextView(container.getContext());
        mark.setText("AdChoices");
        container.addView(mark);
    }

    public void destroy() {
        unregisterView();
        release();
    }
}
