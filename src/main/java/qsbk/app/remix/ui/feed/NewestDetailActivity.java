package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;

/**
 * The video pager opened from the newest grid or the follow grid ("url" says which feed), at the
 * tapped video ("position"), going on from the grid's "page" and "last" cursor.
 */
public class NewestDetailActivity extends BaseVideoDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        attachContentFragment(NewestDetailFragment.newInstance(intent.getStringExtra("url"),
                intent.getIntExtra("position", 0), intent.getIntExtra("page", 1),
                intent.getLongExtra("last", 0)), "newest");
    }
}
