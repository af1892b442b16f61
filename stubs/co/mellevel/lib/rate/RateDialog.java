// Stand-in for the rate library's dialog: "Rate" opens the store, "Feedback" goes to the feedback
// callback; either answer is remembered as rated for the scene.
package co.mellevel.lib.rate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import co.mellevel.lib.rate.util.MarketUtils;

public class RateDialog extends DialogFragment {
    private FeedbackCallback feedbackCallback;

    public void setFeedbackCallback(FeedbackCallback callback) {
        feedbackCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        String scene = getArguments().getString("scene");
        return new AlertDialog.Builder(context)
                .setMessage("Enjoying the app? Please rate us.")
                .setPositiveButton("Rate", (d, w) -> {
                    markRated(context, scene);
                    MarketUtils.openMarket(context, context.getPackageName());
                })
                .setNeutralButton("Feedback", (d, w) -> {
                    markRated(context, scene);
                    if (feedbackCallback != null) feedbackCallback.onFeedbackClick();
                })
                .setNegativeButton("Later", null)
                .create();
    }

    private static void markRated(Context context, String scene) {
        RateHelper.prefs(context).edit().putBoolean("rated_" + scene, true).apply();
    }
}
