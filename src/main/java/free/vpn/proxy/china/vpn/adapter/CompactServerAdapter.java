/*
 * Shows servers as compact rows and turns a tap into a connection choice for the ClickableAdapter
 * listener. Each row's click handler sends non-VIP users who tap a VIP server to the subscription
 * screen and refuses busy servers with a toast. Otherwise it records the pick in AppState and sets
 * auto-switch on VpnManager before calling the listener. onBindViewHolder decides which row is
 * highlighted from AppState.autoSourceKey, which those clicks set, and from the connected server
 * captured when the adapter is built. Signal is shown as a full icon for busy servers or as a VIP
 * or free speed label.
 */
package free.vpn.proxy.china.vpn.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ServerInfo;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.ServerSource;
import co.mellevel.lib.stat.Analytics;

import free.vpn.proxy.china.vpn.R;
import free.vpn.proxy.china.vpn.activity.SubscriptionActivity;
import free.vpn.proxy.china.vpn.core.AppState;
import free.vpn.proxy.china.vpn.util.EventTracker;
import free.vpn.proxy.china.vpn.util.ToastHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CompactServerAdapter extends ClickableAdapter {

    /**
     * Used both to inflate rows and, from the click handler, to start screens and read strings and
     * colors.
     */
    private Context context;
    /**
     * Held by reference, not copied; position i here is row i, and the busy check for a type 2 row
     * leaves index 0 out.
     */
    private List<ServerInfo> servers;
    /**
     * Snapshot taken once in initData; later connection changes are not seen until a new adapter
     * is built.
     */
    private ServerInfo connectedServer;

    class CompactViewHolder extends RecyclerView.ViewHolder {
        private ImageView flagView;
        private TextView countryView;
        private TextView areaView;
        private TextView signalView;

        CompactViewHolder(View itemView) {
            super(itemView);

            flagView = itemView.findViewById(R.id.flag_iv);
            countryView = itemView.findViewById(R.id.country_tv);
            areaView = itemView.findViewById(R.id.area_tv);
            signalView = itemView.findViewById(R.id.signal_iv);

            // Tap handling runs in three stages: VIP gate, busy check, then recording the choice
            // and notifying the listener; each earlier stage can return before the listener is
            // called.
            itemView.setOnClickListener(view -> {
                // A negative position (NO_POSITION) means the row is no longer bound to the data,
                // for example while it is being removed, so the tap is ignored.
                if (getAdapterPosition() < 0) {
                    return;
                }

                ServerInfo serverInfo = servers.get(getAdapterPosition());

                // A non-VIP user tapping a VIP server goes to the subscription screen, and the tap
                // never reaches the listener.
                if (serverInfo.isVip() && !AppState.vip) {
                    String event;
                    // EXT-sourced servers use a separate event name, which is passed both to the
                    // subscription screen and into the stat name.
                    if (serverInfo.getSource() == ServerSource.EXT) {
                        event = "server_festival";
                    } else {
                        event = "server";
                    }
                    String area = serverInfo.getArea().toLowerCase(Locale.US);
                    // Matching is exact on the lowercased area, so "Netflix" matches but "Netflix
                    // US" does not; matches pass true, other areas pass false and 1.
                    if (Arrays.asList("bbc", "tf1", "sky go", "abs", "netflix").contains(area)) {
                        SubscriptionActivity.start(context, event, true);
                    } else {
                        SubscriptionActivity.start(context, event, false, 1);
                    }
                    // The "_b" suffix keeps these VIP clicks apart from ServerListAdapter's, which
                    // logs the same stat name without it.
                    EventTracker.logEvent(context, EventTracker.buildStatName(context, R.string.stat_vip_click, event) + "_b");
                    return;
                }

                // Without a listener the tap does nothing past the VIP gate above.
                if (listener != null) {
                    // The automatic entry is refused when every other server is busy
                    boolean allBusy = false;
                    if (serverInfo.getType() == 2) {
                        // Works on a copy so the adapter's list is untouched. Example: [auto, A
                        // level 0, B level 2] leaves allBusy false because B is above 0, while
                        // [auto, A level 0, B level 0] sets it true. With only the automatic entry
                        // in the list the loop has nothing to check, so allBusy stays true.
                        List<ServerInfo> auto = new ArrayList<>(servers);
                        auto.remove(0);
                        allBusy = true;
                        for (ServerInfo si : auto) {
                            if (si.getSignalLevel() > 0) {
                                allBusy = false;
                                break;
                            }
                        }
                    }
                    // 忙状态禁止连接
                    if (allBusy || serverInfo.getSignalLevel() <= 0) {
                        ToastHelper.getInstance().show(context, context.getString(R.string.network_notify_refresh));
                        return;
                    }

                    if (!TextUtils.isEmpty(serverInfo.getCountryCode())) {
                        Analytics.sendEvent(context, "stat_3_4_0_click_server", serverInfo.getCountryCode());
                    }
                    // Stored before the automatic entry is resolved, so for type 2 these hold the
                    // tapped entry's values rather than the resolved server's.
                    AppState.lastCountryCode = serverInfo.getCountryCode();
                    AppState.lastCountry = serverInfo.getCountry();
                    AppState.lastArea = serverInfo.getArea();
                    if (serverInfo.getType() == 2) {
                        // A non-empty autoSourceKey marks the automatic entry as chosen, which
                        // drives the row highlight in onBindViewHolder.
                        AppState.autoSourceKey = serverInfo.getSource().key;
                        Analytics.sendEvent(context, "stat_3_4_0_click_server", "auto");
                        VpnManager.getCachedInstance().setAutoSwitch(true);

                        // The listener receives the server EventTracker resolves for the entry's
                        // source, not the list row itself.
                        serverInfo = EventTracker.resolveServer(serverInfo.getSource());
                    } else {
                        // Clearing the key lets onBindViewHolder highlight the regular row that
                        // matches connectedServer.
                        AppState.autoSourceKey = "";
                        VpnManager.getCachedInstance().setAutoSwitch(false);
                    }
                    listener.onClick(serverInfo);
                }
            });
        }
    }

    /**
     * The list is kept by reference; callers that change it must notify the adapter so that rows
     * are rebound.
     */
    public CompactServerAdapter(Context context, List<ServerInfo> servers) {
        this.context = context;
        this.servers = servers;
        initData();
    }

    private void initData() {
        connectedServer = VpnManager.getCachedInstance().getCurrentServer();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; parent is
        // still passed so the row layout's params are applied.
        return new CompactViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_servers, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only CompactViewHolder.
        CompactViewHolder viewHolder = (CompactViewHolder) holder;
        ServerInfo serverInfo = servers.get(position);
        // An empty area is hidden with GONE so it takes no space; the else branch must reset
        // VISIBLE because holders are recycled.
        if (TextUtils.isEmpty(serverInfo.getArea())) {
            viewHolder.areaView.setVisibility(View.GONE);
        } else {
            viewHolder.areaView.setVisibility(View.VISIBLE);
            viewHolder.areaView.setText(serverInfo.getArea());
        }

        // A busy server shows the full icon unless a non-VIP user is looking at a VIP server, who
        // sees the VIP text instead.
        if (serverInfo.getSignalLevel() <= 0 && (AppState.vip || !serverInfo.isVip())) {
            // Clearing the text matters on recycled holders that last showed a speed label.
            viewHolder.signalView.setText("");
            viewHolder.signalView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_server_signal_full, 0, 0, 0);
        } else if (serverInfo.isVip()) {
            viewHolder.signalView.setText(context.getString(R.string.txt_vip_server_speed));
            viewHolder.signalView.setTextColor(ContextCompat.getColor(context, R.color.color999Gold));
            viewHolder.signalView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            viewHolder.signalView.setText(context.getString(R.string.txt_free_server_speed));
            viewHolder.signalView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            viewHolder.signalView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Type 2 is the automatic (optimal location) entry
        if (serverInfo.getType() == 2) {
            viewHolder.flagView.setImageResource(R.drawable.flag_default);
            viewHolder.countryView.setText(context.getString(R.string.optimal_location));

            // Only the automatic entry whose source key equals the stored key gets the highlight.
            if (TextUtils.equals(serverInfo.getSource().key, AppState.autoSourceKey)) {
                viewHolder.itemView.setBackgroundResource(R.color.color_gray_light);
            } else {
                viewHolder.itemView.setBackgroundResource(R.drawable.seletor_server);
            }
        } else {
            // Regular rows take their flag from the country code and their label from the country
            // name.
            viewHolder.flagView.setImageDrawable(EventTracker.getFlagDrawable(context, serverInfo.getCountryCode()));
            viewHolder.countryView.setText(serverInfo.getCountry());

            // A regular row is highlighted only after a manual choice (autoSourceKey empty), and
            // only when it matches the server connected at construction.
            if (!TextUtils.isEmpty(AppState.autoSourceKey) || connectedServer == null || !connectedServer.isSameServer(serverInfo)) {
                viewHolder.itemView.setBackgroundResource(R.drawable.seletor_server);
            } else {
                viewHolder.itemView.setBackgroundResource(R.color.color_gray_light);
            }
        }
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }
}
