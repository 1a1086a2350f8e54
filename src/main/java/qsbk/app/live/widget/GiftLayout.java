/*
 * Each addGift builds one text row from a GiftInfo and removes the oldest rows so that at most
 * MAX_ROWS remain. It also schedules that row's own removal SHOW_TIME ms later on mHandler.
 * releaseResource cancels every scheduled removal and clears the rows, so call it when the layout
 * is done with.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import qsbk.app.live.model.GiftInfo;

/**
 * Small gift messages ("name sent a gift"), newest at the bottom; each one leaves after a few
 * seconds and at most two show at once.
 */
public class GiftLayout extends LinearLayout {
    private static final int SHOW_TIME = 3000;
    private static final int MAX_ROWS = 2;

    /**
     * Bound to the looper of the thread that builds the layout, so the timed removals run on that
     * thread.
     */
    private final Handler mHandler = new Handler();
    private boolean mHideGiftCount;

    public GiftLayout(Context context) {
        this(context, null);
    }

    public GiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Without the count a message reads "name sent a rose" instead of "... x3".
     */
    public void hideGiftCount(boolean hide) {
        mHideGiftCount = hide;
    }

    public void addGift(GiftInfo info) {
        if (info == null || info.m == null) {
            return;
        }
        // A missing sender or gift name becomes an empty string, so the text is still built.
        String name = info.m.u != null && info.m.u.n != null ? info.m.u.n : "";
        String giftName = info.m.g != null && info.m.g.n != null ? info.m.g.n : "";
        // Each $ in info.m.m is replaced literally by the gift name; when info.m.m is null, the
        // gift name alone follows the sender.
        String text = name + " " + (info.m.m != null ? info.m.m.replace("$", giftName) : giftName);
        if (!mHideGiftCount) {
            text += " x" + info.m.c;
        }
        final TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextColor(Color.WHITE);
        row.setBackgroundColor(0x66000000);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        // With two rows showing, a third addGift first removes the oldest row at index 0 and then
        // appends the new one at the bottom.
        while (getChildCount() >= MAX_ROWS) {
            removeViewAt(0);
        }
        addView(row);
        // Made visible on every add, in case the host had hidden it.
        setVisibility(VISIBLE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeView(row);
            }
        }, SHOW_TIME);
    }

    public void releaseResource() {
        // Passing null removes every pending callback and message on this handler, so no scheduled
        // removal runs after release.
        mHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
