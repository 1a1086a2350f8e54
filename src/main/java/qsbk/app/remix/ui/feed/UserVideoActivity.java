package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;

/**
 * The video pager of one user's videos, opened from the user page.
 */
public class UserVideoActivity extends BaseVideoDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        attachContentFragment(UserVideoFragment.newInstance(intent.getLongExtra("userId", 0),
                intent.getIntExtra("position", 0), intent.getIntExtra("page", 1)), "user_video");
    }
}
