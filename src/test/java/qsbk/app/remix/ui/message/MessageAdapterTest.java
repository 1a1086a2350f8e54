/*
 * Tests where each kind of message row leads when tapped, and what the taps store first. Rows from
 * the loaded list are tapped through the base case's clickRow and row helpers. System notices are
 * built by notice() and bound one at a time through a fresh MessageAdapter in click(), so any
 * redirect type can be tried without the server sending it. The real-name notices are checked for
 * the user code they write to AccountManager before their screen is built from the returned
 * intent.
 */
package qsbk.app.remix.ui.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Message;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.adapter.MessageAdapter;
import qsbk.app.remix.ui.auth.AuthFailManualActivity;
import qsbk.app.remix.ui.auth.AuthSuccessActivity;
import qsbk.app.remix.util.AccountManager;

public class MessageAdapterTest extends MessageTestCase {

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    private MessageActivity openList() {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // The first page holds 10 rows, and the rows are only read once all of them are present.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 10);
        return activity;
    }

    @Test
    public void commentsOpenTheirVideoAtTheCommentsAndAvatarsTheUserPage() throws Exception {
        signInAs1001();
        MessageActivity activity = openList();
        Intent feed = clickRow(activity, 1);
        Video video = (Video) feed.getSerializableExtra("video");
        assertEquals(2001, video.id);
        // A comment row marks the video with localDispatch "comment", so the detail opens at its
        // comments. Row 5, a recommended video, carries none.
        assertEquals("comment", video.localDispatch);
        assertEquals("qsbk.app.remix.ui.feed.VideoDetailActivity", feed.getComponent().getClassName());

        // The avatar opens the commenter's page for a result. Row 0's avatar takes no clicks.
        row(list(activity), 1).ivImage.performClick();
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(1002, ((qsbk.app.core.model.User) page.getSerializableExtra("user")).id);

        Video recommended = (Video) clickRow(activity, 5).getSerializableExtra("video");
        assertEquals(2008, recommended.id);
        assertNull(recommended.localDispatch);

        assertFalse(row(list(activity), 0).ivImage.isClickable());
    }

    @Test
    public void noticesOpenWhatTheyPointAt() throws Exception {
        signInAs1001();
        MessageActivity activity = openList();
        // Row 8 opens feedback, and row 9 opens a web page with the live rules link and title.
        assertEquals("qsbk.app.remix.ui.feedback.FeedbackActivity", clickRow(activity, 8).getComponent().getClassName());
        Intent rules = clickRow(activity, 9);
        assertEquals("qsbk.app.core.web.ui.WebActivity", rules.getComponent().getClassName());
        assertEquals(ApiUrls.LIVE_SPECIFICATION, rules.getStringExtra("link"));
        assertEquals("直播规范", rules.getStringExtra("title"));

        Message video = notice("video");
        video.redirect_id = "2002";
        assertEquals(2002, ((Video) click(activity, video).getSerializableExtra("video")).id);
        Message web = notice("web");
        web.redirect_id = "http://example.org/a.html";
        web.redirect_title = "活动";
        assertEquals("http://example.org/a.html", click(activity, web).getStringExtra("link"));
        Message live = notice("live");
        live.redirect_id = "1002";
        Intent room = click(activity, live);
        assertEquals("qsbk.app.live.ui.LivePullActivity", room.getComponent().getClassName());
        assertEquals("1002", room.getStringExtra("anchorId"));
        assertEquals("qsbk.app.pay.ui.PayActivity", click(activity, notice("charge")).getComponent().getClassName());
        // A notice with an unknown redirect type starts nothing, so the next started intent is
        // null.
        assertNull(click(activity, notice("unknown")));
    }

    @Test
    public void realNameResultsAreStoredBeforeTheirScreenOpens() throws Exception {
        signInAs1001();
        MessageActivity activity = openList();

        // The user code is already 2 when the intent is returned, so the success screen sees the
        // stored state.
        Intent done = click(activity, notice("realname_done"));
        assertEquals(AuthSuccessActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(2, AccountManager.getInstance().getUser().code);
        Activity success = Robolectric.buildActivity(AuthSuccessActivity.class, done).setup().get();
        assertEquals("实名认证", ((TextView) success.findViewById(R.id.tv_title)).getText().toString());

        // realname_failed_2 stores code 4 and manual 6, and the fail screen offers a retry that
        // opens AuthManualActivity.
        Intent failed = click(activity, notice("realname_failed_2"));
        assertEquals(AuthFailManualActivity.class.getName(), failed.getComponent().getClassName());
        assertEquals(4, AccountManager.getInstance().getUser().code);
        assertEquals(6, AccountManager.getInstance().getUser().manual);
        AuthFailManualActivity retry = Robolectric.buildActivity(AuthFailManualActivity.class, failed).setup().get();
        assertEquals(View.VISIBLE, retry.findViewById(R.id.btn_retry).getVisibility());
        retry.findViewById(R.id.btn_retry).performClick();
        assertEquals("qsbk.app.remix.ui.auth.AuthManualActivity", shadowOf(retry).getNextStartedActivity().getComponent().getClassName());

        // realname_failed_3 stores code 5. The fail screen then hides retry and shows the
        // time-limit reason instead.
        Intent limited = click(activity, notice("realname_failed_3"));
        assertEquals(5, AccountManager.getInstance().getUser().code);
        AuthFailManualActivity wait = Robolectric.buildActivity(AuthFailManualActivity.class, limited).setup().get();
        assertEquals(View.GONE, wait.findViewById(R.id.btn_retry).getVisibility());
        assertEquals(wait.getString(R.string.auth_fail_time_limit), ((TextView) wait.findViewById(R.id.tv_fail_reason)).getText().toString());
    }

    /**
     * Both cont and redirect_type hold the redirect type, so the row's text also names the case.
     */
    private static Message notice(String redirectType) {
        Message message = new Message();
        message.type = Message.TYPE_SYSTEM_NOTICE;
        message.cont = redirectType;
        message.redirect_type = redirectType;
        return message;
    }

    /** A row for the message as the list shows it, tapped. */
    private static Intent click(MessageActivity activity, Message message) {
        List<Message> items = new ArrayList<>();
        items.add(message);
        MessageAdapter adapter = new MessageAdapter(activity, items, false);
        MessageAdapter.MessageViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        holder.itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }
}
