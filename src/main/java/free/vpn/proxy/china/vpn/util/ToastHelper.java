/*
 * Shows short toasts through one shared instance. It uses the application context, so the toast
 * holds no reference to the calling activity; the resource overload looks up the string first.
 */
package free.vpn.proxy.china.vpn.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    private static final ToastHelper instance = new ToastHelper();

    public static ToastHelper getInstance() {
        return instance;
    }

    public void show(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public void show(Context context, int resId) {
        show(context, context.getString(resId));
    }
}
