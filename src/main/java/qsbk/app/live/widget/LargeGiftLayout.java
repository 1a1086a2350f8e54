package qsbk.app.live.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.animation.BalloonAnimation;
import qsbk.app.live.animation.BaseGiftAnimation;
import qsbk.app.live.animation.CarAnimation;
import qsbk.app.live.animation.ChristmasGiftAnimation;
import qsbk.app.live.animation.LiquidGiftAnimation;
import qsbk.app.live.animation.PlaneGiftAnimation;
import qsbk.app.live.animation.RocketAnimation;
import qsbk.app.live.animation.ShipWaveAnimation;
import qsbk.app.live.model.GiftInfo;

/**
 * The full-screen stage of the large gift animations: gifts are queued and played one after
 * another, each by the animation registered for its gift id, with the sender shown in
 * mUserInfoLayout. Only gifts that have a large animation are taken.
 */
public class LargeGiftLayout extends RelativeLayout {
    /** With more gifts than this waiting, animations leave out their costly extras. */
    private static final int OVERLOAD_QUEUE_SIZE = 5;

    public Handler mHandler = new Handler();
    /** The sender of the gift being played: avatar, name and what was sent. */
    public View mUserInfoLayout;
    protected final LinkedList<GiftInfo> mGiftQueue = new LinkedList<>();
    private final Map<Long, BaseGiftAnimation> mAnimations = new LinkedHashMap<>();
    /** The views that stay between gifts: the user info and what the animations add on attach. */
    private final Set<View> mStageViews = new HashSet<>();
    private SimpleDraweeView mAvatarView;
    private TextView mNameView;
    private TextView mMessageView;
    private BaseGiftAnimation mCurrentAnim;
    private boolean mAttached;

    private final Runnable mNextRunnable = new Runnable() {
        @Override
        public void run() {
            playNext();
        }
    };

    public LargeGiftLayout(Context context) {
        this(context, null);
    }

    public LargeGiftLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the playing animation may draw under its views (the ship's water)
        setWillNotDraw(false);
        initUserInfoLayout();
        addAnimation(new CarAnimation());
        addAnimation(new ShipWaveAnimation());
        addAnimation(new BalloonAnimation());
        addAnimation(new PlaneGiftAnimation());
        addAnimation(new RocketAnimation());
        addAnimation(new LiquidGiftAnimation());
        addAnimation(new ChristmasGiftAnimation());
    }

