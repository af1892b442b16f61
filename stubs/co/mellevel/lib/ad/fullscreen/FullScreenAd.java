// Stand-in for the ad library's full-screen (interstitial network) ad type.
package co.mellevel.lib.ad.fullscreen;

import co.mellevel.lib.ad.base.BaseAd;

public class FullScreenAd extends BaseAd {
}
