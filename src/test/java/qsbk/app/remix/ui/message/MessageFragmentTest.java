/*
 * Tests the message list for loading, caching, paging, refresh, sign-out, failure and account
 * switches, mostly in a stand-alone MessageActivity and once as a tab of MainActivity. Each test
 * signs in or clears the account, then drives the screen against the local server. Several tests
 * stop mServer and replace it, so the field has to point at a running server again before the test
 * ends. mController keeps the built activity's lifecycle so a test can pause it and resume it
 * around an account switch.
 */
package qsbk.app.remix.ui.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.net.response.MessageResponse;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.adapter.MessageAdapter;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.NotificationHelper;

public class MessageFragmentTest extends MessageTestCase {

    /**
     * Set by open(), and only valid for the activity open() last built.
     */
    private ActivityController<MessageActivity> mController;

    private MessageActivity open() {
        mController = Robolectric.buildActivity(MessageActivity.class).setup();
        return mController.get();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    private static int rows(Activity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    @Test
    public void aPushedMessageIsShownUntilTheListIsLoaded() throws Exception {
        signInAs1001();
        Context context = AppController.getAppContext();
        // A common notification raises the unread count to 1 and opens the message screen when
        // tapped.
        NotificationHelper.instance().showCommonNotification(context, "Remix", "橘子汽水 关注了你");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(NotificationHelper.ID_COMMON);
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(1, SharedPrefs.instance().getInt("message_unread", 0));

        MessageActivity activity = open();
        waitFor(() -> rows(activity) > 0);
        idle(500);
        // initData and onResume both ask for page 1; the list holds it once.
        assertEquals(10, rows(activity));
        // A loaded list resets the unread count to 0 and cancels that notification.
        assertEquals(0, SharedPrefs.instance().getInt("message_unread", -1));
        assertNull(shadowOf(manager).getNotification(NotificationHelper.ID_COMMON));

        MessageAdapter.MessageViewHolder likes = row(list(activity), 0);
        assertEquals("Remix小助手 等", text(likes.tvName));
        assertEquals("赞了你的作品", text(likes.tvMessageType));
        assertEquals("3", text(likes.tvCount));
        // The aggregated like row shows no level, while a single comment row shows the sender's
        // level and video.
        assertEquals(View.GONE, likes.tvLevel.getVisibility());
        MessageAdapter.MessageViewHolder comment = row(list(activity), 1);
        assertEquals("阿飞爱跳舞", text(comment.tvName));
        assertEquals("这晚霞绝了！在哪拍的？", text(comment.tvMessageType));
        assertEquals("Lv.20", text(comment.tvLevel));
        assertEquals(View.VISIBLE, comment.ivVideo.getVisibility());
        assertEquals(View.GONE, comment.tvCount.getVisibility());

        // The first page is cached as JSON under "message", with all 10 rows and a positive
        // anchor.
        MessageResponse cached = AppController.fromJson(AppController.getInstance().getACache().getAsString("message"), MessageResponse.class);
        assertEquals(10, cached.data.size());
        assertTrue(cached.anchor > 0);
    }

    @Test
    public void showsTheCachedPageWhenTheNetworkFails() throws Exception {
        signInAs1001();
        // The cached page holds a single notice with anchor 5. With the server stopped, only this
        // page can be shown.
        AppController.getInstance().saveToACache("message",
                "{\"anchor\":5,\"data\":[{\"type\":\"system_notice\",\"cont\":\"旧的通知\",\"time\":5}]}");
        mServer.stop();
        MessageActivity activity = open();
        SwipeRefreshLayoutBoth refresher = activity.findViewById(R.id.refresher);
        waitFor(() -> !refresher.isRefreshing());
        assertEquals(1, rows(activity));
        assertEquals("旧的通知", text(row(list(activity), 0).tvMessageType));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        // A new server replaces the stopped one so that mServer is running again.
        mServer = ApiServer.start(0);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndAPullUpSaysWhenNoneIsLeft() throws Exception {
        signInAs1001();
        MessageActivity activity = open();
        waitFor(() -> rows(activity) == 10);
        layout(list(activity));
        // Scrolling far past the end loads page 2, which adds 2 rows, so 10 becomes 12.
        list(activity).scrollBy(0, 10000);
        waitFor(() -> rows(activity) == 12);
        assertEquals("前排围观", text(row(list(activity), 11).tvMessageType));
        SwipeRefreshLayoutBoth refresher = activity.findViewById(R.id.refresher);
        waitFor(() -> !refresher.isRefreshing());
        // A pull at the end of the last page finds nothing, shows the no-more toast, and keeps 12
        // rows.
        drag(refresher, 400, 0);
        waitFor(() -> activity.getString(R.string.no_more_content).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(12, rows(activity));
    }

    @Test
    public void pullingDownShowsWhatHappenedMeanwhile() throws Exception {
        signInAs1001();
        MessageActivity activity = open();
        waitFor(() -> rows(activity) == 10);
        assertEquals("1", text(row(list(activity), 7).tvCount));

        // 1006 follows 1001 on the server. The following pull-down puts a follow aggregate of 2 at
        // row 0 while the count stays at 10.
        post("/v1/user/follow", "f_source=2&f_uid=1001", tokenOf1006());
        list(activity).scrollToPosition(0);
        layout(list(activity));
        SwipeRefreshLayoutBoth refresher = activity.findViewById(R.id.refresher);
        waitFor(() -> !refresher.isRefreshing());
        drag(refresher, 50, 600);
        waitFor(() -> "夜跑的猫 等".equals(text(row(list(activity), 0).tvName)));
        assertEquals("关注了你", text(row(list(activity), 0).tvMessageType));
        assertEquals("2", text(row(list(activity), 0).tvCount));
        assertEquals(10, rows(activity));
    }

    @Test
    public void signedOutItAsksForALogin() {
        // With no account, the list is hidden and the placeholder shows the not-logged-in text.
        AccountManager.getInstance().clearAccount();
        MessageActivity activity = open();
        idle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.refresher).getVisibility());
        EmptyPlaceholderView empty = activity.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(hasText(empty, activity.getString(R.string.message_not_login)));
        // The placeholder is given time before its login link is tapped. The login screen opens
        // for result with request code 1001.
        idle(600);
        clickText(empty, activity.getString(R.string.empty_to_login));
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1001, login.requestCode);
    }

    @Test
    public void aFailedLoadIsRetriedFromThePlaceholder() throws Exception {
        signInAs1001();
        // The port is kept so the restarted server answers at the address the app already uses.
        int port = mServer.getPort();
        mServer.stop();
        MessageActivity activity = open();
        EmptyPlaceholderView empty = activity.findViewById(R.id.empty);
        waitFor(() -> hasText(empty, activity.getString(R.string.empty_network_error)));
        assertEquals(0, rows(activity));

        mServer = ApiServer.start(port);
        signInAs1001();
        clickText(empty, activity.getString(R.string.empty_retry));
        waitFor(() -> rows(activity) == 10);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void anotherAccountDoesNotSeeTheFormerMessages() throws Exception {
        signInAs1001();
        MessageActivity activity = open();
        waitFor(() -> rows(activity) == 10);
        // The account switch happens while the activity is stopped. On restart the former rows are
        // gone at once and stay gone once the empty text shows.
        mController.pause().stop();
        signInAs1003();
        mController.restart().resume();
        assertEquals(0, rows(activity));
        EmptyPlaceholderView empty = activity.findViewById(R.id.empty);
        waitFor(() -> hasText(empty, activity.getString(R.string.empty_message)));
        idle(500);
        assertEquals(0, rows(activity));
    }

    @Test
    public void inTheMainScreenTheTabReloadsOnAReTapAndWhenShownWithUnreadMessages() throws Exception {
        signInAs1001();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = main.findViewById(R.id.main_tabs);
        // Child 3 of the tab bar is the messages tab, and tapping it again while it is shown
        // reloads the list.
        tabs.getChildAt(3).performClick();
        MessageFragment messages = (MessageFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_MESSAGE);
        RecyclerView list = messages.getView().findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        SwipeRefreshLayoutBoth refresher = messages.getView().findViewById(R.id.refresher);
        waitFor(() -> !refresher.isRefreshing());

        String other = tokenOf1006();
        post("/v1/user/follow", "f_source=2&f_uid=1001", other);
        layout(list);
        tabs.getChildAt(3).performClick();
        waitFor(() -> "夜跑的猫 等".equals(text(row(list, 0).tvName)));
        waitFor(() -> !refresher.isRefreshing());

        // After leaving the tab, a new like and a notification raise the unread count. Showing the
        // tab again reloads the list and clears the count.
        tabs.getChildAt(0).performClick();
        post("/v1/video/2008/like", "", other);
        NotificationHelper.instance().showCommonNotification(main, "Remix", "夜跑的猫 赞了你的作品");
        tabs.getChildAt(3).performClick();
        waitFor(() -> "赞了你的作品".equals(text(row(list, 0).tvMessageType)) && "夜跑的猫 等".equals(text(row(list, 0).tvName)));
        assertEquals(0, SharedPrefs.instance().getInt("message_unread", -1));
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void backFromAStandAloneListGoesToTheMainScreen() throws Exception {
        signInAs1001();
        MessageActivity activity = open();
        // The up button of a stand-alone list finishes it and starts MainActivity.
        activity.findViewById(R.id.iv_up).performClick();
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals("qsbk.app.remix.ui.MainActivity", main.getComponent().getClassName());
    }

    /**
     * A depth-first search that matches only a TextView that is itself visible with exactly this
     * text. Visibility of its ancestors is not checked.
     */
    static boolean hasText(View root, String text) {
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A depth-first search for a TextView with exactly this text, visible or not. It returns that
     * view's performClick result, and a match that reports false lets the search go on to later
     * views.
     */
    static boolean clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
