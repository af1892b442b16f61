/*
 * Routes each launch to MainActivity when the stored "agree_privacy" flag is set, or to
 * AgreePrivacyActivity otherwise, then finishes itself so it does not stay on the back stack.
 */
package free.vpn.proxy.china.vpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import free.vpn.proxy.china.vpn.util.PrefUtils;

public class GodActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PrefUtils.getBoolean(this, "agree_privacy")) {
            startActivity(new Intent(this, MainActivity.class));

        } else {
            startActivity(new Intent(this, AgreePrivacyActivity.class));
        }

        finish();
    }
}
