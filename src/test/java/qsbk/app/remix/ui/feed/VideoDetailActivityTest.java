/*
 * Opens VideoDetailActivity with a Video built from an id only and checks that the page fills the
 * video in from the server. When localDispatch is "comment", the activity also starts
 * CommentActivity for result. That screen is then built from the captured intent to show a seeded
 * comment.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.CommentActivity;

public class VideoDetailActivityTest extends VideoTestCase {

    private static Intent intent(Video video) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("video", video);
    }

    @Test
    public void aCommentNoticeOpensTheVideoWithItsCommentsOnTop() {
        Video video = Video.newInstance(2001);
        // This field is the only difference between the two tests. Without it, no activity is
        // started.
        video.localDispatch = "comment";
        VideoDetailActivity activity = open(VideoDetailActivity.class, intent(video));
        FeedFragment page = (FeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The page starts with only the id, so a match on the content shows the detail came from
        // the server.
        waitFor(() -> "今天的晚霞太好看了".equals(page.getArticle().content));
        Intent comments = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(2001, ((Video) comments.getSerializableExtra("article")).id);
        // Building CommentActivity from the captured intent checks that it carries enough to load
        // comments. answered() lets the comment request complete.
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, comments).setup().get();
        answered();
        assertFalse(screen.isFinishing());
        assertNotNull(findByText(screen.findViewById(R.id.recyclerview), "这个晚霞的颜色绝了"));
    }

    @Test
    public void aVideoNoticeOpensJustTheVideo() {
        VideoDetailActivity activity = open(VideoDetailActivity.class, intent(Video.newInstance(2002)));
        // Checked right after open, before the detail has loaded.
        assertNull(shadowOf(activity).getNextStartedActivity());
        FeedFragment page = (FeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> page.getArticle().author != null && page.getArticle().author.id == 1002);
    }
}
