// Stand-in for the ad library's empty listener to override from.
package co.mellevel.lib.ad.base;

public class AdListenerAdapter implements AdListener {
    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdClosed() {
    }
}
