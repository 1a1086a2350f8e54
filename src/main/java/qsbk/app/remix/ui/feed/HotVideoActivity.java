package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;

/**
 * The hot video pager: opened from a grid at the tapped video ("position", the grid's list handed
 * over as AppController's temp feeds), or, without a position, from the top of the hot feed.
 */
public class HotVideoActivity extends BaseVideoDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        HotFragment fragment = intent.hasExtra("position")
                ? HotFragment.newInstance(intent.getIntExtra("position", 0)) : HotFragment.newInstance();
        attachContentFragment(fragment, HotFragment.TAG_HOT);
    }
}
