package qsbk.app.remix.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.r0adkll.slidr.model.SlidrConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DeviceInfo;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.SlidrConfigUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.web.ui.WebActivity;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.update.UpdateService;
import qsbk.app.remix.net.upload.UploadManager;
import qsbk.app.remix.net.upload.UploadService;
import qsbk.app.remix.ui.feedback.FeedbackActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.ui.music.MusicBattleActivity;
import qsbk.app.remix.ui.music.MusicDetailActivity;
import qsbk.app.remix.ui.music.MusicLibActivity;
import qsbk.app.remix.ui.music.MusicListActivity;
import qsbk.app.remix.ui.search.SearchMusicActivity;
import qsbk.app.remix.ui.search.SearchUserActivity;
import qsbk.app.remix.ui.share.ShareActivity;
import qsbk.app.remix.ui.user.DraftActivity;
import qsbk.app.remix.ui.user.UserPageActivity;

/**
 * App-wide helpers: login state, screen jumps and image loading.
 */
public class AppUtils {
    public static boolean isTopSplashActivity = false;

    private static long mLastClickTime;

    public static boolean isLogin() {
        return AccountManager.getInstance().isLogin();
    }

    public static void doLogout() {
        AccountManager.getInstance().logout();
        AppController.getInstance().clearFollowCache();
        AppController.getInstance().clearData();
    }

