// Stand-in for the ad library's own full-screen ad screen (a plain type here).
package co.mellevel.lib.ad;

import android.app.Activity;

public class HomeAdActivity extends Activity {
}
