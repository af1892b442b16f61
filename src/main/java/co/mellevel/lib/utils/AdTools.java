/*
 * Lazily created singleton holding one enabled flag; getInstance is synchronized, so concurrent
 * first calls still share one instance.
 */
package co.mellevel.lib.utils;

import android.content.Context;

/** The library's ad switch. */
public class AdTools {
    private static AdTools instance;

    private boolean enabled;

    public static synchronized AdTools getInstance(Context context) {
        if (instance == null) {
            instance = new AdTools();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
