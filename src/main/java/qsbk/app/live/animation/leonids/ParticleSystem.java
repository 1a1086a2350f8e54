/*
 * Holds one decoded bitmap and a list of living particles, draws them in a full-size ParticleField
 * added to the activity's content view, and advances them on a main-looper Handler. Set the ranges
 * first, then call oneShot or emitWithGravity. start adds the field and schedules the first step;
 * each step moves or drops particles, emits the particles a stream owes, redraws and reschedules
 * until nothing is left, and then cancel removes the field. Speed, angle, scale, rotation and
 * acceleration are copied into a particle when it is emitted, while the time to live and fade
 * settings are read on every update. Positions are computed from the birth time, so a late frame
 * doesn't bend a path.
 */
package qsbk.app.live.animation.leonids;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import qsbk.app.core.utils.Logger;

/**
 * Particles of one picture, drawn over the activity's content: a burst (oneShot) or a steady
 * stream (emitWithGravity) from an emitter view. Each particle gets a random speed and angle,
 * scale and rotation speed from the set ranges, moves under the acceleration and fades out at the
 * end of its time to live. Speeds are in px per ms, accelerations in px per ms², angles in degrees
 * (0 points right, 90 down), rotation speeds in degrees per second. Driven by a main-thread
 * Handler, one step per frame.
 */
public class ParticleSystem {
    private static final String TAG = ParticleSystem.class.getSimpleName();
    /**
     * The next step is posted this long after the current one ends, so the real rate stays at or
     * below about 60 steps a second.
     */
    private static final long FRAME_MS = 16;

    private final Activity mActivity;
    private final ViewGroup mParentView;
    /**
     * Cap on particles alive at once; emissions over it are dropped, not delayed.
     */
    private final int mMaxParticles;
    /**
     * Lifetime of every particle in ms; it also scales an interpolator's 0..1 output back to ms.
     */
    private final long mTimeToLive;
    private final Random mRandom = new Random();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Particle> mActive = new ArrayList<>();
    /**
     * Null when decoding failed; start then returns early and nothing is ever shown.
     */
    private Bitmap mBitmap;
    private ParticleField mField;

    /**
     * Both default to 0, so particles stay still unless a speed range is set.
     */
    private float mSpeedMin, mSpeedMax;
    private int mAngleMin = 0, mAngleMax = 360;
    private float mScaleMin = 1f, mScaleMax = 1f;
    private float mRotationSpeedMin, mRotationSpeedMax;
    private float mAcceleration;
    private int mAccelerationAngle;
    /**
     * 0 means no fade; the particle vanishes at full opacity when its time is up.
     */
    private long mFadeOutMs;
    private Interpolator mFadeOutInterpolator = new LinearInterpolator();

