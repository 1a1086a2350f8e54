package qsbk.app.remix.ui.feed;

import android.content.Intent;
import android.os.Bundle;

/**
 * The video pager of one music's hot or new videos, opened from the music detail grid.
 */
public class MusicVideoActivity extends BaseVideoDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        attachContentFragment(MusicVideoFragment.newInstance(intent.getIntExtra("position", 0),
                intent.getIntExtra("page", 1), intent.getLongExtra("last", 0),
                intent.getStringExtra("songId"), intent.getStringExtra("tag")), "music_video");
    }
}
