/*
 * Shows a grid of share targets for a video passed in the launching intent, and runs each choice
 * through doShareItemClicked by its integer result code. The targets are a platform share,
 * clipboard copy, system chooser, watermarked local save, report, delete or inspect action.
 * initData picks one of three modes: show the grid, run one preselected code after 500 ms and
 * close, or, when no video arrives, pass the intent to the Meipai SDK as a callback and close.
 * Saving and Meipai sharing follow one path: reuse a watermarked copy in the draft save root if
 * present, otherwise build it from the local output file with VideoEditer, otherwise cache the
 * remote video first and retry. Share results come back through a broadcast receiver, the Meipai
 * event handler and onNewIntent, and fields such as mVideo, mShare, mFrom, mShareItems and
 * mHandler are inherited from BaseShareActivity.
 */
package qsbk.app.remix.ui.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.meitu.meipaimv.sdk.modelbase.BaseResponse;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiMessage;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;
import com.meitu.meipaimv.sdk.modelmsg.MeipaiVideoObject;
import com.meitu.meipaimv.sdk.openapi.IErrrorCallback;
import com.meitu.meipaimv.sdk.openapi.IMeipaiAPIEventHandler;
import com.meitu.meipaimv.sdk.openapi.MeipaiAPIFactory;
import com.meitu.meipaimv.sdk.openapi.MeipaiApiImpl;
import com.qiushibaike.statsdk.StatSDK;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrPosition;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.adapter.ShareAdapter;
import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.Share;
import qsbk.app.core.model.ShareItem;
import qsbk.app.core.model.User;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.FileUtils;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.InspectItem;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.base.BaseShareActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;
import qsbk.app.remix.util.DraftStorage;
import qsbk.app.remix.util.FileNameUtils;
import qsbk.app.remix.util.MediaPaths;
import qsbk.app.ye.videotools.player.VideoPlayer;
import qsbk.app.ye.videotools.utils.ThumbNail;
import qsbk.app.ye.videotools.utils.VideoEditer;

/**
 * Grid taps arrive as positions in onShareItemClicked, but dispatch uses the resultCode stored in
 * each ShareItem, so the order of items in buildShareItems can change without changing what a code
 * does.
 */
public class ShareActivity extends BaseShareActivity implements View.OnClickListener,ShareAdapter.OnShareItemClickListener {
    private static final String TAG = ShareActivity.class.getSimpleName();
    /**
     * Time in ms of the last cache-complete event acted on in downloadVideoIfNotExists; it starts
     * at 0, so the first event is always far more than 1000 ms away and passes the debounce.
     */
    private long enterMethodTime = 0L;
    private RelativeLayout mDynamicAdjustPositionContain;
    private GridView mGridView;
    private ShareAdapter mAdapter;
    private MeipaiApiImpl mMeipaiAPI;
    /**
     * Result code from the "sns" extra; the default 0 or any value below 1 shows the grid, while a
     * positive value is run directly without showing it.
     */
    private int mSelectedShareItem;
    /**
     * Local video file from the "path" extra; it feeds the thumbnail, the watermarked save and the
     * direct Meipai share on "publish", and every user checks that it is non-empty and exists
     * before reading it.
     */
    private String mVideoOutPath;
    /**
     * Frame extractor created lazily by getBitmapFromVideoOutPath; getShareBitmapFromUrl releases
     * it and clears the field right after one frame is taken, so each thumbnail attempt builds a
     * fresh one.
     */
    private ThumbNail mThumbnail;
    /**
     * Broadcast action the WeChat share result arrives on, with the outcome in the "share_result"
     * extra; the receiver is registered for it in onCreate.
     */
    public static final String WX_STATE = "remix_share";
    @Override
    protected boolean isNeedImmersiveStatusBar() {
        return true;
    }

    @Override
    protected int getNavigationBarColor() {
        return DisplayUtils.isXiaoMiMix() ? R.color.white : R.color.black;
    }

