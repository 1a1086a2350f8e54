/*
 * Robolectric tests that drive the live viewing screen against the local ApiServer. They cover
 * opening a room from the home list, by room id or by anchor, chatting both ways, following and
 * unfollowing, sharing, and a live that ends while it is watched. Each test signs in or stays a
 * guest and opens the room through the static open helper, which waits for both playback and the
 * message service. It then acts through clicks and server requests, and polls with waitFor until
 * the screen or the server catches up. open, roomIntent and U1001 are static so that
 * LiveRoomWidgetsTest can reuse them with its own server.
 */
package qsbk.app.live.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;

import apiserver.ApiServer;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.EncryptUtils;
import qsbk.app.live.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.feed.HomeTestCase;
import qsbk.app.remix.ui.live.LiveListFragment;

public class LivePullActivityTest extends HomeTestCase {
    /**
     * User object for viewer 1001, spliced as the "u" field into messages pushed to a room;
     * LiveRoomWidgetsTest imports it statically.
     */
    static final String U1001 = "{\"or\":2,\"i\":1001,\"n\":\"小鹿同学\",\"l\":13}";

    /**
     * Opens a room and waits until it plays and hears the message service, which it joins on a
     * thread of its own: a line from another viewer comes through.
     */
    static LivePullActivity open(ApiServer server, Intent intent) {
        LivePullActivity room = Robolectric.buildActivity(LivePullActivity.class, intent).setup().get();
        // The room counts as opened once the status label is hidden or mLiveStatus is 0, so a room
        // whose live has already ended does not keep this wait going.
        waitFor(() -> ((TextView) room.findViewById(R.id.tv_live_status)).getVisibility() != View.VISIBLE
                || room.mLiveStatus == 0);
        // The line is pushed again on every round rather than once, because a push made before the
        // room's message thread has joined would be lost; idle(200) gives that thread time to
        // deliver before mMessages is checked.
        waitFor(() -> {
            server.live.push(room.mRoomId, JsonParser.parseString("{\"t\":1,\"m\":\"hi\",\"u\":" + U1001 + "}").getAsJsonObject());
            idle(200);
            return !room.mMessages.isEmpty();
        });
        return room;
    }

    /**
     * Carries a CommonVideo with only room_id set, under the same extra that a list cell uses to
     * open a room.
     */
    static Intent roomIntent(long roomId) {
        CommonVideo live = new CommonVideo();
        live.room_id = roomId;
        return new Intent().putExtra(UserInfoProvider.EXTRA_VIDEO, live);
    }

    private LivePullActivity open(Intent intent) {
        return open(mServer, intent);
    }

    private LivePullActivity open(long roomId) {
        return open(roomIntent(roomId));
    }

    /**
     * The decor view is laid out first so the RecyclerView binds its rows; a last row that is not
     * laid out yields null, which keeps a waitFor going instead of failing.
     */
    private String lastLine(LivePullActivity room) {
        RecyclerView list = room.findViewById(R.id.rv_live_messages);
        layout(room.getWindow().getDecorView());
        View row = list.getLayoutManager().findViewByPosition(room.mMessages.size() - 1);
        return row == null ? null : ((TextView) row).getText().toString();
    }

    /** Another phone: signs in and returns its session (token, usersig, user). */
    private JSONObject session(String phone, String password) throws Exception {
        // The password is sent as its MD5 hash, and the reply is parsed whole as the session
        // object.
        return new JSONObject(request("POST", "/v1/user/mobile/signin",
                "phone_number=" + phone + "&password=" + EncryptUtils.encryptMD5(password), null));
    }

    @Test
    public void aLiveOpensFromTheListAndClosingPatchesItsCell() throws Exception {
        signInAs1006();
        MainActivity main = startMain();
        LiveListFragment list = homePage(main, 1);
        // The wait ends only when the fragment's view exists and the server's four lives are in
        // the adapter, so the click below hits a bound row.
        waitFor(() -> list.getView() != null && list(list).getAdapter().getItemCount() == 4);
        layout(main.getWindow().getDecorView());
        row(list(list), 2).performClick();
        // The intent is kept to open the room with it and, later, to deliver the room's result
        // back to main as a reply to that very request.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();

        LivePullActivity room = open(opened.intent);
        assertEquals("阿飞爱跳舞", text(room, R.id.tv_anchor_name));
        assertEquals("3422人在看", text(room, R.id.tv_online_count));
        click(room, R.id.btn_follow_anchor);
        waitFor(() -> "已关注".equals(text(room, R.id.btn_follow_anchor)));
        // Following also posts a notice line into the room's own message list, with the viewer's
        // name.
        waitFor(() -> "夜跑的猫 关注了主播".equals(lastLine(room)));

        click(room, R.id.iv_live_close);
        assertTrue(room.isFinishing());
        // Hands the room's result code and intent to main as the system would on return, which is
        // what lets the list patch cell 2.
        shadowOf(main).receiveResult(opened.intent, shadowOf(room).getResultCode(), shadowOf(room).getResultIntent());
        assertTrue(shadowOf(room).getResultIntent().getBooleanExtra("isFollowLiveUser", false));
        assertEquals("3422人", ((TextView) row(list(list), 2).findViewById(qsbk.app.remix.R.id.tv_num)).getText().toString());
        // The audience count went back down on the server once the viewer left.
        waitFor(() -> request0("/v1/live/list").contains("\"visitors_count\":3421"));
    }

