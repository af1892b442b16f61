// Stand-in for the rate library's data screen (a plain type; nothing in the app opens it).
package co.mellevel.lib.rate.activity;

import android.app.Activity;

public class ACDataActivity extends Activity {
}
