package qsbk.app.core.ui.base;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import qsbk.app.core.R;

/**
 * A screen laid over the one that opened it. Its theme is translucent, so the caller's blurred
 * frame (the caller draws it before starting this screen) shows through a dark veil.
 */
public abstract class BaseBlurActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blur_veil)));
    }
}
