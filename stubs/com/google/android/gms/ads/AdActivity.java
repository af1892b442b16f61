// Stand-in for the AdMob ad screen AdActivity (a plain type; the SDK is not served here).
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
