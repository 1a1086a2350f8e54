/*
 * Hosts one MusicBattleFragment, built from the Serializable "music" extra, in the shared
 * container layout, with a white back arrow that finishes the screen. When the extra is missing
 * the screen closes during initData.
 */
package qsbk.app.remix.ui.music;

import android.view.View;
import android.widget.ImageView;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.ui.feed.MusicBattleFragment;

/**
 * The battles of the videos made to one music (extra "music"), opened by a long press on a
 * video's music disc.
 */
public class MusicBattleActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_container;
    }

    @Override
    protected void initView() {
        ImageView up = (ImageView) findViewById(R.id.iv_up);
        up.setImageResource(R.drawable.back_white_normal);
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        Music music = (Music) getIntent().getSerializableExtra("music");
        if (music == null) {
            finish();
            return;
        }
        // The tag check stops a recreated activity from stacking a second fragment on top of the
        // one its fragment manager has already restored. commitAllowingStateLoss lets the add go
        // through even after state has been saved.
        if (getSupportFragmentManager().findFragmentByTag(MusicBattleFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, MusicBattleFragment.newInstance(music), MusicBattleFragment.TAG)
                    .commitAllowingStateLoss();
        }
    }
}
