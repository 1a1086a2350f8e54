package qsbk.app.core.provider;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Image loading, supplied by the host app (which owns the image library) through
 * {@code CoreManager.setImageProvider}.
 */
public abstract class ImageProvider {

    public interface ImageCallback {
        void call(Bitmap bitmap);
    }

    public abstract void loadImage(ImageView imageView, String url);

    /**
     * An avatar drawn as a circle.
     */
    public void loadAvatar(ImageView imageView, String url) {
        loadAvatar(imageView, url, true);
    }

    public abstract void loadAvatar(ImageView imageView, String url, boolean isCircle);

    public abstract void loadAvatar(ImageView imageView, String url, int cellImgSize);

    public abstract void loadWebpImage(ImageView imageView, String url);

    public abstract void clearMemoryCaches();

    /**
     * Decodes the image and hands it to the callback; the bitmap is only valid during the call.
     */
    public abstract void getCacheBitmap(Activity activity, String url, ImageCallback callback);

    public abstract void loadGift(ImageView imageView, String url, boolean isAnimate);
}
