/*
 * Tests of the widgets layered over the live room: taps that make hearts, level-up and
 * red-envelope dialogs, the follow tip after a minute, the anchor's admin list, and the gift box.
 * enter reuses LivePullActivityTest.open and also waits for the room's message client to log in,
 * because several tests send from the room. Other viewers are simulated by pushing messages
 * through the server. overlay finds a widget among the overlay's direct children, arrivals records
 * views added after it is called, and dialogs are read from the latest one Robolectric saw.
 */
package qsbk.app.live.ui;

import static org.junit.Assert.*;
import static qsbk.app.live.ui.LivePullActivityTest.U1001;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.live.R;
import qsbk.app.live.widget.FavorLayout;
import qsbk.app.live.widget.FollowTipsDialog;
import qsbk.app.live.widget.GiftLayout;
import qsbk.app.live.widget.LevelUpDialog;
import qsbk.app.live.widget.RedEnvelopesDialog;
import qsbk.app.remix.ui.feed.HomeTestCase;

public class LiveRoomWidgetsTest extends HomeTestCase {
    private LivePullActivity enter(long roomId) {
        LivePullActivity room = LivePullActivityTest.open(mServer, LivePullActivityTest.roomIntent(roomId));
        // open has already seen a message arrive; this also waits until the client is logged in,
        // so hearts and gifts sent from the room go out.
        waitFor(room.mImClient::isLoggedIn);
        return room;
    }

    private void push(long roomId, String json) {
        mServer.live.push(roomId, JsonParser.parseString(json).getAsJsonObject());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T overlay(LivePullActivity room, Class<T> type) {
        ViewGroup overlay = room.findViewById(R.id.fl_live_overlay);
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (type.isInstance(overlay.getChildAt(i))) {
                return (T) overlay.getChildAt(i);
            }
        }
        return null;
    }

