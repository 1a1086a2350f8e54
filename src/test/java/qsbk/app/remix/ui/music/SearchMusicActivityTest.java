/*
 * Checks the music search screen. A query typed into the box and submitted with the IME search
 * action fills the list from the server. A tapped result plays in place on the shared player. Its
 * use button starts MusicDetailActivity for a result, which the search screen then returns to its
 * own caller. Blank searches and searches with no match are checked through the toast and the
 * empty view.
 */
package qsbk.app.remix.ui.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.search.SearchMusicActivity;
import qsbk.app.remix.util.MusicPlayerManager;

public class SearchMusicActivityTest extends MusicTestCase {

    /**
     * The query is submitted through onEditorAction with IME_ACTION_SEARCH, the same path the
     * keyboard's search key takes.
     */
    private static void search(SearchMusicActivity activity, String text) {
        EditText box = activity.findViewById(R.id.et_search);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static RecyclerView list(SearchMusicActivity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    private static View row(SearchMusicActivity activity, int position) {
        return row(list(activity), position);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.tv_music_name)).getText().toString();
    }

    @Test
    public void findsSongsBySingerAndHandsThePickedOneBack() {
        ActivityController<SearchMusicActivity> controller = Robolectric.buildActivity(SearchMusicActivity.class).setup();
        SearchMusicActivity activity = controller.get();
        // The query matches by singer: three seeded songs match and come back in this order.
        search(activity, "橘子");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        assertEquals("夏日晚风", name(row(activity, 0)));
        assertEquals("雨后小巷", name(row(activity, 1)));
        assertEquals("Summer Night", name(row(activity, 2)));

        // a result plays where it is
        row(activity, 1).performClick();
        Music playing = MusicPlayerManager.getInstance().getMusic();
        assertEquals("3006", playing.id);
        // The test waits for the whole fetch before using the song.
        waitFor(playing::isCacheCompleted);

        idle(600);
        row(activity, 1).findViewById(R.id.tv_music_use).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MusicDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The detail screen is started with request code 10001, and the from extra is passed
        // through unchanged.
        assertEquals(10001, detail.requestCode);
        assertEquals("record", detail.intent.getStringExtra("from"));

        // leaving the screen stops the song
        controller.pause().stop();
        assertNull(MusicPlayerManager.getInstance().getMusic());
        assertFalse(playing.isPlaying());

        // Feeds the same song back as the detail screen's result. The search screen then finishes
        // and passes the song on with RESULT_OK.
        Intent chosen = new Intent().putExtra("music", (Music) detail.intent.getSerializableExtra("music"));
        shadowOf(activity).receiveResult(detail.intent, Activity.RESULT_OK, chosen);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("3006", ((Music) shadowOf(activity).getResultIntent().getSerializableExtra("music")).id);
    }

    @Test
    public void saysWhenNothingIsFoundAndRefusesABlankSearch() {
        SearchMusicActivity activity = Robolectric.buildActivity(SearchMusicActivity.class).setup().get();
        // A query of only whitespace counts as blank.
        search(activity, "   ");
        assertEquals("请输入要搜索的内容", ShadowToast.getTextOfLatestToast());

        search(activity, "summer");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        // A query with no match, after one that matched, checks that the list is emptied rather
        // than left as it was.
        search(activity, "没有这首歌");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 0);
        idle(300);
        View empty = activity.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertNotNull(findByText(empty, "没有找到相关结果"));
    }
}
