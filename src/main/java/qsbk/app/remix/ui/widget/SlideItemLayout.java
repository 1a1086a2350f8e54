/*
 * Turns each touch gesture on this row into a slide or a click for the OnSlideItemListener. The
 * down position is stored, and on up or cancel the horizontal travel is compared with 20 dp.
 * Travel of at least that much reports onSlide; less reports onClick, but only on an up. Move
 * events are not consumed, and nothing fires when no listener is set.
 */
package qsbk.app.remix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import qsbk.app.core.utils.DisplayUtils;

public class SlideItemLayout extends LinearLayout {

    private boolean mIntercept = false;

    private float mFirstX;
    private float mFirstY;


    private OnSlideItemListener mOnSlideItemListener;
    public SlideItemLayout(Context context) {
        this(context, null);
    }

    public SlideItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming the down event is what lets the view receive the later up or cancel of
                // the same gesture.
                handled = true;
                mFirstX = x;
                mFirstY = y;
                break;
                
            case MotionEvent.ACTION_UP:
            // A cancelled gesture (the list took it over to scroll) can report a slide, never a click.
            case MotionEvent.ACTION_CANCEL:
                handled = true;
                float offsetX = x - mFirstX;
                float offsetY = y - mFirstY;
                // Direction does not matter: a 25 dp drag either way is a slide, while a 10 dp
                // drift ending in an up is a click. Vertical travel is not checked.
                if(Math.abs(offsetX) >= DisplayUtils.dp2Px(20)) {
                    if(mOnSlideItemListener != null) {
                        mOnSlideItemListener.onSlide();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(mOnSlideItemListener != null) {
                        mOnSlideItemListener.onClick();
                    }
                }
                break;
        }

        return handled;
    }

    public void setOnSlideItemListener(OnSlideItemListener listener) {
        mOnSlideItemListener = listener;
    }

    public interface OnSlideItemListener {
        void onClick();
        void onSlide();
    }
}
