// Stand-in for the stat library's early (pre-consent) set-up; nothing is collected before consent.
package co.mellevel.lib.stat;

import android.content.Context;
import android.util.Log;

public class StatInitializer {
    public static void preInit(Context context) {
        Log.i("Analytics", "waiting for consent");
    }
}
