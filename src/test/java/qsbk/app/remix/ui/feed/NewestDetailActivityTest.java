package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.widget.VideoPlayerView;

public class NewestDetailActivityTest extends VideoTestCase {

    @Test
    public void swipesThroughTheHandedOverVideosPlayingTheOneOnScreen() throws Exception {
        List<Video> firstPage = feeds("/v1/videos/newest", "page=1&count=3");
        AppController.getInstance().setTempCachedFeeds(firstPage);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewestDetailActivity.class)
                .putExtra("url", ApiUrls.NEWEST).putExtra("position", 1).putExtra("page", 2)
                .putExtra("last", firstPage.get(2).id);
        NewestDetailActivity activity = open(NewestDetailActivity.class, intent);
        BaseVideoFragment pager = pager(activity);

        waitFor(() -> pager.getCurrentFeedFragment() != null && pager.getCurrentFeedFragment().getView() != null);
        FeedFragment page = pager.getCurrentFeedFragment();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(firstPage.get(1).id, page.getArticle().id);
        assertEquals(firstPage.get(1).content, ((TextView) page.getView().findViewById(R.id.tv_title)).getText().toString());
        VideoPlayerView player = page.getView().findViewById(R.id.video_detail);
        waitFor(player::isVideoPlaying);
    }
}
