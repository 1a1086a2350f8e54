/*
 * Downloads an update APK in the background, shows its progress as a notification and, when the
 * file is signed like the running app, opens the system installer for it. startService starts at
 * most one download at a time through the static isUpgrading flag; onStartCommand reads the URL
 * and downLoadApk hands it to FileDownloader. The downloader's callbacks arrive on a pool thread
 * and become messages, so mHandler does all notification, verification, install and stop work on
 * the thread that created the service. Every ending path stops the service and clears isUpgrading
 * so that a later update can start.
 */
package qsbk.app.remix.net.update;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.remix.R;
import qsbk.app.remix.util.DraftStorage;
import qsbk.app.remix.util.NotificationHelper;
import qsbk.app.remix.net.download.DownloadListener;
import qsbk.app.remix.net.download.FileDownloader;

public class UpdateService extends Service {
    private final String TAG = UpdateService.class.getSimpleName();
    public static final String SERVICE_ACTION = "com.example.service.versionupdate";
    public static final String APK_URL = "apk_url";

    private String mApkUrl;
    private int mLoadingProgress;

    private NotificationManager mNotifiManager;

    private final int MSG_LOADING = 1;
    private final int MSG_LOAD_SUCCESS = 2;
    private final int MSG_LOAD_FAILED = 3;

    private int mOldProgress = 0;

    /**
     * Must name the same file that downLoadApk passes to FileDownloader as its folder and name.
     */
    private String mApkFileLocalPath = DraftStorage.getRoot() + "/Remix.apk";
    /**
     * Static, so it outlives service instances. Only startService sets it; it is cleared on
     * success, on failure, on a bad signature and on an error at start.
     */
    private static boolean isUpgrading = false;

    public static void startService(Context context, String url) {
        // An empty or null URL starts nothing and leaves isUpgrading unchanged.
        if (TextUtils.isEmpty(url)) return;
        Logger.d("UpdateService", "isUpgrading: " + isUpgrading);
        if (!isUpgrading) {
            Intent intent = new Intent(context, UpdateService.class);
            intent.setAction(SERVICE_ACTION);
            intent.putExtra(UpdateService.APK_URL, url);
            context.startService(intent);
            isUpgrading = true;
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the service, where its lifecycle methods run.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {

                    case MSG_LOADING:
                        mLoadingProgress = msg.arg1;
                        // Percentages arrive in integer steps, so the notification is redrawn at
                        // most once per step: for example, 3, 3, 4 redraws twice. Repeated or
                        // negative values are ignored.
                        if (mLoadingProgress > mOldProgress) {
                            displayNotificationMessage(mLoadingProgress);
                            mOldProgress = mLoadingProgress;
                        }
                        break;

                    case MSG_LOAD_SUCCESS:
                        NotificationHelper.instance().cancelNotification("update_progress");

                        // The file is verified before install; one with another package name or
                        // other signatures is deleted and reported as a failed download.
                        if (!isApkSignedLikeThisApp(mApkFileLocalPath)) {
                            FileUtils.deleteFileIfExist(mApkFileLocalPath);
                            Toast.makeText(UpdateService.this, getString(R.string.net_download_fail), Toast.LENGTH_SHORT).show();
                            stopSelf();
                            isUpgrading = false;
                            break;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Logger.d(TAG, mApkFileLocalPath);
                        // The archive MIME type makes ACTION_VIEW open the package installer for
                        // this file.
                        intent.setDataAndType(Uri.fromFile(new File(mApkFileLocalPath)), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //如果context不是activity,需要设置新的TASK模式
                        startActivity(intent);

                        stopSelf();
                        isUpgrading = false;
                        break;

                    case MSG_LOAD_FAILED:
                        NotificationHelper.instance().cancelNotification("update_progress");
                        Toast.makeText(UpdateService.this, getString(R.string.net_download_fail), Toast.LENGTH_SHORT).show();
                        stopSelf();
                        isUpgrading = false;
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    private void downLoadApk() {
        mNotifiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Logger.d(TAG, "download start...");
        FileDownloader downloader = new FileDownloader(mApkUrl);
        downloader.addDownloadListener(new DownloadListener() {
            @Override
            public void onProgress(String fileUrl, int currentLength, int totalLength) {
                // The 100L makes the product a long so large files cannot overflow int, since
                // 30,000,000 bytes times 100 would exceed Integer.MAX_VALUE. For example,
                // 5,000,000 of 20,000,000 gives 25. A total of -1, meaning unknown length, gives a
                // negative value that MSG_LOADING ignores.
                sendMsg(MSG_LOADING, (int) (currentLength * 100L / totalLength));
            }

            @Override
            public void onSuccess(String fileUrl) {
                sendMsg(MSG_LOAD_SUCCESS, 0);
            }

            @Override
            public void onFailed(String fileUrl, String errMsg) {
                // errMsg is dropped, so every failure shows the same net_download_fail toast.
                mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        });
        // Clears any file left by an earlier run before the new download writes to the same path.
        FileUtils.deleteFileIfExist(mApkFileLocalPath);
        downloader.downLoad(DraftStorage.getRoot(), "Remix.apk");
    }

    /**
     * Returns true only when the archive parses, has this app's package name and carries exactly
     * the same set of signatures as the installed app. Comparing HashSets ignores order and
     * duplicates, and any exception yields false.
     */
    private boolean isApkSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * what becomes msg.what and arg1 becomes msg.arg1.
     */
    private void sendMsg(int what, int arg1) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        mHandler.sendMessage(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // If the system restarts the service with a null intent, the resulting exception is
            // caught below, which stops the service and clears the flag.
            mApkUrl = intent.getStringExtra(APK_URL);
            downLoadApk();
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            isUpgrading = false;
        }

        // The value from super decides whether the system restarts the service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void displayNotificationMessage(int progress) {
        // Reuses the "update_progress" tag that both result paths cancel, so each call replaces
        // the same notification.
        NotificationHelper.instance().showNotification(getApplicationContext(),
                "update_progress",
                getString(R.string.net_update_processing),
                getString(R.string.net_current_process) + ": " + progress + "%",
                progress,
                System.currentTimeMillis(), null);
    }
}
