package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;

/**
 * The video pager opened from the recommend grid, at the tapped video, going on from the grid's
 * page with its location ("lat"/"lon", absent without a fix).
 */
public class RecommendDetailActivity extends BaseVideoDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        attachContentFragment(RecommendVideoDetailFragment.newInstance(intent.getStringExtra("url"),
                intent.getIntExtra("position", 0), intent.getIntExtra("page", 1),
                intent.getStringExtra("lat"), intent.getStringExtra("lon")), "recommend");
    }
}
