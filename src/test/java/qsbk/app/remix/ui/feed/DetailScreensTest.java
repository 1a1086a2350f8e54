/*
 * Runs the detail screens that page through video feeds, using the video, feeds, login, open and
 * pager helpers inherited from VideoTestCase. Most tests seed one video as the cached feed with
 * openNewestOn, then work the comment bar, the window's bottom inset or the volume keys on the
 * shown page. The pager tests instead seed server videos with VideoSeed and build the first page
 * from a feeds call. They then start the screen at a position inside that page and compare the ids
 * the pager loads with a larger feeds call over the same data.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import apiserver.VideoSeed;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.widget.VolumeControllerView;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.widget.VideoPlayerView;

/**
 * The detail screens around the pagers: the comment bar, the volume keys, and each screen paging
 * through its own feed.
 */
public class DetailScreensTest extends VideoTestCase {

    /**
     * Reduces videos to their ids so two lists can be compared in order with one assertEquals.
     */
    private static List<Long> ids(List<Video> videos) {
        List<Long> ids = new ArrayList<>();
        for (Video video : videos) {
            ids.add(video.id);
        }
        return ids;
    }

    private NewestDetailActivity openNewestOn(long id) throws Exception {
        List<Video> videos = new ArrayList<>();
        // video(id, null) yields the server's JSON for that video, read with no token, and it is
        // parsed into the model the cached feed holds.
        videos.add(AppController.fromJson(video(id, null).toString(), Video.class));
        AppController.getInstance().setTempCachedFeeds(videos);
        // The newest parameter is set to the same id; AllVideoActivityTest shows the newest list
        // storing its latest id under this key.
        AppController.getInstance().getParamsMap().put("newest", id);
        NewestDetailActivity activity = open(NewestDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewestDetailActivity.class)
                .putExtra("url", ApiUrls.NEWEST).putExtra("position", 0).putExtra("page", 2));
        NewestDetailActivityTest.shownPage(pager(activity));
        return activity;
    }

    @Test
    public void theCommentBarPostsToTheVideoOnScreen() throws Exception {
        String token = login("13800000006", "abc123");
        NewestDetailActivity activity = openNewestOn(2004);
        FeedFragment page = pager(activity).getCurrentFeedFragment();
        EditText box = activity.findViewById(R.id.comment);
        View send = activity.findViewById(R.id.send);
        // The send button stays hidden while the box is empty.
        assertEquals(View.GONE, send.getVisibility());

        box.setText("好听！");
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // The box clears once the post succeeds, which is what the wait detects.
        waitFor(() -> box.getText().length() == 0);
        assertEquals(activity.getString(R.string.comment_success), ShadowToast.getTextOfLatestToast());
        assertEquals("1", ((TextView) page.getView().findViewById(R.id.tv_comment)).getText().toString());
        // Reading the count back from the server shows the comment reached the stored video and
        // not only the screen.
        assertEquals(1, video(2004, token).get("comment_count").getAsInt());
    }

    @Test
    public void aBlankCommentIsNotSentAndALoggedOutOneAsksForLogin() throws Exception {
        NewestDetailActivity activity = openNewestOn(2004);
        EditText box = activity.findViewById(R.id.comment);
        box.setText("   ");
        activity.findViewById(R.id.send).performClick();
        // Logged out, even a blank comment sends the user to login first, and the text is left in
        // the box.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("   ", box.getText().toString());

        login("13800000006", "abc123");
        // Logged in, the blank text is not sent: the server count stays 0 and no screen opens.
        activity.findViewById(R.id.send).performClick();
        idle(500);
        assertEquals(0, video(2004, null).get("comment_count").getAsInt());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCommentLongerThan120CharactersIsCut() throws Exception {
        NewestDetailActivity activity = openNewestOn(2004);
        EditText box = activity.findViewById(R.id.comment);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 130; i++) {
            text.append('好');
        }
        box.setText(text);
        // Asserting at most 120 holds whether the box refuses or trims the ten extra characters.
        assertTrue(box.getText().length() <= 120);
    }

    /**
     * A soft keyboard (or a navigation bar) of that height over the bottom of the window: the
     * visible display frame, which the phone reports (here the display's size), stops above it.
     * The first call lays the window out as it starts, with nothing over it.
     */
    private static void coverBottom(BaseVideoDetailActivity activity, int height) {
        // A nonzero height first lays the window out uncovered, so each call starts from the full
        // height.
        if (height > 0) {
            coverBottom(activity, 0);
        }
        View decor = activity.getWindow().getDecorView();
        // Shrinks the reported display by the covered amount; for a root view 1920 high and 300
        // covered, the visible frame stops at 1620.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getRootView().getHeight() - height);
        decor.requestLayout();
        idle(50);
    }

    @Test
    public void theCommentBarRidesOnTheKeyboardWhichHidesTheActionColumn() throws Exception {
        NewestDetailActivity activity = openNewestOn(2004);
        FeedFragment page = pager(activity).getCurrentFeedFragment();
        View bar = (View) activity.findViewById(R.id.comment).getParent();
        View actions = page.getView().findViewById(R.id.ll_action);
        assertEquals(View.VISIBLE, actions.getVisibility());

        coverBottom(activity, 300);
        // With 300 covered, the bar's bottom margin follows the cover and the action column hides.
        assertEquals(300, ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).bottomMargin);
        assertEquals(View.GONE, actions.getVisibility());

        // Uncovering the window puts the margin back to 0 and shows the column again.
        coverBottom(activity, 0);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).bottomMargin);
        assertEquals(View.VISIBLE, actions.getVisibility());
    }

    @Test
    public void aNavigationBarLiftsTheCommentBarAndTheActionColumn() throws Exception {
        NewestDetailActivity activity = openNewestOn(2004);
        FeedFragment page = pager(activity).getCurrentFeedFragment();
        View bar = (View) activity.findViewById(R.id.comment).getParent();
        View actions = page.getView().findViewById(R.id.ll_action);

        // Unlike the 300 case, 48 covered leaves the action column visible and lifts both it and
        // the bar by the same 48, which the activity reports as its navigation height.
        coverBottom(activity, 48);
        assertEquals(48, ((ViewGroup.MarginLayoutParams) bar.getLayoutParams()).bottomMargin);
        assertEquals(48, activity.getNavigationHideHeight());
        assertEquals(48, ((ViewGroup.MarginLayoutParams) actions.getLayoutParams()).bottomMargin);
        assertEquals(View.VISIBLE, actions.getVisibility());
    }

    @Test
    public void aSingleVideoThatIsGoneClosesItsScreen() {
        // Id 99999 has no seeded video behind it, and the screen closes itself.
        VideoDetailActivity activity = open(VideoDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("video", Video.newInstance(99999)));
        waitFor(activity::isFinishing);
    }

    @Test
    public void theVolumeKeysChangeTheMusicVolumeAndShowIt() throws Exception {
        NewestDetailActivity activity = openNewestOn(2004);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starts the music stream at 5, so one step up and two down land on 6 and then 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        View volume = activity.findViewById(R.id.vc);
        assertEquals(View.GONE, volume.getVisibility());

        // True means the screen handles the key itself, changing the volume and showing its own
        // control.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, volume.getVisibility());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aNewVolumeDuringTheFadeStaysShown() {
        // A bare activity holds the volume view on its own, away from any detail screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VolumeControllerView volume = new VolumeControllerView(activity);
        activity.setContentView(volume);
        volume.setVolume(5, 10, 1);
        // up to the first frame of the fade
        for (int i = 0; i < 500 && (volume.getAnimation() == null || !volume.getAnimation().hasStarted()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(volume.getAnimation().hasEnded());
        // A second volume arriving while the fade runs must leave the view visible, not hidden by
        // the fade in progress.
        volume.setVolume(6, 10, 1);
        idle(100);
        assertEquals(View.VISIBLE, volume.getVisibility());
    }

    @Test
    public void theRecommendPagerGoesOnWithThePageAfterTheGrids() throws Exception {
        // Twenty more videos are seeded so there is more than one page of ten.
        VideoSeed.addVideos(mServer, 20, 1005, "3002", 1000);
        List<Video> gridPage = feeds("/v1/videos/recommend", "page=1&count=10&recommend=0");
        // The grid's first ten become the pager's starting items.
        AppController.getInstance().setTempCachedFeeds(gridPage);
        RecommendDetailActivity activity = open(RecommendDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecommendDetailActivity.class)
                        .putExtra("url", ApiUrls.VIDEO_RECOMMEND).putExtra("position", 9).putExtra("page", 2));
        BaseVideoFragment pager = pager(activity);
        waitFor(() -> pager.mItems.size() == 20);
        // The ten cached plus the ten fetched equal one request for twenty, in the same order, and
        // the pager stays on item 9.
        assertEquals(ids(feeds("/v1/videos/recommend", "page=1&count=20&recommend=0")), ids(pager.mItems));
        assertEquals(9, pager.getCurrentItem());
    }

    @Test
    public void theMusicPagerPagesThroughTheVideosOfOneMusic() throws Exception {
        VideoSeed.addVideos(mServer, 12, 1004, "3001", 50);
        List<Video> hot = feeds("/v1/music/videos/hot", "song_id=3001&page=1");
        // The hot list for song 3001 returns ten per page.
        assertEquals(10, hot.size());
        AppController.getInstance().setTempCachedFeeds(hot);
        MusicVideoActivity activity = open(MusicVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MusicVideoActivity.class)
                        .putExtra("position", 8).putExtra("page", 1).putExtra("last", 0L)
                        .putExtra("songId", "3001").putExtra("tag", "hot"));
        BaseVideoFragment pager = pager(activity);
        // Opening at position 8 of 10 leads the pager to fetch more; it ends at 15, the same ids a
        // single count=20 query returns.
        waitFor(() -> pager.mItems.size() == 15);
        for (Video video : pager.mItems) {
            assertEquals("3001", video.song_data.id);
        }
        assertEquals(ids(feeds("/v1/music/videos/hot", "song_id=3001&page=1&count=20")), ids(pager.mItems));
    }

    @Test
    public void theUserPagerPagesThroughOneUsersVideosWithoutTheFollowButton() throws Exception {
        VideoSeed.addVideos(mServer, 11, 1002, null, 5);
        UserVideoActivity activity = open(UserVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserVideoActivity.class).putExtra("userId", 1002L));
        BaseVideoFragment pager = pager(activity);
        waitFor(() -> pager.mItems.size() == 10);
        // Moving to the last of the first ten brings the next page; the list grows to 13, matching
        // one count=20 query for the user.
        pager.mViewPager.setCurrentItem(9);
        waitFor(() -> pager.mItems.size() == 13);
        for (Video video : pager.mItems) {
            assertEquals(1002, video.author.id);
        }
        assertEquals(ids(feeds("/v1/user/1002/videos", "page=1&count=20")), ids(pager.mItems));
        // Inside a user's own pager there is no follow button, even after a pause.
        FeedFragment page = NewestDetailActivityTest.shownPage(pager);
        VideoPlayerView player = page.getView().findViewById(R.id.video_detail);
        waitFor(player::isVideoPlaying);
        // The tap pauses the player, which the next lines confirm before checking the follow
        // button.
        tap(player);
        idle(400);
        assertFalse(player.isVideoPlaying());
        assertEquals(View.GONE, page.getView().findViewById(R.id.fl_follow).getVisibility());
    }

    @Test
    public void theHotPagerStartsFromTheListTheGuidePreloaded() throws Exception {
        List<Video> hot = feeds("/v1/videos/hot_beta", "score=0&order=inc&count=2");
        // The two hottest videos, cached under hotCache with the preload flag set, are what the
        // guide leaves behind on a first run.
        AppController.getInstance().saveToACache("hotCache", new qsbk.app.remix.net.response.CachedVideoList(hot));
        AppController.getInstance().setPreloadHotData(true);
        HotVideoActivity activity = open(HotVideoActivity.class, new Intent(RuntimeEnvironment.getApplication(), HotVideoActivity.class));
        BaseVideoFragment pager = pager(activity);
        assertEquals(ids(hot), ids(pager.mItems.subList(0, 2)));
        // The flag is cleared once the pager has taken the cached list.
        assertFalse(AppController.getInstance().isPreloadHotData());
        // The first pages are there at once; the rest follow by hot score.
        List<Long> hottest = ids(feeds("/v1/videos/hot_beta", "score=0&order=inc&count=12"));
        // Waits until the pager holds as many items as the count=12 query, then compares the
        // order.
        waitFor(() -> pager.mItems.size() == hottest.size());
        assertEquals(hottest, ids(pager.mItems));
    }
}
