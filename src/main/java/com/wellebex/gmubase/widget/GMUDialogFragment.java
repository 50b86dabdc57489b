/*
 * A base dialog fragment that subclasses instantiate through newInstance. showDialog builds a
 * fresh instance, hands it the argument bundle and adds it to the activity's support
 * FragmentManager at once. On attach, the fragment reads its GmuConfig back out of those
 * arguments, so arguments must be set before it attaches.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.wellebex.gmubase.manager.GmuConfig;

public abstract class GMUDialogFragment extends DialogFragment implements IHybridDialogFragment{

    protected GmuConfig gmuConfig;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getArguments only returns a bundle if one was set, which showDialog does before
        // committing; attaching an instance without arguments fails here.
        gmuConfig = getArguments().getParcelable("bundle_key_gmu_config");
    }

    /**
     * 创建DialogFragment实例
     */
    protected abstract GMUDialogFragment newInstance();

    @Override
    public DialogFragment showDialog(FragmentActivity activity, Bundle args) {
        // The dialog shown is a new instance, not the one showDialog is called on, so callers must
        // use the returned fragment.
        GMUDialogFragment fragment = newInstance();
        fragment.setArguments(args);
        // The fragment tag defaults to "GMUDialogFragment" when the bundle has no "dialogName"
        // entry.
        String dialogStyle = args.getString("dialogName", "GMUDialogFragment");
        fragment.showNowAllowingStateLoss(activity.getSupportFragmentManager(), dialogStyle);
        return fragment;
    }

    public void showNowAllowingStateLoss(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        // Runs the transaction synchronously and does not throw if the activity's state has
        // already been saved.
        transaction.commitNowAllowingStateLoss();
    }
}
