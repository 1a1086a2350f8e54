/*
 * Tests the drawer lists that the message list's aggregate rows open, covering likes, follows,
 * family applications, and comment, reply and reward messages. Most state is made through the
 * local server, either by posting as another user or by acting in the app's own screens, before
 * signing in as the receiver. openList and openDrawer build the screens and call the base case's
 * answered() before returning. Checks then read row holders, started intents, AccountManager and
 * the app's follow cache.
 */
package qsbk.app.remix.ui.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.core.model.User;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.live.ui.family.FamilyDetailActivity;
import qsbk.app.live.ui.family.FamilyMessageActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.CommentActivity;
import qsbk.app.remix.ui.adapter.MessageAdapter;
import qsbk.app.remix.ui.feed.FeedFragment;
import qsbk.app.remix.ui.feed.VideoDetailActivity;
import qsbk.app.remix.util.AccountManager;

public class MessageDrawerActivityTest extends MessageTestCase {

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    private static int rows(Activity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    private MessageActivity openList() {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        waitFor(() -> rows(activity) == 10);
        answered();
        return activity;
    }

    private MessageDrawerActivity openDrawer(Intent intent) {
        MessageDrawerActivity drawer = Robolectric.buildActivity(MessageDrawerActivity.class, intent).setup().get();
        answered();
        return drawer;
    }

    @Test
    public void theLikeRowOpensItsLikesAndTheyCountAsRead() throws Exception {
        signInAs1001();
        MessageActivity main = openList();
        // Tapping the like row hides its unread count at once, before the drawer opens.
        MessageAdapter.MessageViewHolder likes = row(list(main), 0);
        likes.itemView.performClick();
        assertEquals(View.GONE, likes.tvCount.getVisibility());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageDrawerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("article_vote", intent.getStringExtra("from"));

        MessageDrawerActivity drawer = openDrawer(intent);
        assertEquals("赞了你的作品", ((TextView) drawer.findViewById(R.id.tv_title)).getText().toString());
        // Three rows are awaited, then the looper idles, and the count is checked again so that no
        // later load has added rows.
        waitFor(() -> rows(drawer) == 3);
        idle(500);
        assertEquals(3, rows(drawer));
        MessageAdapter.MessageViewHolder first = row(list(drawer), 0);
        assertEquals("Remix小助手", text(first.tvName));
        assertEquals("赞了你的作品", text(first.tvMessageType));
        assertEquals(View.VISIBLE, first.ivVideo.getVisibility());
        assertEquals(View.GONE, first.tvCount.getVisibility());
        first.itemView.performClick();
        Intent feed = shadowOf(drawer).getNextStartedActivity();
        assertEquals(2001, ((Video) feed.getSerializableExtra("video")).id);

        // A pull at the end of a short list asks for more and says there is none.
        SwipeRefreshLayoutBoth refresher = drawer.findViewById(R.id.refresher);
        // The gesture moves 400 pixels at the list end, which asks for the next page. The server
        // has none, so the toast appears and the rows stay at 3.
        drag(refresher, 400, 0);
        waitFor(() -> drawer.getString(R.string.no_more_content).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, rows(drawer));

        // The list shows its cached page first, then the server's.
        MessageActivity again = openList();
        // Row 0's count stays cleared after the server page replaces the cached one, and row 4
        // keeps its own count of 1.
        waitFor(() -> row(list(again), 0).tvCount.getVisibility() == View.GONE);
        assertEquals("1", text(row(list(again), 4).tvCount));
    }

    @Test
    public void aFollowerIsFollowedBackFromTheFollowList() throws Exception {
        User me = signInAs1001();
        // The starting follow count is kept so the increment can be checked.
        int follows = me.follow_count;
        MessageDrawerActivity drawer = openDrawer(new Intent(AppController.getAppContext(), MessageDrawerActivity.class)
                .putExtra("from", "user_follow"));
        assertEquals("关注了你", ((TextView) drawer.findViewById(R.id.tv_title)).getText().toString());
        waitFor(() -> rows(drawer) == 1);
        MessageAdapter.MessageViewHolder follower = row(list(drawer), 0);
        assertEquals("橘子汽水", text(follower.tvName));
        assertEquals(View.VISIBLE, follower.ivFollow.getVisibility());
        follower.ivFollow.performClick();
        // The followed label shows as soon as the button is tapped, before the server answers.
        assertEquals(View.VISIBLE, follower.tvFollowed.getVisibility());
        waitFor(() -> AccountManager.getInstance().getUser().follow_count == follows + 1);
        // The app's follow cache is keyed by user id, here 1004, the follower's id.
        assertTrue(AppController.getInstance().getFollowCache().get(1004L));
        waitFor(() -> row(list(drawer), 0).ivFollow.getVisibility() == View.GONE
                && row(list(drawer), 0).tvFollowed.getVisibility() == View.VISIBLE);

        // The server keeps it: a fresh list shows the follower as followed.
        MessageDrawerActivity again = openDrawer(new Intent(AppController.getAppContext(), MessageDrawerActivity.class)
                .putExtra("from", "user_follow"));
        waitFor(() -> rows(again) == 1);
        assertEquals(View.VISIBLE, row(list(again), 0).tvFollowed.getVisibility());

        // Tapping the follower opens the user page, whose answer syncs the follow state.
        row(list(again), 0).itemView.performClick();
        ShadowActivity.IntentForResult page = shadowOf(again).getNextStartedActivityForResult();
        assertEquals("qsbk.app.remix.ui.user.UserPageActivity", page.intent.getComponent().getClassName());
        // The user page is started with request code 1007.
        assertEquals(1007, page.requestCode);
        // The cache is flipped before the result arrives, so the row shown as unfollowed proves
        // the result handler rereads the cache.
        AppController.getInstance().getFollowCache().put(1004L, false);
        shadowOf(again).receiveResult(page.intent, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, row(list(again), 0).ivFollow.getVisibility());
    }

    @Test
    public void aFailedFollowIsUndone() throws Exception {
        signInAs1001();
        MessageDrawerActivity drawer = openDrawer(new Intent(AppController.getAppContext(), MessageDrawerActivity.class)
                .putExtra("from", "user_follow"));
        waitFor(() -> rows(drawer) == 1);
        MessageAdapter.MessageViewHolder follower = row(list(drawer), 0);
        // With a token the server rejects, the follow request fails.
        AccountManager.getInstance().setToken("expired");
        follower.ivFollow.performClick();
        // The tapped state shows first and is then rolled back once the error comes in.
        assertEquals(View.VISIBLE, follower.tvFollowed.getVisibility());
        waitFor(() -> follower.ivFollow.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, follower.tvFollowed.getVisibility());
    }

    @Test
    public void anApplicationMadeInTheAppIsCountedOnTheFamilyRowWhichOpensTheFamilyMessages() throws Exception {
        signInAs1006();
        // User 1006 leaves family 2 first so that she is free to apply to family 1.
        post("/v1/family/exit", "family_id=2", AccountManager.getInstance().getToken());
        FamilyDetailActivity detail = Robolectric.buildActivity(FamilyDetailActivity.class, new Intent().putExtra("familyId", 1L)).setup().get();
        waitFor(() -> detail.findViewById(R.id.ll_apply).getVisibility() == View.VISIBLE);
        click(detail, R.id.tv_apply);
        // The button reads "申请中" once the application is pending.
        waitFor(() -> "申请中".equals(text(detail, R.id.tv_apply)));

        signInAs1001();
        MessageActivity main = openList();
        MessageAdapter.MessageViewHolder family = row(list(main), 0);
        assertEquals("家族消息", text(family.tvName));
        assertEquals("夜跑的猫 申请加入你的家族", text(family.tvMessageType));
        // The family row counts 3 unread family messages and clears its count when tapped.
        assertEquals("3", text(family.tvCount));
        family.itemView.performClick();
        assertEquals(View.GONE, family.tvCount.getVisibility());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FamilyMessageActivity.class.getName(), intent.getComponent().getClassName());

        FamilyMessageActivity activity = Robolectric.buildActivity(FamilyMessageActivity.class, intent).setup().get();
        assertEquals("家族消息", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        waitFor(() -> rows(activity) == 3);
        RecyclerView list = list(activity);
        // A layout pass is needed before the holder for position 0 exists.
        layout(list);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("夜跑的猫 申请加入你的家族", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("夜跑的猫", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        first.performClick();
        // Tapping the application opens family 1, passed as the familyId extra.
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getLongExtra("familyId", 0));

        MessageActivity again = openList();
        waitFor(() -> row(list(again), 0).tvCount.getVisibility() == View.GONE);
    }

    @Test
    public void commentsRepliesAndRewardsMadeInTheAppReachTheirUsers() throws Exception {
        // As 1006, comments on her own video 2006, which gives 1001 a comment to reply to.
        post("/v1/video/2006/comment", "content=hi", tokenOf1006());
        signInAs1001();
        VideoDetailActivity video = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent(AppController.getAppContext(), VideoDetailActivity.class).putExtra("video", Video.newInstance(2006))).setup().get();
        FeedFragment page = (FeedFragment) video.getSupportFragmentManager().findFragmentById(R.id.container);
        // The gift box needs the video's author, so the page waits for the article to load.
        waitFor(() -> page.getArticle().author != null);
        View box = page.getView().findViewById(R.id.gift_box);
        page.getView().findViewById(R.id.ll_gift).performClick();
        // Sending one 么么哒 takes the balance from 500 to 490.
        waitFor(() -> findByText(box, "余额：500") != null && findByText(box, "么么哒") != null);
        ((View) findByText(box, "么么哒").getParent()).performClick();
        findByText(box, "发送").performClick();
        waitFor(() -> findByText(box, "余额：490") != null);

        page.getView().findViewById(R.id.ll_comment).performClick();
        idle(120);
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
                shadowOf(video).getNextStartedActivityForResult().intent).setup().get();
        // One loaded comment replaces the placeholder row, so the count is 1.
        answered(); // the placeholder row gives way to the loaded comment
        assertEquals(1, rows(comments));
        TextView input = comments.findViewById(R.id.ll_comment).findViewById(R.id.comment);
        input.setText("好看");
        click(comments, R.id.send);
        waitFor(() -> rows(comments) == 2);
        layout(list(comments));
        // Tapping a comment row makes the next send a reply. 1006 later sees it as "回复你：谢谢".
        list(comments).findViewHolderForAdapterPosition(1).itemView.performClick();
        input.setText("谢谢");
        click(comments, R.id.send);
        waitFor(() -> rows(comments) == 3);

        signInAs1006();
        MessageActivity main = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // 1006 sees three rows: the reply, the plain comment and an aggregated reward row.
        waitFor(() -> rows(main) == 3);
        assertEquals("回复你：谢谢", text(row(list(main), 0).tvMessageType));
        assertEquals("好看", text(row(list(main), 1).tvMessageType));
        MessageAdapter.MessageViewHolder rewards = row(list(main), 2);
        assertEquals("小鹿同学 等", text(rewards.tvName));
        assertEquals("1", text(rewards.tvCount));
        assertEquals(2006, ((Video) clickRow(main, 0).getSerializableExtra("video")).id);

        // The reward row opens a drawer with one reward, naming the gift and its count, which
        // leads back to video 2006.
        MessageDrawerActivity drawer = openDrawer(clickRow(main, 2));
        waitFor(() -> rows(drawer) == 1);
        assertEquals("赏了你的作品 1 个么么哒", text(row(list(drawer), 0).tvMessageType));
        assertEquals(2006, ((Video) clickRow(drawer, 0).getSerializableExtra("video")).id);
    }
}
