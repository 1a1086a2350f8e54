/*
 * Shows one full-screen image. initData runs after initView, so ivImage is already bound when the
 * image is loaded.
 */
package qsbk.app.core.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import qsbk.app.core.R;
import qsbk.app.core.provider.ImageProvider;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;

/**
 * One picture over the whole screen; extra "url" is a file:// path or a web address. A tap closes
 * it.
 */
public class BrowseLargeImageActivity extends BaseActivity {

    private ImageView ivImage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_browse_large_image;
    }

    @Override
    protected void initView() {
        ivImage = $(R.id.iv_large_image);
        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        String url = getIntent().getStringExtra("url");
        // A missing or empty "url" closes the screen at once instead of showing an empty view.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        ImageProvider provider = CoreManager.getInstance().getImageProvider();
        if (url.startsWith("file://") || provider == null) {
            ivImage.setImageURI(Uri.parse(url));
        } else {
            provider.loadImage(ivImage, url);
        }
    }
}
