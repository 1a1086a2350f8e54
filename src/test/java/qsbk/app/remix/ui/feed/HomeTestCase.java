package qsbk.app.remix.ui.feed;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;

import org.json.JSONObject;


import qsbk.app.core.model.User;
import qsbk.app.core.utils.EncryptUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppTestCase;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.util.AccountManager;

/**
 * The home screens against the API stand-in, signed in the way the login screens do it.
 */
public abstract class HomeTestCase extends AppTestCase {

    /** The account lives in a singleton, so one test's sign-in must not reach the next. */
    @org.junit.Before
    public void signOut() {
        AccountManager.getInstance().clearAccount();
        AppController.getInstance().setDeleteVideos(null);
        // The location manager is a singleton too; its client must belong to this test's app.
        qsbk.app.core.location.LocationManager.instance().stop();
    }

    /** Signs user 1001 (who follows 1002 and 1005) in and stores the account as login does. */
    protected User signInAs1001() throws Exception {
        return signIn("/v1/user/mobile/signin", "phone_number=13800000001&password=" + EncryptUtils.encryptMD5("123456"));
    }

    /** Signs user 1006 (who follows nobody) in. */
    protected User signInAs1006() throws Exception {
        return signIn("/v1/user/mobile/signin", "phone_number=13800000006&password=" + EncryptUtils.encryptMD5("abc123"));
    }

    protected User signIn(String path, String form) throws Exception {
        JSONObject out = new JSONObject(request("POST", path, form, null));
        assertEquals(out.toString(), 0, out.getInt("err"));
        User user = AppController.fromJson(out.getJSONObject("user").toString(), User.class);
        AccountManager.getInstance().clearAccount();
        AccountManager.getInstance().setUser(user);
        AccountManager.getInstance().setToken(out.getString("token"));
        AccountManager.getInstance().setUserSig(out.getString("usersig"));
        return user;
    }

    protected MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        layout(main.getWindow().getDecorView());
        return main;
    }

    protected static HomeGridPagerFragment home(MainActivity main) {
        return (HomeGridPagerFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_HOME);
    }

    /** A page of the home pager: 0 hot, 1 live, 2 discover. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T homePage(MainActivity main, int page) {
        return (T) home(main).getFragmentFromViewPagerAdapter(page);
    }

    /** Taps a title tab of a grid pager. */
    protected static void tapPagerTab(Fragment pager, int index) {
        ((ViewGroup) pager.getView().findViewById(R.id.ll_tabs)).getChildAt(index).performClick();
        idle(10);
    }

    /** Taps a tab of the main screen's bottom bar: 0 home, 1 follow, 2 record, 3 message, 4 me. */
    protected static void tapMainTab(MainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(index).performClick();
        idle(10);
    }

    protected static RecyclerView list(Fragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(R.id.recyclerview);
    }

    /** A finger dragging the view from one height to another. */
    protected static void drag(View view, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 200, toY, 0));
    }

    /** Taps the view under root that shows this text. */
    protected static void clickText(View root, String text) {
        View view = findByText(root, text);
        org.junit.Assert.assertNotNull("no view shows " + text, view);
        view.performClick();
        idle(10);
    }

    /** Lays the list out at a phone's size so its rows exist. */
    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** The row at an adapter position, scrolled into view and laid out. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list.getRootView());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }
}
