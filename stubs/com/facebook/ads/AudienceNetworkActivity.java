// Stand-in for the Facebook Audience Network ad screen AudienceNetworkActivity (a plain type; the SDK is not served here).
package com.facebook.ads;

import android.app.Activity;

public class AudienceNetworkActivity extends Activity {
}
