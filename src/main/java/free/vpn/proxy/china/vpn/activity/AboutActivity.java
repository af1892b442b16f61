/*
 * Shows the about screen, built from the layout that getLayoutId hands to BaseActivity, with the
 * app version filled into a text view and a tappable policy label that opens
 * PrivacyPolicyActivity.
 */
package free.vpn.proxy.china.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.util.EventTracker;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.policy_tv).setOnClickListener((v) ->
                openPrivacyPolicy(v)
        );

        ((TextView) findViewById(R.id.version_tv)).setText(EventTracker.getVersionName(context));
    }

    private void openPrivacyPolicy(View v) {
        startActivity(new Intent(context, PrivacyPolicyActivity.class));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }
}
