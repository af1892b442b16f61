/*
 * Shows the privacy policy page in a WebView inside the layout from getLayoutId; both
 * AboutActivity and the consent screen open it.
 */
package free.vpn.proxy.china.vpn.activity;

import android.os.Bundle;
import android.webkit.WebView;

import free.vpn.proxy.china.vpn.R;

public class PrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = findViewById(R.id.policy_web_view);
        webView.loadUrl("http://www.policy-site.example/?p=9");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_policy;
    }
}
