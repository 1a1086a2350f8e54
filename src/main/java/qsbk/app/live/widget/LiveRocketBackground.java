/*
 * Scrolls a tiled background image downward in an endless loop. A Handler tick every 25 ms moves
 * two stacked copies of one tall bitmap and requests a redraw. onDraw builds that bitmap on its
 * first draw with a nonzero size, stacking enough copies of the drawable to fill the view height.
 * Call show() to start the loop and clear() to stop it, reset the positions and free the bitmap.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.live.R;

public class LiveRocketBackground extends ImageView{

	/**
	 * Top edges of the two copies, each mDrawLength tall; one sits directly above the other, so
	 * together they cover the view.
	 */
	private float firstY=0,secondY=0;
	Rect srcRect;
	Rect destRect;
	Rect destRect2;
	private final int SPEED_TIME=25;
	private Handler mHandler;
	private Bitmap mBitmap;
	private float mOffset;
	private float mDrawLength;
	
	public LiveRocketBackground(Context context) {
		this(context,null);
	}
	
	public LiveRocketBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
		srcRect=new Rect();
		destRect=new Rect();
		destRect2=new Rect();
		init();
	}
	
	private void init(){
		// Distance both copies move on each 25 ms tick.
		mOffset=DisplayUtils.dp2Px(2000)/4f/10f;
		mHandler=new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				// Dropping any queued tick first keeps only one loop running, even if show() was
				// called again.
				mHandler.removeMessages(1);
				switch (msg.what) {
				case 1://开始
					setVisibility(VISIBLE);
					firstY+=mOffset;
					// With mDrawLength 1000 and an offset of 150: firstY goes 0→150, and secondY
					// would be 1150, which is past 1000, so it becomes -850 and covers -850..150
					// above the first copy.
					if(firstY>mDrawLength){
						firstY=-mDrawLength;
					}
					secondY=firstY+mDrawLength;
					if(secondY>mDrawLength){
						secondY=firstY-mDrawLength;
					}
					if(getVisibility()==View.VISIBLE){
						mHandler.sendEmptyMessageDelayed(1, SPEED_TIME);
						postInvalidate();
					}
					break;
				}
			}
		};
	}
	/**
	 * 清理背景
	 */
	public void clear(){
		mHandler.removeMessages(1);
		setVisibility(View.GONE);
		firstY=0;
		secondY=0;
		if(mBitmap!=null){
			mBitmap.recycle();
			mBitmap=null;
		}
	}
	
	public Bitmap createRepeater(float windowWidth,float windowHeight){
		Bitmap bitmap=null;
		try {
			bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.live_rocket_bg);
			if(bitmap!=null){
				int width=(int) windowWidth;
				int smallHeight=width*bitmap.getHeight()/bitmap.getWidth();
				// Ceiling division gives enough tiles to cover the view height; the check below adds
				// one more when the height is not an exact multiple.
				int count = (int) ((smallHeight + windowHeight - 1) / smallHeight);
				if(smallHeight<windowHeight){
					if(((int)windowHeight)%smallHeight!=0){
						count++;
					}
				}
				// A 100x50 tile in a 400x700 view gives smallHeight 200 and count 5, so the strip
				// is 250 source pixels tall and mDrawLength is 1000.
				int allHeight=count*bitmap.getHeight();
				mDrawLength=smallHeight*count;
				// On a fresh start both positions are 0, so the second copy goes one full length
				// above the first.
				if (secondY == firstY) {  
					secondY = firstY - mDrawLength;  
		            if (secondY < -mDrawLength) {  
		            	secondY = firstY + mDrawLength;  
		            }  
		        }
				Bitmap newBitmap=Bitmap.createBitmap(bitmap.getWidth(), allHeight, Bitmap.Config.ARGB_8888);
		        Canvas canvas = new Canvas(newBitmap);
		        for(int index = 0; index < count; index++) 
		        {
		            canvas.drawBitmap(bitmap, 0, index * bitmap.getHeight(), null);
		        }
		        bitmap.recycle();
		        return newBitmap;
			}else{
				return null;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			 System.gc();
		}
		return null;
	}
	
	/**
	 * 绘制
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float windowWidth=getWidth();
		float windowHeight=getHeight();
		if(windowWidth>0&&windowHeight>0){
			if(mBitmap==null){
				mBitmap=createRepeater(windowWidth,windowHeight);
				if(mBitmap!=null){
					mDrawLength=mBitmap.getHeight()*windowWidth/(float)mBitmap.getWidth();
				}
			}
			if(mBitmap!=null){
				canvas.clipRect(0,0,windowWidth,windowHeight);
				srcRect.set(0, 0, mBitmap.getWidth(),mBitmap.getHeight());
				// The whole strip is scaled to the view width and mDrawLength, and the clip hides
				// what lies outside the view.
				destRect.set(0, (int)(firstY), (int)windowWidth, (int) (firstY+mDrawLength));
				destRect2.set(0, (int)(secondY), (int)windowWidth, (int) (secondY+mDrawLength));
				canvas.drawBitmap(mBitmap, srcRect, destRect, null);
				canvas.drawBitmap(mBitmap, srcRect, destRect2, null);
			}
		}
	}
	
	public void show(int delayMillis){
		mHandler.removeMessages(1);
		mHandler.sendEmptyMessageDelayed(1, delayMillis);
	}
}
