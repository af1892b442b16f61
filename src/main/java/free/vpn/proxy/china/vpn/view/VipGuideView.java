/*
 * Builds a vertical, horizontally centred page from view_vip_guide in its constructor; setContent
 * then fills its picture and two texts, so one instance can be refilled for another page.
 */
package free.vpn.proxy.china.vpn.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import free.vpn.proxy.china.vpn.R;

/**
 * One page of the VIP benefits pager: a picture, a headline and a line below it.
 */
public class VipGuideView extends LinearLayout {

    public VipGuideView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        inflate(context, R.layout.view_vip_guide, this);
    }

    /**
     * All three arguments are resource ids, not strings or drawables.
     */
    public void setContent(int imageRes, int mainDescRes, int subDescRes) {
        ((ImageView) findViewById(R.id.iv_guide)).setImageResource(imageRes);
        ((TextView) findViewById(R.id.tv_guide_main)).setText(mainDescRes);
        ((TextView) findViewById(R.id.tv_guide_sub)).setText(subDescRes);
    }
}
