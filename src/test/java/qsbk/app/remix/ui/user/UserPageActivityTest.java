/*
 * Robolectric tests that open UserPageActivity with an intent whose User holds only ids, then
 * check what its list and action bar show and which activities it starts for a result. Most tests
 * first sign in user 1001 through login(), which stores the account in AccountManager, and then
 * open the page with open(). They tap views and feed results back with receiveResult. The outcome
 * is read both from the screen and from the server through profile() or call(). The AccountManager
 * account is state that the page and the assertions share: its follow_count and headurl change as
 * the page acts.
 */
package qsbk.app.remix.ui.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.model.User;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.adapter.UserPageAdapter;
import qsbk.app.remix.ui.feed.UserVideoActivity;
import qsbk.app.remix.ui.feedback.FQAActivity;
import qsbk.app.remix.ui.feedback.FeedbackActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

public class UserPageActivityTest extends UserPagesTestCase {

    /**
     * Builds and sets up the activity, then blocks until both the list has stopped showing its
     * progress bar and the settings icon is visible. Tests then never assert on a half-loaded
     * page. A short idle lets posted work run before the activity is returned.
     */
    private UserPageActivity open(User user) {
        Intent intent = new Intent().putExtra("user", user);
        UserPageActivity activity = Robolectric.buildActivity(UserPageActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recyclerview);
        waitFor(() -> !((UserPageAdapter) list.getAdapter()).isShowingProgressBar()
                && activity.findViewById(R.id.ic_setting).getVisibility() == View.VISIBLE);
        answered();
        idle(100);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    /**
     * Throws if the id is missing under root (null) or is not a TextView (cast).
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheHeaderTheLiveTileAndTheVideosOfAnotherUser() throws Exception {
        login();
        UserPageActivity activity = open(user(1004));
        View header = list(activity).getLayoutManager().findViewByPosition(0);
        assertEquals("橘子汽水", text(header, R.id.tv_name));
        assertEquals("唱歌给你听", text(header, R.id.tv_intro));
        assertEquals("1", text(header, R.id.tv_follow_count));
        assertEquals("Lv.15", text(header, R.id.tv_level));
        assertEquals(View.GONE, header.findViewById(R.id.tv_edit).getVisibility());
        assertEquals("橘子汽水", text(activity.findViewById(R.id.dynamic_adjust_position_contain), R.id.tv_title));
        assertEquals(3, list(activity).getAdapter().getItemCount());
        View live = list(activity).getLayoutManager().findViewByPosition(1);
        assertEquals(View.VISIBLE, live.findViewById(R.id.tv_live).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_action).getVisibility());
        assertEquals("关注", text(activity.findViewById(R.id.ll_action), R.id.btn_action));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());

        // The live tile opens the live room; the video tile the user's video pager at its place
        // among the videos.
        idle(600);
        live.performClick();
        ShadowActivity.IntentForResult room = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UserPageFragment.REQUEST_LIVE, room.requestCode);
        idle(600);
        // The video tile sits at adapter position 2, and the pager gets position 0: 2 minus the
        // header minus the live tile. Compare the own-page test, where no live tile comes before
        // the videos.
        list(activity).getLayoutManager().findViewByPosition(2).performClick();
        ShadowActivity.IntentForResult pager = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UserVideoActivity.class.getName(), pager.intent.getComponent().getClassName());
        assertEquals(1004L, pager.intent.getLongExtra("userId", 0));
        assertEquals(0, pager.intent.getIntExtra("position", -1));
        assertEquals(1004, pager.requestCode);
    }

    @Test
    public void anEndedLiveLeavesTheGridAndStaysOutOfIt() throws Exception {
        login();
        UserPageActivity activity = open(user(1004));
        idle(600);
        list(activity).getLayoutManager().findViewByPosition(1).performClick();
        ShadowActivity.IntentForResult room = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(room.intent, Activity.RESULT_OK,
                new Intent().putExtra("liveStreamId", "live_1004").putExtra("liveStatus", 0));
        idle(500);
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("橘子汽水", text(list.getLayoutManager().findViewByPosition(0), R.id.tv_name));
        assertEquals(View.GONE, list.getLayoutManager().findViewByPosition(1).findViewById(R.id.tv_live).getVisibility());

        // Back from the video pager, the grid is rebuilt from the videos paged through.
        idle(600);
        list.getLayoutManager().findViewByPosition(1).performClick();
        ShadowActivity.IntentForResult pager = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, pager.intent.getIntExtra("position", -1));
        // Puts the app-wide cached feed list back as it stands, with 0 as second argument, before
        // result code 1006 arrives. The count staying at 2 afterwards shows that the rebuild does
        // not bring the ended live back.
        qsbk.app.remix.AppController.getInstance().setTempCachedFeeds(qsbk.app.remix.AppController.getInstance().getTempCachedFeeds(), 0);
        shadowOf(activity).receiveResult(pager.intent, 1006, new Intent());
        idle(500);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void followsAndUnfollowsAfterAConfirm() throws Exception {
        login();
        UserPageActivity activity = open(user(1004));
        activity.findViewById(R.id.ll_action).performClick();
        assertEquals("已关注", text(activity.findViewById(R.id.ll_action), R.id.btn_action));
        // The result is set only after the server call, so the test polls instead of checking
        // right after the tap.
        waitFor(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("is_follow", false));
        assertTrue(profile(1004).getBoolean("is_follow"));
        assertEquals(1, profile(1004).getInt("followed_count"));
        assertEquals(3, AccountManager.getInstance().getUser().follow_count);

        activity.findViewById(R.id.ll_action).performClick();
        clickInLatestDialog(activity.getString(R.string.setting_confirm));
        waitFor(() -> !shadowOf(activity).getResultIntent().getBooleanExtra("is_follow", true));
        assertEquals("关注", text(activity.findViewById(R.id.ll_action), R.id.btn_action));
        assertFalse(profile(1004).getBoolean("is_follow"));
        assertEquals(2, AccountManager.getInstance().getUser().follow_count);
    }

    @Test
    public void aFollowWhileLoggedOutAsksForLoginAndIsDoneAfterIt() throws Exception {
        UserPageActivity activity = open(user(1004));
        activity.findViewById(R.id.ll_action).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1001, login.requestCode);
        assertEquals("关注", text(activity.findViewById(R.id.ll_action), R.id.btn_action));

        login();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        assertTrue(profile(1004).getBoolean("is_follow"));
    }

    @Test
    public void aFailedFollowTurnsTheButtonBack() throws Exception {
        login();
        // Blacklists user 1004 as the signed-in user before the page opens, so the follow below is
        // refused. The label first flips to followed, then turns back. The result code stays
        // RESULT_CANCELED because nothing was changed.
        call("POST", "/v1/user/1004/blacklist/add", "f_source=2&f_uid=1004", null);
        UserPageActivity activity = open(user(1004));
        activity.findViewById(R.id.ll_action).performClick();
        assertEquals("已关注", text(activity.findViewById(R.id.ll_action), R.id.btn_action));
        waitFor(() -> "关注".equals(text(activity.findViewById(R.id.ll_action), R.id.btn_action)));
        assertFalse(profile(1004).getBoolean("is_follow"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void theMenuPutsTheUserOnTheBlacklistAndTakesHimOff() throws Exception {
        login();
        UserPageActivity activity = open(user(1002));
        assertEquals("已关注", text(activity.findViewById(R.id.ll_action), R.id.btn_action));
        int myFollows = AccountManager.getInstance().getUser().follow_count;

        activity.findViewById(R.id.ic_setting).performClick();
        TextView item = (TextView) findInWindows(R.id.tv_blacklist);
        assertEquals("加入黑名单", item.getText().toString());
        item.performClick();
        clickInLatestDialog("加入黑名单");
        waitFor(() -> "已加入黑名单".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(profile(1002).getBoolean("is_block"));
        assertFalse(profile(1002).getBoolean("is_follow"));
        assertEquals("关注", text(activity.findViewById(R.id.ll_action), R.id.btn_action));
        // The one follow that went is counted once.
        assertEquals(myFollows - 1, AccountManager.getInstance().getUser().follow_count);
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("is_follow", true));

        activity.findViewById(R.id.ic_setting).performClick();
        item = (TextView) findInWindows(R.id.tv_blacklist);
        assertEquals("移出黑名单", item.getText().toString());
        item.performClick();
        waitFor(() -> "已移出黑名单".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(profile(1002).getBoolean("is_block"));
    }

    @Test
    public void ownPageHasTheEditLinkAndTakesTheEditedUserBack() throws Exception {
        login();
        UserPageActivity activity = open(user(ME));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_action).getVisibility());
        View header = list(activity).getLayoutManager().findViewByPosition(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.tv_edit).getVisibility());
        assertEquals("2", text(header, R.id.tv_video_count));

        activity.findViewById(R.id.ic_setting).performClick();
        TextView item = (TextView) findInWindows(R.id.tv_blacklist);
        assertEquals("编辑资料", item.getText().toString());
        item.performClick();
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(UserPageFragment.REQUEST_EDIT, edit.requestCode);

        // Takes the User the page sent to EditActivity, renames it and returns it. The toolbar
        // title following the new name shows that the page uses the returned user.
        User edited = (User) edit.intent.getSerializableExtra("user");
        edited.name = "小鹿改名了";
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("user", edited));
        idle(100);
        assertEquals("小鹿改名了", text(activity.findViewById(R.id.dynamic_adjust_position_contain), R.id.tv_title));
    }

    @Test
    public void ownPageMenuOpensTheFaqWhoseButtonLeadsToFeedback() throws Exception {
        login();
        UserPageActivity activity = open(user(ME));
        activity.findViewById(R.id.ic_setting).performClick();
        findInWindows(R.id.tv_fqa).performClick();
        // The started FAQ intent is built into a real FQAActivity, so its own feedback button can
        // be tapped and checked.
        FQAActivity faq = Robolectric.buildActivity(FQAActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(UrlConstants.FQA, faq.getIntent().getStringExtra("link"));
        faq.findViewById(R.id.btn_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownAvatarFromTheGalleryIsCroppedUploadedAndShown() throws Exception {
        login();
        UserPageActivity activity = open(user(ME));
        View header = list(activity).getLayoutManager().findViewByPosition(0);
        header.findViewById(R.id.iv_avatar).performClick();
        idle(100);
        findInWindows(R.id.album).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals(1, gallery.requestCode);
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writeImage(picked);
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6709, crop.requestCode);
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(output.getPath()));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        // Polls until the stored account's headurl points at an uploaded avatar of user 1001. The
        // server profile must then hold the same URL.
        waitFor(() -> AccountManager.getInstance().getUser().headurl.contains("/files/avatar/1001_"));
        String avatar = profile(ME).getString("avatar");
        assertEquals(avatar, AccountManager.getInstance().getUser().headurl);
        assertNotNull(findByText(activity.getWindow().getDecorView(), activity.getString(R.string.user_avatar_upload_success)));
        idle(600);
    }

    /**
     * Writes a short fixed byte sequence. It is used both for the picked file and for the crop
     * output.
     */
    private static void writeImage(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
    }

    @Test
    public void pullingUpAtTheEndLoadsTheNextPage() throws Exception {
        login();
        UserPageActivity activity = open(user(1005));
        RecyclerView list = list(activity);
        assertEquals(1 + 12, list.getAdapter().getItemCount());

        for (int i = 0; i < 40 && list.getAdapter().getItemCount() == 1 + 12; i++) {
            list.scrollBy(0, 200);
            idle(50);
        }
        waitFor(() -> list.getAdapter().getItemCount() == 1 + 14);
        answered();
        idle(100);
        // Each tile on screen shows the video at its place, as the server orders them.
        java.util.List<String> votes = new java.util.ArrayList<>();
        // Reads the same two pages from the server to know the expected order. The second page's
        // last_id is the id of the first page's last feed.
        org.json.JSONArray first = call("GET", "/v1/user/1005/videos", "last_id=0", null).getJSONArray("feeds");
        long lastId = first.getJSONObject(first.length() - 1).getLong("id");
        org.json.JSONArray second = call("GET", "/v1/user/1005/videos", "last_id=" + lastId, null).getJSONArray("feeds");
        for (org.json.JSONArray page : new org.json.JSONArray[]{first, second}) {
            for (int i = 0; i < page.length(); i++) {
                votes.add(String.valueOf(page.getJSONObject(i).getInt("vote_count")));
            }
        }
        assertEquals(14, votes.size());
        int checked = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            int position = list.getChildAdapterPosition(child);
            // Position 0 is the header, so the tile at adapter position p shows votes[p - 1]. For
            // example, position 13 shows the 13th video, the first of the second page. Only
            // laid-out children are checked, and checked > 0 makes sure at least one was.
            if (position > 0) {
                assertEquals("tile at " + position, votes.get(position - 1), text(child, R.id.tv_count));
                checked++;
            }
        }
        assertTrue(checked > 0);
    }

