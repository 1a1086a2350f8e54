package qsbk.app.remix.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.feed.FollowVideoFragment;
import qsbk.app.remix.ui.feed.HomeGridPagerFragment;
import qsbk.app.remix.ui.feed.HomeTestCase;
import qsbk.app.remix.ui.login.LoginActivity;

public class MainActivityTest extends HomeTestCase {

    private static View tab(MainActivity main, int index) {
        return ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(index);
    }

    @Test
    public void itOpensOnTheHomeTabAndOtherTabsHideIt() {
        MainActivity main = startMain();
        assertEquals(MainActivity.TAB_HOME, main.getCurrentTab());
        assertTrue(tab(main, 0).isSelected());
        assertEquals(main.getString(R.string.main_tab_follow), ((TextView) tab(main, 1).findViewById(R.id.tv_tab_title)).getText().toString());
        HomeGridPagerFragment home = (HomeGridPagerFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_HOME);
        assertTrue(home.isVisible());

        tapMainTab(main, 1);
        assertEquals(MainActivity.TAB_FOLLOW, main.getCurrentTab());
        assertTrue(tab(main, 1).isSelected());
        assertFalse(tab(main, 0).isSelected());
        assertTrue(home.isHidden());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_FOLLOW) instanceof FollowVideoFragment);

        tapMainTab(main, 0);
        assertTrue(home.isVisible());
        assertSame(home, main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_HOME));
    }

    @Test
    public void theOwnPageAsksForALoginFirst() throws Exception {
        MainActivity main = startMain();
        tapMainTab(main, 4);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE_LOGIN_FOR_ME, login.requestCode);
        assertEquals(MainActivity.TAB_HOME, main.getCurrentTab());

        // Logging in is given up: the home tab stays.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MainActivity.TAB_HOME, main.getCurrentTab());

        tapMainTab(main, 4);
        login = shadowOf(main).getNextStartedActivityForResult();
        signInAs1001();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        assertEquals(MainActivity.TAB_ME, main.getCurrentTab());
        assertTrue(tab(main, 4).isSelected());
        Fragment me = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_ME);
        assertTrue(me instanceof qsbk.app.remix.ui.user.UserPageFragment);
        assertEquals(1001, ((qsbk.app.core.model.User) me.getArguments().getSerializable("user")).id);

        // The own page scrolls inside the main screen too.
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) me.getView().findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        layout(main.getWindow().getDecorView());
        list.scrollBy(0, 3000);
        idle(100);
        tapMainTab(main, 4);
        idle(100);
    }

    @Test
    public void theMessageTabShowsTheMessages() {
        MainActivity main = startMain();
        tapMainTab(main, 3);
        assertEquals(MainActivity.TAB_MESSAGE, main.getCurrentTab());
        Fragment messages = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_MESSAGE);
        assertTrue(messages instanceof qsbk.app.remix.ui.message.MessageFragment);
        assertTrue(messages.isVisible());
        assertNotNull(findByText(messages.getView(), main.getString(R.string.message_not_login)));
    }

    @Test
    public void afterALogoutTheOwnPageIsDroppedAndHomeShows() throws Exception {
        signInAs1001();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        tapMainTab(main, 4);
        assertEquals(MainActivity.TAB_ME, main.getCurrentTab());
        controller.pause();
        qsbk.app.remix.util.AccountManager.getInstance().clearAccount();
        controller.resume();
        assertEquals(MainActivity.TAB_HOME, main.getCurrentTab());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_ME));
    }

    @Test
    public void recordingAsksForALoginAndThenOpensTheRecorder() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.iv_record).performClick();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_CODE_LOGIN_FOR_RECORD, login.requestCode);
        signInAs1001();
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        assertEquals("qsbk.app.remix.ui.video.VideoRecordActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.iv_record).performClick();
        assertEquals("qsbk.app.remix.ui.video.VideoRecordActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTabsShowWhatIsUnread() {
        SharedPrefs.instance().putInt("follow_live_unread", 1);
        SharedPrefs.instance().putInt("message_unread", 120);
        MainActivity main = startMain();
        assertEquals(View.VISIBLE, tab(main, 1).findViewById(R.id.iv_dot).getVisibility());
        TextView badge = (TextView) tab(main, 3).findViewById(R.id.tv_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("99+", badge.getText().toString());

        main.updateFollowVideoUnread(View.GONE);
        main.updateMessageUnread(0);
        assertEquals(View.GONE, tab(main, 1).findViewById(R.id.iv_dot).getVisibility());
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void otherScreensBringItBackAtAGivenTab() {
        MainActivity main = startMain();
        Activity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CoreManager.getInstance().getUserInfoProvider().toMain(other);
        Intent back = shadowOf(other).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        main.onNewIntent(new Intent(main, MainActivity.class).putExtra(MainActivity.EXTRA_TAB, MainActivity.TAB_FOLLOW));
        assertEquals(MainActivity.TAB_FOLLOW, main.getCurrentTab());
    }

    @Test
    public void theSplashOpensIt() {
        SharedPrefs.instance().putInt("start_page_index", 2);
        SharedPrefs.instance().putBoolean("init_education_shown", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(3000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(MainActivity.TAB_HOME, main.getCurrentTab());
    }
}
