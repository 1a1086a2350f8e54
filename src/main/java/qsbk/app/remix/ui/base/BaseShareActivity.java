/*
 * Shares a web page, live stream or video to QQ, QZone, Weibo and WeChat, and reports share events
 * through StatSDK. Subclasses set mShare, mFrom and mVideo, may call getShareBitmapFromUrl to
 * prepare thumbBitmap, then call one of the shareTo methods. Each payload is built from the
 * getShare helpers. When mFrom is "web", different fields supply the title and summary, and each
 * channel passes its own from tag, which getShareUrl appends to the link. Results come back
 * through the QQ listener, onActivityResult and onResponse, and successes end in
 * notifyAndStatShare.
 */
package qsbk.app.remix.ui.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.qiushibaike.statsdk.StatSDK;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.Share;
import qsbk.app.core.model.ShareItem;
import qsbk.app.core.model.User;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.ui.share.LiveShareNotifier;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.share.AccessTokenStore;
import qsbk.app.remix.ui.share.config.ShareConstants;

/**
 * Base类，包含了不同渠道的分享
 * 
 */
public abstract class BaseShareActivity extends BaseActivity implements IWeiboHandler.Response {
	public final static String WEB = "web";
	
	protected IWeiboShareAPI mSinaWeiboShareAPI;
	protected IWXAPI mWechat;
	protected Tencent mTencent;
	/**
	 * Shared thumbnail. getShareBitmapFromUrl fills it, and createThumbBitmap, shareToSina and
	 * wechatShare read it, so it may still be the launcher icon when a share starts.
	 */
	protected Bitmap thumbBitmap;// 分享图标
	protected Share mShare;
	protected String mFrom;
	protected CommonVideo mVideo;
	/**
	 * Channel tag set by toSetShareType ("qq", "qzone", "wb", "wx" or "wxtl"). It is reported with
	 * every stat event and passed to LiveShareNotifier on success.
	 */
	protected String mShareType;
	protected ArrayList<ShareItem> mShareItems;
	protected AuthInfo mSinaAuthInfo;
	protected SsoHandler mSinaSsoHandler; // 新浪sso
	
	/**
	 * Set in onCreate to the provider's user, or to an empty User if there is none, so toStatShare
	 * can always build its origin string.
	 */
	private User mLoginUser;

	/**
	 * Lets the first successful Weibo authorization retry shareToSina once. After that it stays
	 * false for the life of this activity.
	 */
	private boolean tryShareToSinaAgain = true;
	
