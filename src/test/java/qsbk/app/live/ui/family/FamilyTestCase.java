package qsbk.app.live.ui.family;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBoth;
import qsbk.app.live.R;
import qsbk.app.remix.ui.user.UserPagesTestCase;

/**
 * The family screens against the API stand-in: family 1 (creator 1001, members 1004 and 1003)
 * and family 2 (creator 1005, member 1006).
 */
public abstract class FamilyTestCase extends UserPagesTestCase {

    /** The family screen as the system opens it from its manifest entry. */
    static Intent intent(long familyId) {
        Intent intent = new Intent("qsbk.app.live.action.FAMILY_DETAIL").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        intent.putExtra("familyId", familyId);
        return intent;
    }

    static FamilyDetailActivity open(long familyId) {
        Intent intent = intent(familyId);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no screen answers the family intent", info);
        assertEquals(FamilyDetailActivity.class.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(FamilyDetailActivity.class, intent).setup().get();
    }

    /** Opens the family and waits until its detail and members are in. */
    static FamilyDetailActivity openLoaded(long familyId, String name) {
        FamilyDetailActivity activity = open(familyId);
        waitFor(() -> name.equals(text(activity, R.id.tv_family_name))
                && !"虚位以待".equals(text(row(activity, R.id.rv_members, 0), R.id.tv_name)));
        // the anchors and gatherings come with the members
        answered();
        idle(200);
        return activity;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** A finger pull on a refresher: down from its top, or up at its end. */
    static void pull(SwipeRefreshLayoutBoth refresher, boolean up) {
        float x = refresher.getWidth() / 2f;
        float start = refresher.getHeight() / 2f;
        float end = start + (up ? -400 : 400);
        long time = SystemClock.uptimeMillis();
        refresher.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, start, 0));
        for (int i = 1; i <= 8; i++) {
            refresher.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, start + (end - start) * i / 8, 0));
        }
        refresher.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, end, 0));
    }
}
