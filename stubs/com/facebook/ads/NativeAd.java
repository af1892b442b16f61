// Stand-in for the Facebook Audience Network native ad (a plain type; the SDK is not served here).
package com.facebook.ads;

public class NativeAd {
}
