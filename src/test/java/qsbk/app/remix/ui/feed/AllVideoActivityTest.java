/*
 * Checks the all-videos screen, a pager with a recommended tab at index 0 and a newest tab at
 * index 1, against the seeded feed data. The open helper starts the activity with an optional from
 * extra and lays out the window so that list rows exist to click. The tests check which tab each
 * entry point loads and what a row click passes to its detail pager. They also check how a
 * deletion result from that pager reaches the list, and that recreating the screen does not stack
 * a second pager fragment.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;

public class AllVideoActivityTest extends HomeTestCase {

    private AllVideoActivity open(String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllVideoActivity.class);
        if (from != null) {
            intent.putExtra("from", from);
        }
        AllVideoActivity activity = Robolectric.buildActivity(AllVideoActivity.class, intent).setup().get();
        // Without a layout pass the RecyclerView has no child rows for row() to return.
        layout(activity.getWindow().getDecorView());
        return activity;
    }

    private static AllVideoFragment pager(AllVideoActivity activity) {
        // The pager fragment is found by the tag it was added under.
        return (AllVideoFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_all_video");
    }

    @Test
    public void afterPublishingItOpensOnTheNewestVideos() {
        AllVideoActivity activity = open("publish");
        NewestFragment newest = (NewestFragment) pager(activity).getFragmentFromViewPagerAdapter(1);
        // Waits for both the ten items and the end of loading, so the asserts see a finished page
        // and not a partial one.
        waitFor(() -> newest.mItems.size() == 10 && !newest.isLoading);
        assertEquals(2008, newest.mItems.get(0).id);
        assertEquals(2112, newest.mItems.get(9).id);
        assertEquals("最新", SharedPrefs.instance().getString("newest_title", null));
        // The newest id loaded is also stored as a long parameter on the controller.
        assertEquals(2112, AppController.getInstance().getLongValueParam("newest"));

        // Laid out again because the ten rows arrived after the first layout.
        layout(activity.getWindow().getDecorView());
        row(list(newest), 3).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NewestDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The detail is started for a result, so its changes can come back to this list; position
        // 3 is the clicked row.
        assertEquals(1004, detail.requestCode);
        assertEquals(ApiUrls.NEWEST, detail.intent.getStringExtra("url"));
        assertEquals(3, detail.intent.getIntExtra("position", -1));
        assertEquals(2, detail.intent.getIntExtra("page", -1));

        // The detail deleted a video: the result comes back through the activity and the pager.
        shadowOf(activity).receiveResult(detail.intent, 1005, new Intent().putExtra("deleteArticle", Video.newInstance(2005)));
        // 1005 is the result code. A new instance built from id 2005 is enough for the list to
        // find and drop its entry, leaving 9 of the 10.
        assertEquals(9, newest.mItems.size());
        assertFalse(newest.mItems.contains(Video.newInstance(2005)));
    }

    @Test
    public void otherwiseItOpensOnTheRecommendedVideos() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AllVideoActivity activity = open(null);
        RecommendVideoFragment recommend = (RecommendVideoFragment) pager(activity).getFragmentFromViewPagerAdapter(0);
        waitFor(() -> recommend.mItems.size() == 14 && !recommend.isLoading);
        assertEquals(2005, recommend.mItems.get(0).id);
        // Every loaded item carries the recommended-video flag.
        for (Video video : recommend.mItems) {
            assertTrue(video.recommend_video);
        }
        assertNotNull(findByText(pager(activity).getView(), activity.getString(R.string.recommend)));

        layout(activity.getWindow().getDecorView());
        row(list(recommend), 0).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecommendDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(ApiUrls.VIDEO_RECOMMEND, detail.intent.getStringExtra("url"));
        assertEquals(0, detail.intent.getIntExtra("position", -1));
    }

    @Test
    public void aRecreatedScreenHasOnePager() {
        // setup followed by recreate runs a full destroy and re-create cycle, so a restored
        // fragment plus a freshly added one would count as two.
        AllVideoActivity activity = Robolectric.buildActivity(AllVideoActivity.class).setup().recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void theBackButtonCloses() {
        AllVideoActivity activity = open(null);
        activity.findViewById(R.id.ibt_back).performClick();
        // The back button finishes the activity rather than only navigating inside the pager.
        assertTrue(activity.isFinishing());
    }
}
