/*
 * Pages through a fixed list of ServerListFragment instances supplied by the caller, returning
 * them by position instead of creating new ones. notifyDataSetChanged also asks each fragment to
 * reload its servers, so one call refreshes every tab.
 */
package free.vpn.proxy.china.vpn.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import free.vpn.proxy.china.vpn.fragment.ServerListFragment;

import java.util.List;

public class FragmentTabAdapter extends FragmentStatePagerAdapter {
    private List<ServerListFragment> fragments;

    @Override
    public Fragment getItem(int position) {
        // Returns the prebuilt fragment, so the pager reuses the caller's instances.
        return getFragment(position);
    }

    public FragmentTabAdapter(FragmentManager fm, List<ServerListFragment> fragments) {
        super(fm);

        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public ServerListFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Calls refreshServers on every fragment in the list, including pages not currently shown.
        for (ServerListFragment fragment : fragments) {
            fragment.refreshServers();
        }
    }
}
