package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;

import qsbk.app.remix.model.Video;

/**
 * One video full screen, opened by AppUtils.toFeed from a message or a notice ("video", possibly
 * only its id; the page loads the rest). A video whose localDispatch is "comment" opens its
 * comments on top once the page knows its author.
 */
public class VideoDetailActivity extends BaseVideoDetailActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Video video = (Video) intent.getSerializableExtra("video");
        if (video == null) {
            finish();
            return;
        }
        attachContentFragment(FeedFragment.newInstance(video, 0), "feed");
    }
}
