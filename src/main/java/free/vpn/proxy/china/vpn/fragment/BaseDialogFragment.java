/*
 * Base class for dialog fragments. onAttach stores the attaching context and host activity in
 * package-visible fields, and onCreateView inflates the subclass's getLayoutId layout without
 * attaching it to the container. The inflated view is kept in rootView so subclasses can reach it
 * after creation.
 */
package free.vpn.proxy.china.vpn.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract public class BaseDialogFragment extends DialogFragment {
    Context context;
    FragmentActivity activity;
    View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    @LayoutRes
    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(getLayoutId(), container,false);
        return rootView;
    }
}
