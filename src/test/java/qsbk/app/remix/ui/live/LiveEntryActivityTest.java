/*
 * Tests how a live broadcast starts and ends. LiveEntryActivity asks for login for result, and on
 * RESULT_OK it finishes and starts LivePushActivity. broadcast() builds that screen and waits
 * until CoreManager reports living and the status view is gone. lives() fetches the server's live
 * list, which shows whether the stream is listed. A live ends by its close button or by opening a
 * video.
 */
package qsbk.app.remix.ui.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import qsbk.app.core.utils.CoreManager;
import qsbk.app.live.R;
import qsbk.app.live.ui.LivePushActivity;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.VideoDetailActivity;
import qsbk.app.remix.ui.feed.HomeTestCase;

public class LiveEntryActivityTest extends HomeTestCase {

    private String lives() {
        try {
            // Any failed request reads as an empty list, so the waits below keep polling instead
            // of throwing.
            return request("GET", "/v1/live/list", null, null);
        } catch (Exception e) {
            return "";
        }
    }

    private LivePushActivity broadcast(Intent intent) {
        LivePushActivity live = Robolectric.buildActivity(LivePushActivity.class, intent).setup().get();
        waitFor(() -> CoreManager.getInstance().isLiving()
                && live.findViewById(R.id.tv_live_status).getVisibility() == View.GONE);
        return live;
    }

    @Test
    public void theEntryAsksForLoginThenStartsALiveThatJoinsTheListUntilClosed() throws Exception {
        LiveEntryActivity entry = Robolectric.buildActivity(LiveEntryActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals("qsbk.app.remix.ui.login.LoginActivity", login.intent.getComponent().getClassName());
        assertFalse(entry.isFinishing());

        signInAs1001();
        // Signing in happens before the result arrives, so the entry screen sees a signed-in user.
        shadowOf(entry).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        assertTrue(entry.isFinishing());
        Intent start = shadowOf(entry).getNextStartedActivity();
        assertEquals(LivePushActivity.class.getName(), start.getComponent().getClassName());

        LivePushActivity live = broadcast(start);
        assertEquals("小鹿同学", text(live, R.id.tv_anchor_name));
        // The listed stream id starts with live_1001_, tying it to the signed-in user.
        assertTrue(lives().contains("\"stream_id\":\"live_1001_"));

        click(live, R.id.iv_live_close);
        assertTrue(live.isFinishing());
        assertFalse(CoreManager.getInstance().isLiving());
        // The stream may leave the list after the screen finishes, so its removal is awaited.
        waitFor(() -> !lives().contains("live_1001_"));
    }

    @Test
    public void aLoginThatIsCancelledStartsNoLive() {
        LiveEntryActivity entry = Robolectric.buildActivity(LiveEntryActivity.class).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(entry).getNextStartedActivityForResult();
        shadowOf(entry).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(entry.isFinishing());
        // Drains every started intent, and none may be the push screen.
        for (Intent next; (next = shadowOf(entry).getNextStartedActivity()) != null; ) {
            assertNotEquals(LivePushActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void openingAVideoWhileLiveEndsTheLive() throws Exception {
        signInAs1001();
        // Once signed in, an empty intent is enough to broadcast.
        LivePushActivity live = broadcast(new Intent());
        // Opening the video screen is the only action taken, so the live screen has to finish by
        // itself.
        Robolectric.buildActivity(VideoDetailActivity.class, new Intent().putExtra("video", Video.newInstance(2002))).setup();
        waitFor(() -> live.isFinishing());
        assertFalse(CoreManager.getInstance().isLiving());
        waitFor(() -> !lives().contains("live_1001_"));
    }
}
