package qsbk.app.live.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import qsbk.app.live.model.GiftInfo;

/**
 * The full-screen stage of the large gift animations: gifts are queued and played one after
 * another. Only gifts that have a large animation are taken; the animations themselves come with
 * the gift animation classes.
 */
public class LargeGiftLayout extends RelativeLayout {
    public Handler mHandler = new Handler();
    protected final Set<Long> mLargeAnimGiftIds = new HashSet<>();
    protected final LinkedList<GiftInfo> mGiftQueue = new LinkedList<>();

    public LargeGiftLayout(Context context) {
        this(context, null);
    }

    public LargeGiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSupportLargeAnim(GiftInfo info) {
        return info != null && info.m != null && info.m.g != null && mLargeAnimGiftIds.contains(info.m.g.i);
    }

    public void addGift(GiftInfo info) {
        if (isSupportLargeAnim(info)) {
            mGiftQueue.add(info);
        }
    }

    public void releaseResource() {
        mHandler.removeCallbacksAndMessages(null);
        mGiftQueue.clear();
        removeAllViews();
    }
}
