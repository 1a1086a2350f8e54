/*
 * Base class for the music tests. Before each test it registers every seeded song's cache path and
 * local path with Robolectric's shadow media player, so that MediaPlayer can prepare them. After
 * each test it releases the shared MusicPlayerManager, so one test's song does not carry into the
 * next. It also provides helpers that build a Music the way the lists would, read the player's
 * real playing state, and find rows in a RecyclerView.
 */
package qsbk.app.remix.ui.music;

import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import qsbk.app.remix.AppTestCase;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.util.MediaPaths;
import qsbk.app.remix.util.MusicPlayerManager;

/**
 * The music screens against the API stand-in. The host plays the seeded songs (3001 to 3012) from
 * where the app keeps them once fetched, each SONG_DURATION long.
 */
public abstract class MusicTestCase extends AppTestCase {
    /**
     * Length of each seeded song in the shadow player, in milliseconds. Tests idle past it to see
     * a song come round again.
     */
    static final int SONG_DURATION = 2000;

    @Before
    public void prepareHost() throws Exception {
        // Clears media info left by earlier tests before registering again.
        ShadowMediaPlayer.resetStaticState();
        for (int id = 3001; id <= 3012; id++) {
            String url = songUrl(id);
            // Both paths get the same info: 2000 ms long, with a 50 ms preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(SONG_DURATION, 50);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MediaPaths.getCacheMusicFilePath(url)), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MediaPaths.getLocalMusicFilePath(url)), info);
        }
    }

    @After
    public void releasePlayer() {
        MusicPlayerManager.getInstance().release();
    }

    /** Whether the song player is playing, as the host's player has it. */
    static boolean songPlaying() {
        try {
            java.lang.reflect.Field field = MusicPlayerManager.class.getDeclaredField("mPlayer");
            field.setAccessible(true);
            // Reads the manager's private MediaPlayer, so tests check the shadow player's state
            // and not only the Music flags. A null player, before anything has played, counts as
            // not playing.
            android.media.MediaPlayer player = (android.media.MediaPlayer) field.get(MusicPlayerManager.getInstance());
            return player != null && player.isPlaying();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    String songUrl(int id) {
        return mServer.getUrl() + "/files/music/" + id + ".wav";
    }

    /** A seeded song as the lists hand one over. */
    Music music(int id, String name, String author) {
        Music music = new Music();
        music.id = String.valueOf(id);
        music.name = name;
        music.author = author;
        music.song_url = songUrl(id);
        music.album_pic = mServer.getUrl() + "/files/cover/2004.png";
        return music;
    }

    static int count(RecyclerView list) {
        // A list with no adapter yet counts as zero rows, so waitFor can poll before the first
        // page is bound.
        return list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    /** The row at this adapter position, scrolled onto the screen. */
    static View row(RecyclerView list, int position) {
        // The idle lets pending layout run. If the position is off screen, the list scrolls to it
        // and lays out again before the helper fails.
        idle(100);
        View row = list.getLayoutManager().findViewByPosition(position);
        if (row == null) {
            list.scrollToPosition(position);
            idle(100);
            row = list.getLayoutManager().findViewByPosition(position);
        }
        assertNotNull("no row " + position, row);
        return row;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

}