    /**
     * Any exception becomes an empty string so the call can sit inside a waitFor condition; an
     * empty answer matches nothing and the wait goes on.
     */
    private String request0(String path) {
        try {
            return request("GET", path, null, null);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void messagesGoBothWaysBetweenViewers() throws Exception {
        signInAs1006();
        LivePullActivity room = open(51003);
        JSONObject other = session("13800000001", "123456");
        // The second viewer logs into the message service with the usersig from its session, and
        // the reply's ticket is what authorises its sends.
        JSONObject im = new JSONObject(request("POST", "/v1/im/login", "identifier=1001&source=2&usersig=" + other.getString("usersig"), null));

        // The message body is URL-encoded JSON of type 1 text, the same shape the room renders as
        // "name: text".
        request("POST", "/v1/im/send", "ticket=" + im.getString("ticket") + "&room=51003&msg="
                + URLEncoder.encode("{\"t\":1,\"m\":\"晚上好\"}", "UTF-8"), null);
        waitFor(() -> "小鹿同学: 晚上好".equals(lastLine(room)));

        type(room, R.id.et_live_message, "你好呀");
        click(room, R.id.btn_live_send);
        waitFor(() -> "夜跑的猫: 你好呀".equals(lastLine(room)));
        assertEquals("", text(room, R.id.et_live_message));
        // Snapshot of everything posted to the room so far, taken once the own line is shown, and
        // checked at the end.
        String seen = request("GET", "/v1/im/poll?room=51003&after=0", null, null);
        click(room, R.id.iv_live_share);
        assertEquals("live", shadowOf(room).getNextStartedActivity().getStringExtra("from"));
        // Reports a finished share directly through the notifier singleton, as a share screen
        // would; the room answers with a notice line.
        qsbk.app.live.ui.share.LiveShareNotifier.getInstance().notifyShareSuccess("wx");
        waitFor(() -> "夜跑的猫 分享了直播".equals(lastLine(room)));
        // The pattern requires that the "u" object after "你好呀", within the same message object,
        // belongs to user 1006, so the sent line carries the sender's identity.
        assertTrue(seen, seen.matches(".*\"m\":\"你好呀\"[^}]*\"u\":\\{\"or\":2,\"i\":1006.*"));
    }

    @Test
    public void anAnchorsLiveOpensByTheAnchor() {
        // No video is given here, only an anchor id as a string and a source as a long; the room
        // resolves the anchor's live, room 51003.
        LivePullActivity room = open(new Intent().putExtra(UserInfoProvider.EXTRA_ANCHOR_ID, "1003").putExtra(UserInfoProvider.EXTRA_ANCHOR_SOURCE, 1L));
        assertEquals("段子老司机", text(room, R.id.tv_anchor_name));
        assertEquals(51003, room.mRoomId);
    }

    @Test
    public void aLiveThatEndsWhileWatchedLeavesTheList() throws Exception {
        LivePullActivity room = open(51006);
        JSONObject anchor = session("13800000006", "abc123");
        // The anchor's own token stops the live on the server while this guest is still watching.
        request("POST", "/v1/live/stop", "", anchor.getString("token"));
        waitFor(() -> room.mLiveStatus == 0 && "直播已结束".equals(text(room, R.id.tv_live_status)));
        room.finish();
        // The result tells the opener both the new status and the stream id, so the list can drop
        // that live.
        assertEquals(0, shadowOf(room).getResultIntent().getIntExtra("liveStatus", -1));
        assertEquals("s1006", shadowOf(room).getResultIntent().getStringExtra("liveStreamId"));
    }

    @Test
    public void theFollowTipsNeverUnfollowButTheHeaderButtonDoes() throws Exception {
        signInAs1001();
        LivePullActivity room = open(51002);
        assertEquals("已关注", text(room, R.id.btn_follow_anchor));
        int running = qsbk.app.core.net.HttpClient.getRunningCount();
        // doFollowAnchor(false) on an anchor already followed must start no request, which is
        // checked by HttpClient's running count staying the same.
        room.doFollowAnchor(false);
        assertEquals(running, qsbk.app.core.net.HttpClient.getRunningCount());
        click(room, R.id.btn_follow_anchor);
        waitFor(() -> "关注".equals(text(room, R.id.btn_follow_anchor)));
        room.finish();
        assertFalse(shadowOf(room).getResultIntent().getBooleanExtra("isFollowLiveUser", true));
    }

    @Test
    public void aGuestWhoWritesIsAskedToLogInFirst() {
        LivePullActivity room = open(51002);
        assertEquals(View.GONE, room.findViewById(R.id.live_loading_bar).getVisibility());
        // Simulates the player falling back to connecting; the loading bar, hidden while playing,
        // must then show.
        room.onStreamStateChanged(livesdk.LivePlayer.STATE_CONNECTING);
        assertEquals(View.VISIBLE, room.findViewById(R.id.live_loading_bar).getVisibility());
        type(room, R.id.et_live_message, "hi");
        click(room, R.id.btn_live_send);
        Intent login = shadowOf(room).getNextStartedActivity();
        assertEquals("qsbk.app.remix.ui.login.LoginDialogActivity", login.getComponent().getClassName());
    }
}
