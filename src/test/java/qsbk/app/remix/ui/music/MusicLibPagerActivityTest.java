/*
 * Tests the tabbed library screen: a ViewPager with one song-list page per library under a tab
 * strip. The tab views are the children of the first child of R.id.tabs. A tab's list is reached
 * by asking the pager adapter for the fragment at that position. The tests cover tab titles and
 * songs, switching tabs with the index kept in AppController.mIndexOfMusicLib, an empty library,
 * forwarding a search result, and display from cache while the test server is stopped.
 */
package qsbk.app.remix.ui.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.search.SearchMusicActivity;

public class MusicLibPagerActivityTest extends MusicTestCase {

    private MusicLibPagerActivity open() {
        MusicLibPagerActivity activity = Robolectric.buildActivity(MusicLibPagerActivity.class).setup().get();
        idle(10);
        return activity;
    }

    private static ViewPager pager(Activity activity) {
        return activity.findViewById(R.id.pager);
    }

    private static ViewGroup tabs(Activity activity) {
        // The tab strip wraps its tab views in one inner ViewGroup, so child i of that group is
        // tab i.
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
    }

    /** The song list of the tab at this position. */
    private static RecyclerView page(MusicLibPagerActivity activity, int position) {
        // Asking the adapter for a position returns that page's fragment. The assertion fails
        // early if its view has not been created yet.
        Fragment page = (Fragment) pager(activity).getAdapter().instantiateItem(pager(activity), position);
        assertNotNull(page.getView());
        return page.getView().findViewById(R.id.recyclerview);
    }

    @Test
    public void showsOneTabPerLibraryWithItsSongs() {
        MusicLibPagerActivity activity = open();
        waitFor(() -> tabs(activity).getChildCount() == 4);
        assertEquals("音乐库", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("热门", ((TextView) tabs(activity).getChildAt(0)).getText().toString());
        assertEquals("轻快", ((TextView) tabs(activity).getChildAt(1)).getText().toString());
        // the first library's first page of songs
        waitFor(() -> count(page(activity, 0)) == 10);
        // The first song of the first library is "街角节拍".
        assertEquals("街角节拍", text(row(page(activity, 0), 0), R.id.tv_music_name));

        tabs(activity).getChildAt(1).performClick();
        idle(500);
        // Clicking a tab moves the pager to that page.
        assertEquals(1, pager(activity).getCurrentItem());
        waitFor(() -> count(page(activity, 1)) == 4);
        // The second library, "轻快", has four songs; "周末出发" is second.
        assertEquals("周末出发", text(row(page(activity, 1), 1), R.id.tv_music_name));
        // the tab is kept for the next time the library opens
        assertEquals(1, AppController.getInstance().mIndexOfMusicLib);
    }

    @Test
    public void anEmptyLibrarySaysSo() {
        MusicLibPagerActivity activity = open();
        waitFor(() -> tabs(activity).getChildCount() == 4);
        // The fourth tab, index 3, is the empty library.
        tabs(activity).getChildAt(3).performClick();
        idle(500);
        waitFor(() -> {
            // The fragment is fetched inside the poll without page()'s assertion, because its view
            // may not exist yet on early polls.
            Fragment page = (Fragment) pager(activity).getAdapter().instantiateItem(pager(activity), 3);
            return page.getView() != null && findByText(page.getView(), "这里什么都没有") != null;
        });
        assertEquals(0, count(page(activity, 3)));
    }

    @Test
    public void aSongFoundBySearchOrChosenOnItsPageGoesBackToTheCaller() {
        MusicLibPagerActivity activity = open();
        activity.findViewById(R.id.iv_search).performClick();
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchMusicActivity.class.getName(), search.intent.getComponent().getClassName());
        assertEquals(MusicLibPagerActivity.REQUEST_SEARCH_MUSIC, search.requestCode);

        Intent chosen = new Intent().putExtra("music", music(3005, "周末出发", "阿飞爱跳舞"));
        // A cancelled search with no data leaves the screen open. Only RESULT_OK finishes it and
        // passes the chosen song back.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, chosen);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("3005", ((Music) shadowOf(activity).getResultIntent().getSerializableExtra("music")).id);
    }

    @Test
    public void theTabsAndSongsSeenLastShowWhileOffline() {
        MusicLibPagerActivity online = open();
        waitFor(() -> tabs(online).getChildCount() == 4);
        waitFor(() -> count(page(online, 0)) == 10);
        online.finish();
        // mIndexOfMusicLib lives in the AppController singleton. Setting it to 0 makes the offline
        // screen open on the first tab whatever earlier code left there.
        AppController.getInstance().mIndexOfMusicLib = 0;

        mServer.stop();
        MusicLibPagerActivity offline = open();
        // The four tabs are present without waiting, so they come from the cache and not from the
        // stopped server.
        assertEquals(4, tabs(offline).getChildCount());
        waitFor(() -> count(page(offline, 0)) == 10);
        // The cached first tab still lists "夏日晚风" second.
        assertEquals("夏日晚风", text(row(page(offline, 0), 1), R.id.tv_music_name));
    }
}
