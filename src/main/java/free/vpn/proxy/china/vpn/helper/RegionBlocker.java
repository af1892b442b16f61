/*
 * Shows one shared alert dialog after connect failures and routes its three buttons to a Callback.
 * Retry passes the given failure count on unchanged; the other two buttons ask for a server choice
 * or for feedback. The dialog is kept in a static field, so a second call while it is showing is
 * ignored.
 */
package free.vpn.proxy.china.vpn.helper;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import free.vpn.proxy.china.vpn.R;

/**
 * Help after failed connects: offers a retry, another server or feedback.
 */
public class RegionBlocker {
    private static Dialog dialog;

    public static void handleConnectFail(Context context, final int count, final Callback callback) {
        // One help dialog at a time, however many failures report in.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.connect_fail_msg)
                .setPositiveButton(R.string.connect_fail_retry, (d, which) -> callback.onRetry(count))
                .setNeutralButton(R.string.connect_fail_server, (d, which) -> callback.onSelectServer())
                .setNegativeButton(R.string.connect_fail_feedback, (d, which) -> callback.onFeedback())
                .show();
    }

    public interface Callback {
        void onRetry(int count);

        void onPromotion(String pkgName);

        void onSelectServer();

        void onFeedback();
    }
}
