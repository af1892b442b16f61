// Stand-in for the VIP library's broadcast naming: actions are the package name plus "." + name.
package co.mellevel.lib.vip.util;

import android.content.Context;

public class BroadcastUtil {
    public static String buildAction(Context context, String name) {
        return context.getPackageName() + "." + name;
    }
}