    /**
     * Acts on only two outcomes: "success" goes through notifyAndStatShare and "cancel" shows a
     * toast, while a missing extra or any other value is ignored without feedback.
     */
    private BroadcastReceiver mWechatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String shareResult = intent.getStringExtra("share_result");
            if (shareResult != null) {
                if (shareResult.equals("success")) {
                    notifyAndStatShare();
                } else if (shareResult.equals("cancel")) {
                    ToastUtils.Short(getString(R.string.share_user_cancel));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the user dismiss the screen by dragging from the top; the transparent scrim leaves
        // the content behind undimmed during the drag.
        Slidr.attach(this, AppUtils.getSlidrConfigBuilder()
                .position(SlidrPosition.TOP)
                .sensitivity(1f)
                .scrimColor(Color.TRANSPARENT)
                .build());
        // Registering in onCreate and unregistering in onDestroy keeps the receiver live while
        // another app is in front, which is when the share result is broadcast.
        registerReceiver(mWechatReceiver, new IntentFilter(WX_STATE));
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it here lets super.onDestroy run in every case.
        try {
            unregisterReceiver(mWechatReceiver);
        } catch (Throwable e) {

        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Retries the thumbnail when the user comes back from another app; getShareBitmapFromUrl
        // returns at once if a usable bitmap already exists, so this only loads one when it is
        // missing or recycled.
        getShareThumbBitmapIfNull();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any saving dialog left up before leaving; when a share type has been recorded and
        // the caller was "live", coming back closes the screen instead of showing the grid again.
        hideSavingDialog();
        if(!TextUtils.isEmpty(mShareType)) {
            if ("live".equals(mFrom)) {
                finish();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    protected void initView() {
        mDynamicAdjustPositionContain = (RelativeLayout)findViewById(R.id.dynamic_adjust_position_contain);
        mGridView = (GridView)findViewById(R.id.live_grid);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        // With a null intent all fields keep their defaults, so mVideo stays null and the Meipai
        // branch below is taken.
        if (intent != null) {
            mVideo = (CommonVideo) intent.getSerializableExtra("article");
            mFrom = intent.getStringExtra("from");
            mSelectedShareItem = intent.getIntExtra("sns",0);
            mVideoOutPath = intent.getStringExtra("path");
        }
        // A video carrying share data is needed for any share UI; without one the intent is
        // treated as a response from the Meipai SDK.
        if(mVideo != null && mVideo.share != null) {
            mShare = mVideo.share;
            // Both loads start before any item can be tapped; the share data from the video stays
            // in mShare until getShareDataAsync replaces it with a non-null server copy.
            getShareThumbBitmapIfNull();
            getShareDataAsync();
            if(mSelectedShareItem <= 0) {
                buildShareItems();
                mAdapter = new ShareAdapter(this, mShareItems, true, this);
                mGridView.setAdapter(mAdapter);
                if(!TextUtils.isEmpty(mFrom)){
                    // Publish mode shows the success banner and close icon, hides the "share to"
                    // label, tints and disables the backdrop, and removes the grid's vertical
                    // margins.
                    if("publish".equals(mFrom)){
                        findViewById(R.id.ll_publish_success).setVisibility(View.VISIBLE);
                        findViewById(R.id.container).setEnabled(false);
                        findViewById(R.id.container).setBackgroundColor(getResources().getColor(R.color.black_20_percent_transparent));
                        findViewById(R.id.layout_close).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_share_to).setVisibility(View.GONE);
                        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)mGridView.getLayoutParams();
                        marginLayoutParams.topMargin = 0;
                        marginLayoutParams.bottomMargin = 0;
                        mGridView.setLayoutParams(marginLayoutParams);
                    }
                }
                // A disabled view does not fire clicks, so in publish mode tapping the backdrop
                // does nothing and the close icon is the only way out; in other modes the backdrop
                // tap closes the screen.
                findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }else{
                // INVISIBLE hides the panel but keeps its layout. The delayed run is queued on
                // mHandler after the thumbnail post from getShareThumbBitmapIfNull, so that
                // attempt has started before the share runs, and the activity finishes right after
                // dispatching.
                mDynamicAdjustPositionContain.setVisibility(View.INVISIBLE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doShareItemClicked(mSelectedShareItem);
                        finish();
                    }
                },500);
            }

        }else{
            // The SDK response is handled by mMeipaiAPIEventHandler, and the screen closes without
            // showing anything.
            if(mMeipaiAPI == null) {
                mMeipaiAPI = MeipaiAPIFactory.createMeipaiApi(getActivity(), "YOUR_MEIPAI_APP_ID", true);
            }
            mMeipaiAPI.handleIntent(intent,mMeipaiAPIEventHandler);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void finish() {
        // Every close path, including the automatic ones, leaves with the roll-down exit
        // animation; overridePendingTransition must follow finish to take effect.
        super.finish();
        overridePendingTransition(R.anim.still_when_down, R.anim.roll_down);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // SDK responses come back as new intents to this instance; each API handles them only if
        // it was already created in this instance.
        if(mMeipaiAPI != null) {
            mMeipaiAPI.handleIntent(intent, mMeipaiAPIEventHandler);
        }
        if(mSinaWeiboShareAPI != null) {
            mSinaWeiboShareAPI.handleWeiboResponse(intent, this);
        }
    }

    private IMeipaiAPIEventHandler mMeipaiAPIEventHandler = new IMeipaiAPIEventHandler() {
        @Override
        public void onResponse(BaseResponse resp) {
            // 0 counts the share as a success, -2 is a user cancel, and -3 to -5 show the SDK's
            // error text; any other code is ignored without feedback.
            switch(resp.errCode){
                case 0: {
                    ToastUtils.Short(getString(R.string.share_success));
                    toStatShare("success");
                    break;
                }
                case -2: {
                    ToastUtils.Short(getString(R.string.share_user_cancel));
                    break;
                }
                case -3:
                case -4:
                case -5:
                {
                    ToastUtils.Short(getString(R.string.share_fail) + ": " + resp.errStr);
                    break;
                }

            }
        }
    };

    /**
     * Expects mVideo to be non-null, which holds on every path where the share UI is built.
     */
    protected String getShareContent() {
        return mVideo.content;
    }

    /**
     * Builds the grid in display order, where the third argument is the code doShareItemClicked
     * dispatches on. Example: from "video", viewing another user's post with inspect off and the
     * "share_qiuvideo" flag false, the list is Meipai, seven common targets, save and report,
     * which makes 10 items; from "live" only the seven common targets appear.
     */
    protected void buildShareItems() {
        mShareItems = new ArrayList<ShareItem>();
        if (TextUtils.isEmpty(mFrom) || "video".equals(mFrom) || "publish".equals(mFrom)){
            mShareItems.add(new ShareItem(getShareitemMeiPai(), getString(R.string.share_meipai),10));
        }

        mShareItems.add(new ShareItem(getShareItemWechatTimeline(), getString(R.string.share_friend_circle), 2));
        mShareItems.add(new ShareItem(getShareItemWechat(), getString(R.string.share_wechat_friend), 1));
        mShareItems.add(new ShareItem(getShareItemQQ(), getString(R.string.share_qq_friend), 4));
        mShareItems.add(new ShareItem(getShareItemQzone(), getString(R.string.share_qq_zone), 5));
        mShareItems.add(new ShareItem(getShareItemSina(), getString(R.string.share_sina_weibo), 3));
        mShareItems.add(new ShareItem(getShareItemCopy(), getString(R.string.share_copy_link), 6));
        mShareItems.add(new ShareItem(getShareItemMore(), getString(R.string.share_more), 9));

        if (!TextUtils.isEmpty(mFrom) && mFrom.equals("video")) {
            mShareItems.add(new ShareItem(getShareItemDownLoad(), getString(R.string.share_save),12));
            // Delete (8) is offered only for the user's own video and report (7) otherwise; both
            // codes go to reportOrDelete, which checks ownership again.
            if (mVideo != null && mVideo.author != null && mVideo.author.isMe()) {
                mShareItems.add(new ShareItem(getShareItemDelete(), getString(R.string.share_delete_works),8));
            } else {
                mShareItems.add(new ShareItem(getshareItemReport(), getString(R.string.share_report),7));
            }

            // The inspect item appears only when the "inspect_mode" preference equals
            // "inspect_on"; a missing preference reads as "inspect_off".
            String currentInspectMode = SharedPrefs.instance().getString("inspect_mode", "inspect_off");
            if (currentInspectMode.equals("inspect_on")) {
                mShareItems.add(new ShareItem(getShareItemSuperAdmin(), getString(R.string.share_superadmin), 11));
            }
            if(SharedPrefs.instance().getBoolean("share_qiuvideo",false)){
                mShareItems.add(new ShareItem(getShareItemCopy(), "糗视频", 13));
            }
        }
    }

    @Override
    protected void getShareBitmapFromUrl(String url) {
        // The early return is what lets repeated calls from onRestart skip work once a usable
        // bitmap is held.
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            return;
        }
        //从本地取
        if(!TextUtils.isEmpty(mVideoOutPath) && new File(mVideoOutPath).exists()){
            // The local file is tried first; if it yields a frame, the super call below still runs
            // with the URL.
            thumbBitmap = getBitmapFromVideoOutPath();

            //getBitmapFromVideoOutPath中生成的ThumbNail需要release
            if(mThumbnail != null){
                mThumbnail.release();
                mThumbnail = null;
            }
        }
        Logger.d(TAG, "get bitmap from localVideo:" + (thumbBitmap != null));
        super.getShareBitmapFromUrl(url);
    }

    private Bitmap getBitmapFromVideoOutPath(){
        try {
            if(mThumbnail == null) {
                // Frames are decoded at a quarter of the screen size, for example 270x480 on a
                // 1080x1920 screen, to keep the bitmap small.
                int width = DisplayUtils.getScreenWidth() / 4;
                int height = DisplayUtils.getScreenHeight() / 4;
                 // OPTION_PREVIOUS_SYNC takes the sync frame at or before the requested time,
                 // which may be earlier than the exact cover time.
                 mThumbnail = ThumbNail.create(
                        mVideoOutPath,
                        width,
                        height,
                        MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
            }

            if(mThumbnail != null){
                // Only a Video has a coverTime; for any other CommonVideo this returns null and
                // the URL path supplies the thumbnail.
                if(mVideo instanceof Video) {
                    int coverTime = (int) (mVideo != null ? ((Video)mVideo).coverTime : 0);
                    return mThumbnail.getFrameAt(coverTime);
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
        return null;
    }


    @Override
    public void onShareItemClicked(int position) {
        // Turns the tapped grid position into that item's result code.
        doShareItemClicked(mShareItems.get(position).resultCode);
    }

    /**
     * Returns RESULT_OK to the caller with the platform name in "share_platform" before closing.
     */
    protected void toFinishSelf(String platform) {
        Intent intent = new Intent();
        intent.putExtra("share_platform", platform);
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    /**
     * Static icon resource getters used by buildShareItems; being static, they need no instance.
     */
    public static int getShareItemDelete() {
        return R.drawable.share_item_delete;
    }

    public static int getshareItemReport() {
        return R.drawable.share_item_report;
    }

    //分享美拍
    public static int getShareitemMeiPai(){
        return R.drawable.share_item_meipai;
    }

    public static int getShareItemWechat() {
        return R.drawable.ic_share_wechat;
    }

    public static int getShareItemWechatTimeline() {
        return R.drawable.ic_share_wechat_timeline;
    }

    public static int getShareItemSina() {
        return R.drawable.ic_share_sina_weibo;
    }

    public static int getShareItemQQ() {
        return R.drawable.ic_share_qq;
    }

    public static int getShareItemQzone() {
        return R.drawable.ic_share_qzone;
    }public static int getShareItemCopy() {
        return R.drawable.share_item_copy;
    }

    public static int getShareItemMore() {
        return R.drawable.share_item_more;
    }

    public static int getShareItemDownLoad() {
        return R.drawable.share_item_download;
    }


    public static int getShareItemSuperAdmin() {
        return R.drawable.share_inspect;
    }

    /**
     * Codes 7 and 8 both go to reportOrDelete. For 10, "publish" shares the raw output file
     * directly, while any other source goes through encodeVideo to get the watermarked copy. Codes
     * with no case, such as 0, do nothing.
     */
    public void doShareItemClicked(int resultCode) {
        switch (resultCode) {
            case 1:
                shareToWechat();
                break;
            case 3:
                shareToSina();
                break;
            case 2:
                shareToWechatTimeline();
                break;
            case 4:
                shareToQQ();
                break;
            case 5:
                shareToQzone();
                break;
            case 6:
                shareToCopy();
                break;
            case 7:
                reportOrDelete();
                break;
            case 9:
                shareToMore();
                break;
            case 8:
                reportOrDelete();
                break;
            case 10:
                if(!TextUtils.isEmpty(mFrom) && mFrom.equals("publish")){
                    shareToMeipai(mVideoOutPath);
                }else {
                    encodeVideo();
                }
                break;
            case 12:
                shareToSave();
                break;
            case 11:
                doSuperadmin();
                break;
            case 13:shareToQiuVideo();break;
        }
    }

    /**
     * Sends the whole video as JSON through an implicit action; when no app handles it,
     * startActivity throws ActivityNotFoundException, which becomes a failure toast, and no share
     * type is recorded.
     */
    private void shareToQiuVideo() {
        Intent intent=new Intent();
        intent.setAction("qsbk.app.qiuvideo.sdk.ACTION_SHARE");
        intent.putExtra("video", AppController.toJson(mVideo));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.Short(R.string.share_fail);
        }
    }

    /**
     * Checks in order: the SDK is created lazily, a missing app leads to the install dialog, and a
     * missing file leads to a failure toast. The share type "meipai" is recorded as soon as the
     * request is sent, not when the response arrives.
     */
    private void shareToMeipai(String path){
        if(mMeipaiAPI == null) {
            mMeipaiAPI = MeipaiAPIFactory.createMeipaiApi(getActivity(), "YOUR_MEIPAI_APP_ID", true);
        }
        if(!mMeipaiAPI.isMeipaiAppInstalled()){//未安装美拍
            showInstallMeipaiDialog();
        }else if(!TextUtils.isEmpty(path) && new File(path).exists()){
            mMeipaiAPI.handleIntent(getIntent(),mMeipaiAPIEventHandler);
            MeipaiMessage message = new MeipaiMessage();
            MeipaiVideoObject mediaObject = new MeipaiVideoObject();
            mediaObject.videoPath = path;
            message.setMediaObject(mediaObject);

            MeipaiSendMessageRequest request = new MeipaiSendMessageRequest();
            request.setMessage(message);
            // The transaction id is the current time in ms, which gives each request its own id.
            request.setTransaction(String.valueOf(System.currentTimeMillis()));
            request.setScene(0);
            mMeipaiAPI.setIErrorCallbackInterface(new IErrrorCallback() {
                @Override
                public void errorCall(final String msg) {
                    ToastUtils.Short(getString(R.string.share_fail)+msg);
                }
            });
            mMeipaiAPI.sendRequest(getActivity(), request);
            toSetShareType("meipai");
        }else{
            ToastUtils.Long(getString(R.string.share_video_saved_fail));
        }
    }

    /**
     * Prefers an existing watermarked copy, so repeated Meipai shares reuse it. If the local
     * source is missing, the video is cached first and downloadVideoIfNotExists calls back here
     * with toMeipai true; otherwise the copy is built and shared when encoding completes.
     */
    public synchronized void encodeVideo() {
        if(mMeipaiAPI == null) {
            mMeipaiAPI = MeipaiAPIFactory.createMeipaiApi(getActivity(), "YOUR_MEIPAI_APP_ID", true);
        }
        if(!mMeipaiAPI.isMeipaiAppInstalled()){//未安装美拍
            showInstallMeipaiDialog();
        }else {
            final String srcPath = mVideoOutPath;
            // The saved name comes from the source path, so the same source always maps to the
            // same file in the save root, which is what the existence check relies on.
            final String saveFilePath = DraftStorage.getSaveRoot() + "/" + FileNameUtils.getFileName(srcPath) + ".mp4";
            if (FileUtils.isFileExist(saveFilePath)) {
                shareToMeipai(saveFilePath);
            } else if (TextUtils.isEmpty(srcPath) || !new File(srcPath).exists()) {
                downloadVideoIfNotExists(true);
            } else {
                saveWaterMarkVideo(srcPath, saveFilePath, true);
            }
        }
    }

    /**
     * The positive button opens the download page through AppUtils.toOpenWeb; the negative button
     * only dismisses.
     */
    private void showInstallMeipaiDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                AppUtils.toOpenWeb(getActivity(),"http://meipai.dl.meitu.com/meipai_remix.apk");
                super.onPositiveActionClicked(fragment);
            }
        };
        builder.message(getString(R.string.share_meipai_not_installed)).positiveAction(getString(R.string.share_download))
                .negativeAction(getString(R.string.video_play_cancel));
        CoreManager.showDialogFragment(this,builder);
    }

    /**
     * All three listeners are set before prepare and start. Their UI work is posted to mHandler so
     * it runs in post order, behind any progress updates already queued.
     */
    private void saveWaterMarkVideo(final String srcVideoPath,final String saveVideoPath, final boolean toMeipai){
        VideoEditer editer = VideoEditer.create();
        editer.setOnCompletionListener(new VideoEditer.OnCompletionListener() {
            @Override
            public void onCompletion(VideoEditer editer) {
                Logger.d(TAG, "Video Editor Handle onCompletion");
                editer.stop();
                // Posted like onProgress, so it runs after the progress dialogs posted before it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSavingDialog();
                        if (toMeipai) {
                            shareToMeipai(saveVideoPath);
                        }else {
                            ToastUtils.Long(R.string.share_save_success);
                        }
                    }
                });
            }
        });
        editer.setOnErrorListener(new VideoEditer.OnErrorListener() {
            @Override
            public void onError(VideoEditer editer, int what, int extra) {
                Logger.d(TAG, "]Video Editor Handle onError what:" + what + ", extra:" + extra);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSavingDialog();
                        // The toast names the failed purpose: a Meipai share or a plain save.
                        ToastUtils.Short(toMeipai ? R.string.share_meipai_save_video_fail : R.string.share_save_save_video_fail);
                    }
                });
                // Deleting the partial output keeps the existence checks in encodeVideo and
                // shareToSave from treating a broken file as a finished copy.
                FileUtils.deleteFileIfExist(saveVideoPath);
            }
        });
        editer.setOnProgressListener(new VideoEditer.OnProgressListener() {
            @Override
            public void onProgress(VideoEditer editer, final int current, final int duration) {
                Logger.d(TAG, "Video Editor Handle onProgress current:" + current + ", duration:" + duration);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips updates once the screen is closing, and skips a zero duration to
                        // avoid dividing by zero; for example, current 1500 of duration 6000 shows
                        // 25%.
                        if (!isFinishing() && duration > 0) {
                            int percent = current * 100 / duration;
                            showSavingDialog(getString(R.string.share_save_saving_video) + " " + percent + "%", false);
                        }
                    }
                });
            }
        });
        editer.addDataSource(srcVideoPath);
        //add logo to video
        long sysid = 0;
        // Without share data the watermark is drawn with id 0.
        if(mShare != null){
            sysid = mShare.nick_id;
        }
        // The logo sits 7 dp in from the frame edge on both axes.
        editer.addWaterMark(this, DisplayUtils.dp2Px(7), DisplayUtils.dp2Px(7),sysid);

        editer.setTargetPath(saveVideoPath);
        editer.prepare();
        editer.start();
    }

    /**
     * With an existing copy it only toasts success. A missing source starts the cache download and
     * returns without recording a type, because the retry comes back here and records it.
     * Otherwise encoding starts, and "save" is recorded before it finishes.
     */
    private synchronized void shareToSave() {
        final String srcPath = mVideoOutPath;
        final String saveFilePath = DraftStorage.getSaveRoot() + "/" + FileNameUtils.getFileName(srcPath) + ".mp4";
        if(FileUtils.isFileExist(saveFilePath)){
            ToastUtils.Long(R.string.share_save_success);
        }else if(TextUtils.isEmpty(srcPath) || !new File(srcPath).exists()){
            downloadVideoIfNotExists(false);
            return;
        }else {
            saveWaterMarkVideo(srcPath,saveFilePath,false);
        }

        toSetShareType("save");
    }

    /**
     * Uses a VideoPlayer only to fill the local cache for the remote URL; if no player can be
     * created, a stat event is logged and the user is told loading is incomplete.
     */
    private void downloadVideoIfNotExists(final boolean toMeipai) {
        VideoPlayer player = VideoPlayer.create();
        if(player == null) {
            StatSDK.onEvent(getActivity(), "player_create_failed", "video play");
            ToastUtils.Short(R.string.share_load_not_complete);
            return;
        }
        // Shows 1% at once so the user sees progress before the first cache event arrives.
        showSavingDialog(getString(R.string.share_save_saving_video) + " 1%", true);
        final String srcPath = mVideo.getVideoUrl();

        player.setDataSource(srcPath, MediaPaths.getCacheVideoFilePath(srcPath));
        player.setOnErrorListener(new VideoPlayer.OnErrorListener() {
            @Override
            public void onError(VideoPlayer mp, int what, int extra) {
                hideSavingDialog();
                ToastUtils.Short(R.string.share_load_not_complete);
            }
        });

        player.setOnInfoListener(new VideoPlayer.OnInfoListener() {
            @Override
            public synchronized void onInfo(VideoPlayer player, int what, int extra) {
                switch(what) {
                    case VideoPlayer.MEDIA_INFO_CACHE_PROGRESS: {
                        // Only the cache reaching 100% triggers the retry; partial progress events
                        // are ignored.
                        if(extra < 100) {
                            return;
                        }
                        long curTime = System.currentTimeMillis();
                        Logger.d("devuser", "cache complete:" + curTime);
                        long time = curTime - enterMethodTime;
                        // Drops a completion that comes strictly between 0 and 1000 ms after the
                        // last accepted one. For example, a gap of 300 ms is dropped and 1200 ms
                        // is accepted, so the save or encode retry runs once per burst.
                        if(0 < time && time < 1000) {
                            return;
                        }
                        enterMethodTime = curTime;

                        // After the cached file is saved, the original step is run again, so the
                        // same existence checks decide what happens next.
                        AppUtils.saveVideoFileToLocal(srcPath);

                        if (toMeipai) {
                            encodeVideo();
                        } else {
                            shareToSave();
                        }
                    }
                    break;
                }
            }
        });
    }

    private void doSuperadmin() {
        showSuperActionDialog();
    }

    /**
     * The menu appears only when the reply has err 0 and a non-empty list; otherwise nothing
     * happens.
     */
    private void showSuperActionDialog() {
        final String url = ApiUrls.INSPECT_LIST;

        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                int err = response.getSimpleDataInt("err");
                if (err == 0) {
                    final List<InspectItem> list = response.getListResponse("data", new TypeToken<List<InspectItem>>() {
                    });
                    if (list != null && list.size() > 0) {
                        buildInspectMenu(list);
                    }
                }
            }
        });
    }

    private void buildInspectMenu(final List<InspectItem> list) {
        // The list arrives asynchronously, so the screen may already be closing; building a dialog
        // then is skipped.
        if (isFinishing()) return;

        final CharSequence[] listItems = new CharSequence[list.size()];
        for (int i = 0; i < list.size(); i++) {
            listItems[i] = list.get(i).title;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.share_superadmin_action))
                .setItems(listItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The chosen index picks the item whose relative url is joined to the API
                        // domain; the video id is posted as "pic_id".
                        String url = ApiUrls.getApiDomain() + list.get(i).url;
                            HttpClient.getInstance().post(url, new RequestCallback() {
                                @Override
                                public Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("pic_id", Long.toString(mVideo.id));
                                    return params;
                                }

                                @Override
                                public void onSuccess(ApiResponse response) {
                                    int err = response.getSimpleDataInt("err");
                                    if (err == 0) {
                                        ToastUtils.Short(getString(R.string.share_action_success));
                                    } else {
                                        String msg = response.getSimpleDataStr("err_msg");
                                        ToastUtils.Short(err + msg);
                                    }
                                    // The screen closes after the action whatever the server says.
                                    finish();
                                }

                                @Override
                                public void onFailed(int err, String msg) {
                                    // HttpClient hands a reply with err != 0 here, not to onSuccess.
                                    ToastUtils.Short(err + msg);
                                    finish();
                                }
                            });
                    }
                })
                .show();
    }

    /**
     * Posting defers the load until the current work, such as initData, has finished; the check
     * for an existing bitmap lives in getShareBitmapFromUrl.
     */
    private void getShareThumbBitmapIfNull() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                getShareBitmapFromUrl(getSharePicUrl());
            }
        });
    }

    private void getShareDataAsync() {
        // Skipped for the "web" source and when both the room id and the video id are 0, since
        // there is nothing to look up.
        if(!"web".equals(mFrom) && mVideo != null && (mVideo.room_id != 0 || mVideo.id != 0)) {
            HttpClient.getInstance().get(ApiUrls.GET_SHARE, new RequestCallback() {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("source", "" + CoreManager.getInstance().getUserInfoProvider().getUserOrigin());
                    params.put("source_id", "" + CoreManager.getInstance().getUserInfoProvider().getUserId());
                    params.put("s_type", mFrom);
                    // A live video is looked up by room id and any other video by its id.
                    params.put("rv_id", Long.toString(mVideo.isLiveVideo() ? mVideo.room_id : mVideo.id));

                    return params;
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    Share share = response.getResponse("share", new TypeToken<Share>() {
                    });
                    // A missing or unparsable share leaves the one taken from the video in place.
                    if (share != null) {
                        mShare = share;
                    }
                }
            }, "getShare", true);
        }
    }

    private void shareToCopy() {
        // Copies the text from getShareText("copy") as plain text, records "copy" and closes at
        // once.
        ClipData clip = ClipData.newPlainText("data", getShareText("copy"));
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        ToastUtils.Short(R.string.share_copy_success);
        toSetShareType("copy");
        finish();
    }

    private void reportOrDelete() {
        // Does nothing without an author. A user who is not logged in is only sent to login; after
        // logging in they must tap again.
        if (mVideo != null && mVideo.author != null) {
            if (!AccountManager.getInstance().isLogin()) {
                AppUtils.toLogin(this);
            } else {
                if (mVideo.author.isMe()) {
                    toDeleteVideo();
                } else {
                    toReportVideo();
                }
            }
        }
    }

    /**
     * Deletion runs only after confirmation; cancelling just dismisses.
     */
    private void toDeleteVideo() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                //do nothing
                super.onNegativeActionClicked(fragment);
            }
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                //do delete
                doDeleteVideo();
                super.onPositiveActionClicked(fragment);
            }
        };
        builder.message(getString(R.string.share_delete_hint)).positiveAction(getString(R.string.share_delete))
                .negativeAction(getString(R.string.share_cancel));
        CoreManager.showDialogFragment(this,builder);
    }

    private void doDeleteVideo() {
        // The video id is formatted into the URL, and "delete_type" set to "set_tag" is sent with
        // it.
        String url = String.format(ApiUrls.DELETE_VIDOE, mVideo.id);
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("delete_type", "set_tag");
                return params;
            }

            @Override
            public void onFinished() {
                hideSavingDialog();
            }

            @Override
            public void onSuccess(ApiResponse response) {
                ToastUtils.Short(R.string.share_delete_success);

                Intent intent = new Intent();
                intent.putExtra("deleteArticle", mVideo);
                // Result code 1005 carries the deleted article back to the caller.
                setResult(1005, intent);

                finish();

                // Runs after finish because finish does not end this method; the caches are still
                // updated.
                updateDeleteVideoCache();
            }
        });
        // The dialog is shown after the request is queued, and onFinished hides it for both
        // success and failure.
        showSavingDialog(R.string.share_delete_processing);
    }

    /**
     * Decrements the logged-in user's pic_count, then builds a new deleted-videos list instead of
     * changing the stored one; for example, 3 stored entries become a new list of 4 with this
     * video appended. A non-Video article only updates the count.
     */
    private void updateDeleteVideoCache() {
        User user = AccountManager.getInstance().getUser();
        if (user != null) {
            user.pic_count -= 1;
            AccountManager.getInstance().setUser(user);
        }
        ArrayList<Video> videos = AppController.getInstance().getDeleteVideos();
        ArrayList<Video> list;
        if (videos == null) {
            list = new ArrayList<Video>();
        } else {
            list = new ArrayList<Video>(videos.size());
            list.addAll(videos);
        }
        if (mVideo instanceof Video) {
            list.add((Video) mVideo);
        }
        AppController.getInstance().setDeleteVideos(list);
    }

    /**
     * Offers two reasons with the first preselected; the 0-based selection becomes type 1 or 2 in
     * doReportVideo.
     */
    public void toReportVideo() {
        if (!isFinishing()){
            String[] items = new String[2];
            items[0] = getString(R.string.share_report_sex_violent);
            items[1] = getString(R.string.share_report_fake_ad);
            DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
                @Override
                public void onNegativeActionClicked(DialogFragment fragment) {
                    //do nothing
                    super.onNegativeActionClicked(fragment);
                }
                @Override
                public void onPositiveActionClicked(DialogFragment fragment) {
                    //do report
                    doReportVideo(getSelectedIndex()+1);
                    super.onPositiveActionClicked(fragment);
                }
            };
            builder.items(items,0).message(getString(R.string.share_video) + ": " + mVideo.content);
            builder.positiveAction(getString(R.string.share_report)).negativeAction(getString(R.string.share_cancel));
            CoreManager.showDialogFragment(this,builder);
        }
    }

    private void doReportVideo(final int type) {
        String url = String.format(ApiUrls.REPORT_VIDOE, mVideo.id);
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sends the author's id as creator and the current user's id as informer, together
                // with the reason type.
                params.put("creator_id", Long.toString(mVideo.author.id));
                params.put("informer_id", Long.toString(AccountManager.getInstance().getUserId()));
                params.put("type", Integer.toString(type));
                return params;
            }

            @Override
            public void onFinished() {
                hideSavingDialog();
            }

            @Override
            public void onSuccess(ApiResponse response) {
                ToastUtils.Short(R.string.share_report_success);
            }
        });
        showSavingDialog(R.string.share_report_processing);
    }

    /**
     * Sends plain text through a titled system chooser and records "more"; unlike copy, the screen
     * stays open.
     */
    private void shareToMore() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getShareText("more"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
        toSetShareType("more");
    }

}
