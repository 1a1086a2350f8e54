package qsbk.app.core.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.r0adkll.slidr.model.SlidrConfig;

import org.json.JSONObject;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.provider.ImageProvider;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.channel.ChannelConfig;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;

/**
 * The core's entry point: the host app calls {@link #init} once per process and hands in its
 * user and image providers; core code reaches the app through this object.
 */
public class CoreManager {
    private static final String TAG = CoreManager.class.getSimpleName();
    private static final String DIALOG_TAG = "core_dialog";
    private static final long FAST_CLICK_INTERVAL = 500;

    private static CoreManager sInstance;
    private static long sLastClickTime = -FAST_CLICK_INTERVAL;
    private static Gson sGson;

    private final Context mAppContext;
    private int mAppSource;
    private String mAppKey;
    private String mChannel;
    private UserInfoProvider mUserInfoProvider;
    private ImageProvider mImageProvider;
    private boolean mRestart;
    private boolean mLiving;

    private CoreManager(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * @param source the host app's id at the servers
     * @param key    the host app's key at the live service
     */
    public static synchronized void init(Context context, int source, String key, String channel) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new CoreManager(appContext);
        }
        sInstance.mAppSource = source;
        sInstance.mAppKey = key;
        sInstance.mChannel = channel;
    }

    public static CoreManager getInstance() {
        CoreManager instance = sInstance;
        if (instance == null) {
            throw new IllegalStateException("CoreManager.init has not been called");
        }
        return instance;
    }

    static Context getAppContextIfReady() {
        CoreManager instance = sInstance;
        return instance != null ? instance.mAppContext : null;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public int getAppSource() {
        return mAppSource;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getChannel() {
        return mChannel;
    }

    public boolean isTestOnlyChannel() {
        return ChannelConfig.isTestOnly();
    }

    public UserInfoProvider getUserInfoProvider() {
        return mUserInfoProvider;
    }

    public void setUserInfoProvider(UserInfoProvider provider) {
        mUserInfoProvider = provider;
    }

    public ImageProvider getImageProvider() {
        return mImageProvider;
    }

    public void setImageProvider(ImageProvider provider) {
        mImageProvider = provider;
    }

    /**
     * Set when a hot-fix patch was applied and takes effect only after the app restarts.
     */
    public void setRestart(boolean restart) {
        mRestart = restart;
    }

    public boolean isRestart() {
        return mRestart;
    }

    /**
     * Whether this user is broadcasting a live stream right now; the live screens keep it.
     */
    public boolean isLiving() {
        return mLiving;
    }

    public void setLiving(boolean living) {
        mLiving = living;
    }

    /**
     * Fetches the server configuration (it may depend on the signed-in user) and stores it in
     * {@link ConfigManager}; a failed fetch keeps the config stored before.
     */
    public void loadConfig() {
        HttpClient.getInstance().get(ApiUrls.CONFIG, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject config = response.parent.optJSONObject("config");
                if (config != null) {
                    ConfigManager.instance().saveConfig(config.toString());
                } else {
                    Logger.e(TAG, "config response has no config: " + response.response);
                }
            }

        }, "loadConfig", true);
    }

    public static SlidrConfig getSlidrConfig() {
        return SlidrConfigUtils.getSlidrConfig();
    }

    public static SlidrConfig getEdgeSlidrConfig() {
        return SlidrConfigUtils.getEdgeSlidrConfig();
    }

    public static void showDialogFragment(FragmentActivity activity, DialogBuilder.Builder builder) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        DialogFragment fragment = DialogFragment.newInstance(builder);
        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.isStateSaved()) {
            manager.beginTransaction().add(fragment, DIALOG_TAG).commitAllowingStateLoss();
        } else {
            fragment.show(manager, DIALOG_TAG);
        }
    }

    public static void copyToClipboard(Context context, String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            ToastUtils.Short("已复制到剪贴板");
        }
    }

    /**
     * From Android 4.4 windows can draw under a translucent status bar.
     */
    public static boolean isSupportForTransparentStatusBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Pads the view's top by the status bar height (growing a fixed height to match), so its
     * content starts below a translucent status bar.
     */
    public static void addSupportForTransparentStatusBar(View view) {
        if (view == null || !isSupportForTransparentStatusBar()) {
            return;
        }
        int statusBarHeight = DisplayUtils.getStatusBarHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.height > 0) {
            params.height += statusBarHeight;
            view.setLayoutParams(params);
        }
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + statusBarHeight,
                view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Moves the view down by the status bar height through its top margin.
     */
    public static void addSupportForTransparentStatusBarMargin(View view) {
        if (view == null || !isSupportForTransparentStatusBar()) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin += DisplayUtils.getStatusBarHeight();
            view.setLayoutParams(params);
        }
    }

    /**
     * Turns off the cross-fade on item changes, which flickers on lists that rebind often.
     */
    public static void weakenRecyclerViewAnimations(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        if (animator != null) {
            animator.setChangeDuration(0);
        }
    }

    /**
     * Clears the view and recycles the bitmap it showed, for large one-off images.
     */
    public static void releaseImageBitmap(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        imageView.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * True for a click that comes within 500 ms of the last one that counted.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.uptimeMillis();
        long delta = now - sLastClickTime;
        if (delta >= 0 && delta < FAST_CLICK_INTERVAL) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    public static synchronized Gson getGson() {
        if (sGson == null) {
            sGson = new Gson();
        }
        return sGson;
    }

    /**
     * Null when the JSON is null or doesn't parse.
     */
    public static <T> T fromJson(String json, TypeToken<T> token) {
        if (json == null) {
            return null;
        }
        try {
            return getGson().fromJson(json, token.getType());
        } catch (RuntimeException e) {
            Logger.e(TAG, "fromJson failed", e);
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        if (json == null) {
            return null;
        }
        try {
            return getGson().fromJson(json, classOfT);
        } catch (RuntimeException e) {
            Logger.e(TAG, "fromJson failed", e);
            return null;
        }
    }
}
