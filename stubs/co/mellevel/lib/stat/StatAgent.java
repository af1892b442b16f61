// Stand-in for the stat library's SDK set-up; events go to the log through Analytics.
package co.mellevel.lib.stat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public class StatAgent {
    public static void init(Context context) {
        Log.i("Analytics", "started for " + context.getPackageName());
    }

    public static void initFlurry(Context context, String apiKey) {
        Log.i("Analytics", "Flurry key " + (TextUtils.isEmpty(apiKey) ? "missing" : "set"));
    }
}
