/*
 * Drives the song detail screen with Robolectric against the test server. Each test builds the
 * screen from an Intent that carries a Music and a "from" extra, waits for the asynchronous loads,
 * and then checks four things: the header, the hot and new video grids, playback started from the
 * cover, and what the record button does. The grids are read through reflection on the visible
 * MusicDetailVideoFragment's private mItems, so the checks compare video ids in list order rather
 * than rendered rows. The ids, titles and toasts expected here are the test server's answers.
 */
package qsbk.app.remix.ui.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.feed.MusicVideoActivity;
import qsbk.app.remix.util.MediaPaths;

public class MusicDetailActivityTest extends MusicTestCase {

    /**
     * The "from" extra is null when the song was reached from a video and "record" when the
     * recorder asked for a song. The last three tests show that this choice decides what the
     * record button does. setup() takes the activity through create, start, resume and visible in
     * one call.
     */
    private ActivityController<MusicDetailActivity> open(Music music, String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicDetailActivity.class)
                .putExtra("music", music).putExtra("from", from);
        ActivityController<MusicDetailActivity> controller = Robolectric.buildActivity(MusicDetailActivity.class, intent).setup();
        idle(10);
        return controller;
    }

    /** The video grid of the tab on screen. */
    private static RecyclerView grid(MusicDetailActivity activity) {
        // A MusicDetailVideoFragment may be attached for each tab, so isVisible() is what picks
        // the grid currently on screen.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MusicDetailVideoFragment && fragment.isVisible()) {
                return fragment.getView().findViewById(R.id.recyclerview);
            }
        }
        // Throwing here makes a missing grid fail the test with this message instead of a
        // NullPointerException further on.
        throw new AssertionError("no grid on screen");
    }

    private static long videoAt(MusicDetailActivity activity, int position) {
        // The position indexes the fragment's item list, not the adapter. The cast assumes the
        // item at that position is a Video.
        return ((Video) gridItems(activity).get(position)).id;
    }

    private static java.util.List<?> gridItems(MusicDetailActivity activity) {
        try {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MusicDetailVideoFragment && fragment.isVisible()) {
                    // mItems is private, and reading it lets the tests compare ids without
                    // depending on row layouts. Renaming the field turns every grid check into an
                    // AssertionError that wraps NoSuchFieldException.
                    java.lang.reflect.Field items = MusicDetailVideoFragment.class.getDeclaredField("mItems");
                    items.setAccessible(true);
                    return (java.util.List<?>) items.get(fragment);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no grid on screen");
    }

    private static int actionIcon(Activity activity) {
        // Robolectric's drawable shadow records the resource id a drawable was created from.
        // Comparing that id with the play and pause icons shows the button's state.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_music_action)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheSongWithItsHotAndNewVideos() {
        MusicDetailActivity activity = open(music(3001, "夏日晚风", "橘子汽水"), null).get();
        assertEquals("音乐详情", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("夏日晚风", ((TextView) activity.findViewById(R.id.tv_music_name)).getText().toString());
        assertEquals("橘子汽水", ((TextView) activity.findViewById(R.id.tv_music_author)).getText().toString());

        // most liked first
        waitFor(() -> count(grid(activity)) == 3);
        // On the hot tab, video 2004 is first and 2001 is third of the three.
        assertEquals(2004, videoAt(activity, 0));
        assertEquals(2001, videoAt(activity, 2));

        activity.findViewById(R.id.tv_tab_new).performClick();
        // The wait also checks the first id. The hot list already has three items, so a count
        // check alone would pass before the new tab's list arrives.
        idle(100);
        // newest first
        waitFor(() -> count(grid(activity)) == 3 && videoAt(activity, 0) == 2008);
        assertEquals(2001, videoAt(activity, 2));
        // The selected tab is shown by white text.
        assertEquals(activity.getResources().getColor(R.color.white),
                ((TextView) activity.findViewById(R.id.tv_tab_new)).getCurrentTextColor());

        idle(600);
        // Clicking the second row of the new tab opens MusicVideoActivity for a result, with the
        // clicked position, the song id, the tag "new" and, in "last", the id of the final video
        // in the grid (2001).
        row(grid(activity), 1).performClick();
        ShadowActivity.IntentForResult pager = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MusicVideoActivity.class.getName(), pager.intent.getComponent().getClassName());
        assertEquals(MusicDetailVideoFragment.REQUEST_FEED, pager.requestCode);
        assertEquals(1, pager.intent.getIntExtra("position", -1));
        assertEquals("3001", pager.intent.getStringExtra("songId"));
        assertEquals("new", pager.intent.getStringExtra("tag"));
        assertEquals(2001, pager.intent.getLongExtra("last", 0));
        // The three loaded videos reach the pager through AppController's temporary feed cache,
        // not through the intent.
        assertEquals(3, AppController.getInstance().getTempCachedFeeds().size());
    }

    @Test
    public void aSongNoVideoUsesYetSaysSo() {
        MusicDetailActivity activity = open(music(3005, "周末出发", "阿飞爱跳舞"), null).get();
        waitFor(() -> {
            // The empty view is looked up from the root view, so it need not sit inside the grid.
            View empty = grid(activity).getRootView().findViewById(R.id.empty);
            return empty.getVisibility() == View.VISIBLE;
        });
        assertEquals(0, count(grid(activity)));
    }

    @Test
    public void theCoverPlaysAndPausesTheSong() {
        ActivityController<MusicDetailActivity> controller = open(music(3002, "街角节拍", "阿飞爱跳舞"), null);
        MusicDetailActivity activity = controller.get();
        View cover = activity.findViewById(R.id.fl_music_cover);

        cover.performClick();
        // The progress view is already visible right after the click, before playback starts. It
        // hides once the song plays, and the action icon switches to pause.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_view).getVisibility());
        waitFor(MusicTestCase::songPlaying);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_view).getVisibility());
        assertEquals(R.drawable.music_detail_pause_ic, actionIcon(activity));
        // kept where the recorder finds it
        assertTrue(MediaPaths.isLocalMusicExist(songUrl(3002)));

        // Later taps on the cover only toggle between pause and resume, flipping the icon each
        // time.
        cover.performClick();
        assertFalse(songPlaying());
        assertEquals(R.drawable.music_detail_play_ic, actionIcon(activity));
        cover.performClick();
        assertTrue(songPlaying());

        // Pausing the activity also stops the song and resets the icon to play.
        controller.pause();
        assertFalse(songPlaying());
        assertEquals(R.drawable.music_detail_play_ic, actionIcon(activity));
    }

    @Test
    public void chosenForTheRecorderTheSongGoesBack() {
        // With "from" set to "record", the record button hands the song back as a RESULT_OK result
        // and finishes, instead of starting a recording.
        MusicDetailActivity activity = open(music(3002, "街角节拍", "阿飞爱跳舞"), "record").get();
        activity.findViewById(R.id.btn_record).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("3002", ((Music) shadowOf(activity).getResultIntent().getSerializableExtra("music")).id);
    }

    @Test
    public void openedFromAVideoTheSongStartsARecording() {
        // With no "from", the record button starts VideoRecordActivity, named by its class string,
        // with the song, and the detail screen stays open.
        MusicDetailActivity activity = open(music(3001, "夏日晚风", "橘子汽水"), null).get();
        activity.findViewById(R.id.btn_record).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals("qsbk.app.remix.ui.video.VideoRecordActivity", record.getComponent().getClassName());
        assertEquals("3001", ((Music) record.getSerializableExtra("music")).id);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSongThatCanNotBeUsedSaysWhy() {
        MusicDetailActivity activity = open(music(3012, "旧时光", "小鹿同学"), "record").get();
        idle(300);
        activity.findViewById(R.id.btn_record).performClick();
        waitFor(() -> "这首音乐已下架，换一首吧".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // Only the toast follows the click: the screen does not finish and starts no other
        // activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
