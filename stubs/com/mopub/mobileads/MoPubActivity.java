// Stand-in for the MoPub ad screen MoPubActivity (a plain type; the SDK is not served here).
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubActivity extends Activity {
}
