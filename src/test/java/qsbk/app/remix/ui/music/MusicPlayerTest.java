/*
 * Exercises MusicPlayerManager on its own, with no screen. play() sets a song and a listener that
 * records progress, completion and item-changed calls as strings in mEvents. When progress reaches
 * the total, the listener marks the song fully cached and saves it locally. The tests then check
 * those events and the song's flags for a file that cannot be fetched, a song already saved, and a
 * pause given before the fetch ends.
 */
package qsbk.app.remix.ui.music;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import qsbk.app.remix.model.Music;
import qsbk.app.remix.util.MediaPaths;
import qsbk.app.remix.util.MusicPlayerManager;

/**
 * The song player the music screens share: fetch into the cache, then play; what happens when
 * fetching fails, when the song is already kept, and when it is paused before it is there.
 */
public class MusicPlayerTest extends MusicTestCase {
    /**
     * Holds listener calls in order, as strings such as "progress 1644/1644". A test that plays
     * twice clears it by hand between plays.
     */
    private final List<String> mEvents = new ArrayList<>();

    private void play(final Music music) {
        MusicPlayerManager manager = MusicPlayerManager.getInstance();
        manager.setMusic(music);
        manager.setOnProgressUpdateListener(new MusicPlayerManager.PlayerListener() {
            @Override
            public void onProgressUpdate(int currentPosition, int totalDuration) {
                mEvents.add("progress " + currentPosition + "/" + totalDuration);
                // When the position reaches the total, the song is marked fetched whole and saved
                // locally. That saved copy is what lets a later play start without the server.
                if (currentPosition >= totalDuration) {
                    music.setCacheCompleted(true);
                    music.saveToLocal();
                }
            }

            @Override
            public void onCompletion() {
                mEvents.add("completion");
            }

            @Override
            public void onNotifyItemChanged() {
                mEvents.add("changed");
            }
        });
    }

    @Test
    public void aSongThatCanNotBeFetchedStopsWithAMessage() {
        Music music = music(3001, "夏日晚风", "橘子汽水");
        // 9999 is outside the seeded range 3001 to 3012, so no file exists and the fetch fails.
        music.song_url = mServer.getUrl() + "/files/music/9999.wav";
        play(music);
        waitFor(() -> mEvents.contains("changed"));
        assertEquals("音乐加载失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertFalse(music.isPlaying());
        // On failure the player drops the song entirely and saves nothing locally.
        assertNull(MusicPlayerManager.getInstance().getMusic());
        assertFalse(MediaPaths.isLocalMusicExist(music.song_url));
    }

    @Test
    public void aSongKeptOnThePhonePlaysWithoutTheServer() {
        Music first = music(3003, "晨跑", "夜跑的猫");
        play(first);
        waitFor(MusicTestCase::songPlaying);
        assertTrue(mEvents.contains("progress 1644/1644"));
        // a whole turn of the song, then it goes round again
        idle(SONG_DURATION + 100);
        assertTrue(mEvents.contains("completion"));
        assertTrue(songPlaying());
        MusicPlayerManager.getInstance().stop();

        // With the server stopped, only the copy saved during the first play can make the second
        // play start.
        mServer.stop();
        mEvents.clear();
        Music again = music(3003, "晨跑", "夜跑的猫");
        play(again);
        waitFor(MusicTestCase::songPlaying);
        assertTrue(again.isCacheCompleted());
    }

    @Test
    public void aSongPausedBeforeItIsFetchedWaitsToBePlayed() {
        Music music = music(3004, "海边的风", "小鹿同学");
        play(music);
        // The pause comes right after the song is set, while the fetch is still running. The fetch
        // still completes, but playback must not start on its own.
        MusicPlayerManager.getInstance().pause();
        waitFor(music::isCacheCompleted);
        idle(300);
        assertFalse(songPlaying());
        assertTrue(music.isPause());

        MusicPlayerManager.getInstance().play();
        waitFor(MusicTestCase::songPlaying);
        assertTrue(music.isPlaying());
    }
}
