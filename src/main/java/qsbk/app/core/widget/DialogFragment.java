package qsbk.app.core.widget;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Hosts the dialog a {@link DialogBuilder.Builder} describes, so it follows the activity's lifecycle.
 */
public class DialogFragment extends android.support.v4.app.DialogFragment {
    private DialogBuilder.Builder mBuilder;

    public static DialogFragment newInstance(DialogBuilder.Builder builder) {
        DialogFragment fragment = new DialogFragment();
        fragment.mBuilder = builder;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The builder holds callbacks into the caller and can't be restored after the process dies.
        if (mBuilder == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mBuilder == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return mBuilder.build(getActivity(), this);
    }
}
