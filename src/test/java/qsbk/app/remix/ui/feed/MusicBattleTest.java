/*
 * Tests the music disc of a feed video and the battle activity it leads to, where each page pairs
 * two videos of one song and plays them together. openBattle builds MusicBattleActivity with the
 * song's Music, which song takes from the first video of that song's hot list. page then returns
 * the battle pager fragment that is current and has a view, or null while none is ready. Further
 * tests cover the two players looping in step, voting before and after login, the disc and avatar
 * links, a page added to a plain activity, the page's handler being left with no messages once the
 * activity is destroyed, and the empty message for a song with too few videos.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.music.MusicBattleActivity;
import qsbk.app.remix.ui.music.MusicDetailActivity;
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.remix.ui.widget.VideoPlayerView;

/**
 * A video's music disc: a tap opens the music, a long press the battle of the videos made to it.
 */
public class MusicBattleTest extends VideoTestCase {

    /**
     * Returns the song_data of the first video in the song's hot list: the loop returns on its
     * first element, and an empty list fails the test.
     */
    private Music song(String id) throws Exception {
        for (Video video : feeds("/v1/music/videos/hot", "song_id=" + id)) {
            return video.song_data;
        }
        throw new AssertionError("no video of song " + id);
    }

    private MusicBattleActivity openBattle(String songId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicBattleActivity.class)
                .putExtra("music", song(songId));
        MusicBattleActivity activity = Robolectric.buildActivity(MusicBattleActivity.class, intent).setup().get();
        // Idling lets the fragments and first requests started by setup run before the test looks
        // for pages.
        idle(10);
        return activity;
    }

    /** The battle page on screen, once its view is there. */
    private static MusicBattlePagerFragment page(MusicBattleActivity activity) {
        // The battle fragment can hold several pager children at once, so the child whose POSITION
        // argument equals the current item and whose view exists is chosen. Callers poll for it
        // with waitFor.
        Fragment battles = activity.getSupportFragmentManager().findFragmentByTag(MusicBattleFragment.TAG);
        assertNotNull(battles);
        for (Fragment child : battles.getChildFragmentManager().getFragments()) {
            if (child instanceof MusicBattlePagerFragment && child.getView() != null
                    && child.getArguments().getInt(MusicBattlePagerFragment.POSITION) == ((MusicBattleFragment) battles).getCurrentItem()) {
                return (MusicBattlePagerFragment) child;
            }
        }
        return null;
    }

    /**
     * Both players sit in one page layout and are told apart by view id.
     */
    private static VideoPlayerView player(MusicBattlePagerFragment page, int id) {
        return page.getView().findViewById(id);
    }

    @Test
    public void theDiscOfAVideoOpensItsMusicAndALongPressItsBattle() throws Exception {
        List<Video> videos = feeds("/v1/videos/newest", "page=1&count=3");
        // The feed activity reads its list from the temp cached feeds, so the three newest videos
        // are put there before it opens at position 0.
        AppController.getInstance().setTempCachedFeeds(videos);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewestDetailActivity.class)
                .putExtra("url", ApiUrls.NEWEST).putExtra("position", 0).putExtra("page", 2);
        NewestDetailActivity feed = open(NewestDetailActivity.class, intent);
        waitFor(() -> pager(feed).getCurrentFeedFragment() != null && pager(feed).getCurrentFeedFragment().getView() != null);
        // The disc belongs to the current video, so its music is the first video's song_data.
        View disc = pager(feed).getCurrentFeedFragment().getView().findViewById(R.id.iv_disc);

        disc.performClick();
        Intent detail = shadowOf(feed).getNextStartedActivity();
        assertEquals(MusicDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(videos.get(0).song_data.id, ((Music) detail.getSerializableExtra("music")).id);

        // A long press on the same disc starts the battle activity for that song instead of the
        // detail.
        disc.performLongClick();
        Intent battle = shadowOf(feed).getNextStartedActivity();
        assertEquals(MusicBattleActivity.class.getName(), battle.getComponent().getClassName());
        assertEquals(videos.get(0).song_data.id, ((Music) battle.getSerializableExtra("music")).id);
    }

    @Test
    public void twoVideosOfTheSongPlayInStepAndStartOverTogether() throws Exception {
        // the second video runs a second longer than the first
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl(2008)),
                new ShadowMediaPlayer.MediaInfo(VIDEO_DURATION + 1000, 100));
        MusicBattleActivity activity = openBattle("3001");
        waitFor(() -> page(activity) != null);
        MusicBattlePagerFragment page = page(activity);
        // the two most liked videos of the song face each other
        assertEquals("橘子汽水", ((TextView) page.getView().findViewById(R.id.tv_name_1)).getText().toString());
        assertEquals("小鹿同学", ((TextView) page.getView().findViewById(R.id.tv_name_2)).getText().toString());
        assertEquals("夏日晚风 - 橘子汽水", ((TextView) page.getView().findViewById(R.id.tv_disc)).getText().toString());

        VideoPlayerView first = player(page, R.id.video_player_1);
        VideoPlayerView second = player(page, R.id.video_player_2);
        // Both players must be playing before the loop timing is checked, and the progress view is
        // gone by then.
        waitFor(() -> first.isVideoPlaying() && second.isVideoPlaying());
        assertEquals(View.GONE, page.getView().findViewById(R.id.progress_view).getVisibility());

        // the shorter one waits at its end for the other, then both start over together
        waitFor(() -> !first.isVideoPlaying());
        // While the shorter first player waits at its end, the second is still running.
        assertTrue(second.isVideoPlaying());
        waitFor(first::isVideoPlaying);
        assertTrue(second.isVideoPlaying());
        // After both start over, their positions differ by under 300 ms.
        assertTrue(Math.abs(position(first) - position(second)) < 300);
    }

    /** Where the host's player of this view is in its video. */
    private static int position(VideoPlayerView view) throws Exception {
        // mPlayer is private to VideoPlayerView, so it is read by reflection, and renaming that
        // field breaks this helper.
        java.lang.reflect.Field player = VideoPlayerView.class.getDeclaredField("mPlayer");
        player.setAccessible(true);
        return ((android.media.MediaPlayer) player.get(view)).getCurrentPosition();
    }

    @Test
    public void votingNeedsALoginAndCountsOnce() throws Exception {
        MusicBattleActivity activity = openBattle("3002");
        waitFor(() -> page(activity) != null);
        MusicBattlePagerFragment page = page(activity);
        View vote = page.getView().findViewById(R.id.iv_vote_1);

        // Without a login, the tap starts the login activity and leaves the vote unselected.
        vote.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(vote.isSelected());

        // The token from login is used with video() to read video 2005's vote count and voted flag
        // as that user.
        String token = login("13800000006", "abc123");
        int before = video(2005, token).get("vote_count").getAsInt();
        vote.performClick();
        assertTrue(vote.isSelected());
        // The vote request runs in the background, so the count is polled. Checked exceptions from
        // video() are rethrown unchecked because the lambda cannot throw them.
        waitFor(() -> {
            try {
                return video(2005, token).get("vote_count").getAsInt() == before + 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // a second vote is refused by the server and the vote stays, without a message
        ShadowToast.reset();
        // Toasts were cleared just above, so a null latest toast after this tap shows that the
        // refused vote produced no message.
        vote.performClick();
        idle(500);
        assertTrue(vote.isSelected());
        assertNull(ShadowToast.getTextOfLatestToast());
        JsonObject video = video(2005, token);
        assertEquals(before + 1, video.get("vote_count").getAsInt());
        assertTrue(video.get("voted").getAsBoolean());
    }

    @Test
    public void theDiscOpensTheMusicAndAnAvatarItsAuthor() throws Exception {
        MusicBattleActivity activity = openBattle("3002");
        waitFor(() -> page(activity) != null);
        MusicBattlePagerFragment page = page(activity);

        page.getView().findViewById(R.id.iv_disc).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The disc opens the detail for the page's own song, 3002.
        assertEquals("3002", ((Music) detail.getSerializableExtra("music")).id);

        // The second avatar opens the page of the second video's author, user 1002.
        page.getView().findViewById(R.id.iv_avatar_2).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserPageActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(1002, ((User) user.getSerializableExtra("user")).id);
    }

    @Test
    public void aBattlePageShownOnItsOwnPlaysToo() throws Exception {
        List<Video> videos = feeds("/v1/music/videos/hot", "song_id=3001");
        // Built straight from two videos with position 0, outside MusicBattleActivity, to show
        // that the page starts both players by itself once added to any activity.
        MusicBattlePagerFragment page = MusicBattlePagerFragment.newInstance(videos.get(0), videos.get(1), 0);
        // commitNow attaches the page at once, so its view exists before the wait.
        Robolectric.setupActivity(android.support.v4.app.FragmentActivity.class).getSupportFragmentManager()
                .beginTransaction().add(android.R.id.content, page).commitNow();
        waitFor(() -> player(page, R.id.video_player_1).isVideoPlaying() && player(page, R.id.video_player_2).isVideoPlaying());
    }

    @Test
    public void theSlideHintStopsWithThePage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicBattleActivity.class).putExtra("music", song("3001"));
        org.robolectric.android.controller.ActivityController<MusicBattleActivity> battle = Robolectric.buildActivity(MusicBattleActivity.class, intent).setup();
        waitFor(() -> page(battle.get()) != null && player(page(battle.get()), R.id.video_player_1).isVideoPlaying());
        // The page's private handler is taken before teardown, because page() has nothing to find
        // once the activity is destroyed.
        android.os.Handler handler = org.robolectric.util.ReflectionHelpers.getField(page(battle.get()), "mHandler");
        // 3000 ms of idling after destroy would run any delayed hint step, so no message with what
        // 0 left on the handler means the page's pending hint messages did not outlive it.
        battle.pause().stop().destroy();
        idle(3000);
        assertFalse(handler.hasMessages(0));
    }

    @Test
    public void aSongWithOneVideoHasNoBattle() throws Exception {
        // Song 3003 has a single video, so the empty view shows its message and no battle page
        // ever becomes current.
        MusicBattleActivity activity = openBattle("3003");
        View empty = activity.findViewById(R.id.empty);
        waitFor(() -> findByText(empty, "这首音乐的视频还不够PK哦") != null);
        assertNull(page(activity));
    }

}
