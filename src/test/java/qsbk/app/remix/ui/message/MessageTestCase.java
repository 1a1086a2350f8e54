package qsbk.app.remix.ui.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;


import qsbk.app.core.model.User;
import qsbk.app.core.utils.EncryptUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppTestCase;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.adapter.MessageAdapter;
import qsbk.app.remix.util.AccountManager;

/**
 * Message screens against the API stand-in, signed in the way the login screens do it.
 */
public abstract class MessageTestCase extends AppTestCase {
    private static final String SIGNIN_1003 = "token=t&sns=qb&openid=qb_openid_1003&expires=0";
    private static final String SIGNIN_1006 = "phone_number=13800000006&password=" + EncryptUtils.encryptMD5("abc123");

    /** The account lives on in AccountManager across tests: later ones start signed out. */
    @After
    public void signOut() {
        AccountManager.getInstance().clearAccount();
    }

    /** Signs in on the stand-in and stores the account as the login screens do. */
    protected User signIn(String path, String form) throws Exception {
        JSONObject out = new JSONObject(post(path, form, null));
        assertEquals(out.toString(), 0, out.getInt("err"));
        User user = AppController.fromJson(out.getJSONObject("user").toString(), User.class);
        AccountManager.getInstance().clearAccount();
        AccountManager.getInstance().setUser(user);
        AccountManager.getInstance().setToken(out.getString("token"));
        return user;
    }

    protected User signInAs1001() throws Exception {
        return signIn("/v1/user/mobile/signin", "phone_number=13800000001&password=" + EncryptUtils.encryptMD5("123456"));
    }

    protected User signInAs1003() throws Exception {
        return signIn("/v1/user/signin", SIGNIN_1003);
    }

    protected User signInAs1006() throws Exception {
        return signIn("/v1/user/mobile/signin", SIGNIN_1006);
    }

    /** A token of user 1006 for requests of another client, leaving the app's account alone. */
    protected String tokenOf1006() throws Exception {
        return new JSONObject(post("/v1/user/mobile/signin", SIGNIN_1006, null)).getString("token");
    }

    /** Another client's request, e.g. another user following or liking. */
    protected String post(String path, String form, String token) throws Exception {
        return request("POST", path, form, token);
    }

    /** The row at a position, scrolled into view. */
    protected static MessageAdapter.MessageViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
        return (MessageAdapter.MessageViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** Taps the row at a position of the screen's list; the screen that it started. */
    protected static Intent clickRow(Activity activity, int position) {
        row(activity.findViewById(R.id.recyclerview), position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** A finger drag from one height to another and up again. */
    protected static void drag(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            time += 16;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 16, MotionEvent.ACTION_UP, x, toY, 0));
    }

    protected static String text(TextView view) {
        return view.getText().toString();
    }
}
