package qsbk.app.remix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.feed.FollowVideoFragment;
import qsbk.app.remix.ui.feed.HomeGridPagerFragment;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.NotificationHelper;

/**
 * The main screen: the bottom tab host. Its tabs are the home grids, the follow feed, the
 * messages and the user's own page, with the record button in the middle. Each tab's page is
 * made when the tab is first shown and then hidden and shown again; tapping the tab already
 * shown hands its page a tab click. Results of requests that pages start through this activity
 * are passed on to every page.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    public static final String TAB_HOME = "home";
    public static final String TAB_FOLLOW = "follow";
    public static final String TAB_RECORD = "record";
    public static final String TAB_MESSAGE = "message";
    public static final String TAB_ME = "me";
    /** An intent extra naming the tab to show. */
    public static final String EXTRA_TAB = "tab";

    static final String MESSAGE_FRAGMENT = "qsbk.app.remix.ui.message.MessageFragment";
    static final String USER_PAGE_FRAGMENT = "qsbk.app.remix.ui.user.UserPageFragment";

    public static final int REQUEST_CODE_LOGIN_FOR_ME = 1012;
    public static final int REQUEST_CODE_LOGIN_FOR_RECORD = 1013;

    private static final String[] TABS = {TAB_HOME, TAB_FOLLOW, TAB_RECORD, TAB_MESSAGE, TAB_ME};
    private static final int[] TAB_TITLES = {R.string.main_tab_home, R.string.main_tab_follow, 0,
            R.string.main_tab_message, R.string.main_tab_me};

    private View[] mTabViews = new View[TABS.length];
    private String mCurrentTab;
    /** The account the own page was made for. */
    private long mMePageUserId;

    /**
     * A tab's page that reacts when its tab is tapped again while shown.
     */
    public interface TabClickListener {
        void onTabClick();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
        // The bottom bar is built here, not through TabHost's tab specs: a tap may need a login
        // first, start the recorder, or go to the page already shown.
        ViewGroup bar = $(R.id.main_tabs);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < TABS.length; i++) {
            final String tab = TABS[i];
            View indicator = inflater.inflate(R.layout.item_main_tab, bar, false);
            TextView title = (TextView) indicator.findViewById(R.id.tv_tab_title);
            if (TAB_TITLES[i] != 0) {
                title.setText(TAB_TITLES[i]);
            }
            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabSelected(tab);
                }
            });
            bar.addView(indicator);
            mTabViews[i] = indicator;
        }
        findViewById(R.id.iv_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabSelected(TAB_RECORD);
            }
        });

        String tab = getIntent() != null ? getIntent().getStringExtra(EXTRA_TAB) : null;
        showTab(TAB_HOME);
        if (tab != null) {
            onTabSelected(tab);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String tab = intent.getStringExtra(EXTRA_TAB);
        if (tab != null) {
            onTabSelected(tab);
        }
    }

    /**
     * What a tap on a tab does.
     */
    void onTabSelected(String tab) {
        if (TAB_RECORD.equals(tab)) {
            if (AppUtils.isLogin()) {
                AppUtils.toVideoRecord(this, null);
            } else {
                AppUtils.toLogin(this, REQUEST_CODE_LOGIN_FOR_RECORD);
            }
        } else if (tab.equals(mCurrentTab)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tab);
            if (fragment instanceof TabClickListener && fragment.isAdded()) {
                ((TabClickListener) fragment).onTabClick();
            }
        } else if (TAB_ME.equals(tab) && !AppUtils.isLogin()) {
            AppUtils.toLogin(this, REQUEST_CODE_LOGIN_FOR_ME);
        } else {
            showTab(tab);
        }
    }

    public String getCurrentTab() {
        return mCurrentTab;
    }

    /**
     * Hides the page shown and shows this tab's page, making it the first time.
     */
    private void showTab(String tab) {
        if (tab.equals(mCurrentTab) || TAB_RECORD.equals(tab)) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        Fragment target = fm.findFragmentByTag(tab);
        if (target == null) {
            target = createTabFragment(tab);
            if (target == null) {
                return;
            }
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (mCurrentTab != null) {
            Fragment current = fm.findFragmentByTag(mCurrentTab);
            if (current != null) {
                ft.hide(current);
            }
        }
        if (target.isAdded()) {
            ft.show(target);
        } else {
            ft.add(R.id.main_content, target, tab);
        }
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
        mCurrentTab = tab;
        for (int i = 0; i < TABS.length; i++) {
            mTabViews[i].setSelected(TABS[i].equals(tab));
        }
    }

    private Fragment createTabFragment(String tab) {
        if (TAB_HOME.equals(tab)) {
            return new HomeGridPagerFragment();
        } else if (TAB_FOLLOW.equals(tab)) {
            return new FollowVideoFragment();
        } else if (TAB_MESSAGE.equals(tab)) {
            return instantiate(MESSAGE_FRAGMENT, null);
        } else if (TAB_ME.equals(tab)) {
            User user = AccountManager.getInstance().getUser();
            if (user == null) {
                return null;
            }
            Bundle args = new Bundle();
            args.putSerializable("user", user);
            mMePageUserId = AccountManager.getInstance().getUserId();
            return instantiate(USER_PAGE_FRAGMENT, args);
        }
        return null;
    }

    private Fragment instantiate(String className, Bundle args) {
        try {
            return Fragment.instantiate(this, className, args);
        } catch (Fragment.InstantiationException e) {
            Logger.e(TAG, "no page " + className, e);
            ToastUtils.Short(R.string.main_tab_unavailable);
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAccount();
        int followUnread = SharedPrefs.instance().getInt("follow_video_unread", 0) + SharedPrefs.instance().getInt("follow_live_unread", 0);
        updateFollowVideoUnread(followUnread > 0 ? View.VISIBLE : View.GONE);
        updateMessageUnread(SharedPrefs.instance().getInt(NotificationHelper.PREF_MESSAGE_UNREAD, 0));
    }

    /**
     * The own page belongs to the account it was made for: after a logout or an account switch it
     * is dropped, and a logged-out user goes back home.
     */
    private void checkAccount() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment me = fm.findFragmentByTag(TAB_ME);
        if (me != null && (!AppUtils.isLogin() || mMePageUserId != AccountManager.getInstance().getUserId())) {
            if (TAB_ME.equals(mCurrentTab)) {
                showTab(TAB_HOME);
            }
            fm.beginTransaction().remove(me).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    /**
     * Shows or hides the dot on the follow tab that marks new videos or lives of followed users.
     */
    public void updateFollowVideoUnread(int visibility) {
        View dot = mTabViews[indexOf(TAB_FOLLOW)].findViewById(R.id.iv_dot);
        dot.setVisibility(visibility);
    }

    /**
     * Shows the count of unread messages on the message tab; 0 hides it.
     */
    public void updateMessageUnread(int count) {
        TextView badge = (TextView) mTabViews[indexOf(TAB_MESSAGE)].findViewById(R.id.tv_badge);
        if (count > 0) {
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private static int indexOf(String tab) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tab)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests started by a fragment itself carry its index in the high bits and went to it.
        if ((requestCode >> 16) != 0) {
            return;
        }
        if (requestCode == REQUEST_CODE_LOGIN_FOR_ME) {
            if (resultCode == RESULT_OK && AppUtils.isLogin()) {
                checkAccount();
                showTab(TAB_ME);
            }
            return;
        } else if (requestCode == REQUEST_CODE_LOGIN_FOR_RECORD) {
            if (resultCode == RESULT_OK && AppUtils.isLogin()) {
                AppUtils.toVideoRecord(this, null);
            }
            return;
        }
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
