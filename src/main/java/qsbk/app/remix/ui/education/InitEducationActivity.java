/*
 * Runs a full-screen introduction screen. It adds InitEducationFragment into the container and
 * reads the "from" extra. Unless that extra is "setting", it fetches the hot feed in the
 * background and caches it for later use. Touch handling records where a finger goes down. On
 * release, if the pager has switched detection on and the finger moved up by more than 50dp, the
 * screen closes. Opened from settings, it just finishes; otherwise it opens MainActivity with a
 * roll-up transition. onKeyDown returns true for back and home key codes, so they are not passed
 * on.
 */
package qsbk.app.remix.ui.education;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.ui.MainActivity;

public class InitEducationActivity extends BaseActivity {
    private String mFrom;
    /**
     * Switched only by InitEducationFragment's pager listener, which sets it true when the pager
     * settles on the last page and false on the others.
     */
    private boolean toDetect = false;
    /**
     * touchStartY stays 0 until an ACTION_DOWN is seen, and onTouchEvent refuses to exit while it
     * is 0.
     */
    float touchStartY = 0, touchEndY = 0; //手指触点滑动的起始Y值和结束Y值 (上滑)

    @Override
    protected int getLayoutId() {
        return R.layout.activity_container;
    }

    @Override
    protected boolean isNeedHideStatusBar() {
        return true;
    }

    @Override
    protected boolean isNeedHideNavigationBar() {
        return true;
    }

    @Override
    protected boolean isNeedSystemBarTintEnable() {
        return false;
    }

    @Override
    protected void initData() {
        // commitAllowingStateLoss lets the add go ahead even after state has been saved; the added
        // fragment is then not restored with that state.
        getSupportFragmentManager().beginTransaction().add(R.id.container, new InitEducationFragment())
                .commitAllowingStateLoss();

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            mFrom = intent.getStringExtra("from");
        }
        // 不是从设置页进入时，需要提前加载热门页数据
        if (TextUtils.isEmpty(mFrom) || !mFrom.equals("setting")) {
            loadHotFragmentData();
        }
    }

    private void loadHotFragmentData() {
        // The response is not shown here. It is only cached for later screens: a non-empty "feeds"
        // list is stored under "hotCache" and the preload flag is set. A null or empty list leaves
        // both untouched.
        HttpClient.getInstance().get(
                ApiUrls.HOT_BETA,
                new RequestCallback() {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("score", "0");
                        params.put("order", "inc");
                        return params;
                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        List<Video> datas = response.getListResponse("feeds",
                                new TypeToken<List<Video>>() {
                                });
                        if (datas != null && datas.size() > 0) {
                            CachedVideoList cachedVideoList = new CachedVideoList(datas);
                            AppController.getInstance().saveToACache("hotCache", cachedVideoList);
                            AppController.getInstance().setPreloadHotData(true);
                        }
                    }
                }, "load_fragment_data", true);
    }

    /**
     * No detector object is involved; this only toggles toDetect, which onTouchEvent checks on
     * ACTION_UP.
     */
    public void setGestureDetector(boolean enable){
        this.toDetect = enable;
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_up).setVisibility(View.GONE); // 隐藏左上角图标
    }

    /**
     * 拦截返回键和Home键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The start point is taken before dispatch, so it is recorded even when a child view
        // consumes the down event.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartY = ev.getRawY(); //获取手指初次接触到屏幕时的Y坐标
        }
        boolean handled = super.dispatchTouchEvent(ev);
        // The pager takes the swipe itself, so its ACTION_UP never reaches onTouchEvent; it is
        // handed over here to check the swipe-out.
        if (handled && ev.getAction() == MotionEvent.ACTION_UP) {
            // When super returns false, Activity.dispatchTouchEvent has already called
            // onTouchEvent itself, so calling it only when handled avoids checking the same
            // release twice.
            onTouchEvent(ev);
        }
        return handled;/* !Important: 这里的返回值应该是super.dispatchTouchEvent(ev)的结果, 而不能总是返回true, 否则作用在这块内容区域的其它控件单击操作就会失灵. */
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchEndY = event.getRawY(); //获取手指离开屏幕时的Y坐标
            if (toDetect){
                // Upward movement makes start minus end positive. For example, with start 1500px
                // and end 1300px the gap is 200px; if dp2Px(50) gives 150px, the screen exits,
                // while a 100px swipe would not.
                if (touchStartY > 0 && (touchStartY - touchEndY) > DisplayUtils.dp2Px(50)) {
                    if (!TextUtils.isEmpty(mFrom) && mFrom.equals("setting")) {
                        finish();
                    } else {
                        // 向上滑动,且上下滑动距离超过容差则进入主页
                        startActivity(new Intent(getActivity(), MainActivity.class));
                        finish();
                        // Called right after startActivity and finish so the roll-up animation
                        // replaces the default transition.
                        overridePendingTransition(R.anim.roll_up, R.anim.still_when_down);
                    }
                }
            }
        }
        return super.onTouchEvent(event); /* !Important: 这里的返回值应该是super.onTouchEvent(event)的结果, 而不能总是返回true, 否则作用在这块内容区域的其它控件单击操作就会失灵. */
    }
}
