// Stand-in for the ad library's base ad. No ad network is reachable: an ad object exists only when
// a test made one and put it into AdLoader, and it stays ready until released.
package co.mellevel.lib.ad.base;

public class BaseAd {
    protected AdListener adListener;
    private boolean released;

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public boolean isLoaded() {
        return !released;
    }

    public boolean isReady() {
        return isLoaded();
    }

    // No ad network to fetch from: the ad keeps what it has.
    public void load() {
    }

    // Full-screen networks draw themselves; there is none here to draw.
    public void show() {
    }

    public void release() {
        released = true;
        adListener = null;
    }
}
