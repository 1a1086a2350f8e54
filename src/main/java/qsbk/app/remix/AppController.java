/*
 * Acts as the application delegate that the Tinker wrapper Application forwards its lifecycle to,
 * and as a process-wide holder of shared state. When the base context attaches, it installs
 * multidex and the Tinker patch hooks. In onCreate it stores the static instance and wires the
 * live SDK's user and image providers. In the main process only, it then starts analytics, crash
 * reporting and push. After startup, callers reach it through getInstance() for several things: a
 * lazily built Gson with JSON helpers that return null on failure; Fresco hierarchy builders and
 * placeholder drawables; handoffs of feeds, music, bitmaps and tone bytes held mostly in soft
 * references; draft and general disk caches; a follow-state map; and a map of long parameters.
 * Almost everything here goes through getAppContext(), which reads the static instance, so
 * onCreate must run before any other member is used.
 */
package qsbk.app.remix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qiushibaike.statsdk.StatService;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.tinker.TinkerManager;
import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.provider.ImageProvider;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.AppConstants;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DataCache;
import qsbk.app.core.utils.DeviceInfo;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.channel.ChannelConfig;
import qsbk.app.live.ui.LiveBaseActivity;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.ui.DialogToLoginActivity;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.login.LoginDialogActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.DraftStorage;
import qsbk.app.remix.util.ImageConfigs;

/**
 * One instance per process, published in onCreate. None of its fields are guarded by locks, and
 * getInstance is the only synchronized member.
 */
public class AppController extends DefaultApplicationLike {
    public static final String TAG = AppController.class.getSimpleName();
    /**
     * Null until onCreate runs, so getAppContext() and getInstance() callers that run earlier see
     * null or throw NullPointerException.
     */
    private static AppController mInstance;

    /**
     * Public and created lazily by getParamsMap(), so code that reads this field directly may see
     * null before the first getParamsMap() call.
     */
    public HashMap<String, Long> mParams;


    /**
     * Created on first getDraftCache() call and kept for the life of the process.
     */
    private DataCache mDraftCache;
    /**
     * A boxed Boolean, so null means the flag has not yet been read from preferences; clearData()
     * sets it back to null to force a fresh read.
     */
    private Boolean mBiuEnable;

    private static Gson mGson;

    /**
     * Every caller of getGenericDraweeHierarchyBuilder() gets this same builder object, so any
     * setting a caller adds stays on it for later callers unless the getter overwrites it.
     */
    private GenericDraweeHierarchyBuilder mDraweeBuilder = null;
    /**
     * Shared in the same way; its overlay and rounding params are re-applied on every getter call.
     */
    private GenericDraweeHierarchyBuilder mDraweeBuilderTopRounding = null;
    /**
     * Each soft reference below may be cleared by the garbage collector under memory pressure.
     * Their getters therefore rebuild the value, or return null, when the referent is gone.
     */
    private SoftReference<Drawable> mTransparentOverlayDrawable = null;
    private SoftReference<Drawable> mMusicPlaceholderDrawable = null;
    private SoftReference<Drawable> mAvatarPlaceholderDrawable = null;
    private SoftReference<Drawable> mCouponAvatarPlaceholderDrawable = null;
    private SoftReference<Drawable> mGiftPlaceholderDrawable = null;
    private SoftReference<Drawable> mMusicLibPlaceholderDrawable = null;
    private SoftReference<Bitmap> mBlurBitmapRef = null;

    private SoftReference<List<Music>> mRecommendMusics = null;
    private SoftReference<Music> mReshootMusicRef = null;

    /**
     * Created in onCreate, which runs on the main thread, so posted work also runs there.
     */
    private Handler mHandler;
    private SoftReference<ArrayList<Video>> mTempCachedFeeds = null;
    private SoftReference<byte[]> mCountDownToneRef = null;
    /**
     * Stays -1 until a read position is given; the one-argument setTempCachedFeeds also stores -1.
     */
    private int mTempCachedFeedReadPosition = -1;

    private boolean mPreloadHotData = false;
    //音乐库中用户选择的位置
    public int mIndexOfMusicLib = 0;

    /**
     * Held strongly, unlike the soft-referenced feed copy, so it survives memory pressure until it
     * is replaced.
     */
    private ArrayList<Video> mDeleteVideos = null;