	/**
	 * One listener serves both QQ and QZone shares. It is also handed to
	 * Tencent.onActivityResultData, so results returned through onActivityResult reach it as well.
	 */
	private IUiListener mQQorQzoneShareUiListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			notifyAndStatShare();
		}

		@Override
		public void onError(UiError uiError) {
			ToastUtils.Short(R.string.share_fail);
		}

		@Override
		public void onCancel() {
			ToastUtils.Short(getString(R.string.share_user_cancel));
		}
	};

	/**
	 * Center-crops thumbBitmap to a square on its shorter side, then scales it to len by len. For
	 * example, 400x300 is cropped at x offset 50 to 300x300, then scaled to 120x120. Returns null
	 * when there is no usable bitmap.
	 */
	private Bitmap createThumbBitmap(int len) {
		Bitmap thumbData = null;
		if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
			int width = thumbBitmap.getWidth();
			int height = thumbBitmap.getHeight();
			Bitmap bmp;
			if (height > width) {
				bmp = Bitmap.createBitmap(thumbBitmap, 0, (height - width) / 2, width, width);
			} else {
				bmp = Bitmap.createBitmap(thumbBitmap, (width - height) / 2, 0, height, height);
			}
			thumbData = Bitmap.createScaledBitmap(bmp, len, len, false);
		}
		return thumbData;
	}

	/**
	 * Picks the id reported to StatSDK. Web shares use the share URL, live videos use stream_id,
	 * and other videos use the numeric id. Without mVideo the id stays "0", even for web shares.
	 */
	protected String getShareArticleId() {
		String articleId = "0";
		if (mVideo != null) {
			if ("web".equals(mFrom)) {
				articleId = mVideo.share.url;
			} else if(mVideo.isLiveVideo()) {
				articleId = mVideo.stream_id;
			} else {
				articleId = Long.toString(mVideo.id);
			}
		}
		return articleId;
	}

	/**
	 * Fetches only when no usable thumbnail exists. The subscriber runs on the UI thread. If the
	 * result is not ready yet, the launcher icon is set below as a placeholder and replaced later
	 * by onNewResultImpl. On failure the icon stays.
	 */
	protected void getShareBitmapFromUrl(String url) {
		if (thumbBitmap == null || thumbBitmap.isRecycled()) {
			// 从HTTP 地址获取
			ImageRequest imageRequest = ImageRequest.fromUri(url);
			DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(
					imageRequest, this);
			dataSource.subscribe(new BaseBitmapDataSubscriber() {
				@Override
				protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> arg0) {
				}

				@Override
				protected void onNewResultImpl(Bitmap bitmap) {
					// The pipeline's bitmap is only valid during this call, so a copy is kept.
					thumbBitmap = bitmap.copy(bitmap.getConfig(), false);
				}
			}, UiThreadImmediateExecutorService.getInstance());
			// 图片尚未取到时先用应用图标
			if (null == thumbBitmap) {
				thumbBitmap = BitmapFactory.decodeResource(BaseShareActivity.this.getResources(), R.drawable.ic_launcher);
			}
		}
	}

	/**
	 * Falls back to the app name when there is no share or its caption is empty.
	 */
	protected String getShareCaption() {
		String shareTitle = getString(R.string.app_name);
		if (mShare != null) {
			if (!TextUtils.isEmpty(mShare.caption)) {
				shareTitle = mShare.caption;
			}
		}
		return shareTitle;
	}

	/**
	 * Web shares take the share's imageUrl. Other shares take the video's pic_url, or
	 * thumbnail_url when pic_url is empty. Returns null when neither source applies.
	 */
	protected String getSharePicUrl() {
		String picUrl = null;
		if ("web".equals(mFrom) && mShare != null) {
			picUrl = mShare.imageUrl;
		} else if (mVideo != null) {
			picUrl = TextUtils.isEmpty(mVideo.pic_url) ? mVideo.thumbnail_url : mVideo.pic_url;
		}
		return picUrl;
	}

	/**
	 * mFrom is checked before the video type, so a "web" or "share_app" share of a live video is
	 * not reported as share_live.
	 */
	protected String getShareStatEventId() {
		String statEventId;
		if ("web".equals(mFrom)) {
			statEventId = "share_web";
		} else if ("share_app".equals(mFrom)) {
			statEventId = "share_app";
		} else if(null != mVideo && mVideo.isLiveVideo()){ // 分享直播
			statEventId = "share_live";
		} else {
			statEventId = "share_video";
		}
		return statEventId;
	}

	protected String getShareText(String from) {
		String shareText = "";
		String tail = "传送门";
		if (mShare != null) {
			String shareUrl = getShareUrl(from);
			// 统一加【】
			if (!TextUtils.isEmpty(mShare.caption)) {
				if (TextUtils.isEmpty(mShare.wb_info)) {
					mShare.wb_info = tail;
				}
				shareText = mShare.caption + "【" + mShare.wb_info + "：" + shareUrl + "】";
			} else if (!TextUtils.isEmpty(mShare.wb_info)) {
				shareText = mShare.wb_info + "：" + shareUrl;
			} else {
				// 只有链接
				shareText = shareUrl;
			}
		}
		return shareText;
	}

	protected String getShareTitle() {
		String shareTitle = getString(R.string.app_name);
		if(mShare != null) {
			if(!TextUtils.isEmpty(mShare.title)) {
				shareTitle = mShare.title;
			}
		}
		return shareTitle;
	}

	protected String getShareUrl(String from) {
		String shareUrl = "";
		if (mShare != null) {
			if (!TextUtils.isEmpty(mShare.url)) {
				shareUrl = mShare.url;
				// Uses "&" only when a "?" appears after the first character. For example, "x?a=1"
				// becomes "x?a=1&from=qq" and "x" becomes "x?from=qq". An empty share URL stays
				// empty.
				shareUrl += (mShare.url.indexOf("?") > 0) ? "&" : "?";
				shareUrl += "from=" + from;
			}
		}
		return shareUrl;
	}

	protected String getShareWbInfo() {
		String shareWbInfo = "";
		if (mShare != null) {
			if (!TextUtils.isEmpty(mShare.wb_info)) {
				shareWbInfo = mShare.wb_info;
			}
		}
		return shareWbInfo;
	}

	/**
	 * Common success path for all channels. Live shares also tell LiveShareNotifier which channel
	 * succeeded, using mShareType.
	 */
	protected void notifyAndStatShare() {
		ToastUtils.Short(R.string.share_success);
		if("live".equals(mFrom)) {
			LiveShareNotifier.getInstance().notifyShareSuccess(mShareType);
		}
		toStatShare("success");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// QQ/QZone share results and Weibo SSO login results both return here. Each one is
		// forwarded only if that channel was started in this activity.
		if (null != mTencent) {
			Tencent.onActivityResultData(requestCode, resultCode, data, mQQorQzoneShareUiListener);
		}

		if (mSinaSsoHandler != null) {
			mSinaSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		finish();

		// When this activity is the only one in its task, MainActivity is opened so that leaving
		// the share screen does not leave the app.
		if (isTaskRoot()) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
		}
	}

	/** 默认分享处理响应事件 */
	protected void onShareItemClicked(int index) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Weibo API is registered before any share. On recreation, handleWeiboResponse passes
		// a pending Weibo result from the intent to onResponse.
		mSinaWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		mSinaWeiboShareAPI.registerApp();

		if (savedInstanceState != null) {
			mSinaWeiboShareAPI.handleWeiboResponse(getIntent(), this);
		}

		mLoginUser = CoreManager.getInstance().getUserInfoProvider().getUser();
		if(mLoginUser == null) {
			mLoginUser = new User();
		}
	}

	/**
	 * Used both for SSO login and for sendRequest. A completed authorization stores the token, so
	 * the retried shareToSina finds a valid session.
	 */
	class WeiboAuthCallback implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
			AccessTokenStore.writeAccessToken(getApplicationContext(), accessToken);
			if (tryShareToSinaAgain) {
				shareToSina();
				tryShareToSinaAgain = false;
			}
		}

		@Override
		public void onWeiboException(WeiboException arg0) {
		}

		@Override
		public void onCancel() {
		}
	}

	@Override
	public void onResponse(BaseResponse resp) {
		// 0: 成功, 1: 取消, 2: 失败
		switch (resp.errCode) {
		case 0:
			notifyAndStatShare();
			break;
		case 1:
			ToastUtils.Short(getString(R.string.share_user_cancel));
			break;
		case 2:
			ToastUtils.Short(R.string.share_fail);
			break;
		default:

			break;
		}
		// Runs for every response code, including unknown ones, so the screen always closes after
		// a Weibo reply.
		onBackPressed();
	}

	/**
	 * 分享到QQ
	 */
	public void shareToQQ() {
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		// Web shares use the caption as title and wb_info as summary. Other sources use the title
		// and the caption.
		params.putString("title", "web".equals(mFrom) ? getShareCaption() : getShareTitle());
		params.putString("summary", "web".equals(mFrom) ? getShareWbInfo() : getShareCaption());
		params.putString("imageUrl", getSharePicUrl());
		params.putString("targetUrl", getShareUrl("qq"));
		params.putString("appName", getString(R.string.app_name));
		// A new Tencent instance is created per share and kept in mTencent so onActivityResult can
		// route the result back.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		mTencent.shareToQQ(BaseShareActivity.this, params, mQQorQzoneShareUiListener);
		toSetShareType("qq");
	}

	/**
	 * 分享到QZone
	 */
	public void shareToQzone() {
		String picUrl = getSharePicUrl();
		// QZone takes a list of image URLs. The list stays empty when there is no picture.
		final ArrayList<String> picUrls = new ArrayList<String>();
		if (!TextUtils.isEmpty(picUrl)) {
			picUrls.add(picUrl);
		}
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", "web".equals(mFrom) ? getShareCaption() : getShareTitle());
		params.putString("summary", "web".equals(mFrom) ? getShareWbInfo() : getShareCaption());
		params.putStringArrayList("imageUrl", picUrls);
		params.putString("targetUrl", getShareUrl("qzone"));
		params.putString("appName", getString(R.string.app_name));
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		mTencent.shareToQzone(BaseShareActivity.this, params, mQQorQzoneShareUiListener);
		toSetShareType("qzone");
	}

	/**
	 * 分享到新浪
	 */
	public void shareToSina() {
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

		TextObject textObject = new TextObject();
		// The from tag "wb" goes into the link inside the text. The image is the current
		// thumbBitmap, which may be null or the placeholder icon.
		textObject.text = getShareText("wb");
		weiboMessage.textObject = textObject;

		ImageObject imageObject = new ImageObject();
		imageObject.setImageObject(thumbBitmap);
		weiboMessage.imageObject = imageObject;

		SendMultiMessageToWeiboRequest weiboRequest = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds serves as the transaction id for this request.
		weiboRequest.transaction = String.valueOf(System.currentTimeMillis());
		weiboRequest.multiMessage = weiboMessage;

		AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", ShareConstants.REDIRECT_URL, "");
		Oauth2AccessToken accessToken = AccessTokenStore.readAccessToken(getApplicationContext());
		// With a valid stored token the share is sent and the click is recorded. Otherwise SSO
		// login runs first, and WeiboAuthCallback retries the share, which records the click when
		// it reaches this branch.
		if (accessToken != null && accessToken.isSessionValid()) {
			String token = accessToken.getToken();
			mSinaWeiboShareAPI.sendRequest(this, weiboRequest, authInfo, token, new WeiboAuthCallback());
			toSetShareType("wb");
		} else {
			mSinaAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", ShareConstants.REDIRECT_URL, "");
			mSinaSsoHandler = new SsoHandler(BaseShareActivity.this, mSinaAuthInfo);
			mSinaSsoHandler.authorize(new WeiboAuthCallback());
		}
	}

	/** 微信分享到朋友 */
	public void shareToWechat() {
		wechatShare(SendMessageToWX.Req.WXSceneSession);
		// Called after wechatShare returns, so the click is recorded even when WeChat is not
		// installed.
		toSetShareType("wx");
	}

	/** 微信分享到朋友圈 */
	public void shareToWechatTimeline() {
		wechatShare(SendMessageToWX.Req.WXSceneTimeline);
		toSetShareType("wxtl");
	}

	private void wechatShare(int scene) {
		mWechat = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		mWechat.registerApp("YOUR_WECHAT_APP_ID");
		// Stops with a snackbar before anything is built when WeChat is missing.
		if (!mWechat.isWXAppInstalled()) {
			showSnackbar(getString(R.string.login_wechat_not_installed));
			return;
		}
		// 图片
		Bitmap thumbData = createThumbBitmap(120);
		// 地址
		String from = scene == SendMessageToWX.Req.WXSceneTimeline ? "wxtl" : "wx";
		String shareUrl = getShareUrl(from);// 地址

		WXMediaMessage.IMediaObject mediaObject = null;
		// Web shares send a webpage object. Everything else sends a video object whose URL is the
		// tagged share link.
		if ("web".equals(mFrom)) {
			mediaObject = new WXWebpageObject();
			((WXWebpageObject) mediaObject).webpageUrl = shareUrl;
		} else {
			mediaObject = new WXVideoObject();
			((WXVideoObject) mediaObject).videoUrl = shareUrl;
		}
		WXMediaMessage msg = new WXMediaMessage(mediaObject);
		// Web shares and timeline shares use the caption as title. Chat shares of non-web content
		// use the title.
		msg.title = "web".equals(mFrom) ? getShareCaption() : scene == SendMessageToWX.Req.WXSceneTimeline ? getShareCaption()
				: getShareTitle();
		msg.description = "web".equals(mFrom) ? getShareWbInfo() : getShareCaption();
		msg.setThumbImage(thumbData != null ? thumbData : thumbBitmap);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// The chat scene stays the chat scene. Any other value goes to the timeline.
		req.scene = (scene == SendMessageToWX.Req.WXSceneSession) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		mWechat.sendReq(req);
	}

	protected void toSetShareType(String shareType) {
		// mShareType must be set before toStatShare so the click event carries the channel.
		mShareType = shareType;
		toStatShare();
	}

	protected void toStatShare() {
		toStatShare("click");
	}
	
	protected void toStatShare(String action) {
		// Reloads the user if the field is null, falling back to an empty User. The last stat
		// argument is origin + "_" + originId.
		if(mLoginUser == null) {
			mLoginUser = CoreManager.getInstance().getUserInfoProvider().getUser();
			if(mLoginUser == null) {
				mLoginUser = new User();
			}
		}
		StatSDK.onEvent(this, getShareStatEventId(), getShareArticleId(), mShareType, action, mLoginUser.getOrigin() + "_" + mLoginUser.getOriginId());
	}
}
