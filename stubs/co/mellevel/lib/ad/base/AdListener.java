// Stand-in for the ad library's listener: the events the app's screens handle.
package co.mellevel.lib.ad.base;

public interface AdListener {
    void onAdClicked();

    void onAdClosed();
}
