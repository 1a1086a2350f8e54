/*
 * Hosts the all-videos pager as a single fragment in a transparent screen that can be swiped away.
 * initData opens the pager on page 1 when the launching intent's "from" extra equals "publish",
 * and on page 0 otherwise. It also shows a back button that finishes the screen. Activity results
 * are passed on to the pager fragment, which is found again by its tag.
 */
package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;

/**
 * description：所有的视频流，包括热门和最新
 */

public class AllVideoActivity extends BaseActivity {

    private String TAG_ALL_VIDEO = "tag_all_video";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_container;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // A null intent, a missing extra or any other "from" value gives page 0.
        AllVideoFragment fragmentVid = AllVideoFragment.newInstance(intent != null && "publish".equals(intent.getStringExtra("from")) ? 1 : 0);
        // The tag is how onActivityResult finds this fragment again. commitAllowingStateLoss lets
        // the add go through even after state has been saved. A recreated screen has it back
        // already.
        if (getSupportFragmentManager().findFragmentByTag(TAG_ALL_VIDEO) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentVid, TAG_ALL_VIDEO).commitAllowingStateLoss();
        }

        // The transparent window background lets the screen underneath show while Slidr slides
        // this one away.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfig());

        ImageButton ibtBack = (ImageButton) findViewById(R.id.ibt_back);
        // The null check allows a container layout that has no back button.
        if (ibtBack != null) {
            ibtBack.setVisibility(View.VISIBLE);
            ibtBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Before the fragment has been added the lookup returns null, so results that arrive then
        // get only the base handling.
        if (getSupportFragmentManager().findFragmentByTag(TAG_ALL_VIDEO) != null) {
            getSupportFragmentManager().findFragmentByTag(TAG_ALL_VIDEO).onActivityResult(requestCode, resultCode, data);
        }
    }

}
