/*
 * Asks for privacy consent before first use. The screen shows a policy line whose keyword is
 * coloured and clickable. Accepting stores the "agree_privacy" flag that GodActivity reads, then
 * goes through onBackPressed to initialise the SDKs and open MainActivity. The close button leaves
 * without storing anything, and the back key does nothing until the user has accepted.
 */
package free.vpn.proxy.china.vpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.core.AppContext;
import free.vpn.proxy.china.vpn.util.PrefUtils;

public class AgreePrivacyActivity extends Activity implements View.OnClickListener {

    private AlertDialog dialog;
    /**
     * Only the accept button sets this; onBackPressed checks it, so back presses are ignored until
     * consent is given.
     */
    private boolean accepted = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree_privacy);

        setupPrivacyText();

        findViewById(R.id.tv_accept).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
    }

    private void setupPrivacyText() {
        String privacyText = getString(R.string.privacy_policy_line);
        String keyWord = getString(R.string.privacy_policy);
        // The keyword string must occur inside the line string, because both spans use its
        // position: a keyword at index 10 with length 14 covers characters 10 to 24.
        int start = privacyText.indexOf(keyWord);
        int end = start + keyWord.length();

        SpannableString textSpanned = new SpannableString(privacyText);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAction));
        textSpanned.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(AgreePrivacyActivity.this, PrivacyPolicyActivity.class));
            }
        };
        textSpanned.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = findViewById(R.id.tv_privacy_policy);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(textSpanned);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_accept) {
            accepted = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Initialize...");
            dialog = builder.create();
            dialog.show();

            // The flag is written before navigating, so the next launch through GodActivity skips
            // this screen.
            PrefUtils.putBoolean(this, "agree_privacy", true);
            onBackPressed();
        } else if (v.getId() == R.id.iv_close) {
            // Calls the superclass directly because this class's own onBackPressed ignores presses
            // until consent is given; this finishes the activity without consent.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (accepted) {
            ((AppContext) getApplication()).initSdks();

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            super.onBackPressed();
        }
    }

}
