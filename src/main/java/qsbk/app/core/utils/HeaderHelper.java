package qsbk.app.core.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * Gets an avatar picture for the host activity: from the camera (result request code
 * {@link #REQUEST_CAPTURE}, the picture is at {@link #getCapturedUri()}) or from the gallery
 * (request code {@link #REQUEST_CONTENT}, the picture is the result's data). The host then crops
 * it with {@link Crop}.
 */
public class HeaderHelper {
    public static final int REQUEST_CAPTURE = 0;
    public static final int REQUEST_CONTENT = 1;

    private static final String PREF_CAPTURED_URI = "header_captured_uri";
    private static final String CAPTURE_FILE_NAME = "avatar_capture.jpg";

    private final Activity mActivity;
    private Uri mCapturedUri;

    /**
     * A non-null savedInstanceState means the host was re-created, possibly while the camera had
     * it in the background, so the last capture target is taken back.
     */
    public HeaderHelper(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
        if (savedInstanceState != null) {
            String saved = SharedPrefs.instance().getString(PREF_CAPTURED_URI, null);
            if (!TextUtils.isEmpty(saved)) {
                mCapturedUri = Uri.parse(saved);
            }
        }
    }

    public void getPicFromCapture() {
        Uri target = createCaptureUri();
        if (target == null) {
            ToastUtils.Short("无法保存照片，请检查存储空间");
            return;
        }
        mCapturedUri = target;
        SharedPrefs.instance().putString(PREF_CAPTURED_URI, target.toString());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, target);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mActivity.startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            ToastUtils.Short("没有找到可用的相机");
        }
    }

    public void getPicFromContent() {
        Crop.pickImage(mActivity, REQUEST_CONTENT);
    }

    public Uri getCapturedUri() {
        return mCapturedUri;
    }

    /**
     * Before Android 7 the camera may write to a file of ours; from 7 on a file Uri can't leave
     * the app, so the picture gets a media store entry instead.
     */
    private Uri createCaptureUri() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            File dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null || (!dir.exists() && !dir.mkdirs())) {
                return null;
            }
            File file = new File(dir, CAPTURE_FILE_NAME);
            if (file.exists()) {
                file.delete();
            }
            return Uri.fromFile(file);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "avatar_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            return mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Logger.e("HeaderHelper", "can't create a media entry", e);
            return null;
        }
    }
}
