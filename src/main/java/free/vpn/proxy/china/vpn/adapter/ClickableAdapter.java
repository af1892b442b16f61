/*
 * Base RecyclerView adapter that holds one optional click listener, which subclasses call with the
 * chosen ServerInfo; the listener may stay null.
 */
package free.vpn.proxy.china.vpn.adapter;

import android.support.v7.widget.RecyclerView;

import co.mellevel.lib.ServerInfo;

public abstract class ClickableAdapter extends RecyclerView.Adapter {
    OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onClick(ServerInfo serverInfo);
    }
}
