/*
 * Exercises the first-run guide: a pager of three video pages whose players take turns, a tip line
 * that changes on the last page, and an upward swipe that leaves the guide. Before each test the
 * shadow media player is reset and given a clip for each label's URL, so the players can prepare
 * without a network. The helpers start the activity, find a page's player through the guide
 * fragment's child fragments, swipe the pager frame by frame, and replay a finger moving upward.
 * The two tests cover the first run, which preloads the hot feed and opens the main screen, and a
 * run started from the settings.
 */
package qsbk.app.remix.ui.education;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppTestCase;
import qsbk.app.remix.R;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.widget.VideoPlayerView;

public class InitEducationActivityTest extends AppTestCase {
    /**
     * One label per guide page; registerGuideVideos turns each into an .mp4 URL on the video
     * domain.
     */
    private static final String[] LABELS = {"O46DC2PDY1VOKWN0", "03I3PJOL2ZJF6MS6", "DI3IKDRZNW6TH3E5"};

    @Before
    public void registerGuideVideos() {
        // Media info is static in the shadow, so without the reset it would carry over from an
        // earlier test.
        ShadowMediaPlayer.resetStaticState();
        for (String label : LABELS) {
            // Each clip is 3000 ms long and takes 100 ms to prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ApiUrls.VIDEO_DOMAIN + label + ".mp4"),
                    new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
    }

    private InitEducationActivity start(String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitEducationActivity.class);
        // A null from leaves the extra out, which is the first-run path; the settings test passes
        // "setting".
        if (from != null) {
            intent.putExtra("from", from);
        }
        InitEducationActivity activity = Robolectric.buildActivity(InitEducationActivity.class, intent).setup().get();
        // Gives the first page's player time past its 100 ms preparation delay.
        idle(100);
        return activity;
    }

    private static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.pager);
    }

    private static VideoPlayerView playerOfPage(InitEducationActivity activity, int position) {
        InitEducationFragment guide = (InitEducationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment page : guide.getChildFragmentManager().getFragments()) {
            // A page is matched by its position argument, because that argument, not the fragment
            // list order, ties a fragment to a pager page.
            if (page.getArguments().getInt("position") == position) {
                return page.getView().findViewById(R.id.video_detail);
            }
        }
        // Reached when no child fragment carries that position.
        throw new AssertionError("no page " + position);
    }

    /** Swipes the pager to the page and lets it settle, frame by frame as the screen draws. */
    private static void swipeTo(Activity activity, int position) {
        pager(activity).setCurrentItem(position, true);
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor size so that drawing walks the whole view tree;
        // createBitmap throws if either size is zero, so the window must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty 16 ms frames give the smooth scroll about 960 ms to run.
        for (int i = 0; i < 60; i++) {
            idle(16);
            decor.draw(canvas);
        }
    }

    /** A finger going up the screen from one height to another. */
    private static void swipeUp(Activity activity, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves, 20 ms apart, each a fifth of the way; from 400 to 100 the finger passes
            // 340, 280, 220, 160 and 100.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, 150, fromY + (toY - fromY) * i / 5, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 150, toY, 0));
        // Lets any finish or activity start that the gesture triggers happen before the caller
        // checks.
        idle(500);
    }

    @Test
    public void theFirstRunGuidePreloadsTheHotFeedPlaysEachPageAndLeadsIntoTheApp() {
        InitEducationActivity activity = start(null);
        // The hot feed is preloaded in the background, so the test polls the controller's flag.
        waitFor(() -> AppController.getInstance().isPreloadHotData());
        CachedVideoList hot = AppController.getInstance().getCachedVideos("hotCache");
        // The hottest first: the most liked seeded video.
        assertEquals(2005, hot.feeds.get(0).id);
        assertEquals(1, hot.feeds.get(0).score);

        TextView tip = activity.findViewById(R.id.tv_up_slide_tips);
        // Only the shown page plays: page 0 starts while page 1, already built next to it, stays
        // still.
        waitFor(playerOfPage(activity, 0)::isVideoPlaying);
        assertFalse(playerOfPage(activity, 1).isVideoPlaying());

        swipeTo(activity, 1);
        waitFor(playerOfPage(activity, 1)::isVideoPlaying);
        assertFalse(playerOfPage(activity, 0).isVideoPlaying());
        assertEquals(activity.getString(R.string.initial_education_slide_continue), tip.getText().toString());

        // Back does not leave the guide, and neither does a swipe before the last page.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        swipeUp(activity, 400, 100);
        assertFalse(activity.isFinishing());

        swipeTo(activity, 2);
        waitFor(playerOfPage(activity, 2)::isVideoPlaying);
        assertEquals(activity.getString(R.string.initial_education_slide_entry_app), tip.getText().toString());
        // On the last page the same swipe that was ignored on page 1 now finishes the guide.
        swipeUp(activity, 400, 100);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fromTheSettingsTheGuideJustClosesAndPreloadsNothing() {
        InitEducationActivity activity = start("setting");
        swipeTo(activity, 2);
        assertEquals(activity.getString(R.string.initial_education_slide_close),
                ((TextView) activity.findViewById(R.id.tv_up_slide_tips)).getText().toString());
        // A short move is not a swipe out.
        swipeUp(activity, 400, 380);
        assertFalse(activity.isFinishing());
        swipeUp(activity, 400, 100);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Opened from the settings, the guide never sets the preload flag.
        assertFalse(AppController.getInstance().isPreloadHotData());
    }
}