    private View mEmitter;
    private int mEmitterGravity = Gravity.CENTER;
    private int mParticlesPerSecond;
    private boolean mEmitting;
    private long mEmitStart;
    /**
     * Particles counted since mEmitStart, including any dropped by the cap, so dropped ones are
     * not made up later.
     */
    private long mEmitted;
    /**
     * True while a step is scheduled; it keeps a second start from posting a second step chain.
     */
    private boolean mRunning;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            step();
        }
    };

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        mActivity = activity;
        // The field is added to this content view, so particles draw above the activity's layout.
        mParentView = (ViewGroup) activity.findViewById(android.R.id.content);
        mMaxParticles = maxParticles;
        mTimeToLive = timeToLive;
        try {
            mBitmap = BitmapFactory.decodeResource(activity.getResources(), drawableResId);
        } catch (RuntimeException | OutOfMemoryError e) {
            Logger.e(TAG, "can not decode particle " + drawableResId, e);
        }
    }

    /**
     * Random speed between the two values, random direction.
     */
    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return setSpeedModuleAndAngleRange(speedMin, speedMax, 0, 360);
    }

    /**
     * Random speed and a direction between the two angles.
     */
    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        mSpeedMin = speedMin;
        mSpeedMax = speedMax;
        mAngleMin = minAngle;
        mAngleMax = maxAngle;
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        mScaleMin = minScale;
        mScaleMax = maxScale;
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        mRotationSpeedMin = minRotationSpeed;
        mRotationSpeedMax = maxRotationSpeed;
        return this;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        mAcceleration = acceleration;
        mAccelerationAngle = angle;
        return this;
    }

    /**
     * The last milliseconds of a particle's life fade it out.
     */
    public ParticleSystem setFadeOut(long milliseconds, Interpolator interpolator) {
        mFadeOutMs = milliseconds;
        // A null interpolator becomes linear, so update never has to check it.
        mFadeOutInterpolator = interpolator != null ? interpolator : new LinearInterpolator();
        return this;
    }

    /**
     * Throws numParticles particles at once from the centre of the emitter.
     */
    public void oneShot(View emitter, int numParticles, Interpolator interpolator) {
        mEmitter = emitter;
        // Reset so that the gravity of an earlier stream doesn't move the burst off centre.
        mEmitterGravity = Gravity.CENTER;
        // start must come first because emitOne needs mField; when start bails out, every emitOne
        // call returns at once.
        start();
        for (int i = 0; i < numParticles; i++) {
            emitOne(interpolator);
        }
    }

    /**
     * Emits particlesPerSecond particles a second from the emitter's edge given by gravity (the
     * whole emitter for CENTER) until stopEmitting.
     */
    public void emitWithGravity(View emitter, int gravity, int particlesPerSecond) {
        mEmitter = emitter;
        mEmitterGravity = gravity;
        mParticlesPerSecond = particlesPerSecond;
        mEmitting = true;
        // Uses the same uptime clock as the particles' ages, so the emission schedule and the
        // motion agree.
        mEmitStart = SystemClock.uptimeMillis();
        mEmitted = 0;
        start();
    }

    /**
     * No new particles; those flying live out their time.
     */
    public void stopEmitting() {
        mEmitting = false;
    }

    /**
     * Stops at once and removes every particle.
     */
    public void cancel() {
        mEmitting = false;
        mRunning = false;
        mHandler.removeCallbacks(mStep);
        // Dropping the field and clearing the list lets a later oneShot or emitWithGravity start
        // afresh on this instance.
        mActive.clear();
        if (mField != null) {
            mParentView.removeView(mField);
            mField = null;
        }
    }

    private void start() {
        if (mParentView == null || mBitmap == null) {
            return;
        }
        if (mField == null) {
            mField = new ParticleField(mActivity);
            mParentView.addView(mField, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (!mRunning) {
            mRunning = true;
            // The first step comes one frame later; particles of a burst already have their matrix
            // from the update at birth.
            mHandler.postDelayed(mStep, FRAME_MS);
        }
    }

    private void step() {
        long now = SystemClock.uptimeMillis();
        // Walking backwards lets remove(i) drop a particle without skipping the next one.
        for (int i = mActive.size() - 1; i >= 0; i--) {
            Particle p = mActive.get(i);
            if (!p.update(now)) {
                mActive.remove(i);
            }
        }
        if (mEmitting) {
            // At 30 particles a second, 500 ms after the start 15 are due. The loop emits the
            // whole backlog, so a slow frame catches up in one step.
            long due = (now - mEmitStart) * mParticlesPerSecond / 1000;
            while (mEmitted < due) {
                mEmitted++;
                emitOne(null);
            }
        }
        if (mField != null) {
            mField.invalidate();
        }
        // Stepping goes on while a stream runs or a particle lives; after stopEmitting and the
        // last particle's death, cancel removes the field.
        if (mEmitting || !mActive.isEmpty()) {
            mHandler.postDelayed(mStep, FRAME_MS);
        } else {
            cancel();
        }
    }

    /**
     * A burst's particles run through their life along the interpolator's curve.
     */
    private void emitOne(Interpolator timeInterpolator) {
        // The cap check happens per particle, so a burst bigger than the room left is cut short.
        if (mField == null || mEmitter == null || mActive.size() >= mMaxParticles) {
            return;
        }
        int[] emitter = new int[2];
        int[] field = new int[2];
        mEmitter.getLocationInWindow(emitter);
        mField.getLocationInWindow(field);
        // Both points are in window coordinates, so the field's own offset, such as a status bar
        // above the content, cancels out.
        float left = emitter[0] - field[0];
        float top = emitter[1] - field[1];
        int width = mEmitter.getWidth();
        int height = mEmitter.getHeight();
        float x;
        float y;
        int horizontal = mEmitterGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = mEmitterGravity & Gravity.VERTICAL_GRAVITY_MASK;
        // Only exact CENTER uses the midpoint. Otherwise each axis is handled alone: LEFT, RIGHT,
        // TOP and BOTTOM pick that edge, and any other value picks a random point along the axis,
        // so TOP gives y = top with x random across the width.
        if (mEmitterGravity == Gravity.CENTER) {
            x = left + width / 2f;
            y = top + height / 2f;
        } else {
            x = horizontal == Gravity.LEFT ? left : horizontal == Gravity.RIGHT ? left + width : left + random(0, width);
            y = vertical == Gravity.TOP ? top : vertical == Gravity.BOTTOM ? top + height : top + random(0, height);
        }
        Particle p = new Particle();
        // The matrix places the picture's top-left corner, so half the bitmap is subtracted to
        // centre it on the point.
        p.startX = x - mBitmap.getWidth() / 2f;
        p.startY = y - mBitmap.getHeight() / 2f;
        double speed = random(mSpeedMin, mSpeedMax);
        // Since screen y grows downward, angle 90 has sin 1 and moves straight down. A speed of
        // 0.2 at angle 0 gives speedX 0.2, which is 200 px to the right after 1 s.
        double angle = Math.toRadians(random(mAngleMin, mAngleMax));
        p.speedX = (float) (speed * Math.cos(angle));
        p.speedY = (float) (speed * Math.sin(angle));
        double accelerationAngle = Math.toRadians(mAccelerationAngle);
        p.accelerationX = (float) (mAcceleration * Math.cos(accelerationAngle));
        p.accelerationY = (float) (mAcceleration * Math.sin(accelerationAngle));
        p.scale = random(mScaleMin, mScaleMax);
        p.rotationSpeed = random(mRotationSpeedMin, mRotationSpeedMax);
        p.initialRotation = random(0, 360);
        p.timeInterpolator = timeInterpolator;
        p.born = SystemClock.uptimeMillis();
        // Sets the matrix at birth so the particle can be drawn before its first step.
        p.update(p.born);
        mActive.add(p);
    }

    /**
     * A uniform value in [min, max); int ranges such as the angles pass through as floats, and min
     * greater than max still yields values between the two.
     */
    private float random(float min, float max) {
        return min + mRandom.nextFloat() * (max - min);
    }

    private class Particle {
        float startX, startY, speedX, speedY, accelerationX, accelerationY;
        float scale, rotationSpeed, initialRotation;
        long born;
        Interpolator timeInterpolator;
        final Matrix matrix = new Matrix();
        int alpha = 255;

        /**
         * Moves the particle to its place at the given time; false once it has lived out its time.
         */
        boolean update(long now) {
            long lived = now - born;
            // Strictly greater, so a particle aged exactly mTimeToLive is still drawn, faded
            // almost to nothing.
            if (lived > mTimeToLive) {
                return false;
            }
            // With an interpolator the age is reshaped. With a 1000 ms life, 500 ms lived and a
            // curve giving 0.75 there, the particle sits where it would be at 750 ms.
            float age = timeInterpolator == null ? lived
                    : timeInterpolator.getInterpolation(lived / (float) mTimeToLive) * mTimeToLive;
            // The position is start + speed·t + acceleration·t². An acceleration of 0.001 moves a
            // particle an extra 10 px after 100 ms.
            float x = startX + speedX * age + accelerationX * age * age;
            float y = startY + speedY * age + accelerationY * age * age;
            // The age is in ms and the rotation speed is in degrees a second, hence /1000: at 90
            // degrees a second, a particle turns 45 degrees in 500 ms.
            float rotation = initialRotation + rotationSpeed * age / 1000f;
            // With a 1000 ms life and a 300 ms fade, fading starts at 700 ms; at 850 ms a linear
            // fade gives fraction 0.5 and alpha 127.
            long fadeStart = mTimeToLive - mFadeOutMs;
            if (mFadeOutMs > 0 && lived > fadeStart) {
                float fraction = mFadeOutInterpolator.getInterpolation((lived - fadeStart) / (float) mFadeOutMs);
                alpha = (int) (255 * (1 - fraction));
            }
            matrix.reset();
            // Scaling and rotation turn about the bitmap's centre, and the translation comes last
            // so the position itself is neither scaled nor rotated.
            matrix.postScale(scale, scale, mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
            matrix.postRotate(rotation, mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f);
            matrix.postTranslate(x, y);
            return true;
        }
    }

    private class ParticleField extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        ParticleField(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Runs on the main thread like step, so the list never changes during a draw.
            for (Particle p : mActive) {
                // The one Paint is shared, so each particle's alpha is set just before its bitmap
                // is drawn.
                mPaint.setAlpha(p.alpha);
                canvas.drawBitmap(mBitmap, p.matrix, mPaint);
            }
        }
    }
}
