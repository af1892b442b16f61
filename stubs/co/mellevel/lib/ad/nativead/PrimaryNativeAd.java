// Stand-in for the ad library's PrimaryNativeAd type.
package co.mellevel.lib.ad.nativead;

public class PrimaryNativeAd extends BaseNativeAd {
}