    private DataCache mACache;

    /**
     * Throws NullPointerException if called before onCreate has assigned mInstance.
     */
    public static Context getAppContext() {
        return mInstance.getApplication().getApplicationContext();
    }

    /**
     * Built on first use and then reused by toJson and both fromJson overloads.
     */
    public static Gson getGson() {
        if (mGson == null) {
            mGson = new Gson();
        }
        return mGson;
    }

    /**
     * 序列化
     */
    public static String toJson(Object object) {
        String string = null;
        try {
            if (object instanceof String) {
                string = String.valueOf(object);
            } else {
                string = getGson().toJson(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return string;
    }

    /**
     * 反序列化
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        T t = null;
        try {
            t = getGson().fromJson(json, classOfT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return t;
    }

    /**
     * Takes a TypeToken so generic targets such as a list of Video keep their element type, which
     * a Class argument cannot carry.
     */
    public static <T> T fromJson(String json, TypeToken<T> token) {
        T t = null;
        try {
            t = getGson().fromJson(json, token.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * True only when a running process has this pid and its name equals the package name, the
     * default process name. Processes with another name, and a null process list, give false, so
     * init() is skipped there.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getAppContext().getPackageName();
        int myPid = android.os.Process.myPid();
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only forwards the Tinker start-up arguments; no fields of this class are set until onCreate.
     */
    public AppController(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        MultiDex.install(base);
        Beta.enableHotfix = true;
        DefaultLoadReporter loadReporter = new DefaultLoadReporter(getApplication());
        DefaultPatchReporter patchReporter = new DefaultPatchReporter(getApplication());
        DefaultPatchListener patchListener = new DefaultPatchListener(getApplication());
        UpgradePatch upgradePatch = new UpgradePatch();
        Beta.installTinker(this, loadReporter, patchReporter, patchListener, new TinkerManager.TinkerPatchResultListener() {
            @Override
            public void onPatchResult(PatchResult result) {
                //a successfully applied patch needs a restart
                if (result != null && result.isSuccess) {
                    CoreManager.getInstance().setRestart(true);
                }
            }
        }, upgradePatch);
    }

    @Override
    public void onCreate() {
        // mInstance is assigned before initQsbkLiveSDK() because that method calls
        // getAppContext(), which reads mInstance.
        super.onCreate();
        mInstance = this;
        mHandler = new Handler();
        // The live SDK providers are wired in every process, while the rest of the setup in init()
        // runs only where shouldInit() passes.
        initQsbkLiveSDK();
        //only the main process runs the full init
        if (shouldInit()) {
            init();
        }
    }

    /**
     * A channel of exactly "dev" turns on debug mode. That one flag drives Logger, StatService and
     * Bugly together. ChannelConfig and Fresco are set up before the analytics and crash services
     * start.
     */
    private void init() {
        String channel = DeviceInfo.getChannel(getAppContext());
        boolean isDebug = "dev".equals(channel);
        Log.e(TAG, "tinker init channel " + channel + " and debug " + isDebug);

        ChannelConfig.init(channel);

        Fresco.initialize(getAppContext(), ImageConfigs.getDefaultImagePipelineConfig(getAppContext()));
        //umeng
        MobclickAgent.UMAnalyticsConfig config = new MobclickAgent.UMAnalyticsConfig(getAppContext(), "YOUR_UMENG_APP_KEY", channel, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.startWithConfigure(config);

        //switch debug log by channel
        Logger.LOGGABLE = isDebug;
        Logger.d(TAG, "onCreate");

        //初始化统计
        StatService.init("YOUR_STAT_APP_ID", getAppContext());
        StatService.setDebug(isDebug);
        StatService.setAppInfo(DeviceInfo.getAppVersion(), channel, DeviceInfo.getDeviceId());

        // The "application/create" event is posted 1200 ms later on the main handler instead of
        // being sent during startup.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StatService.onEvent(getAppContext(), "application", "create");
            }
        }, 1200);

        //bugly
        BuglyStrategy strategy = new BuglyStrategy();
        strategy.setAppChannel(channel);
        Bugly.init(getAppContext(), "YOUR_BUGLY_APP_ID", isDebug, strategy);
        Bugly.setIsDevelopmentDevice(getApplication(), isDebug);
        // Registration for push happens only when MiPushClient.shouldUseMIUIPush reports true for
        // this device.
        if(MiPushClient.shouldUseMIUIPush(getAppContext())) {
            MiPushClient.registerPush(getAppContext(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
        }

        //小米推送日志监听
        LoggerInterface logger = new LoggerInterface() {
            @Override
            public void log(String content) {
                Logger.d(TAG, content);
            }

            @Override
            public void log(String content, Throwable t) {
                Logger.e(TAG, content, t);
            }

            // Tag changes from the push SDK are ignored; every message is logged under TAG.
            @Override
            public void setTag(String tag) {

            }
        };
        com.xiaomi.mipush.sdk.Logger.setLogger(getAppContext(), logger);

    }

    /**
     * Returns null before onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks){
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }


    /**
     * 这里可以获取更多的UserInfo 相关信息
     */
    public void initQsbkLiveSDK() {
        String channel = DeviceInfo.getChannel(getAppContext());
        CoreManager.init(getAppContext(), AppConstants.SOURCE, "go!live!", channel);
        CoreManager.getInstance().setUserInfoProvider(new UserInfoProvider() {
            @Override
            public User getUser(){
                return AccountManager.getInstance().getUser();
            }

            @Override
            public void setUser(User user){
                AccountManager.getInstance().setUser(user);
            }

            @Override
            public String getToken(){
                return AccountManager.getInstance().getToken();
            }

            @Override
            public void setToken(String token){
                AccountManager.getInstance().setToken(token);
            }

            @Override
            public void setCertificate(long cert){
                AccountManager.getInstance().setCertificate(cert);
            }

            @Override
            public long getCertificate(){
                return AccountManager.getInstance().getCertificate();
            }

            @Override
            public void setBalance(long balance){
                AccountManager.getInstance().setBalance(balance);
            }

            @Override
            public long getBalance(){
                return AccountManager.getInstance().getBalance();
            }

            @Override
            public boolean isLogin(){
                return AccountManager.getInstance().isLogin();
            }

            @Override
            public void onLogout(String hintMsg){
                AppUtils.doLogout();
                if(!AppUtils.isBackground(CoreManager.getInstance().getAppContext())){
                    Intent intent = new Intent(CoreManager.getInstance().getAppContext(), DialogToLoginActivity.class);
                    intent.putExtra("message", hintMsg);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CoreManager.getInstance().getAppContext().startActivity(intent);
                }
            }

            @Override
            public void setUserSig(String userSig){
                AccountManager.getInstance().setUserSig(userSig);
            }

            @Override
            public String getUserSig(){
                return AccountManager.getInstance().getUserSig();}

            @Override
            public void toLogin(Activity activity, int requestCode){
                if (!AppUtils.isFastDoubleClick()) {
                    if(activity instanceof LiveBaseActivity){
                        Intent intent = new Intent();
                        intent.setClass(activity, LoginDialogActivity.class);
                        activity.startActivityForResult(intent, requestCode);
                    }else {
                        AppUtils.toLogin(activity, requestCode);
                    }
                }
            }

            @Override
            public void toMain(Activity activity) {
                Intent intent = new Intent();
                intent.setClass(activity, MainActivity.class);
                // FLAG_ACTIVITY_BROUGHT_TO_FRONT is added so that an existing MainActivity task
                // can be reused.
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                activity.startActivity(intent);
            }

            @Override public void toShare(Activity activity, CommonVideo commonVideo, String args, int goLiveTime){
                AppUtils.toShareVideo(activity, commonVideo, args, goLiveTime);
            }

            @Override
            public void toUserPage(Activity activity, User user) {
                AppUtils.toUserPage(activity, user);
            }
        });

        CoreManager.getInstance().setImageProvider(new ImageProvider() {
            @Override
            public void loadImage(ImageView imageView, String url){
                AppUtils.loadVideoImage((SimpleDraweeView)imageView, url);
            }
            @Override
            public void loadAvatar(ImageView imageView, String url, boolean isCircle){
                AppUtils.loadAvatar((SimpleDraweeView)imageView, url, isCircle);
            }

            @Override
            public void loadAvatar(ImageView imageView, String url, int cellImgSize){
                AppUtils.loadAvatar((SimpleDraweeView)imageView, url, cellImgSize);
            }

            @Override
            public void loadWebpImage(ImageView imageView, String url) {
                SimpleDraweeView draweeView = (SimpleDraweeView) imageView;
                Uri uri = Uri.parse(url);
                // Animated images start playing as soon as they load because auto-play is enabled
                // on the controller.
                DraweeController controller =  Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setAutoPlayAnimations(true)
                        .build();
                draweeView.setController(controller);
            }

            @Override
            public void clearMemoryCaches() {
                Fresco.getImagePipeline().clearMemoryCaches();
            }

            @Override
            public void getCacheBitmap(Activity activity, String url, final ImageProvider.ImageCallback callback) {
                // The decoded image is fetched through the Fresco pipeline. The subscriber runs on
                // whatever thread delivers the result, because of CallerThreadExecutor. Failures
                // are ignored, so the callback is never invoked when loading fails.
                ImageRequest imageRequest = ImageRequest.fromUri(url);
                DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, activity.getApplicationContext());
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(Bitmap bitmap) {
                        if (callback != null){
                            callback.call(bitmap);
                        }
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                    }
                }, CallerThreadExecutor.getInstance());
            }

            @Override
            public void loadGift(ImageView imageView, String url, boolean is_animate){
                AppUtils.loadGift((SimpleDraweeView)imageView, url, is_animate);
            }

        });
    }

    /**
     * On first use the builder gets no fade and center-crop scaling. The overlay is set again on
     * every call because its soft-referenced drawable may have been rebuilt since the last call.
     */
    public GenericDraweeHierarchyBuilder getGenericDraweeHierarchyBuilder() {
        if (mDraweeBuilder == null) {
            mDraweeBuilder = new GenericDraweeHierarchyBuilder(getAppContext().getResources());
            mDraweeBuilder.setFadeDuration(0).setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        }
        Drawable overlayDrawable = getTransparentOverlayDrawable();
        mDraweeBuilder.setOverlay(overlayDrawable);
        return mDraweeBuilder;
    }

    public GenericDraweeHierarchyBuilder getGenericDraweeHierarchyTopRoundingBuilder() {
        if (mDraweeBuilderTopRounding == null) {
            mDraweeBuilderTopRounding = new GenericDraweeHierarchyBuilder(getAppContext().getResources());
            mDraweeBuilderTopRounding.setFadeDuration(0).setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        }
        Drawable overlayDrawable = getTransparentOverlayDrawable();
        mDraweeBuilderTopRounding.setOverlay(overlayDrawable);

        float radius = DisplayUtils.dp2Px(2);
        // Rounds the top-left and top-right corners by 2 dp converted to pixels and leaves both
        // bottom corners square. The corners are painted with the bg_content color rather than
        // clipped.
        RoundingParams roundingParams =  RoundingParams.fromCornersRadii(radius, radius, 0, 0);
        roundingParams.setOverlayColor(getAppContext().getResources().getColor(R.color.bg_content));
        mDraweeBuilderTopRounding.setRoundingParams(roundingParams);
        return mDraweeBuilderTopRounding;
    }

    public Drawable getMusicLibPlaceholderDrawable() {
        // Rebuilt when either the reference or its referent is null; the same check is used in
        // each placeholder getter below.
        if (mMusicLibPlaceholderDrawable == null || mMusicLibPlaceholderDrawable.get() == null) {
            ColorDrawable colorDrawable = new ColorDrawable(getAppContext().getResources().getColor(R.color.line));
            mMusicLibPlaceholderDrawable = new SoftReference<Drawable>(colorDrawable);
        }
        return mMusicLibPlaceholderDrawable.get();
    }

    public Drawable getMusicPlaceholderDrawable() {
        if (mMusicPlaceholderDrawable == null || mMusicPlaceholderDrawable.get() == null) {
            // getPlaceholderDrawable can return null. In that case the reference holds null and
            // the next call tries the load again.
            Drawable drawable = getPlaceholderDrawable(R.drawable.ic_music_placeholder);
            mMusicPlaceholderDrawable = new SoftReference<Drawable>(drawable);
        }
        return mMusicPlaceholderDrawable.get();
    }

    public Drawable getAvatarPlaceholderDrawable() {
        if (mAvatarPlaceholderDrawable == null || mAvatarPlaceholderDrawable.get() == null) {
            Drawable drawable = getPlaceholderDrawable(R.drawable.live_avatar_default);
            mAvatarPlaceholderDrawable = new SoftReference<Drawable>(drawable);
        }
        return mAvatarPlaceholderDrawable.get();
    }

    public Drawable getCouponAvatarPlaceholderDrawable(){
        if (mCouponAvatarPlaceholderDrawable == null || mCouponAvatarPlaceholderDrawable.get() == null) {
            Drawable drawable = getPlaceholderDrawable(R.drawable.ic_coupon_avatar_default);
            mCouponAvatarPlaceholderDrawable = new SoftReference<>(drawable);
        }
        return mCouponAvatarPlaceholderDrawable.get();
    }

    public Drawable getGiftPlaceholderDrawable() {
        if (mGiftPlaceholderDrawable == null || mGiftPlaceholderDrawable.get() == null) {
            Drawable drawable = getPlaceholderDrawable(R.drawable.live_gift_default);
            mGiftPlaceholderDrawable = new SoftReference<Drawable>(drawable);
        }
        return mGiftPlaceholderDrawable.get();
    }

    public Drawable getTransparentOverlayDrawable() {
        if (mTransparentOverlayDrawable == null || mTransparentOverlayDrawable.get() == null) {
            ColorDrawable transparent = new ColorDrawable(getAppContext().getResources().getColor(R.color.transparent));
            mTransparentOverlayDrawable = new SoftReference<Drawable>(transparent);
        }
        return mTransparentOverlayDrawable.get();
    }

    /**
     * Returns null when the resource is missing or decoding runs out of memory; the out-of-memory
     * case also requests a garbage collection.
     */
    public Drawable getPlaceholderDrawable(int id) {
        Drawable drawable = null;
        try {
            drawable = getAppContext().getResources().getDrawable(id);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
        return drawable;
    }

    public void setBlurBitmap(Bitmap bitmap) {
        //clear old
        if (mBlurBitmapRef != null) {
            Bitmap value = mBlurBitmapRef.get();
            if (value != null && !value.isRecycled()) {
                value.recycle();
            }
            mBlurBitmapRef.clear();
            mBlurBitmapRef = null;
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            mBlurBitmapRef = new SoftReference<Bitmap>(bitmap);
        }
    }

    /**
     * Returns null when nothing was set, when the bitmap was collected, or when it was recycled
     * elsewhere.
     */
    public Bitmap getBlurBitmap() {
        if (mBlurBitmapRef != null) {
            Bitmap bitmap = mBlurBitmapRef.get();
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Read once from the "biu_enable" preference, defaulting to false, and cached until
     * clearData() resets it.
     */
    public boolean isBiuEnable() {
        if (mBiuEnable == null) {
            mBiuEnable = SharedPrefs.instance().getBoolean("biu_enable", false);
        }
        return mBiuEnable;
    }

    public void setReshootMusic(Music music) {
        if (mReshootMusicRef != null) {
            mReshootMusicRef.clear();
            mReshootMusicRef = null;
        }
        // A music whose isEmptyMusic() is true is treated like null: the slot is cleared and
        // nothing is stored.
        if (music != null && !music.isEmptyMusic()) {
            mReshootMusicRef = new SoftReference<Music>(music);
        }
    }

    public Music getReshootMusic() {
        return mReshootMusicRef != null ? mReshootMusicRef.get() : null;
    }

    public void setRecommendMusics(List<Music> musicList) {
        if (mRecommendMusics != null) {
            // The stored list is a copy, so emptying it here leaves the caller's list alone, and
            // the stored list passed back is not emptied.
            List<Music> tempList = mRecommendMusics.get();
            if (tempList != null && tempList != musicList) {
                tempList.clear();
            }
            mRecommendMusics.clear();
            mRecommendMusics = null;
        }

        // A null or empty list only clears the slot, so getRecommendMusics() then returns null,
        // not an empty list.
        if (musicList != null && !musicList.isEmpty()) {
            mRecommendMusics = new SoftReference<List<Music>>(new ArrayList<Music>(musicList));
        }
    }

    public List<Music> getRecommendMusics() {
        return mRecommendMusics != null ? mRecommendMusics.get() : null;
    }

    public void setTempCachedFeeds(List<Video> feeds) {
        // Stores -1 as the read position, meaning none.
        setTempCachedFeeds(feeds, -1);
    }

    /**
     * @param lastReadPos 用户在首页读到的位置
     */
    public void setTempCachedFeeds(List<Video> feeds, int lastReadPos) {
        if (mTempCachedFeeds != null) {
            mTempCachedFeeds.clear();
            mTempCachedFeeds = null;
        }
        //create a copy just in case
        if (feeds != null && !feeds.isEmpty()) {
            ArrayList<Video> tempList = new ArrayList<Video>(feeds.size());
            tempList.addAll(feeds);
            mTempCachedFeeds = new SoftReference<ArrayList<Video>>(tempList);
        }
        mTempCachedFeedReadPosition = lastReadPos;
    }

    /**
     * Returns the stored copy itself, so changes made by the caller alter what later callers see.
     */
    public ArrayList<Video> getTempCachedFeeds() {
        return mTempCachedFeeds != null ? mTempCachedFeeds.get() : null;
    }

    public int getTempCachedFeedReadPosition() {
        return mTempCachedFeedReadPosition;
    }

    public boolean isPreloadHotData() {
        return mPreloadHotData;
    }

    public void setPreloadHotData(boolean preload) {
        this.mPreloadHotData = preload;
    }

    /**
     * Resets only the biu flag; caches, handoffs and the follow map are left as they are.
     */
    public void clearData() {
        mBiuEnable = null;
    }

    /**
     * All callers share the same array, which is read from the raw resource again only after the
     * garbage collector has cleared it.
     */
    public byte[] getCountDownTone() {
        byte[] bytes = null;
        if (mCountDownToneRef != null) {
            bytes = mCountDownToneRef.get();
        }
        if (bytes != null) {
            return bytes;
        }

        bytes = readCountDownTone();
        if (bytes != null) {
            mCountDownToneRef = new SoftReference<byte[]>(bytes);
        }

        return bytes;
    }

    /**
     * The array is sized from available() and filled by a single read call. An IOException is
     * printed, and the stream is closed in finally whether or not reading succeeded.
     */
    private byte[] readCountDownTone() {
        InputStream inputStream = null;
        byte[] bytes = null;
        try {
            inputStream = getAppContext().getResources().openRawResource(R.raw.record_count_down);
            bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    public void setDeleteVideos(List<Video> videos) {
        // The list held here may come back as videos; it is copied below, not cleared first.
        if (mDeleteVideos != null && mDeleteVideos != videos) {
            mDeleteVideos.clear();
            mDeleteVideos = null;
        }
        //create a copy just in case
        if (videos != null && !videos.isEmpty()) {
            mDeleteVideos = new ArrayList<Video>(videos.size());
            mDeleteVideos.addAll(videos);
        }
    }

    /**
     * Returns the held list itself, or null when none has been set.
     */
    public ArrayList<Video> getDeleteVideos() {
        return mDeleteVideos;
    }

    /**
     * A stored count of 0 is treated as unknown. When there really are no drafts, each call parses
     * the draft JSON again, gets 0 and writes 0 back.
     */
    public int getCachedDraftVideoCount() {
        int count = SharedPrefs.instance().getInt("video_draft_count", 0);
        if (count == 0) {
            CachedVideoList list = getCachedDraftVideos();
            count = computeDraftCount(list);
            SharedPrefs.instance().putInt("video_draft_count", count);
        }
        return count;
    }

    /**
     * Returns null when the "draft" entry is missing, empty or fails to parse.
     */
    public CachedVideoList getCachedDraftVideos() {
        CachedVideoList list = null;
        String json = getDraftCache().getAsString("draft");
        if (!TextUtils.isEmpty(json)) {
            list = AppController.fromJson(json, CachedVideoList.class);
        }
        return list;
    }

    /**
     * Writes the JSON and the count together so that getCachedDraftVideoCount() stays in step with
     * the stored list.
     */
    public void saveVideosToDraftCache(CachedVideoList videos) {
        String json = toJson(videos);
        getDraftCache().put("draft", json);
        int count = computeDraftCount(videos);
        SharedPrefs.instance().putInt("video_draft_count", count);
    }

    /**
     * Counts non-null videos where hasDraft() is true, skipping one that equals the element just
     * before it. Only adjacent duplicates collapse: [A, A, B, A] gives 3. The previous element is
     * updated even for entries without drafts, so [A, X, A], where X has no draft, gives 2.
     */
    private int computeDraftCount(CachedVideoList videoList) {
        if (videoList == null || videoList.feeds == null) {
            return 0;
        }
        int size = videoList.feeds.size();
        int count = 0;
        Video lastDuplicated = null;
        for (int i = 0; i < size; i++) {
            Video video = videoList.feeds.get(i);
            if (video != null && video.hasDraft()) {
                if (!video.equals(lastDuplicated)) {
                    count++;
                }
            }
            lastDuplicated = video;
        }
        return count;
    }


    /**
     * 创建失败时退回到应用的 CacheDir
     */
    public DataCache getACache() {
        // Creates the shared Gson before the cache; the return value is not used. If the default
        // creation throws a RuntimeException, it falls back to the app cache directory and reports
        // a stats event.
        getGson();
        if (mACache == null) {
            try {
                mACache = DataCache.get(getAppContext());
            } catch (RuntimeException e) {
                mACache = DataCache.get(getAppContext().getCacheDir());
                StatService.onEvent(getAppContext(), "acache_create_failed", "");
            }
        }
        return mACache;
    }

    public void saveToACache(String key, Object obj) {
        // Goes through toJson, so a String value is stored as is and a failed serialization stores
        // null.
        String json = toJson(obj);
        getACache().put(key, json);
    }

    public CachedVideoList getCachedVideos(String keyStr) {
        CachedVideoList list = null;
        String json = getACache().getAsString(keyStr);
        if (!TextUtils.isEmpty(json)) {
            list = AppController.fromJson(json, CachedVideoList.class);
        }
        return list;
    }

    /**
     * 草稿缓存
     */
    public DataCache getDraftCache() {
        // Roots the draft cache in the DraftStorage directory. On a RuntimeException it falls back
        // to the app cache directory, the same directory that getACache() falls back to.
        getGson();
        if (mDraftCache == null) {
            try {
                mDraftCache = DataCache.get(new File(DraftStorage.getDraftCacheRoot()));
            } catch (RuntimeException e) {
                mDraftCache = DataCache.get(getAppContext().getCacheDir());
                StatService.onEvent(getAppContext(), "draft_cache_create_failed", "");
            }
        }
        return mDraftCache;
    }

    public boolean isDraftCacheFileExist() {
        boolean exist = false;
        // True only when the "draft" file exists and is not empty.
        File file = getDraftCache().file("draft");
        if (file != null && file.exists() && file.length() > 0) {
            exist = true;
        }
        return exist;
    }

    /**
     * Maps a user's platform id to the latest known follow state. It is held strongly and only
     * cleared by clearFollowCache().
     */
    private Map<Long, Boolean> followUserCache = new HashMap<>();

    public void updateFollowCache(User u) {
        // Throws NullPointerException for a null user.
        followUserCache.put(u.getPlatformId(), u.isFollow());
        //修改自己的follow count
        User currentUser = AccountManager.getInstance().getUser();
        // The current user's follow_count moves by one on every call, whatever the previous state
        // was, so two calls with isFollow true add 2. The changed user is then saved back through
        // AccountManager.
        if (currentUser != null) {
            if (u.isFollow())
                currentUser.follow_count++;
            else
                currentUser.follow_count--;

            AccountManager.getInstance().setUser(currentUser);
        }
    }

    /**
     * Returns the live map, not a copy, so callers can change it.
     */
    public Map<Long, Boolean> getFollowCache() {
        return followUserCache;
    }

    public void clearFollowCache() {
        this.followUserCache.clear();
    }

    /**
     * A missing key gives 0, so a stored 0 and an absent key cannot be told apart.
     */
    public long getLongValueParam(String key) {
        long result = 0;
        HashMap<String, Long> params = getParamsMap();
        Long value = params.get(key);
        if (value != null) {
            result = value;
        }
        return result;
    }

    /**
     * Created lazily and then reused, so writes through the returned map persist in mParams.
     */
    public HashMap<String, Long> getParamsMap() {
        if (mParams == null) {
            mParams = new HashMap<String, Long>();
        }
        return mParams;
    }

}
