/*
 * A contract for showing a dialog fragment on an activity from an argument bundle.
 */
package com.wellebex.gmubase.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public interface IHybridDialogFragment {
    DialogFragment showDialog(FragmentActivity activity, Bundle args);
}
