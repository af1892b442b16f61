// Stand-in for the stat library's analytics (Flurry/Firebase): writes each event with its
// parameters to the log.
package co.mellevel.lib.stat;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Map;

public class Analytics {
    public static void logEvent(Context context, String name) {
        logEvent(context, name, Collections.<String, String>emptyMap());
    }

    public static void logEvent(Context context, String name, String key, String value) {
        logEvent(context, name, Collections.singletonMap(key, value));
    }

    public static void logEvent(Context context, String name, Map<String, String> params) {
        Log.i("Analytics", name + " " + params);
    }

    public static void sendEvent(Context context, String name, String value) {
        Log.i("Analytics", name + " " + value);
    }
}
