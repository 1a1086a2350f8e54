/*
 * Drives CommentActivity against mServer's comment data. open() starts it the way a video page
 * does, through AppUtils.toVideoComment, and waits for the first page. The tests cover paging, the
 * empty and error states, posting and replying, the author's sheet, reporting, per-target reply
 * drafts, the input bar over the keyboard and the ways the screen closes with its counts. Rows are
 * read through row(), which scrolls the list and returns the bound holder's view. A second client
 * talks to mServer directly through post and get with its own token.
 */
package qsbk.app.remix.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDisplay;

import apiserver.ApiServer;
import qsbk.app.core.model.User;
import qsbk.app.core.net.UrlConstants;
import qsbk.app.core.widget.EmptyPlaceholderView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppTestCase;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Comment;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.adapter.CommentAdapter;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.widget.CommentOperationDialog;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

public class CommentActivityTest extends AppTestCase {
    /**
     * open() asserts that the started intent carries this request code.
     */
    private static final int REQUEST_CODE_COMMENT = 102;

    private Activity mHost;
    private CommentActivity mActivity;

    @Before
    @After
    public void logout() {
        AccountManager.getInstance().setUser(null);
        AccountManager.getInstance().setToken(null);
    }

    // ---- jobs ----

    @Test
    public void opensFromAVideoAndLoadsTheFirstPage() {
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        // The first page shows 10 of video 2002's 13 comments; the rest arrive by paging.
        assertEquals(10, list().getAdapter().getItemCount());
        assertEquals("阿飞爱跳舞", name(0));
        assertEquals("回复 小鹿同学: 谢谢支持，教程下周发", text(0));
        assertEquals("动作很干净", text(1));
        assertEquals(View.GONE, empty().getVisibility());
        assertEquals("评论", ((TextView) mActivity.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aVideoWithoutCommentsSaysSo() {
        open(video(2003, 1003, "段子老司机", 0));
        // waitFor, because the empty view appears only after the load answers with no comments.
        waitFor(() -> empty().getVisibility() == View.VISIBLE);
        assertEquals(mActivity.getString(R.string.no_comment), emptyText());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndATapRetries() throws Exception {
        mServer.stop();
        Video video = video(2001, 1001, "小鹿同学", 3);
        open(video);
        waitFor(() -> empty().getVisibility() == View.VISIBLE);
        // With mServer stopped, the first load fails. The placeholder shows the network-error
        // text, the list stays empty and the refresher is disabled.
        assertEquals(mActivity.getString(R.string.empty_network_error), emptyText());
        assertEquals(0, list().getAdapter().getItemCount());
        assertFalse(refresher().isEnabled());

        // The new server listens on another port and the API domain is pointed at it. Tapping the
        // placeholder then retries the load, which fills 3 rows and re-enables the refresher.
        restartServer();
        empty().performClick();
        waitFor(() -> list().getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, empty().getVisibility());
        assertTrue(refresher().isEnabled());
        assertEquals("送了一个小心心", text(0));
    }

    @Test
    public void scrollingDownLoadsTheNextPage() {
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        // 5000 px is well past the 10 loaded rows; reaching the end loads the next page, and 13
        // rows means the remaining 3 arrived.
        list().scrollBy(0, 5000);
        waitFor(() -> list().getAdapter().getItemCount() == 13);
        idle(100);
        assertEquals("跳得太帅了", text(12));
    }

    @Test
    public void pullingUpAtTheEndLoadsMoreAndThenSaysThereIsNoMore() {
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        // Pull-up only loads more with the list at its end, hence the scroll to the last row
        // first.
        list().scrollToPosition(9);
        idle(100);
        pullUp();
        assertTrue(refresher().isRefreshing());
        waitFor(() -> list().getAdapter().getItemCount() == 13 && !refresher().isRefreshing());

        list().scrollToPosition(12);
        idle(100);
        pullUp();
        waitFor(() -> !refresher().isRefreshing());
        // The second pull finds no further page: the count stays at 13 and the no-more-content
        // toast shows.
        assertEquals(mActivity.getString(R.string.no_more_content), ShadowToast.getTextOfLatestToast());
        assertEquals(13, list().getAdapter().getItemCount());
    }

    @Test
    public void postsACommentAndHandsTheCountsBackOnClose() throws Exception {
        login("13800000001", "123456");
        Video video = video(2002, 1002, "阿飞爱跳舞", 13);
        open(video);
        // The send button stays hidden until the field has text.
        assertEquals(View.GONE, send().getVisibility());
        input().setText("  好看  ");
        assertEquals(View.VISIBLE, send().getVisibility());
        send().performClick();
        // The text is trimmed before sending, so "  好看  " posts as "好看". The new comment becomes
        // row 0 under the signed-in user's name, and the rows go from 10 to 11.
        waitFor(() -> "好看".equals(text(0)));
        assertEquals("小鹿同学", name(0));
        assertEquals(11, list().getAdapter().getItemCount());
        assertEquals("", input().getText().toString());
        // After a send the field is cleared and its default hint is restored.
        assertEquals(mActivity.getString(R.string.comment_hint), input().getHint().toString());

        JsonObject page = get("/v1/video/2002/comments?last_id=0", null);
        // mServer's total rose from 13 to 14, and its newest comment carries the text and user
        // 1001 as author.
        assertEquals("14", page.get("total").getAsString());
        JsonObject mine = page.getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("好看", mine.get("content").getAsString());
        assertEquals(1001, mine.getAsJsonObject("author").get("id").getAsLong());

        mActivity.findViewById(R.id.iv_up).performClick();
        assertTrue(mActivity.isFinishing());
        Intent result = shadowOf(mActivity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        // The up arrow finishes with RESULT_OK and commentCount 14, the new total.
        assertEquals(14, result.getIntExtra("commentCount", 0));
        assertEquals(88, result.getIntExtra("voteCount", 0));
    }

    @Test
    public void repliesToTheTappedComment() throws Exception {
        login("13800000001", "123456");
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertEquals("橘子汽水", name(1));
        row(1).performClick();
        // Tapping another user's comment turns the input into a reply to that comment's writer.
        // The hint names the writer, the field takes focus and the keyboard opens.
        assertEquals("回复 橘子汽水: ", input().getHint().toString());
        assertTrue(input().hasFocus());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        input().setText("谢谢");
        send().performClick();
        waitFor(() -> "回复 橘子汽水: 谢谢".equals(text(0)));
        // Sending hides the keyboard again.
        assertFalse(shadowOf(imm).isSoftInputVisible());

        JsonObject mine = get("/v1/video/2002/comments?last_id=0", null).getAsJsonArray("comments").get(0).getAsJsonObject();
        // On mServer the reply's reply_to is the writer of the tapped row, user 1004.
        assertEquals(1004, mine.getAsJsonObject("reply_to").get("id").getAsLong());
    }

    @Test
    public void anEmptyCommentIsRefused() throws Exception {
        login("13800000001", "123456");
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        input().setText("   ");
        send().performClick();
        idle(100);
        // Spaces alone count as empty. The comment-empty message shows, no row is added and
        // mServer's total stays at 13.
        assertTrue(findByText(mActivity.getWindow().getDecorView(), mActivity.getString(R.string.comment_empty)) != null);
        assertEquals(10, list().getAdapter().getItemCount());
        assertEquals("13", get("/v1/video/2002/comments?last_id=0", null).get("total").getAsString());
    }

    @Test
    public void sendingLoggedOutOpensLogin() {
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        input().setText("好看");
        send().performClick();
        ShadowActivity.IntentForResult login = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Signed out, send starts LoginActivity for result with request code 1001 instead of
        // posting.
        assertEquals(1001, login.requestCode);
    }

    @Test
    public void theAuthorDeletesACommentFromTheSheet() throws Exception {
        login("13800000001", "123456");
        open(video(2001, 1001, "小鹿同学", 3));
        assertEquals("回复 阿飞爱跳舞: 同感，在哪拍的？", text(1));
        row(1).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The signed-in user wrote video 2001, so a tap opens CommentOperationDialog instead of
        // starting a reply.
        assertTrue(sheet instanceof CommentOperationDialog);
        sheet.findViewById(R.id.sheet_bt_deleteComment).performClick();
        // Choosing delete closes the sheet; after the looper runs, a confirm dialog is shown from
        // the core_dialog fragment.
        assertFalse(sheet.isShowing());
        idle(100);

        Dialog confirm = coreDialog();
        assertNotNull(findByText(confirm.getWindow().getDecorView(), mActivity.getString(R.string.comment_delete_warning)));
        findButton(confirm, mActivity.getString(R.string.comment_confirm)).performClick();
        // Confirming removes the row at once, before the server has answered; the success toast is
        // awaited afterwards.
        assertEquals(2, list().getAdapter().getItemCount());
        waitFor(() -> mActivity.getString(R.string.comment_delete_success).equals(ShadowToast.getTextOfLatestToast()));

        JsonObject page = get("/v1/video/2001/comments?last_id=0", null);
        // mServer no longer lists comment 5002 and its total is 2, which back then hands on as
        // commentCount.
        assertEquals("2", page.get("total").getAsString());
        for (JsonElement e : page.getAsJsonArray("comments")) {
            assertNotEquals(5002, e.getAsJsonObject().get("id").getAsLong());
        }
        mActivity.onBackPressed();
        assertEquals(2, shadowOf(mActivity).getResultIntent().getIntExtra("commentCount", 0));
    }

    @Test
    public void theAuthorRepliesFromTheSheet() throws Exception {
        login("13800000001", "123456");
        open(video(2001, 1001, "小鹿同学", 3));
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        row(2).performClick();
        CommentOperationDialog sheet = (CommentOperationDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.sheet_bt_reply).performClick();
        // Reply from the sheet closes it and sets up the same hint and focus as a direct tap.
        assertFalse(sheet.isShowing());
        assertEquals("回复 阿飞爱跳舞: ", input().getHint().toString());
        assertTrue(input().hasFocus());
        idle(500);
        // The keyboard is only checked after idling 500 ms.
        assertTrue(shadowOf(imm).isSoftInputVisible());

        input().setText("谢谢你的喜欢");
        send().performClick();
        waitFor(() -> "回复 阿飞爱跳舞: 谢谢你的喜欢".equals(text(0)));
        // The 3 comments plus the reply make 4 rows.
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void theSheetOnlyShowsForTheAuthor() throws Exception {
        login("13800000006", "abc123");
        open(video(2001, 1001, "小鹿同学", 3));
        row(1).performClick();
        // User 1006 did not write video 2001, so a tap starts a reply and no sheet appears.
        assertFalse(ShadowDialog.getLatestDialog() instanceof CommentOperationDialog);
        assertEquals("回复 橘子汽水: ", input().getHint().toString());
    }

    @Test
    public void reportsACommentByLongPress() throws Exception {
        login("13800000006", "abc123");
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        assertEquals("明天就去练", text(2));
        row(2).performLongClick();
        idle(100);
        Dialog dialog = coreDialog();
        // A long press opens the report dialog, which quotes the comment.
        assertNotNull(findByText(dialog.getWindow().getDecorView(), "评论: 明天就去练"));
        ((RadioButton) findByText(dialog.getWindow().getDecorView(), mActivity.getString(R.string.comment_report_abuse))).setChecked(true);
        findButton(dialog, mActivity.getString(R.string.comment_report)).performClick();
        waitFor(() -> findByText(mActivity.getWindow().getDecorView(), mActivity.getString(R.string.share_report_success)) != null);
        // After an abuse report the comment leaves the reporter's list, 10 rows becoming 9, and
        // the next comment moves up into row 2.
        assertEquals(9, list().getAdapter().getItemCount());
        idle(100);
        assertEquals("太酷了吧", text(2));

        // mServer hides 5021 only for the reporter's token; an anonymous read still has it at
        // index 2.
        JsonArray mine = get("/v1/video/2002/comments?last_id=0", token()).getAsJsonArray("comments");
        for (JsonElement e : mine) {
            assertNotEquals(5021, e.getAsJsonObject().get("id").getAsLong());
        }
        JsonArray others = get("/v1/video/2002/comments?last_id=0", null).getAsJsonArray("comments");
        assertEquals(5021, others.get(2).getAsJsonObject().get("id").getAsLong());
    }

    @Test
    public void reportingLoggedOutOpensLogin() {
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        row(0).performLongClick();
        idle(100);
        findButton(coreDialog(), mActivity.getString(R.string.comment_report)).performClick();
        ShadowActivity.IntentForResult login = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(10, list().getAdapter().getItemCount());
    }

    @Test
    public void anUnsentReplyIsKeptForItsTarget() throws Exception {
        // The second client is the writer of comment 5021 in row 2, so it can delete that comment
        // through mServer before the reply is sent.
        String other = snsSignin("qb_openid_1003");
        login("13800000001", "123456");
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        assertEquals("段子老司机", name(2));
        row(2).performClick();
        input().setText("我也觉得");
        // Its writer deletes the comment meanwhile, so the reply fails.
        post("/v1/video/2002/comment/5021/delete", "", other);
        send().performClick();
        waitFor(() -> findByText(mActivity.getWindow().getDecorView(), "评论失败: 回复的评论不存在") != null);
        // The reply fails with the server's message, and the send button stays clickable so the
        // reply can be sent again.
        assertTrue(send().isClickable());

        row(4).performClick();
        // Replying to another row starts with an empty field.
        assertEquals("", input().getText().toString());
        assertEquals("回复 Remix小助手: ", input().getHint().toString());
        row(2).performClick();
        // Going back to row 2 restores its unsent text, so drafts are kept per reply target.
        assertEquals("我也觉得", input().getText().toString());

        // A reply that goes through drops its draft; the other draft stays.
        row(4).performClick();
        input().setText("同意");
        send().performClick();
        waitFor(() -> "回复 Remix小助手: 同意".equals(text(0)));
        // The sent reply added a row, so the same two comments now sit at rows 5 and 3: the sent
        // draft is gone and the failed one is still there.
        row(5).performClick();
        assertEquals("", input().getText().toString());
        assertEquals("回复 Remix小助手: ", input().getHint().toString());
        row(3).performClick();
        assertEquals("我也觉得", input().getText().toString());
    }

    @Test
    public void aNameEndingInDraftStillGetsTheReplyHint() throws Exception {
        String other = snsSignup("wx_openid_draft", "小明draft");
        post("/v1/video/2003/comment", "content=" + enc("沙发") + "&ref_id=0&reply_to=0", other);
        login("13800000001", "123456");
        open(video(2003, 1003, "段子老司机", 1));
        assertEquals("小明draft", name(0));
        row(0).performClick();
        // The hint uses the whole name even when it ends in "draft".
        assertEquals("回复 小明draft: ", input().getHint().toString());
    }

    @Test
    public void theInputBarRidesOnTheKeyboard() {
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        View bar = mActivity.findViewById(R.id.ll_comment);
        row(1).performClick();
        setKeyboardHeight(200);
        // With a 200 px keyboard the input bar's bottom margin becomes 200 and the
        // translucent-navigation flag is cleared.
        assertEquals(200, ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).bottomMargin);
        assertEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setKeyboardHeight(0);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).bottomMargin);
        // At height 0 the margin is back to 0 and the flag is set again.
        assertNotEquals(0, mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    @Test
    public void closesByBackWithTheLoadedCounts() {
        open(video(2002, 1002, "阿飞爱跳舞", 0));
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
        // commentCount is 13, mServer's total, even though the video was opened with a count of 0.
        assertEquals(13, shadowOf(mActivity).getResultIntent().getIntExtra("commentCount", 0));
        assertEquals(88, shadowOf(mActivity).getResultIntent().getIntExtra("voteCount", 0));
    }

    @Test
    public void closesByAFlingDown() {
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        long t = SystemClock.uptimeMillis();
        mActivity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
        // A fling straight down from y=100 to 400, 300 px in 50 ms, which closes the screen with
        // RESULT_OK.
        mActivity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 250, 0));
        mActivity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 160, 400, 0));
        mActivity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 400, 0));
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(13, shadowOf(mActivity).getResultIntent().getIntExtra("commentCount", 0));
    }

    @Test
    public void aShortFlingKeepsTheScreen() {
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        long t = SystemClock.uptimeMillis();
        mActivity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
        // Only 150 px down in 30 ms, which is not enough to close the screen.
        mActivity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 200, 0));
        mActivity.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 160, 250, 0));
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void closesBySlidingDownAtTheTop() {
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        // slideDown drags 400 px down from a third of the height. render then draws frames so the
        // closing animation can run to its end, where the activity finishes.
        slideDown();
        render(1000);
        waitFor(() -> mActivity.isFinishing());
        assertEquals(13, shadowOf(mActivity).getResultIntent().getIntExtra("commentCount", 0));
    }

    @Test
    public void aScrolledListKeepsTheScreenOnASlide() {
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        list().smoothScrollBy(0, 200);
        idle(1000);
        // With the list scrolled away from its top, the same slide moves the list instead of
        // closing the screen.
        assertTrue(list().canScrollVertically(-1));
        slideDown();
        render(1000);
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void finishesWithoutAVideoAuthor() {
        Video video = Video.newInstance(2002);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("article", video);
        CommentActivity activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // With no author set on the video, the activity finishes during setup.
        assertTrue(activity.isFinishing());
    }

    // ---- CommentAdapter ----

    @Test
    public void namesAreColouredForTheOwnerAndForMe() throws Exception {
        login("13800000001", "123456");
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        // Names are coloured by role. The video owner (1002, row 0) is #fcbc0e, the signed-in user
        // (1001, row 7) is #569aff, and anyone else is white.
        assertEquals(Color.parseColor("#fcbc0e"), nameView(0).getCurrentTextColor());
        assertEquals("小鹿同学", name(7));
        assertEquals(Color.parseColor("#569aff"), nameView(7).getCurrentTextColor());
        assertEquals(Color.WHITE, nameView(1).getCurrentTextColor());

        Spanned reply = (Spanned) ((TextView) row(0).findViewById(R.id.comment)).getText();
        ForegroundColorSpan[] spans = reply.getSpans(0, reply.length(), ForegroundColorSpan.class);
        // In a reply line only the replied-to name carries a colour span. Row 0 replies to the
        // signed-in user, so that name is #569aff.
        assertEquals(1, spans.length);
        assertEquals("小鹿同学", reply.subSequence(reply.getSpanStart(spans[0]), reply.getSpanEnd(spans[0])).toString());
        assertEquals(Color.parseColor("#569aff"), spans[0].getForegroundColor());
    }

    @Test
    public void aGiftLineIsGoldAndAPlainCommentIsGrey() {
        open(video(2001, 1001, "小鹿同学", 3));
        // Row 0 of video 2001 is a gift line and takes color_FFC400, while an ordinary comment
        // uses the 60 % white.
        assertEquals(mActivity.getResources().getColor(R.color.color_FFC400), ((TextView) row(0).findViewById(R.id.comment)).getCurrentTextColor());
        assertEquals(mActivity.getResources().getColor(R.color.transparent_60_percent_white), ((TextView) row(1).findViewById(R.id.comment)).getCurrentTextColor());
    }

    @Test
    public void theAvatarOpensTheWritersPage() {
        open(video(2002, 1002, "阿飞爱跳舞", 13));
        row(1).findViewById(R.id.avatar).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("qsbk.app.remix.ui.user.UserPageActivity", intent.getComponent().getClassName());
        // The avatar opens the writer's page; row 1 was written by user 1004.
        assertEquals(1004, ((User) intent.getSerializableExtra("user")).id);
    }

    @Test
    public void placeholderRowsBindNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Comment> comments = new ArrayList<>();
        comments.add(new Comment());
        // The adapter is built directly around a single empty Comment, with no activity or server
        // behind it.
        CommentAdapter adapter = new CommentAdapter(activity, 1002, comments);
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.live_name)).getText().toString());
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.time)).getText().toString());
        // Binding the empty comment leaves name and time blank and sets no click listener on the
        // row.
        assertFalse(holder.itemView.hasOnClickListeners());
    }

    // ---- helpers ----

    private static Video video(long id, long authorId, String authorName, int commentCount) {
        Video video = Video.newInstance(id);
        video.author = new User();
        video.author.id = authorId;
        video.author.platform_id = authorId;
        video.author.origin = 2;
        // The author's id, platform_id and origin_id all take authorId, and origin is 2.
        video.author.origin_id = authorId;
        video.author.name = authorName;
        // The count the screen starts from before the server's total replaces it.
        video.comment_count = commentCount;
        return video;
    }

    /** Opens the comments the way a video page does and waits for the first page. */
    private void open(Video video) {
        // A bare Activity plays the video page. The intent it starts for result is taken from its
        // shadow and used to build CommentActivity, so the extras are exactly those toVideoComment
        // sets.
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.toVideoComment(mHost, video, REQUEST_CODE_COMMENT);
        ShadowActivity.IntentForResult started = shadowOf(mHost).getNextStartedActivityForResult();
        assertEquals(CommentActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(REQUEST_CODE_COMMENT, started.requestCode);
        ActivityController<CommentActivity> controller = Robolectric.buildActivity(CommentActivity.class, started.intent);
        mActivity = controller.setup().get();
        // Waits until the refresher has stopped and either the empty view shows or row 0 has a
        // name.
        waitFor(() -> !refresher().isRefreshing() && (empty().getVisibility() == View.VISIBLE || !name(0).isEmpty()));
    }

    private RecyclerView list() {
        return mActivity.findViewById(R.id.recyclerview);
    }

    private SwipeRefreshLayoutBottom refresher() {
        return mActivity.findViewById(R.id.refresher);
    }

    private EmptyPlaceholderView empty() {
        return mActivity.findViewById(R.id.empty);
    }

    private String emptyText() {
        // The placeholder's first TextView in depth-first order holds its message.
        TextView text = (TextView) findFirst(empty(), v -> v instanceof TextView);
        return text.getText().toString();
    }

    private EditText input() {
        // Scoped to ll_comment because the row layout uses the same id, comment, for a comment's
        // text.
        return mActivity.findViewById(R.id.ll_comment).findViewById(R.id.comment);
    }

    private Button send() {
        return mActivity.findViewById(R.id.send);
    }

    private View row(int position) {
        // Scrolls first, because the RecyclerView only binds holders near the visible area.
        list().scrollToPosition(position);
        idle(50);
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        // null means no holder is bound at that position; name and text turn this into an empty
        // string.
        return holder == null ? null : holder.itemView;
    }

    private TextView nameView(int position) {
        return (TextView) row(position).findViewById(R.id.live_name);
    }

    private String name(int position) {
        View row = row(position);
        return row == null ? "" : ((TextView) row.findViewById(R.id.live_name)).getText().toString();
    }

    private String text(int position) {
        View row = row(position);
        return row == null ? "" : ((TextView) row.findViewById(R.id.comment)).getText().toString();
    }

    /** Drags up from the middle of the list, as a finger pulls the bottom refresher. */
    private void pullUp() {
        SwipeRefreshLayoutBottom refresher = refresher();
        float x = refresher.getWidth() / 2f;
        float y = refresher.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 30 px each drag 300 px upward from the centre over 120 ms.
            refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
        }
        refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 300, 0));
    }

    /** Drags down over the list, as a finger pulls the screen away. */
    private void slideDown() {
        View decor = mActivity.getWindow().getDecorView();
        float x = decor.getWidth() / 2f;
        float y = decor.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            // Twenty moves of 20 px each, one every 10 ms, drag 400 px in all.
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 20, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x, y + 400, 0));
    }

    /** Draws the window frame by frame, as the screen does, so running animations step on. */
    private void render(long millis) {
        View decor = mActivity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // A 16 ms step matches one 60 fps frame. Drawing stops once the activity is finishing, so
        // render(1000) draws at most 63 frames.
        for (long t = 0; t < millis && !mActivity.isFinishing(); t += 16) {
            idle(16);
            decor.draw(canvas);
        }
    }

    /**
     * A soft keyboard of that height over the window: the visible display frame, which is what the
     * phone reports (here the display's size), stops above it while the window keeps its height.
     */
    private void setKeyboardHeight(int height) {
        View decor = mActivity.getWindow().getDecorView();
        // Shrinks the default display by the keyboard height; a 1000 px root with height 200
        // reports 800. The layout request makes the activity measure again against the new frame.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getRootView().getHeight() - height);
        decor.requestLayout();
        idle(50);
    }

    private Dialog coreDialog() {
        // The confirm and report dialogs are shown by a DialogFragment tagged core_dialog; its
        // Dialog is returned so tests can search its window.
        Fragment fragment = ((android.support.v4.app.FragmentActivity) mActivity).getSupportFragmentManager().findFragmentByTag("core_dialog");
        return ((android.support.v4.app.DialogFragment) fragment).getDialog();
    }

    private static Button findButton(Dialog dialog, String text) {
        // Whatever view has that text is cast to Button; a match that is not a Button would throw
        // ClassCastException.
        return (Button) findByText(dialog.getWindow().getDecorView(), text);
    }

    private static View findFirst(View root, Predicate<View> test) {
        // Depth-first, testing the root before its children and the children in index order;
        // returns null when nothing matches.
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findFirst(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- the account and a second client ----

    private void restartServer() {
        // Port 0 lets the OS pick a free port, so the API domain has to be reset to the new port
        // for the app to reach the server.
        mServer = ApiServer.start(0);
        String domain = "http://127.0.0.1:" + mServer.getPort();
        UrlConstants.setApiDomain(domain);
    }

    private String token() {
        return AccountManager.getInstance().getToken();
    }

    private void login(String phone, String password) throws Exception {
        // Signs in through mServer with the MD5 hex of the password. The returned user and token
        // go straight into AccountManager, skipping the login screen.
        JsonObject session = post("/v1/user/mobile/signin", "phone_number=" + phone + "&password=" + md5(password), null);
        AccountManager.getInstance().setUser(AppController.fromJson(session.getAsJsonObject("user").toString(), User.class));
        AccountManager.getInstance().setToken(session.get("token").getAsString());
    }

    private String snsSignin(String openid) throws Exception {
        // Social sign-in for a second client. The returned token is what post and get take to act
        // as that user.
        return post("/v1/user/signin", "token=t&openid=" + openid, null).get("token").getAsString();
    }

    private String snsSignup(String openid, String name) throws Exception {
        // Social sign-up with a chosen display name, which is URL-encoded into the form.
        return post("/v1/user/signup", "token=t&openid=" + openid + "&login=" + enc(name), null).get("token").getAsString();
    }

    private JsonObject get(String path, String token) throws Exception {
        return ok(request("GET", path, null, token));
    }

    private JsonObject post(String path, String form, String token) throws Exception {
        return ok(request("POST", path, form, token));
    }

    private static JsonObject ok(String body) {
        JsonObject out = JsonParser.parseString(body).getAsJsonObject();
        // Every response must have err 0; when it does not, the failure message is the whole JSON
        // body.
        assertEquals(out.toString(), 0, out.get("err").getAsInt());
        return out;
    }

    private static String enc(String value) throws Exception {
        // Form-encodes values as UTF-8, since names and comment texts are Chinese.
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Two lower-case hex digits per byte, so 0x0a becomes "0a" and MD5's 16 bytes give 32
            // characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
