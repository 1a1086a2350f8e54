/*
 * Shows the signed-in user's experience level and progress toward the next level. initView binds
 * the views, and initData first shows level 1, then fetches experience data only when a user is
 * present. A successful response fills the progress bar, both level labels and an "exp/max" text
 * from the response fields. If there is no user, or the response reports an error, the placeholder
 * level stays and the other views are left unchanged.
 */
package qsbk.app.live.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;

import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.live.R;
import qsbk.app.live.message.FontManager;
import qsbk.app.live.ui.helper.LevelTextHelper;
import qsbk.app.live.widget.ExpPrgressView;

public class LiveUserLevelActivity extends BaseActivity {

    private TextView tv_mark_lv, tv_user_lv, tv_progress;
    private ExpPrgressView expPrgressView;

    @Override
    protected int getLayoutId() {
        return R.layout.live_user_exp_activity;
    }

    @Override
    protected void initData() {
        // This placeholder is what remains visible if no user is signed in or the request does not
        // return err 0.
        LevelTextHelper.setLevelText(tv_user_lv, 1);
        if (CoreManager.getInstance().getUserInfoProvider().getUser() != null) {
            HttpClient.getInstance().get(ApiUrls.USER_EXP, new RequestCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // Views are updated only when err is 0; any other value leaves the initial
                    // state untouched.
                    if(response.getSimpleDataInt("err") == 0) {
                        int maxExp = response.getSimpleDataInt("a");
                        int exp = response.getSimpleDataInt("e");
                        int level = response.getSimpleDataInt("l");
                        expPrgressView.setMax(maxExp);
                        expPrgressView.setProgress(exp);
                        LevelTextHelper.setLevelText(tv_user_lv, level);
                        tv_mark_lv.setTypeface(FontManager.getBloggerSansFontLight());
                        // A level of 0 is shown as 1 in this label, while tv_user_lv above
                        // receives the raw 0.
                        tv_mark_lv.setText((level == 0 ? 1 : level) + "");
                        // For example, e = 30 and a = 100 display as "30/100".
                        tv_progress.setText(exp + "/" + maxExp);
                        tv_progress.setTypeface(FontManager.getBloggerSansFont());
                    }
                }

                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The numeric user id is concatenated with "" to turn it into the string the
                    // parameter map needs.
                    params.put("user_id", CoreManager.getInstance().getUserInfoProvider().getUserId()+"");
                    return params;
                }
            });
        }
    }

    @Override
    protected void initView() {
        setUp();
        setTitle(getString(R.string.user_my_exp));
        tv_mark_lv = (TextView) findViewById(R.id.tv_mark_lv);
        tv_user_lv = (TextView) findViewById(R.id.tv_user_lv);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        expPrgressView = (ExpPrgressView) findViewById(R.id.expv_user_exp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same window treatment as the other live screens: a transparent background plus
        // edge-swipe to close.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, CoreManager.getEdgeSlidrConfig());
    }
}
