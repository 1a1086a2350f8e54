package qsbk.app.remix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import qsbk.app.core.net.HttpClient;
import qsbk.app.remix.ui.SplashActivity;
import qsbk.app.remix.ui.education.InitEducationActivity;

/**
 * The start command: the app from its launcher activity against the API stand-in, following each
 * screen it opens and saving a picture of each under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTestCase {

    @Test
    public void run() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int screen = 1; activity != null && screen <= 10; screen++) {
            settle();
            String name = screen + "-" + activity.getClass().getSimpleName();
            save(activity, new File(dir, name + ".png"));
            System.out.println("screen " + name);
            if (activity instanceof InitEducationActivity) {
                leaveGuide(activity);
            }
            idle(3000);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    /**
     * Runs the main looper until the screen's requests are answered (a few quiet steps in a row),
     * at most five seconds, so the picture shows what they loaded.
     */
    private static void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < deadline) {
            idle(100);
            Thread.sleep(30);
            quiet = HttpClient.getRunningCount() == 0 ? quiet + 1 : 0;
        }
    }

    /** The user pages through the first-run guide, frame by frame as the screen draws, and swipes up out of it. */
    private static void leaveGuide(Activity guide) {
        ViewPager pager = guide.findViewById(R.id.pager);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int page = 1; page <= 2; page++) {
            pager.setCurrentItem(page, true);
            for (int i = 0; i < 60; i++) {
                idle(16);
                guide.getWindow().getDecorView().draw(canvas);
            }
        }
        long down = SystemClock.uptimeMillis();
        guide.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 240, 600, 0));
        guide.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 240, 400, 0));
        guide.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 240, 200, 0));
    }

    private static void save(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
