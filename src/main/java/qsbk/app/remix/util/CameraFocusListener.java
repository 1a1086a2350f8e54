/*
 * Turns a confirmed single tap or a long press on a camera preview into a focus request at the
 * touch point, and shows a focus indicator there. doFocus asks CameraHelper to focus, then adds
 * two stacked image views, an inner ring and an outer ring, centred on the touch.
 * showVideoFocusAnim chains seven animations on the outer view through their end callbacks. It
 * pulses the view three times, fades it out, and finally removes both views. The child count of
 * the layout passed in decides whether a new request is accepted.
 */
package qsbk.app.remix.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.remix.R;
import qsbk.app.ye.videotools.camera.CameraHelper;

public class CameraFocusListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Parent layout for the indicator views; its child count gates new focus requests.
     */
    private FrameLayout mTouchView;
    private CameraHelper mCamera;
    private Context mContext;

    public CameraFocusListener(Context context, CameraHelper camera, FrameLayout touchview) {
        mContext = context;
        mCamera = camera;
        mTouchView = touchview;
    }

    private void doFocus(MotionEvent e) {
        // With no other children in the layout, the two views added below raise the count to 2, so
        // later taps are ignored until the previous indicator pair has been removed. A null camera
        // skips the whole step.
        if (mTouchView.getChildCount() < 2 && mCamera != null) {
            // Focus uses raw screen coordinates, the same ones used below to place the indicator.
            mCamera.focus((int) e.getRawX(), (int) e.getRawY());
            int size = DisplayUtils.dp2Px(72);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    size, size);
            // Offsets by half the size so that the square is centred on the touch. For example, if
            // dp2Px(72) gives 216 and raw x is 500, leftMargin is 392.
            layoutParams.leftMargin = (int) e.getRawX() - size / 2;
            layoutParams.topMargin = (int) e.getRawY() - size / 2;

            final ImageView innerFocusView = new ImageView(mContext);
            innerFocusView.setImageResource(R.drawable.ic_video_focus_inner);
            // Both views share one LayoutParams, so they fill the same square and the outer ring
            // sits on top of the inner one.
            innerFocusView.setLayoutParams(layoutParams);
            innerFocusView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mTouchView.addView(innerFocusView);

            final ImageView focusView = new ImageView(mContext);
            focusView.setImageResource(R.drawable.ic_video_focus_outer);
            focusView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            focusView.setLayoutParams(layoutParams);
            mTouchView.addView(focusView);

            showVideoFocusAnim(innerFocusView, focusView);
        }
    }

    private void showVideoFocusAnim(final View innerFocusView, final View focusView) {
        // Each step gets its own Animation instance because each carries a different listener that
        // starts the next step. Setting a listener on a reused instance would replace the earlier
        // one.
        final Animation focusScaleAnim = AnimationUtils.loadAnimation(
                mContext, R.anim.video_focus_scale);
        final Animation focusShrinkAnim = AnimationUtils.loadAnimation(
                mContext, R.anim.video_focus_shrink);
        final Animation focusScaleAnim2 = AnimationUtils
                .loadAnimation(mContext, R.anim.video_focus_scale);
        final Animation focusShrinkAnim2 = AnimationUtils.loadAnimation(
                mContext, R.anim.video_focus_shrink);
        final Animation focusScaleAnim3 = AnimationUtils.loadAnimation(
                mContext, R.anim.video_focus_scale);
        final Animation focusShrinkAnim3 = AnimationUtils.loadAnimation(
                mContext, R.anim.video_focus_shrink);
        final Animation focusAlphaAnim = AnimationUtils
                .loadAnimation(mContext, R.anim.video_focus_alpha);

        // The order is scale, shrink, scale, shrink, scale, shrink, then alpha, and each step
        // starts from the previous step's onAnimationEnd.
        focusView.startAnimation(focusScaleAnim);
        focusScaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Makes the outer ring visible at the start of each scale step.
                focusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                focusView.startAnimation(focusShrinkAnim);
            }
        });

        focusShrinkAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                focusView.startAnimation(focusScaleAnim2);
            }
        });

        focusScaleAnim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                focusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                focusView.startAnimation(focusShrinkAnim2);

            }
        });

        focusShrinkAnim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                focusView.startAnimation(focusScaleAnim3);

            }
        });
        focusScaleAnim3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                focusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                focusView.startAnimation(focusShrinkAnim3);

            }
        });

        focusShrinkAnim3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the third shrink the ring fades out with the alpha animation, which is the
                // last step of the chain.
                focusView.startAnimation(focusAlphaAnim);
            }
        });

        focusAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                focusView.clearFocus();
                // Hides the ring at once so that it cannot show again before the views are
                // removed.
                focusView.setVisibility(View.GONE);
                // The removal is posted so that it runs after this animation callback returns
                // rather than inside it. The inner view is never animated and is removed together
                // with the outer one.
                focusView.post(new Runnable() {
                    @Override
                    public void run() {
                        mTouchView.removeView(
                                innerFocusView);
                        mTouchView.removeView(
                                focusView);
                    }
                });
            }
        });
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        doFocus(e);
        // Returning true consumes the tap.
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
        // A long press focuses the same way as a tap, so both gestures share the child-count
        // guard.
        doFocus(e);
    }
}
