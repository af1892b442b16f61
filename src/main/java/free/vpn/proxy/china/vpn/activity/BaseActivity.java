/*
 * Shared base for the app's screens: onCreate stores the activity as context, then inflates the
 * layout a subclass names through getLayoutId, so subclasses find their views only after
 * super.onCreate.
 */
package free.vpn.proxy.china.vpn.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 * Base screen: sets the layout given by getLayoutId() and keeps the activity as `context`.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Context context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getLayoutId());
    }

    /**
     * Called inside onCreate before a subclass's own onCreate code runs, so it must not depend on
     * state that code sets up.
     */
    public abstract int getLayoutId();
}
