package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;

import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AppUtils;

/**
 * One video full screen, opened by AppUtils.toFeed from a message or a notice ("video", possibly
 * only its id; the page loads the rest). A video whose localDispatch is "comment" opens its
 * comments on top at once.
 */
public class VideoDetailActivity extends BaseVideoDetailActivity {
    /** FeedFragment's request code for the comment screen, so the page takes the answer. */
    private static final int REQUEST_CODE_COMMENT = 102;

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
        if (savedInstanceState == null && "comment".equals(video.localDispatch)) {
            AppUtils.toVideoComment(this, video, REQUEST_CODE_COMMENT);
        }
    }
}
