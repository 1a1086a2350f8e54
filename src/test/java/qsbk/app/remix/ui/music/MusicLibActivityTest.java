/*
 * Tests the music library screen, a grid whose first row holds a banner pager and whose next four
 * rows are libraries, loaded from the test server and cached under "music_lib_cache". One test
 * carries a chosen song back through three screens opened for results: library, then song list,
 * then detail. Robolectric only records started activities, so the test builds each next screen
 * from the recorded intent and feeds every result back with receiveResult. The other tests check
 * banner targets, that a refresh after paging rewrites the cache with the first page, and what is
 * shown offline from the cache.
 */
package qsbk.app.remix.ui.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.MusicLib;

public class MusicLibActivityTest extends MusicTestCase {

    private static RecyclerView grid(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    /**
     * No extras are set here, yet the list this screen opens carries from=record, so the library
     * adds that extra itself.
     */
    private MusicLibActivity open() {
        // the recorder opens the library for a result
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicLibActivity.class);
        MusicLibActivity activity = Robolectric.buildActivity(MusicLibActivity.class, intent).setup().get();
        idle(10);
        return activity;
    }

    @Test
    public void aSongPickedInALibraryGoesBackToTheRecorder() {
        MusicLibActivity library = open();
        // the banner row, then the four libraries
        waitFor(() -> count(grid(library)) == 5);
        // Row 0 is identified by its pager child. Library names are read from tv_name in rows 1 to
        // 4.
        assertNotNull(row(grid(library), 0).findViewById(R.id.pager));
        assertEquals("热门", text(row(grid(library), 1), R.id.tv_name));
        assertEquals("新歌", text(row(grid(library), 4), R.id.tv_name));

        // Row 2 is the second library, whose id is "2".
        row(grid(library), 2).performClick();
        ShadowActivity.IntentForResult listStart = shadowOf(library).getNextStartedActivityForResult();
        assertEquals(MusicListActivity.class.getName(), listStart.intent.getComponent().getClassName());
        assertEquals(MusicLibActivity.REQUEST_CODE_CHOOSE_MUSIC, listStart.requestCode);
        MusicLib lib = (MusicLib) listStart.intent.getSerializableExtra("musicLib");
        assertEquals("2", lib.id);
        assertEquals("record", listStart.intent.getStringExtra("from"));

        // The list is built from the recorded intent, so it sees exactly the extras the library
        // sent.
        MusicListActivity list = Robolectric.buildActivity(MusicListActivity.class, listStart.intent).setup().get();
        waitFor(() -> count(grid(list)) == 4);
        assertEquals("轻快", text(list.getWindow().getDecorView(), R.id.tv_title));
        View first = row(grid(list), 0);
        assertEquals("街角节拍", text(first, R.id.tv_music_name));
        assertEquals("阿飞爱跳舞", text(first, R.id.tv_music_author));

        idle(600);
        // A row's "use" button opens the detail screen for a result with request code 10001 and
        // passes "from" on.
        first.findViewById(R.id.tv_music_use).performClick();
        ShadowActivity.IntentForResult detailStart = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(MusicDetailActivity.class.getName(), detailStart.intent.getComponent().getClassName());
        assertEquals(10001, detailStart.requestCode);
        assertEquals("record", detailStart.intent.getStringExtra("from"));

        MusicDetailActivity detail = Robolectric.buildActivity(MusicDetailActivity.class, detailStart.intent).setup().get();
        detail.findViewById(R.id.btn_record).performClick();
        // With from=record, the detail screen's record button finishes it with the chosen song as
        // the result.
        waitFor(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        Intent chosen = shadowOf(detail).getResultIntent();
        assertEquals("3002", ((Music) chosen.getSerializableExtra("music")).id);

        // each screen hands the song on to the one that opened it
        shadowOf(list).receiveResult(detailStart.intent, Activity.RESULT_OK, chosen);
        // The list finishes as soon as it receives RESULT_OK from the detail screen.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The library is given the list's own result intent, so the check below proves song 3002
        // survives both hops.
        shadowOf(library).receiveResult(listStart.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertTrue(library.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        assertEquals("3002", ((Music) shadowOf(library).getResultIntent().getSerializableExtra("music")).id);
    }

    @Test
    public void bannersOpenASongListOrAWebPage() {
        MusicLibActivity library = open();
        waitFor(() -> count(grid(library)) == 5);
        ViewPager banners = row(grid(library), 0).findViewById(R.id.pager);
        // There are two banners: one opens a song list, the other opens a web page.
        assertEquals(2, banners.getAdapter().getCount());

        // ViewPager children are not ordered by page. The test relies on the last child being the
        // banner that opens library 2, "夏日轻快歌单".
        banners.getChildAt(banners.getChildCount() - 1).performClick();
        Intent first = shadowOf(library).getNextStartedActivity();
        assertEquals(MusicListActivity.class.getName(), first.getComponent().getClassName());
        MusicLib lib = (MusicLib) first.getSerializableExtra("musicLib");
        assertEquals("2", lib.id);
        assertEquals("夏日轻快歌单", lib.name);

        // Jumping to page 1 without animation, then idling, leaves the pager scrolled to that
        // page.
        banners.setCurrentItem(1, false);
        idle(100);
        View page = null;
        for (int i = 0; i < banners.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset.
            // Child order cannot be used to find it.
            if (banners.getChildAt(i).getLeft() == banners.getScrollX()) {
                page = banners.getChildAt(i);
            }
        }
        assertNotNull(page);
        page.performClick();
        Intent web = shadowOf(library).getNextStartedActivity();
        assertEquals("qsbk.app.core.web.ui.WebActivity", web.getComponent().getClassName());
        // The web link is resolved against the test server's base URL.
        assertEquals(mServer.getUrl() + "/static/music_event.html", web.getStringExtra("link"));
        assertEquals("音乐挑战赛", web.getStringExtra("title"));
    }

    @Test
    public void aRefreshAfterPagingReloadsTheFirstPage() throws Exception {
        MusicLibActivity library = open();
        waitFor(() -> count(grid(library)) == 5);
        MusicLibFragment fragment = (MusicLibFragment) library.getSupportFragmentManager().findFragmentById(R.id.container);
        // the libraries fit on the screen: a lifted finger asks for the next page, which is empty
        grid(library).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        answered();
        // Blanking the cache first means the check below only passes if the tab click itself wrote
        // a fresh first page containing "lib_list".
        AppController.getInstance().saveToACache("music_lib_cache", "");
        // A tab click after paging must reload page one, even though the empty next-page request
        // has already moved the paging on.
        fragment.onTabClick();
        answered();
        assertTrue(AppController.getInstance().getACache().getAsString("music_lib_cache").contains("lib_list"));

        // a finger lifted while a pull's banners load waits for the pull's first page
        AppController.getInstance().saveToACache("music_lib_cache", "");
        // SwipeRefreshLayout keeps its listener in private mListener. Calling onRefresh on it
        // starts a pull without simulating the drag gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(library.findViewById(R.id.refresher))).onRefresh();
        // This lifted finger would ask for a next page while the pull is still loading. The cache
        // check shows the pull's first page is still written.
        grid(library).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        answered();
        assertTrue(AppController.getInstance().getACache().getAsString("music_lib_cache").contains("lib_list"));
    }

    @Test
    public void theLibrarySeenLastShowsWhileOffline() {
        // The first, online open fills the cache that the offline open reads.
        MusicLibActivity online = open();
        waitFor(() -> count(grid(online)) == 5);
        online.finish();

        // Once the server stops, every request from the second screen fails.
        mServer.stop();
        MusicLibActivity offline = open();
        // cached banners and libraries, and the failed refresh stops its spinner
        assertEquals(5, count(grid(offline)));
        // Row 3 is the third library, restored from the cache.
        assertEquals("抒情", text(row(grid(offline), 3), R.id.tv_name));
        waitFor(() -> !((android.support.v4.widget.SwipeRefreshLayout) offline.findViewById(R.id.refresher)).isRefreshing());
        // The row count is checked again after the spinner stops, showing the failed refresh
        // leaves the cached rows in place.
        assertEquals(5, count(grid(offline)));
    }
}
