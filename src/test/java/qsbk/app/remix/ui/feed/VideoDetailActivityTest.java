package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;

public class VideoDetailActivityTest extends VideoTestCase {

    private static Intent intent(Video video) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("video", video);
    }

    @Test
    public void aCommentNoticeOpensTheVideoWithItsCommentsOnTop() {
        Video video = Video.newInstance(2001);
        video.localDispatch = "comment";
        VideoDetailActivity activity = open(VideoDetailActivity.class, intent(video));
        ShadowActivity.IntentForResult comments = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("qsbk.app.remix.ui.CommentActivity", comments.intent.getComponent().getClassName());
        assertEquals(2001, ((Video) comments.intent.getSerializableExtra("article")).id);

        FeedFragment page = (FeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> "今天的晚霞太好看了".equals(page.getArticle().content));
    }

    @Test
    public void aVideoNoticeOpensJustTheVideo() {
        VideoDetailActivity activity = open(VideoDetailActivity.class, intent(Video.newInstance(2002)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        FeedFragment page = (FeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> page.getArticle().author != null && page.getArticle().author.id == 1002);
    }
}
