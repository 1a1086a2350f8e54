package qsbk.app.core.utils;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import qsbk.app.core.widget.DialogBuilder;

/**
 * Other name of {@link CoreManager#showDialogFragment}.
 */
public class DialogUtils {
    private DialogUtils() {
    }

    /**
     * The activity must be a FragmentActivity, as every screen of the app is.
     */
    public static void showDialogFragment(Activity activity, DialogBuilder.Builder builder) {
        CoreManager.showDialogFragment((FragmentActivity) activity, builder);
    }
}
