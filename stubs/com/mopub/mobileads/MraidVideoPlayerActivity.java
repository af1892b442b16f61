// Stand-in for the MoPub ad screen MraidVideoPlayerActivity (a plain type; the SDK is not served here).
package com.mopub.mobileads;

import android.app.Activity;

public class MraidVideoPlayerActivity extends Activity {
}
