// Stand-in for qsbk.app.ye.videotools.camera.CameraHelper of the video-tools library. The library
// drives android.hardware.Camera (kept here: open, preview, focus, switch, release) and encodes the
// preview frames with native code that can't run on the host: "recording" a segment here times it
// and writes the preview frames the camera hands over meanwhile, as they come and not encoded, to
// the segment's path, so segment bookkeeping works as on a device and each clip holds what was seen.
package qsbk.app.ye.videotools.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraHelper {
    private Camera mCamera;
    private int mCameraId = -1;
    private int mViewWidth;
    private int mViewHeight;
    private String mRecordPath;
    private long mRecordStart;
    private OutputStream mRecordOut;
    private Rect mLastFocusArea;

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Opens the camera facing the given way (Camera.CameraInfo.CAMERA_FACING_*), or the first one
     * when none faces that way. False when no camera can be opened.
     */
    public boolean open(int facing) {
        release();
        int count = Camera.getNumberOfCameras();
        if (count <= 0) {
            return false;
        }
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        try {
            mCamera = Camera.open(id);
        } catch (RuntimeException e) {
            mCamera = null;
        }
        mCameraId = mCamera != null ? id : -1;
        return mCamera != null;
    }

    public boolean isOpened() {
        return mCamera != null;
    }

    public boolean isFrontCamera() {
        if (mCameraId < 0) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Opens the camera facing the other way.
     */
    public boolean switchCamera() {
        boolean front = isFrontCamera();
        return open(front ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public void startPreview(SurfaceHolder holder, int viewWidth, int viewHeight) {
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            return;
        }
        mCamera.startPreview();
    }

    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Focuses at a point of the preview view: the point becomes a 100-unit area in the camera's
     * -1000..1000 coordinates.
     */
    public void focus(int x, int y) {
        if (mCamera == null || mViewWidth <= 0 || mViewHeight <= 0) {
            return;
        }
        int cx = clamp(x * 2000 / mViewWidth - 1000, -950, 950);
        int cy = clamp(y * 2000 / mViewHeight - 1000, -950, 950);
        mLastFocusArea = new Rect(cx - 50, cy - 50, cx + 50, cy + 50);
        try {
            Camera.Parameters params = mCamera.getParameters();
            List<Camera.Area> areas = new ArrayList<>();
            areas.add(new Camera.Area(mLastFocusArea, 1000));
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(areas);
            }
            mCamera.setParameters(params);
            mCamera.autoFocus(null);
        } catch (RuntimeException e) {
            // the camera refused the focus; the preview goes on
        }
    }

    public Rect getLastFocusArea() {
        return mLastFocusArea;
    }

    private static int clamp(int v, int low, int high) {
        return v < low ? low : (v > high ? high : v);
    }

    public boolean startRecording(String path) {
        if (mCamera == null || mRecordPath != null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try {
            mRecordOut = new FileOutputStream(file);
        } catch (IOException e) {
            return false;
        }
        mRecordPath = path;
        mRecordStart = SystemClock.uptimeMillis();
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                try {
                    mRecordOut.write(data);
                } catch (IOException e) {
                    // the frame is lost; the segment goes on
                }
            }
        });
        return true;
    }

    public boolean isRecording() {
        return mRecordPath != null;
    }

    /**
     * Ends the segment; its length in milliseconds, or -1 when none was being recorded.
     */
    public long stopRecording() {
        if (mRecordPath == null) {
            return -1;
        }
        long duration = SystemClock.uptimeMillis() - mRecordStart;
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
        }
        try {
            mRecordOut.close();
        } catch (IOException e) {
            // the frames written so far stay; the segment still counts for its time
        }
        mRecordPath = null;
        return duration;
    }

    public void release() {
        if (mRecordPath != null) {
            stopRecording();
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mCameraId = -1;
    }
}
