/*
 * Hosts the message list fragment on a plain screen with a titled up button, and its back handling
 * keeps the app open when this screen is alone in its task.
 */
package qsbk.app.remix.ui.message;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;

public class MessageActivity extends BaseActivity {
    private String TAG_MESSAGE = "message_fragment";

    /**
     * Adds the fragment only when none with that tag exists, so a recreated activity, whose
     * fragments are restored by the manager, does not get a second copy.
     */
    private void attachContentFragment(Fragment fragment, String tag) {
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, tag).commitAllowingStateLoss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message;
    }

    @Override
    protected void initData() {
        setTitle(getResources().getString(R.string.message));

        setOnUpClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        attachContentFragment(MessageFragment.newInstance(), TAG_MESSAGE);

        // Swipe-to-close is attached only when another activity lies beneath this one.
        if (!isTaskRoot()) {
            Slidr.attach(this);
        }
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the normal back, a task root brings MainActivity forward, so leaving here lands on
        // the main screen.
        if (isTaskRoot()) {
            Intent it = new Intent();
            it.setClass(getActivity(), MainActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(it);
        }
    }
}