    @Test
    public void pullingDownAtTheTopReloadsTheProfile() throws Exception {
        login();
        UserPageActivity activity = open(user(1002));
        RecyclerView list = list(activity);
        assertEquals("1", text(list.getLayoutManager().findViewByPosition(0), R.id.tv_fans_count));
        // Meanwhile user 1006 follows him.
        String other = call("POST", "/v1/user/mobile/signin", "phone_number=13800000006&password="
                + qsbk.app.core.utils.CryptoUtils.encryptMD5("abc123"), "").getString("token");
        call("POST", "/v1/user/follow", "f_source=2&f_uid=1002", other);

        long t = android.os.SystemClock.uptimeMillis();
        // A drag from y=100 to y=400 at x=100: one down, moves at 120, 160 … 400 (eight events)
        // and an up. The event times advance by the y value in ms.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 400; y += 40) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, 100, 400, 0));
        waitFor(() -> "2".equals(text(list.getLayoutManager().findViewByPosition(0), R.id.tv_fans_count)));
    }

    @Test
    public void aVideoTileOpensTheUsersVideoPagerAtThatVideo() throws Exception {
        login();
        // live meanwhile: the own live is not a tile of the own page
        call("POST", "/v1/live/start", "content=hi", null);
        UserPageActivity activity = open(user(ME));
        idle(600);
        list(activity).getLayoutManager().findViewByPosition(2).performClick();
        ShadowActivity.IntentForResult tap = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, tap.intent.getIntExtra("position", -1));

        // Opens the pager with the very intent the page started. It waits until the current feed
        // fragment has its article, then checks that it lands on index 1, video 2001.
        UserVideoActivity pager = Robolectric.buildActivity(UserVideoActivity.class, tap.intent).setup().get();
        qsbk.app.remix.ui.feed.BaseVideoFragment videos = (qsbk.app.remix.ui.feed.BaseVideoFragment)
                pager.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> videos.getCurrentFeedFragment() != null && videos.getCurrentFeedFragment().getArticle() != null);
        assertEquals(1, videos.getCurrentItem());
        assertEquals(2001, videos.getCurrentFeedFragment().getArticle().id);
    }

    @Test
    public void anOpenerGetsThePageByItsClass() throws Exception {
        login();
        Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.toUserPage(opener, user(1002), 1007);
        ShadowActivity.IntentForResult page = shadowOf(opener).getNextStartedActivityForResult();
        assertEquals(UserPageActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals(1002, ((User) page.intent.getSerializableExtra("user")).id);
        assertEquals(1007, page.requestCode);
    }
}