    /** The views that come into the group from now on: here they may leave again within one turn. */
    private static List<View> arrivals(ViewGroup group) {
        List<View> added = new ArrayList<>();
        // Setting the listener replaces any listener the group had before; removals are not
        // recorded, so the list only grows.
        group.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return added;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void tapsOnTheVideoAreHeartsThatTheRoomSees() throws Exception {
        signInAs1006();
        LivePullActivity room = enter(51002);
        layout(room.getWindow().getDecorView());
        FavorLayout hearts = overlay(room, FavorLayout.class);
        for (int i = 0; i < 3; i++) {
            // Each tap draws a heart at once, but the room reports the three taps as a single type
            // 5 message with a count of 3 from user 1006.
            click(room, R.id.fl_live_video);
        }
        assertEquals(3, hearts.getChildCount());
        waitFor(() -> request0("/v1/im/poll?room=51002&after=0").matches(".*\"t\":5,\"c\":3,.*\"i\":1006.*"));

        List<View> added = arrivals(hearts);
        // Another viewer's heart message with a count of 2 must add exactly two hearts to the
        // layout.
        push(51002, "{\"t\":5,\"c\":2,\"u\":" + U1001 + "}");
        waitFor(() -> added.size() == 2);
    }

    @Test
    public void aLevelUpIsShownForAWhile() throws Exception {
        signInAs1006();
        enter(51002);
        push(51002, "{\"t\":11,\"u\":" + U1001 + "}");
        waitFor(() -> dialog() instanceof LevelUpDialog && dialog().isShowing());
        // The name and level in the dialog come from the pushed user object.
        assertEquals("小鹿同学\n升级到 Lv.13", dialogText(R.id.tv_notice_content));
        // The dialog closes on its own after about three seconds, and 3100 ms is just past that.
        idle(3100);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void aRedEnvelopeFromAnotherViewerOpens() throws Exception {
        signInAs1001();
        // The token of 1001 is taken before switching to 1006, so 1001 sends the envelope while
        // 1006 watches.
        String sender = qsbk.app.remix.util.AccountManager.getInstance().getToken();
        signInAs1006();
        enter(51002);
        request("POST", "/v1/live/red_envelope/send", "rid=51002&diamonds=20", sender);
        waitFor(() -> dialog() instanceof RedEnvelopesDialog);
        assertEquals("小鹿同学的红包", dialogText(R.id.tv_name));
        dialog().findViewById(R.id.iv_open).performClick();
        idle(2100);
        // After the open animation, the tip shows the same 20 diamonds that were sent.
        assertEquals("恭喜你，抢到20钻石", dialogText(R.id.tv_tips));
    }

    @Test
    public void aViewerWhoDoesNotFollowIsAskedToAfterAMinute() throws Exception {
        signInAs1006();
        LivePullActivity room = enter(51002);
        assertEquals(View.GONE, room.mWidgets.mAdminButton.getVisibility());
        // No tip at 50 seconds; between 50 and 60 seconds the tip appears, and the progress bar
        // going away means the anchor's details have loaded.
        idle(50000);
        assertFalse(dialog() instanceof FollowTipsDialog);
        idle(10000);
        waitFor(() -> dialog() instanceof FollowTipsDialog
                && dialog().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals("阿飞爱跳舞", dialogText(R.id.tv_name));
        // Following from the tip closes it and also updates the header button.
        dialog().findViewById(R.id.btn_follow).performClick();
        assertFalse(dialog().isShowing());
        waitFor(() -> "已关注".equals(text(room, R.id.btn_follow_anchor)));
    }

    @Test
    public void aFollowerIsNotAsked() throws Exception {
        signInAs1001();
        enter(51002);
        idle(61000);
        assertFalse(dialog() instanceof FollowTipsDialog);
    }

    private RecyclerView openAdmins(LivePullActivity room) {
        // The button shows only for the anchor of the room, here 1006 in 51006.
        assertEquals(View.VISIBLE, room.mWidgets.mAdminButton.getVisibility());
        room.mWidgets.mAdminButton.performClick();
        RecyclerView list = dialog().findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        return list;
    }

    /**
     * idle lets the confirm dialog open, so the "确定" tap hits that dialog, which is now the
     * latest, and not the admin list.
     */
    private void revoke(RecyclerView list, int position) {
        row(list, position).findViewById(R.id.tv_cancel_admin).performClick();
        idle(100);
        findByText(dialog().getWindow().getDecorView(), "确定").performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    public void theAnchorRevokesAnAdmin() throws Exception {
        signInAs1001();
        // A long name checks that the level badge stays on one line and the cancel button stays
        // inside its row.
        String name = "小鹿同学的二十五个字长长长长长长长长长长长长长长长";
        request("POST", "/v1/user/edit", "name=" + name, qsbk.app.remix.util.AccountManager.getInstance().getToken());
        signInAs1006();
        LivePullActivity room = enter(51006);
        RecyclerView list = openAdmins(room);
        Dialog admins = dialog();
        assertEquals("管理员（2）", ((TextView) admins.findViewById(R.id.tv_title)).getText().toString());
        View badge = row(list, 0).findViewById(R.id.tv_lv);
        View cancel = row(list, 0).findViewById(R.id.tv_cancel_admin);
        assertEquals(1, ((TextView) badge).getLineCount());
        assertTrue(badge.getRight() <= cancel.getLeft() && cancel.getRight() <= ((View) cancel.getParent()).getWidth());
        revoke(list, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("已取消" + name + "的管理员身份", ShadowToast.getTextOfLatestToast());
        assertEquals("管理员（1）", ((TextView) admins.findViewById(R.id.tv_title)).getText().toString());
        assertFalse(request0("/v1/live/admin/list?rid=51006").contains("小鹿同学"));
    }

    @Test
    public void revokingSomeoneNoLongerAdminSaysSoAndKeepsTheRow() throws Exception {
        signInAs1006();
        LivePullActivity room = enter(51006);
        RecyclerView list = openAdmins(room);
        String token = qsbk.app.remix.util.AccountManager.getInstance().getToken();
        // 1004 is removed on the server first, so the room's revoke of row 1 targets someone who
        // is no longer an admin.
        request("POST", "/v1/live/admin/cancel", "rid=51006&cm_uid=1004&cm_source=2", token);
        revoke(list, 1);
        waitFor(() -> "TA不是管理员".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    private void sendFromBox(LivePullActivity room, String gift, long balance) {
        room.mWidgets.mGiftButton.performClick();
        // The wait also requires the expected balance, so the tap comes only after the account
        // balance has loaded.
        waitFor(() -> findByText(room.mWidgets.mGiftBox, gift) != null && getBalance() == balance);
        ((View) findByText(room.mWidgets.mGiftBox, gift).getParent()).performClick();
        // the send is a second tap: it comes after the double-tap guard's half second
        idle(500);
        findByText(room.mWidgets.mGiftBox, "发送").performClick();
    }

    @Test
    public void aGiftSentFromTheBoxIsSeenInTheRoomAndCanBeSentAgain() throws Exception {
        signInAs1001();
        LivePullActivity room = enter(51002);
        List<View> gifts = arrivals(overlay(room, GiftLayout.class));
        sendFromBox(room, "么么哒", 500);
        // the room's message may come before the send's answer
        answered();
        waitFor(() -> !gifts.isEmpty());
        // Sending closes the box, and 500 becomes 490, so one of this gift costs 10.
        assertEquals("小鹿同学 送了一个么么哒 x1", ((TextView) gifts.get(0)).getText().toString());
        assertEquals(View.GONE, room.mWidgets.mGiftBox.getVisibility());
        assertEquals(490, getBalance());

        // The continue button resends the same gift, taking the balance from 490 to 480.
        room.mWidgets.mSendContinue.performClick();
        waitFor(() -> getBalance() == 480);
        assertTrue(request0("/v1/live/gift/rank?type=2&period=1").contains("\"coupon\":370,\"user\":{\"id\":1002"));
        // The continue button hides on its own after about three seconds.
        idle(3100);
        assertEquals(View.GONE, room.mWidgets.mSendContinue.getVisibility());
    }

    @Test
    public void aGiftBeyondTheBalanceOpensThePayScreen() throws Exception {
        signInAs1006();
        LivePullActivity room = enter(51002);
        // With a zero balance, the send ends in a toast and the pay screen, and no type 10 message
        // reaches the room.
        sendFromBox(room, "么么哒", 0);
        assertEquals("余额不足，充值后才能送礼物哦", ShadowToast.getTextOfLatestToast());
        assertEquals(103, org.robolectric.Shadows.shadowOf(room).getNextStartedActivityForResult().requestCode);
        assertFalse(request0("/v1/im/poll?room=51002&after=0").contains("\"t\":10"));
    }

    /**
     * Read from the account singleton, which the gift box updates after each send.
     */
    private static long getBalance() {
        return qsbk.app.remix.util.AccountManager.getInstance().getBalance();
    }

    /**
     * Swallows failures into an empty string so it can serve inside waitFor conditions.
     */
    private String request0(String path) {
        try {
            return request("GET", path, null, null);
        } catch (Exception e) {
            return "";
        }
    }
}
