// Stand-in for qsbk.app.ye.videotools.filter.FrameRenderer of the video-tools library, whose filters
// are native GL shaders that can't run on the host: a filter here is a colour matrix applied to a
// Bitmap frame with the Canvas, the plain part of what a filter does to a picture.
package qsbk.app.ye.videotools.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class FrameRenderer {
    private final String mName;
    private final float[] mColorMatrix;

    /**
     * colorMatrix: the 4x5 row-major matrix of android.graphics.ColorMatrix.
     */
    public FrameRenderer(String name, float[] colorMatrix) {
        if (colorMatrix == null || colorMatrix.length != 20) {
            throw new IllegalArgumentException("a colour matrix has 20 values");
        }
        mName = name;
        mColorMatrix = colorMatrix.clone();
    }

    public String getName() {
        return mName;
    }

    public float[] getColorMatrix() {
        return mColorMatrix.clone();
    }

    /**
     * A new bitmap of the frame with this filter drawn over it; the frame is left as it was.
     */
    public Bitmap render(Bitmap frame) {
        if (frame == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(mColorMatrix)));
        new Canvas(out).drawBitmap(frame, 0, 0, paint);
        return out;
    }
}
