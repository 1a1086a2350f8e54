/*
 * Drives the music list screen through Robolectric against the local API server from
 * MusicTestCase. It opens the screen for a library id, waits for pages of rows, scrolls to the end
 * to ask for more, and taps rows to check the shared MusicPlayerManager. The tests read the
 * screen's private isLoading and mMusicLib fields by reflection, so renaming those fields breaks
 * these tests at run time, not at compile time. Each test builds its own activity, and the base
 * class releases the player after every test.
 */
package qsbk.app.remix.ui.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import apiserver.ApiServer;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.util.MediaPaths;
import qsbk.app.remix.util.MusicPlayerManager;

public class MusicListActivityTest extends MusicTestCase {

    /**
     * Builds the launch intent the screen reads: a MusicLib extra under musicLib with only id and
     * name set, plus from=record. The id picks the library the server answers with. Library 1 has
     * a first page of ten rows and a second of two, and libraries 2 and 3 have four rows each.
     */
    private static Intent intent(String libId, String name) {
        MusicLib lib = new MusicLib();
        lib.id = libId;
        lib.name = name;
        return new Intent(RuntimeEnvironment.getApplication(), MusicListActivity.class)
                .putExtra("musicLib", lib).putExtra("from", "record");
    }

    /** Whether a page is being asked for. */
    private static boolean loading(MusicListActivity activity) {
        // A missing field becomes an AssertionError, so a renamed field shows up as a test failure
        // that names the cause.
        try {
            java.lang.reflect.Field field = MusicListActivity.class.getDeclaredField("isLoading");
            field.setAccessible(true);
            return field.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static RecyclerView list(MusicListActivity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    @Test
    public void loadsTheNextPageAtTheEndOfTheList() {
        MusicListActivity activity = Robolectric.buildActivity(MusicListActivity.class, intent("1", "热门")).setup().get();
        // The first page of library 1 holds ten rows. The idle lets the list lay out before the
        // scroll, so the end-of-list check sees real positions.
        waitFor(() -> count(list(activity)) == 10);
        idle(300);

        // Scrolling far past the bottom asks for the next page. Page 2 adds two rows, so the count
        // becomes 12 and the last row is at index 11.
        list(activity).scrollBy(0, 5000);
        waitFor(() -> count(list(activity)) == 12);
        assertEquals("旧时光", text(row(list(activity), 11), R.id.tv_music_name));
        // nothing after the last page
        list(activity).scrollBy(0, 5000);
        // A fixed wait is used rather than waiting for a count, because the expected outcome is
        // that nothing changes.
        idle(500);
        assertEquals(12, count(list(activity)));
    }

    @Test
    public void aPageThatFailedIsAskedForAgain() {
        MusicListActivity activity = Robolectric.buildActivity(MusicListActivity.class, intent("1", "热门")).setup().get();
        waitFor(() -> count(list(activity)) == 10);
        idle(300);
        // The port is kept so the server can be restarted on the same address the screen already
        // uses.
        int port = mServer.getPort();
        mServer.stop();
        list(activity).scrollBy(0, 5000);
        // After the failed request the loading flag drops back and the rows stay at the first ten.
        waitFor(() -> !loading(activity));
        assertEquals(10, count(list(activity)));

        mServer = ApiServer.start(port);
        // Scrolling up a little and then down again makes the list reach its end afresh, and that
        // is what asks for the page again.
        list(activity).scrollBy(0, -300);
        list(activity).scrollBy(0, 5000);
        // page 2 again, not page 3
        waitFor(() -> count(list(activity)) == 12);
        // Index 10 is the first row of page 2, so this title shows the failure did not advance the
        // page number.
        assertEquals("Summer Night", text(row(list(activity), 10), R.id.tv_music_name));
    }

    @Test
    public void aRefreshThatFindsTheLibraryEmptyClearsTheRows() throws Exception {
        MusicListActivity activity = Robolectric.buildActivity(MusicListActivity.class, intent("2", "轻快")).setup().get();
        waitFor(() -> count(list(activity)) == 4);
        // the library is emptied meanwhile: the refresh asks for the empty one
        java.lang.reflect.Field lib = MusicListActivity.class.getDeclaredField("mMusicLib");
        lib.setAccessible(true);
        ((MusicLib) lib.get(activity)).id = "4";
        activity.onTabClick();
        answered();
        // getChildCount counts laid-out views, so zero means the four old rows were removed from
        // the screen, not only from the adapter.
        assertEquals(0, list(activity).getChildCount());
    }

    @Test
    public void withoutALibraryTheScreenCloses() {
        // Only create() runs: with no musicLib extra, the screen finishes itself during onCreate.
        MusicListActivity activity = Robolectric.buildActivity(MusicListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MusicListActivity.class)).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapPlaysTheSongOnceFetchedAndAnotherPausesIt() {
        ActivityController<MusicListActivity> controller = Robolectric.buildActivity(MusicListActivity.class, intent("3", "抒情")).setup();
        MusicListActivity activity = controller.get();
        waitFor(() -> count(list(activity)) == 4);
        View row = row(list(activity), 0);
        assertEquals("夏日晚风", text(row, R.id.tv_music_name));
        String url = songUrl(3001);
        // The cache path is derived from the song url. It must not exist yet, so the test can
        // watch the fetch fill it.
        assertFalse(new File(MediaPaths.getCacheMusicFilePath(url)).exists());

        // The first tap sets the song on the shared player and marks it playing at once, before
        // the file has arrived.
        row.performClick();
        Music song = MusicPlayerManager.getInstance().getMusic();
        assertEquals("3001", song.id);
        assertTrue(song.isPlaying());
        // fetched whole, then playing from the cache, with a copy kept for recording
        waitFor(song::isCacheCompleted);
        waitFor(MusicTestCase::songPlaying);
        assertTrue(new File(MediaPaths.getCacheMusicFilePath(url)).length() > 0);
        assertTrue(MediaPaths.isLocalMusicExist(url));
        row = row(list(activity), 0);
        // The row view is looked up again after each change, because the adapter may bind a
        // different view to position 0.
        assertEquals(View.GONE, row.findViewById(R.id.progress_view).getVisibility());
        assertEquals(R.drawable.music_detail_pause_ic, shadowOf(((ImageView) row.findViewById(R.id.iv_music_action)).getDrawable()).getCreatedFromResId());

        // A second tap on the same row pauses the song, and a third tap resumes it.
        row.performClick();
        assertTrue(song.isPause());
        assertFalse(songPlaying());
        row = row(list(activity), 0);
        assertEquals(R.drawable.music_detail_play_ic, shadowOf(((ImageView) row.findViewById(R.id.iv_music_action)).getDrawable()).getCreatedFromResId());
        row.performClick();
        assertTrue(song.isPlaying());
        assertTrue(songPlaying());

        // another song takes over and the first one is reset
        row(list(activity), 1).performClick();
        assertEquals("3006", MusicPlayerManager.getInstance().getMusic().id);
        assertFalse(song.isPlaying());
        assertFalse(song.isCacheCompleted());

        // leaving the screen pauses the song
        Music second = MusicPlayerManager.getInstance().getMusic();
        waitFor(MusicTestCase::songPlaying);
        // Pausing the activity pauses the current song but leaves it set on the player. The search
        // screen instead clears the song when it stops.
        controller.pause();
        assertTrue(second.isPause());
        assertFalse(songPlaying());
    }
}
