// Stand-in for the rate library's callback when the user picks feedback in the rate dialog.
package co.mellevel.lib.rate;

public interface FeedbackCallback {
    void onFeedbackClick();
}