    private void initUserInfoLayout() {
        Context context = getContext();
        int padding = DisplayUtils.dp2Px(6);
        LinearLayout userInfo = new LinearLayout(context);
        userInfo.setOrientation(LinearLayout.HORIZONTAL);
        userInfo.setGravity(Gravity.CENTER_VERTICAL);
        userInfo.setPadding(padding, padding, padding * 2, padding);
        userInfo.setBackgroundColor(0x66000000);

        mAvatarView = new SimpleDraweeView(context);
        mAvatarView.getHierarchy().setRoundingParams(RoundingParams.asCircle());
        int avatarSize = DisplayUtils.dp2Px(36);
        userInfo.addView(mAvatarView, new LinearLayout.LayoutParams(avatarSize, avatarSize));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        mNameView = new TextView(context);
        mNameView.setTextColor(Color.WHITE);
        mNameView.setSingleLine(true);
        texts.addView(mNameView);
        mMessageView = new TextView(context);
        mMessageView.setTextColor(0xFFFDDB2E);
        mMessageView.setSingleLine(true);
        texts.addView(mMessageView);
        userInfo.addView(texts);

        userInfo.setVisibility(INVISIBLE);
        mUserInfoLayout = userInfo;
        addView(mUserInfoLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Registers the animation that plays the gifts of its gift id.
     */
    public void addAnimation(BaseGiftAnimation animation) {
        mAnimations.put(animation.getGiftId(), animation);
        if (mAttached) {
            animation.attach(getActivityContext(), this);
        }
    }

    public boolean isSupportLargeAnim(GiftInfo info) {
        return info != null && info.m != null && info.m.g != null && mAnimations.containsKey(info.m.g.i);
    }

    /**
     * Queues the gift; it plays at once when nothing else is playing.
     */
    public void addGift(GiftInfo info) {
        if (!isSupportLargeAnim(info)) {
            return;
        }
        mGiftQueue.add(info);
        if (mCurrentAnim == null) {
            mHandler.removeCallbacks(mNextRunnable);
            mHandler.post(mNextRunnable);
        }
    }

    private void playNext() {
        mCurrentAnim = null;
        GiftInfo info = mGiftQueue.poll();
        if (info == null) {
            mUserInfoLayout.setVisibility(INVISIBLE);
            invalidate();
            return;
        }
        attachAnimations();
        BaseGiftAnimation animation = mAnimations.get(info.m.g.i);
        bindUserInfo(info);
        mCurrentAnim = animation;
        animation.loadAnim(info);
        invalidate();
    }

    /**
     * The animations take their sizes from this layout, so they are attached once it has them.
     */
    private void attachAnimations() {
        if (mAttached) {
            return;
        }
        mAttached = true;
        Context context = getActivityContext();
        for (BaseGiftAnimation animation : mAnimations.values()) {
            animation.attach(context, this);
        }
        for (int i = 0; i < getChildCount(); i++) {
            mStageViews.add(getChildAt(i));
        }
    }

    /**
     * Called by the playing animation when it is done: the next gift plays.
     */
    public void onAnimEnd(BaseGiftAnimation animation) {
        if (animation != mCurrentAnim) {
            return;
        }
        mCurrentAnim = null;
        mHandler.removeCallbacks(mNextRunnable);
        mHandler.post(mNextRunnable);
    }

    /**
     * Fills the sender's info and measures it, so the animation places it at its real size; what
     * the last gift left of its moves is undone.
     */
    private void bindUserInfo(GiftInfo info) {
        String avatar = info.m.u != null ? info.m.u.av : null;
        mAvatarView.setImageURI(TextUtils.isEmpty(avatar) ? null : Uri.parse(avatar));
        mNameView.setText(info.m.u != null && info.m.u.n != null ? info.m.u.n : "");
        String giftName = info.m.g.n != null ? info.m.g.n : "";
        mMessageView.setText(info.m.m != null ? info.m.m.replace("$", giftName) : giftName);

        View view = mUserInfoLayout;
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setAlpha(1);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(MeasureSpec.makeMeasureSpec(getAnimWidth(), MeasureSpec.AT_MOST), unspecified);
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + view.getMeasuredWidth(),
                view.getTop() + view.getMeasuredHeight());
    }

    public int getAnimWidth() {
        return getWidth() > 0 ? getWidth() : DisplayUtils.getScreenWidth();
    }

    public int getAnimHeight() {
        return getHeight() > 0 ? getHeight() : DisplayUtils.getScreenHeight();
    }

    public boolean isMessageOverload() {
        return mGiftQueue.size() > OVERLOAD_QUEUE_SIZE;
    }

    /**
     * Particle effects draw in the activity's window, so the animations get the activity itself.
     */
    private Context getActivityContext() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? context : getContext();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCurrentAnim != null) {
            mCurrentAnim.onDraw(canvas);
        }
    }

    /**
     * Stops every animation and drops the queue; the views they added are removed.
     */
    public void releaseResource() {
        for (BaseGiftAnimation animation : mAnimations.values()) {
            if (mAttached) {
                animation.releaseResource();
            }
        }
        mCurrentAnim = null;
        mHandler.removeCallbacksAndMessages(null);
        mGiftQueue.clear();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != mUserInfoLayout && !mStageViews.contains(child)) {
                removeViewAt(i);
            }
        }
        mUserInfoLayout.setVisibility(INVISIBLE);
    }
}
