/*
 * Hosts a single UserPageFragment for the user passed as the "user" intent extra, adding it under
 * a fixed tag so later callbacks can find it again. Activity results, key presses and window focus
 * gains are forwarded to that fragment. The top-left arrow closes the screen. The window is
 * transparent and can also be closed with an edge swipe.
 */
package qsbk.app.remix.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;

public class UserPageActivity extends BaseActivity {
    /**
     * The tag is how onActivityResult, onKeyDown and onWindowFocusChanged find the fragment added
     * in initData.
     */
    private String TAG_USER_PAGE = "user_page";
    private User mUser;
    private ImageView ivUp;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_container;
    }

    @Override
    protected void initData() {
        mUser = (User) getIntent().getSerializableExtra("user");
        // Without a user the screen closes and no fragment is added.
        if (mUser == null) {
            finish();
        } else {
            // commitAllowingStateLoss lets the add go through even if the activity state has
            // already been saved.
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    UserPageFragment.newInstance(mUser), TAG_USER_PAGE).commitAllowingStateLoss();
        }

    }

    @Override
    protected void initView() {
        ivUp = (ImageView) findViewById(R.id.iv_up);
        ivUp.setImageResource(R.drawable.back_white_normal);
        ivUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Shifts the back arrow so it stays clear of the transparent status bar.
        CoreManager.addSupportForTransparentStatusBarMargin(ivUp);
    }



    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }




    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_USER_PAGE);
        if (fragment != null) {
            // Passed on explicitly so the fragment sees the results of activities started from
            // this activity.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getEdgeSlidrConfig());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_USER_PAGE);
        if (fragment != null) {
            // The fragment's return value is not used, so the default key handling, including
            // back, still runs afterward.
            if (fragment instanceof UserPageFragment) {
                ((UserPageFragment) fragment).onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only focus gains are forwarded to the fragment.
        if (hasFocus) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_USER_PAGE);
            if (fragment != null) {
                if (fragment instanceof UserPageFragment) {
                    ((UserPageFragment) fragment).onWindowFocused();
                }
            }
        }
    }
    /**
     * Must be called after initView, which assigns ivUp.
     */
    public void setBackBtnResource(int res) {
        ivUp.setImageResource(res);
    }
}
