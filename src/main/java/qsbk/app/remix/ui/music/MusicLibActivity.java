/*
 * Hosts the music library fragment in a swipe-to-close screen with a back arrow. When a screen
 * started with REQUEST_CODE_CHOOSE_MUSIC comes back with RESULT_OK, its data becomes this
 * activity's result and the activity closes, so the chosen music goes back to whoever opened the
 * library.
 */
package qsbk.app.remix.ui.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.r0adkll.slidr.Slidr;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;

//音乐库界面
public class MusicLibActivity extends BaseActivity {
    /**
     * Only results for this request code are passed on.
     */
    public static final int REQUEST_CODE_CHOOSE_MUSIC = 10002;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_container;
    }

    @Override
    protected void initData() {
        // Hosts the music library with the source "record": a chosen music goes back to the recorder.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, MusicLibFragment.newInstance("record"))
                .commitAllowingStateLoss();
    }

    @Override
    protected void initView() {
        ImageView up = (ImageView) findViewById(R.id.iv_up);
        up.setImageResource(R.drawable.back_black_normal);
        up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored, and the library stays open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CHOOSE_MUSIC:
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window lets the Slidr swipe reveal the screen underneath.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfig());
    }
}