    /**
     * True when none of this app's processes is in the foreground.
     */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.processName.equals(context.getPackageName())) {
                    return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * True for a second tap within half a second of the last one.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now >= mLastClickTime && now - mLastClickTime < 500;
        mLastClickTime = now;
        return fast;
    }

    public static void toLogin(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens a link outside the app, in the browser (e.g. an app's download page).
     */
    public static void toOpenWeb(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Login whose result comes back to the activity as request 1001.
     */
    public static void toLogin(Activity activity) {
        toLogin(activity, 1001);
    }

    /**
     * Starts a screen that lives in a part of the app that may be missing from this build: without
     * it the user gets a toast instead of a crash.
     */
    private static void startForResult(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Logger.e("AppUtils", "no screen for " + intent.getComponent());
            ToastUtils.Short("该功能暂不可用");
        }
    }

    /**
     * The user's own live (the broadcast screen); LiveEntryActivity asks for a login first.
     */
    public static void toStartLive(Activity activity) {
        startForResult(activity, new Intent().setClassName(activity, "qsbk.app.live.ui.LivePushActivity"), -1);
    }

    public static void toUserPage(Activity activity, User user, int requestCode) {
        if (activity == null || user == null) {
            return;
        }
        Intent intent = new Intent(activity, UserPageActivity.class);
        intent.putExtra("user", user);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The comment screen of a video; it answers with the extras "commentCount" and "voteCount".
     */
    public static void toVideoComment(Activity activity, Video video, int requestCode) {
        if (activity == null || video == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(activity, "qsbk.app.remix.ui.CommentActivity");
        intent.putExtra("article", video);
        startForResult(activity, intent, requestCode);
    }

    /**
     * The share screen opened right after publishing: "from" says where the video came from,
     * "path" is the local file just made.
     */
    public static void toShareVideo(Activity activity, Video video, String from, String path) {
        if (activity == null || video == null) {
            return;
        }
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("article", video);
        intent.putExtra("from", from);
        intent.putExtra("path", path);
        startForResult(activity, intent, -1);
        activity.overridePendingTransition(R.anim.roll_up, R.anim.still_when_down);
    }

    public static void toMusicDetail(Activity activity, Music music) {
        toMusicDetail(activity, music, null, -1);
    }

    /**
     * The music's page. "from" says what its record button does: "record" (or "music_list")
     * hands the music back as the result of requestCode, anything else opens recording with it.
     */
    public static void toMusicDetail(Context context, Music music, String from, int requestCode) {
        if (context == null || music == null) {
            return;
        }
        Intent intent = new Intent(context, MusicDetailActivity.class);
        intent.putExtra("music", music);
        intent.putExtra("from", from);
        start(context, intent, requestCode);
    }

    /**
     * The songs of a music library. From an activity it answers request
     * MusicLibActivity.REQUEST_CODE_CHOOSE_MUSIC with the music chosen there.
     */
    public static void toMusicList(Context context, MusicLib musicLib, String from) {
        if (context == null || musicLib == null) {
            return;
        }
        Intent intent = new Intent(context, MusicListActivity.class);
        intent.putExtra("musicLib", musicLib);
        intent.putExtra("from", from);
        start(context, intent, MusicLibActivity.REQUEST_CODE_CHOOSE_MUSIC);
    }

    public static void toSearchMusic(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SearchMusicActivity.class), requestCode);
    }

    /**
     * The battle of the videos made to this music.
     */
    public static void toMusicBattle(Activity activity, Music music) {
        if (activity == null || music == null) {
            return;
        }
        Intent intent = new Intent(activity, MusicBattleActivity.class);
        intent.putExtra("music", music);
        activity.startActivity(intent);
    }

    /**
     * For a result when started from an activity, else as a new task.
     */
    private static void start(Context context, Intent intent, int requestCode) {
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * The music's cover as a round picture with the given overlay drawn over it.
     */
    public static void loadMusic(SimpleDraweeView view, Music music, Drawable overlay) {
        loadMusic(view, music);
        view.getHierarchy().setOverlayImage(overlay);
    }

    /**
     * The music's cover as a round picture.
     */
    public static void loadMusic(SimpleDraweeView view, Music music) {
        GenericDraweeHierarchy hierarchy = view.getHierarchy();
        hierarchy.setPlaceholderImage(AppController.getInstance().getMusicPlaceholderDrawable());
        hierarchy.setRoundingParams(RoundingParams.asCircle());
        String url = music != null ? music.album_pic : null;
        view.setImageURI(TextUtils.isEmpty(url) ? null : Uri.parse(url));
    }

    /**
     * A music library picture (a banner), on the library placeholder.
     */
    public static void loadMusicLib(SimpleDraweeView view, String url) {
        view.getHierarchy().setPlaceholderImage(AppController.getInstance().getMusicLibPlaceholderDrawable());
        view.setImageURI(TextUtils.isEmpty(url) ? null : Uri.parse(url));
    }

    /**
     * True for an address with a scheme and a place to load from (http, https, file, res...).
     */
    public static boolean isValidURI(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        Uri parsed = Uri.parse(uri);
        return !TextUtils.isEmpty(parsed.getScheme())
                && (!TextUtils.isEmpty(parsed.getAuthority()) || !TextUtils.isEmpty(parsed.getPath()));
    }

    public static void toUserPage(Activity activity, User user) {
        Intent intent = new Intent(activity, UserPageActivity.class);
        intent.putExtra("user", user);
        activity.startActivity(intent);
    }

    public static void toSearchUser(Activity activity) {
        activity.startActivity(new Intent(activity, SearchUserActivity.class));
    }

    /**
     * Opens the recorder, with the music to record to when one is given.
     */
    public static void toVideoRecord(Activity activity, Music music) {
        Intent intent = new Intent();
        intent.setClassName(activity, "qsbk.app.remix.ui.video.VideoRecordActivity");
        if (music != null) {
            intent.putExtra("music", music);
        }
        activity.startActivity(intent);
    }

    /**
     * Starts the activity for a result, growing it out of the given view.
     */
    public static void startActivityWithScaleUpAnimation(Activity activity, Intent intent, View view, int requestCode) {
        Bundle options = null;
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
        }
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
    }

    /**
     * The share sheet of a video on its own page (from "video": save, and delete or report, are
     * offered), with path its local file; the sheet's result (1005 after a delete) comes back to
     * requestCode. Overloads by the video's type: a Video here, a CommonVideo below.
     */
    public static void toShareVideo(Activity activity, Video video, String path, int requestCode) {
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("article", video);
        intent.putExtra("from", "video");
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.roll_up, R.anim.still_when_down);
    }

    /**
     * The share sheet opened through UserInfoProvider.toShare (from "web", "live", ...). A positive
     * sns, the result code of a share item (what AppController's provider calls goLiveTime: the
     * live push's default platform), shares straight to that target without showing the sheet.
     */
    public static void toShareVideo(Activity activity, CommonVideo video, String from, int sns) {
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("article", video);
        intent.putExtra("from", from);
        intent.putExtra("sns", sns);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.roll_up, R.anim.still_when_down);
    }

    /**
     * Copies the cached download of a video (MediaPaths.getCacheVideoFilePath) to its local file
     * (MediaPaths.getLocalVideoFilePath), the path the share sheet was given. False when there is no
     * cached file or it can not be copied.
     */
    public static boolean saveVideoFileToLocal(String url) {
        String cachePath = MediaPaths.getCacheVideoFilePath(url);
        if (TextUtils.isEmpty(cachePath) || !new File(cachePath).isFile()) {
            return false;
        }
        File target = MediaPaths.getLocalVideoFile(url);
        File part = new File(target.getPath() + ".part");
        File dir = target.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try {
            InputStream in = new FileInputStream(cachePath);
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            part.delete();
            return false;
        }
        return part.renameTo(target);
    }

    public static void toOpenLocalWeb(Context context, String link, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("link", link);
        intent.putExtra("title", title);
        startActivity(context, intent);
    }

    public static void toLiveSpecification(Context context) {
        toOpenLocalWeb(context, ApiUrls.LIVE_SPECIFICATION, context.getString(R.string.live_specification));
    }

    public static void toFeedback(Context context) {
        startActivity(context, new Intent(context, FeedbackActivity.class));
    }

    /**
     * Opens one video full screen; a video whose localDispatch is "comment" opens at its comments.
     */
    public static void toFeed(Context context, Video video) {
        Intent intent = new Intent();
        intent.setClassName(context, "qsbk.app.remix.ui.feed.VideoDetailActivity");
        intent.putExtra("video", video);
        startActivity(context, intent);
    }

    /**
     * Starts from any context: outside an activity the screen gets a task of its own.
     */
    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static SlidrConfig.Builder getSlidrConfigBuilder() {
        return SlidrConfigUtils.getSlidrConfigBuilder();
    }

    public static SlidrConfig getSlidrConfig() {
        return SlidrConfigUtils.getSlidrConfig();
    }

    public static SlidrConfig getEdgeSlidrConfig() {
        return SlidrConfigUtils.getEdgeSlidrConfig();
    }

    /**
     * The address of a video cover scaled by the image server to the given size.
     */
    public static String getVideoThumbnail(String url, int width, int height) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "imageView2/1/w/" + width + "/h/" + height;
    }

    /**
     * Drops the image at this address from Fresco's memory and disk caches.
     */
    public static void releaseFrescoCache(String url) {
        if (!TextUtils.isEmpty(url) && Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().evictFromCache(Uri.parse(url));
        }
    }

    /**
     * The cover of a video or a live; asGridCell decodes it at the size of a two-column grid cell.
     */
    public static void loadVideoImage(SimpleDraweeView view, Video video, boolean asGridCell) {
        String url = video != null ? video.getThumbUrl() : null;
        if (asGridCell && !TextUtils.isEmpty(url)) {
            int width = DisplayUtils.getScreenWidth() / 2;
            url = getVideoThumbnail(url, width, width * 3 / 4);
        }
        loadVideoImage(view, url);
    }

    /**
     * A drawable of the app as an image uri, for image views that otherwise load urls.
     */
    public static Uri getResPath(int resId) {
        return new Uri.Builder().scheme("res").authority(AppController.getAppContext().getPackageName())
                .path(String.valueOf(resId)).build();
    }

    /**
     * The picture of official notices in the message list.
     */
    public static Uri getMessageOfficalDefault() {
        return getResPath(R.drawable.ic_message_offical_default);
    }

    public static void loadVideoImage(SimpleDraweeView view, String url) {
        view.setImageURI(TextUtils.isEmpty(url) ? null : Uri.parse(url));
    }

    /**
     * The cover of the video a message is about; a message without a video (id 0) shows none.
     */
    public static void loadVideoImage(SimpleDraweeView view, String icon, long videoId) {
        loadVideoImage(view, videoId > 0 ? icon : null);
    }

    public static void loadAvatar(SimpleDraweeView view, String url) {
        loadAvatar(view, url, true);
    }

    public static void loadAvatar(SimpleDraweeView view, String url, boolean isCircle) {
        GenericDraweeHierarchy hierarchy = view.getHierarchy();
        hierarchy.setPlaceholderImage(AppController.getInstance().getAvatarPlaceholderDrawable());
        hierarchy.setRoundingParams(isCircle ? RoundingParams.asCircle() : null);
        view.setImageURI(TextUtils.isEmpty(url) ? null : Uri.parse(url));
    }

    /**
     * A round avatar decoded at the cell's size.
     */
    public static void loadAvatar(SimpleDraweeView view, String url, int cellImgSize) {
        GenericDraweeHierarchy hierarchy = view.getHierarchy();
        hierarchy.setPlaceholderImage(AppController.getInstance().getAvatarPlaceholderDrawable());
        hierarchy.setRoundingParams(RoundingParams.asCircle());
        if (TextUtils.isEmpty(url)) {
            view.setImageURI((Uri) null);
            return;
        }
        ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(new ResizeOptions(cellImgSize, cellImgSize));
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(request.build())
                .build());
    }

    public static void loadGift(SimpleDraweeView view, String url, boolean isAnimate) {
        view.getHierarchy().setPlaceholderImage(AppController.getInstance().getGiftPlaceholderDrawable());
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setUri(TextUtils.isEmpty(url) ? null : Uri.parse(url))
                .setAutoPlayAnimations(isAnimate)
                .build());
    }

    /**
     * Opens the app's page in the phone's app market; the prompt to rate is not shown again.
     */
    public static void doGrade(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.Short(R.string.grade_no_market);
        }
    }

    public static boolean isGoogleChannel() {
        return DeviceInfo.getChannel().toLowerCase(Locale.US).startsWith("google");
    }

    /**
     * The number with the given count of decimals, e.g. formatDigit(5f, 2) is "5.00".
     */
    public static String formatDigit(float value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /**
     * True while a video waits in the upload queue or is being uploaded.
     */
    public static boolean hasVideoUploading(Context context) {
        return !UploadManager.getInstance().isNoWaitingOrUploadingTask();
    }

    /**
     * Refreshes the signed-in user's real-name state (code and manual) from the server, then runs
     * the runnable on the main thread, also when the request fails or nobody is signed in.
     */
    public static void requestAuthInfo(final Runnable onDone) {
        final User user = AccountManager.getInstance().getUser();
        if (!isLogin() || user == null) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        HttpClient.getInstance().get(ApiUrls.USER_QUERY, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("query_source", String.valueOf(user.getOrigin()));
                params.put("query_source_id", String.valueOf(user.getOriginId()));
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                User current = AccountManager.getInstance().getUser();
                if (current != null && current.isSameAccount(user)) {
                    current.setVerifyCode(response.getSimpleDataInt("code"), response.getSimpleDataInt("manual"));
                    AccountManager.getInstance().setUser(current);
                }
            }

            @Override
            public void onFinished() {
                if (onDone != null) {
                    onDone.run();
                }
            }
        }, "request_auth_info", false);
    }

    /**
     * Asks the server for the newest version of this channel. A newer one is offered in a dialog
     * and downloaded by UpdateService; the pref "update" keeps whether one exists (the red dot in
     * settings). A silent check (at start) says nothing unless there is an update; the one the user
     * asks for in settings also says "checking", "latest" and errors.
     */
    public static void checkVersionUpdate(final Activity activity, final boolean silent) {
        if (!silent) {
            ToastUtils.Short(R.string.update_checking);
        }
        HttpClient.getInstance().get(ApiUrls.VERSION_CHECK, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("version_code", String.valueOf(DeviceInfo.getAPPVersionCode()));
                params.put("channel", DeviceInfo.getChannel());
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                final String apkUrl = response.getSimpleDataStr("apk_url");
                boolean hasNew = response.getSimpleDataInt("version_code") > DeviceInfo.getAPPVersionCode()
                        && !TextUtils.isEmpty(apkUrl);
                SharedPrefs.instance().putBoolean("update", hasNew);
                if (!hasNew) {
                    if (!silent) {
                        ToastUtils.Short(R.string.update_latest);
                    }
                    return;
                }
                if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
                    return;
                }
                String message = activity.getString(R.string.update_found, response.getSimpleDataStr("version_name"));
                String desc = response.getSimpleDataStr("desc");
                if (!TextUtils.isEmpty(desc)) {
                    message += "\n" + desc;
                }
                DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        super.onPositiveActionClicked(fragment);
                        UpdateService.startService(activity, apkUrl);
                        ToastUtils.Short(R.string.update_started);
                    }
                };
                builder.message(message)
                        .positiveAction(activity.getString(R.string.update_now))
                        .negativeAction(activity.getString(R.string.update_later));
                CoreManager.showDialogFragment((FragmentActivity) activity, builder);
            }

            @Override
            public void onFailed(int code, String message) {
                if (!silent) {
                    ToastUtils.Short(message);
                }
            }
        }, "check_update", true);
    }

    public static void toDraft(Activity activity) {
        activity.startActivity(new Intent(activity, DraftActivity.class));
    }

    /**
     * Stops the upload service while a draft is waiting or being sent; those drafts are left failed.
     */
    public static void stopUploadServiceIfHasVideoUploading(Context context) {
        if (!UploadManager.getInstance().isNoWaitingOrUploadingTask()) {
            context.stopService(new Intent(context, UploadService.class));
        }
    }
}
