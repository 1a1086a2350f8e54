package qsbk.app.core.provider;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ToastUtils;

/**
 * The signed-in account and the screens that belong to the host app, supplied by the host through
 * {@code CoreManager.setUserInfoProvider}. The live and pay screens are opened here by class name,
 * so the core does not depend on those modules.
 */
public abstract class UserInfoProvider {
    public static final String LIVE_ROOM_ACTIVITY = "qsbk.app.live.ui.LivePullActivity";
    public static final String LIVE_RANK_ACTIVITY = "qsbk.app.live.ui.LiveRankActivity";
    public static final String PAY_ACTIVITY = "qsbk.app.pay.ui.PayActivity";

    public static final String EXTRA_VIDEO = "video";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_ANCHOR_ID = "anchorId";
    public static final String EXTRA_ANCHOR_SOURCE = "anchorSource";

    private static final String TAG = UserInfoProvider.class.getSimpleName();

    public abstract User getUser();

    public abstract void setUser(User user);

    public abstract String getToken();

    public abstract void setToken(String token);

    public abstract void setCertificate(long certificate);

    public abstract long getCertificate();

    public abstract void setBalance(long balance);

    public abstract long getBalance();

    public abstract boolean isLogin();

    /**
     * The server ended the session; hintMsg says why.
     */
    public abstract void onLogout(String hintMsg);

    public abstract void setUserSig(String userSig);

    public abstract String getUserSig();

    public abstract void toLogin(Activity activity, int requestCode);

    public abstract void toMain(Activity activity);

    public abstract void toShare(Activity activity, CommonVideo video, String args, int goLiveTime);

    public abstract void toUserPage(Activity activity, User user);

    /**
     * The user's id at the account origin, or 0 when nobody is signed in.
     */
    public long getUserId() {
        User user = getUser();
        return user != null ? user.getOriginId() : 0;
    }

    /**
     * Where the account comes from, or 0 when nobody is signed in.
     */
    public long getUserOrigin() {
        User user = getUser();
        return user != null ? user.getOrigin() : 0;
    }

    public void toShare(Activity activity, CommonVideo video, String args) {
        toShare(activity, video, args, 0);
    }

    /**
     * Opens the live room of the given live video; with a view the room grows out of it. The room
     * answers the request with "liveStreamId", "liveStatus" and "isFollowLiveUser".
     */
    public void toLive(Activity activity, CommonVideo video, View view, String from, int position, int requestCode) {
        if (activity == null || video == null) {
            return;
        }
        Intent intent = new Intent().setClassName(activity, LIVE_ROOM_ACTIVITY);
        intent.putExtra(EXTRA_VIDEO, video);
        intent.putExtra(EXTRA_FROM, from);
        intent.putExtra(EXTRA_POSITION, position);
        start(activity, intent, requestCode, view);
    }

    public void toLive(Activity activity, CommonVideo video, String from, int position, int requestCode) {
        toLive(activity, video, null, from, position, requestCode);
    }

    /**
     * Opens the live room of the anchor with this id at this account origin.
     */
    public void toLive(Activity activity, String anchorId, long anchorSource) {
        if (activity == null || anchorId == null) {
            return;
        }
        Intent intent = new Intent().setClassName(activity, LIVE_ROOM_ACTIVITY);
        intent.putExtra(EXTRA_ANCHOR_ID, anchorId);
        intent.putExtra(EXTRA_ANCHOR_SOURCE, anchorSource);
        start(activity, intent, -1, null);
    }

    /**
     * Opens the recharge screen, asking for a login first; both answer the same request code.
     */
    public void toPay(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }
        if (!isLogin()) {
            toLogin(activity, requestCode);
            return;
        }
        start(activity, new Intent().setClassName(activity, PAY_ACTIVITY), requestCode, null);
    }

    public void toLiveRank(Activity activity) {
        if (activity == null) {
            return;
        }
        start(activity, new Intent().setClassName(activity, LIVE_RANK_ACTIVITY), -1, null);
    }

    private static void start(Activity activity, Intent intent, int requestCode, View fromView) {
        try {
            if (fromView != null && fromView.getWidth() > 0 && fromView.getHeight() > 0) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(
                        fromView, 0, 0, fromView.getWidth(), fromView.getHeight());
                ActivityCompat.startActivityForResult(activity, intent, requestCode, options.toBundle());
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "no screen for " + intent.getComponent(), e);
            ToastUtils.Short("该功能暂不可用");
        }
    }
}
