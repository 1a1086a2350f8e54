/*
 * Shows one user's profile page as a two-column grid: the first row is the profile header and the
 * other rows are that user's videos, sometimes led by a live stream from another user. On setup,
 * forceRefresh calls loadUserData, which shows cached videos on the signed-in user's own page and
 * queries profile fields into the shared mUser; it then calls loadVideoData to fill mItems. Later
 * pages come from onLoad, driven by scrolling or the bottom refresh gesture, with mLast and mPage
 * as the cursor. Follow, blacklist, edit and avatar actions change mUser, push it to the adapter
 * through updateUserContentUI, and copy follow changes into the app-wide follow cache.
 * onActivityResult joins these flows, reacting to login, edit, video viewer, live room, image
 * pick, camera and crop results.
 */
package qsbk.app.remix.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qsbk.app.core.model.FamilyInfo;
import qsbk.app.core.model.User;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.upload.IUploadListener;
import qsbk.app.core.net.upload.NormalUpload;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.ui.base.BaseFragment;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.HeaderHelper;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.parallax.ParallaxRecyclerView;
import qsbk.app.core.widget.refresh.SwipeRefreshLayoutBottom;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.SettingActivity;
import qsbk.app.remix.ui.feedback.FQAActivity;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.ui.adapter.UserPageAdapter;
import qsbk.app.remix.ui.feed.UserVideoActivity;
import qsbk.app.remix.ui.widget.SpaceItemDecoration;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

public class UserPageFragment extends BaseFragment {
    private static final String TAG = UserPageFragment.class.getSimpleName();
    /**
     * Request code for the edit screen opened by toEdit; its result carries the edited user under
     * "user".
     */
    public static final int REQUEST_EDIT = 100;
    /**
     * Request code for the live room opened from the first grid cell; the result reports the
     * stream id, its status and whether its author is followed.
     */
    public static final int REQUEST_LIVE = 101;
    /**
     * Cache key under which the raw video response for the signed-in user's own page is stored,
     * and from which loadCachedVideo and deleteCachedArticle read it back.
     */
    public static final String USER_VIDEO_CACHE_KEY = "user_video_cache";

    /**
     * Id of the last loaded video, sent as last_id when paging; 0 makes onLoad treat the response
     * as a first page and clear the list.
     */
    private long mLast = 0;
    /**
     * Set on pause and read by restoreFollowStatus, so follow data is reconciled when the user
     * comes back to the page, not on the first resume.
     */
    private boolean mPaused;

    private GridLayoutManager mGridLayoutManager;

    private UserPageAdapter mAdapter;

    private User mUser;

    private HeaderHelper headerHelper;

    public LinearLayout mActionLL;
    public TextView mActionTV;
    public ImageView mEditIcon;
    private ParallaxRecyclerView mRecyclerView;
    private SwipeRefreshLayoutBottom mSwipeRefreshLayout;
    /**
     * Videos shown below the header; an adapter position is the list index plus one, because
     * position 0 is the header row.
     */
    private ArrayList<Video> mItems = new ArrayList<>();
    /**
     * Page number sent with paging requests; reset to 1 on refresh and replaced by the "page"
     * value of each paging response.
     */
    private int mPage = 1;
    /**
     * True from doLoadMore's request until onLoad's onFinished, so scroll events and the bottom
     * refresh gesture cannot start a second paging request.
     */
    private boolean onLoading = false;
    /**
     * Cleared when a response carries no feeds, which stops the scroll listener from asking for
     * more.
     */
    private boolean hasMore = true;

    private View mContainer;
    private View mHeaderBackground;
    private PopupWindow mPopupWindow;
    /**
     * Scroll offset at which the header title starts fading in: half an action bar above the
     * bottom of the visible header.
     */
    private int mHeaderAvatarBottom = 0;
    /**
     * Height in pixels of the visible header area, derived from the screen width in initData.
     */
    private int mHeaderViewVisibleHeight = 0;
    /**
     * Running sum of vertical scroll deltas, used as the current scroll offset for header fading.
     */
    private int mTotalDy = 0;
    private TextView mHeaderTitle;
    private TextView tvEmpty;
    private TextView tvBlacklist;
    private View divider;
    private ImageView ivSetting;
    private Handler mHandler = new Handler();
    /**
     * Thumbnail size in pixels used when evicting cover images from the image cache in
     * deleteThumbnailCache.
     */
    private int COVER_HEIGHT = 320;
    private int COVER_WIDTH = 180;
    private static final int COLUMN_NUM = 2;

    private static int ACTION_NONE = 0;
    /**
     * Marks a follow tap made while signed out, so doActionAfterLogin can send it when login
     * returns.
     */
    private static int ACTION_FOLLOW = ACTION_NONE + 1;
    private int actionBeforeLogin = ACTION_NONE;
    /**
     * Live stream from the latest video response; when shouldAddLivingVideo allows it, it goes at
     * mItems index 0, ahead of the user's videos.
     */
    private Video mLivingVideo = null;

    /**
     * Puts the user in the arguments bundle so onCreate can read it back, including after the
     * system recreates the fragment.
     */
    public static UserPageFragment newInstance(User user) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        UserPageFragment fragment = new UserPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mUser = (User) args.getSerializable("user");
        }

        // HeaderHelper gets the saved state, and onActivityResult later asks it for the captured
        // photo's uri.
        headerHelper = new HeaderHelper(getActivity(), savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_userpage;
    }

    @Override
    protected void initView() {
        mContainer = findViewById(R.id.dynamic_adjust_position_contain);
        mHeaderBackground = findViewById(R.id.header_background);
        mHeaderTitle = (TextView) findViewById(R.id.tv_title);
        // When AppUtils.isFastDoubleClick reports a quick repeat tap, the title scrolls the grid
        // back to the top.
        mHeaderTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isFastDoubleClick()) {
                    scrollToTop();
                }
            }
        });
        // A long press copies the shown user name to the clipboard; returning true stops the press
        // from also counting as a click.
        mHeaderTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CoreManager.copyToClipboard(getActivity(),
                        mHeaderTitle.getText().toString());
                return true;
            }
        });
        divider = findViewById(R.id.divider);
        ivSetting = (ImageView) findViewById(R.id.ic_setting);
        tvEmpty = (TextView) findViewById(R.id.tv_empty);
        // The more icon starts white because the header starts transparent; the scroll listener
        // swaps in the dark icon once the header is opaque.
        ivSetting.setVisibility(View.VISIBLE);
        ivSetting.setImageResource(R.drawable.ic_more_white);
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuView();
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayoutBottom) findViewById(R.id.refresher);
        mRecyclerView = (ParallaxRecyclerView) findViewById(R.id.recyclerview);
        mActionLL = (LinearLayout) findViewById(R.id.ll_action);
        mActionTV = (TextView) findViewById(R.id.btn_action);
        mEditIcon = (ImageView) findViewById(R.id.iv_icon);
    }

    @Override
    protected void initData() {
        // 48 dp is the action bar height; mHeaderAvatarBottom sits half of it above the bottom of
        // the visible header.
        int actionBarSize = DisplayUtils.dp2Px(48);
        mHeaderViewVisibleHeight = (int) (DisplayUtils.getScreenWidth() / 1.1392405f);
        // With a transparent status bar the content is drawn under it, so the bar's height is
        // taken off the visible header and given to the header background view that fills the bar.
        if (CoreManager.isSupportForTransparentStatusBar()) {
            int statusBarHeight = DisplayUtils.getStatusBarHeight();
            mHeaderViewVisibleHeight -= statusBarHeight;
            mHeaderBackground.getLayoutParams().height = statusBarHeight;
        }
        // Example: a visible height of 900 px and an action bar of 144 px put the fade start at
        // 900 - 72 = 828 px.
        mHeaderAvatarBottom = mHeaderViewVisibleHeight - actionBarSize / 2;

        // The bottom pull gesture fetches the next page unless one is already loading.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!onLoading)
                    doLoadMore();
            }
        });

        // The list's own refresh gesture reloads everything, and is ignored while the adapter's
        // progress bar shows that a load is running.
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!mAdapter.isShowingProgressBar())
                    forceRefresh();
            }
        });

        mGridLayoutManager = new GridLayoutManager(getActivity(), COLUMN_NUM);
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 表头占两格
                return position == 0 ? COLUMN_NUM : 1;
            }
        });
        // The adapter shares mItems and mUser by reference, so later changes reach it through
        // notify calls and setUserData.
        mAdapter = new UserPageAdapter(mItems, mUser, getActivity(), headerHelper);
        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Repeat taps are dropped so one tap does not open the viewer twice.
                if (AppUtils.isFastDoubleClick()) {
                    return;
                }
                // Position 0 is the header, so adapter position p maps to mItems index p - 1; the
                // size check ignores positions past the last video.
                int videoIndex = position - 1;
                if (videoIndex < mItems.size()) {
                    // With the live stream listed, mItems[0] is that stream. Tapping it opens
                    // the live room. Other taps pass a list without it and an index one lower.
                    // Example: adapter position 3 gives index 2, then 1.
                    if (!shouldAddLivingVideo()) {
                        // The viewer reads its video list from the app-wide temp feed cache rather
                        // than from the intent.
                        AppController.getInstance().setTempCachedFeeds(mItems);
                    } else {
                        if (videoIndex == 0) {
                            CoreManager.getInstance().getUserInfoProvider().toLive(UserPageFragment.this.getActivity(), mLivingVideo, "personallist", position, REQUEST_LIVE);
                            return;
                        }
                        ArrayList<Video> list = new ArrayList<>(mItems);
                        list.remove(0);
                        AppController.getInstance().setTempCachedFeeds(list);
                        videoIndex--;
                    }
                    
                    // The viewer gets the user id, the current page number and the index into the
                    // cached list; request code 1004 brings its result back to onActivityResult.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UserVideoActivity.class);
                    intent.putExtra("userId", mUser.getPlatformId());
                    intent.putExtra("page", mPage);
                    intent.putExtra("position", videoIndex);
                    AppUtils.startActivityWithScaleUpAnimation(getActivity(), intent, view, 1004);
                }
            }
        });

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(DisplayUtils.dp2Px(2), false));

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any downward scroll may start paging; doLoadMore decides whether the end of the
                // list is near enough.
                if (!onLoading && hasMore && dy > 0)
                    doLoadMore();

                mTotalDy += dy;
                // Below the fade start the header goes back to transparent; between the fade start
                // and the visible header height alpha grows linearly; past that it stays at 1.
                if (mTotalDy > mHeaderAvatarBottom) {
                    float alpha = 1f;
                    if (mTotalDy < mHeaderViewVisibleHeight) {
                        // Example: fade start 828, visible height 900 and offset 864 give (864 -
                        // 828) / (900 - 828) = 0.5.
                        alpha = (float) (mTotalDy - mHeaderAvatarBottom) / (float) (mHeaderViewVisibleHeight - mHeaderAvatarBottom);
                    }

                    // The icons switch to dark on the event where alpha first reaches 1, because
                    // the title's alpha is still below 1 at that point; later events at full alpha
                    // skip this.
                    if (mHeaderTitle.getAlpha() != alpha && alpha == 1f) {
                        ivSetting.setImageResource(R.drawable.ic_more);
                        if (getActivity() instanceof UserPageActivity) {
                            ((UserPageActivity) getActivity()).setBackBtnResource(R.drawable.back_black_normal);
                        }
                    }

                    mHeaderBackground.setAlpha(alpha);
                    mHeaderTitle.setAlpha(alpha);
                    divider.setAlpha(alpha);
                } else {
                    resetHeader();
                }
            }
        });

        CoreManager.weakenRecyclerViewAnimations(mRecyclerView);
        // Starts the first load as soon as the list is set up.
        forceRefresh();
    }

    private void forceRefresh() {
        // Posting through the refresh layout runs the reset on the UI thread after the view is
        // attached.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.showProgressBar();
                // The more menu is hidden while the profile loads. loadUserData's failure path
                // shows it again, and so does loadVideoData's onFinished.
                ivSetting.setVisibility(View.GONE);
                // Clearing mLast and mPage makes the next paging call act as a first page.
                mLast = 0;
                mPage = 1;
                loadUserData();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Follow data changed on other screens is reconciled before the header and the follow
        // button are redrawn.
        restoreFollowStatus();
        updateUserContentUI();
    }

    /**
     * On the own page, copies the account's follow_count. For other users, applies a cached follow
     * state and moves followed_count by one when that state differs. Example: is_follow false and
     * cache true sets it to true and raises followed_count from 10 to 11.
     */
    private void restoreFollowStatus() {
        if (mPaused) {
            if (mUser.isMe()) {
                User user = AccountManager.getInstance().getUser();
                if (user != null) {
                    mUser.follow_count = user.follow_count;
                }
            } else {
                Map<Long, Boolean> cache = AppController.getInstance().getFollowCache();
                if (cache.containsKey(mUser.getPlatformId())) {
                    boolean oldIsFollow = mUser.is_follow;
                    mUser.is_follow = cache.get(mUser.getPlatformId());
                    if (oldIsFollow != mUser.isFollow())
                        if (oldIsFollow) {
                            mUser.followed_count--;
                        } else {
                            mUser.followed_count++;
                        }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    /**
     * Shows cached videos first, then queries the profile by origin and origin id. On success it
     * overwrites the listed fields of mUser and calls loadVideoData, so videos are requested only
     * after the profile arrives; on failure no video request is sent.
     */
    private void loadUserData() {
        loadCachedVideo();

        String url = String.format(ApiUrls.USER_QUERY);
        HttpClient.getInstance().get(url, new RequestCallback() {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("query_source", Long.toString(mUser.getOrigin()));
                params.put("query_source_id", Long.toString(mUser.getOriginId()));
                return params;
            }

            @Override
            public void onFailed(int errorCode, String message) {
                mAdapter.hideProgressBar();
                ivSetting.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The opt getters give "" or 0 for missing keys, so absent fields are reset rather
                // than kept from an earlier load.
                mUser.headurl = response.optString("avatar");
                mUser.follow_count = response.optInt("follow_count");
                mUser.followed_count = response.optInt("followed_count");
                mUser.intro = response.optString("intro");
                mUser.is_follow = response.optBoolean("is_follow");
                mUser.level = response.optInt("level");
                mUser.like_count = response.optInt("like_count");
                mUser.name = response.optString("name");
                mUser.coupon_receive = response.optLong("receive_total");
                mUser.coupon_send = response.optLong("send_total");
                mUser.origin_id = response.optLong("origin_id");
                mUser.origin = response.optLong("origin");
                mUser.nick_id = response.optLong("nick_id");
                mUser.is_block = response.optBoolean("is_block");
                // A missing family_info object clears any earlier family data.
                JSONObject familyInfo = response.optJSONObject("family_info");
                if (familyInfo != null) {
                    mUser.family_info = new FamilyInfo();
                    mUser.family_info.fid = familyInfo.optLong("fid");
                    mUser.family_info.n = familyInfo.optString("n");
                    mUser.family_info.b = familyInfo.optString("b");
                    mUser.family_info.c = familyInfo.optInt("c");
                } else {
                    mUser.family_info = null;
                }
                // Coupon records are rebuilt only when the template object "t" is present; without
                // it the earlier list stays.
                JSONObject templateURLs = response.optJSONObject("t");
                JSONArray coupons = response.optJSONArray("cr");
                if (templateURLs != null) {
                    String avatarTemplate = templateURLs.optString("a");
                    String giftTemplate = templateURLs.optString("g");
                    // Clearing before the loop keeps the list from growing with every refresh.
                    if (mUser.coupon_record != null) {
                        mUser.coupon_record.clear();
                    }
                    try {
                        for (int index = 0; coupons != null && index < coupons.length(); index++) {
                            JSONObject couponJsonObj = coupons.getJSONObject(index);
                            User.CouponRecord couponRecord = new User.CouponRecord();
                            String avatarHeadId = couponJsonObj.optString("a");
                            String giftId = couponJsonObj.optString("g");
                            // The record's image comes from the avatar template when both the
                            // avatar id and that template are non-empty, otherwise from the gift
                            // template. The id replaces "$", so template "a$b" with id "7" gives
                            // "a7b". With neither pair present, avatar stays unset.
                            if (!avatarHeadId.isEmpty() && !avatarTemplate.isEmpty()) {
                                couponRecord.avatar = avatarTemplate.replace("$", avatarHeadId);
                            } else if (!giftId.isEmpty() && !giftTemplate.isEmpty()) {
                                couponRecord.avatar = giftTemplate.replace("$", giftId);
                            }
                            couponRecord.coupon = couponJsonObj.optLong("c");
                            couponRecord.id = couponJsonObj.optLong("b");
                            couponRecord.origin = couponJsonObj.optInt("s");
                            couponRecord.origin_id = couponJsonObj.optLong("p");
                            couponRecord.rank = couponJsonObj.optInt("r");
                            if (mUser.coupon_record == null)
                                mUser.coupon_record = new ArrayList<>();
                            mUser.coupon_record.add(couponRecord);
                        }
                    } catch (JSONException e) {
                        ToastUtils.Long("Json 解析错误");
                    }
                }

                if (mUser.is_follow)
                    updateFollowCache();

                updateUserContentUI();
                loadVideoData();
            }
        });
    }

    /**
     * Runs only on the own page, and only when the first cached video's author id equals the
     * signed-in user id, so a cache from another account is not shown. An empty cached list is
     * skipped.
     */
    private void loadCachedVideo() {
        if (mUser != null && mUser.isMe()) {
            CachedVideoList videoList = AppController.getInstance().getCachedVideos(USER_VIDEO_CACHE_KEY);
            if (videoList != null && videoList.feeds != null && videoList.feeds.size() > 0) {
                Video video = videoList.feeds.get(0);
                if (video != null && video.author != null && video.author.id == AccountManager.getInstance().getUserId()) {
                    mItems.clear();
                    mItems.addAll(videoList.feeds);
                    mAdapter.notifyDataSetChanged();

                    tvEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Rebuilds mItems from one response: the first live stream if shouldAddLivingVideo allows it,
     * then the "feeds" list. hasMore follows whether any feeds came back. On the own page the raw
     * response is cached and mUser is saved as the account user.
     */
    private void loadVideoData() {
        String url = String.format(ApiUrls.USER_INFO, mUser.getPlatformId());
        HttpClient.getInstance().get(url, new RequestCallback() {

            @Override
            public void onSuccess(ApiResponse apiResponse) {
                mItems.clear();
                List<Video> livingList = apiResponse.getListResponse("stream", new TypeToken<List<Video>>() {
                });
                if (livingList != null && !livingList.isEmpty()) {
                    mLivingVideo = livingList.get(0);
                    addLivingVideo();
                } else {
                    mLivingVideo = null;
                }
                List<Video> videoList = apiResponse.getListResponse("feeds", new TypeToken<List<Video>>() {
                });
                hasMore = videoList != null && !videoList.isEmpty();
                if (hasMore) {
                    mItems.addAll(videoList);
                }
                // pic_count comes from the "user" object next to the data in the parent response.
                mUser.pic_count = apiResponse.parent.optJSONObject("user").optInt("pic_count");
                updateUserContentUI();

                if (mUser.isMe()) {
                    AppController.getInstance().saveToACache(USER_VIDEO_CACHE_KEY, apiResponse.response);

                    AccountManager.getInstance().setUser(mUser);
                }

                tvEmpty.setVisibility(!mItems.isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFinished() {
                mAdapter.hideProgressBar();
                ivSetting.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Saves mUser as the signed-in account's user; the avatar upload calls it once the new url is
     * set.
     */
    private void updateCachedUser() {
        AccountManager.getInstance().setUser(mUser);
    }

    /**
     * True only when the fragment is shown and its user-visible hint is set.
     */
    private boolean isVisibleToUser() {
        return isVisible() && getUserVisibleHint();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edit screen returns the edited user, which replaces mUser; without one the header is
        // still redrawn.
        if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK && data != null) {
            User user = (User) data.getSerializableExtra("user");
            if (user != null) {
                mUser = user;
            }
            updateUserContentUI();
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if (mUser.isMe()) {
                updateUserContentUI();
            } else {
                doActionAfterLogin();
            }
        } else if (requestCode == 1004) {
            // For result 1006 from the viewer, if the video read last lies outside the fully
            // visible range, the grid is rebuilt from the temp feed cache and scrolled to it. A
            // fragment that is not visible skips this.
            if (resultCode == 1006) {
                if (!isVisibleToUser()) {
                    return;
                }

                int first = mGridLayoutManager.findFirstCompletelyVisibleItemPosition();
                int last = mGridLayoutManager.findLastCompletelyVisibleItemPosition();
                int pos = AppController.getInstance().getTempCachedFeedReadPosition();
                Logger.d(TAG, "firstItemPosition: " + first + ", lastItemPosition: " + last + ", cachePosition: " + pos);

                // The cached read position counts videos only, so one is added for the header and
                // one more for a live cell. Example: read position 4 with a live stream gives
                // adapter position 6.
                pos = (shouldAddLivingVideo() ? 1 : 0) + pos + 1;

                if (pos < first || pos > last) {
                    ArrayList<Video> cachedFeeds = AppController.getInstance().getTempCachedFeeds();
                    if (cachedFeeds != null) {
                        mItems.clear();
                        // The live cell is put back first so positions match the mapping above.
                        addLivingVideo();
                        mItems.addAll(cachedFeeds);
                        mAdapter.notifyDataSetChanged();
                    }
                    mRecyclerView.scrollToPosition(pos);
                    // A second notify is posted so it runs after the scroll request has been
                    // handled.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            // Result 1005 carries a deleted video. It is removed from the grid, at adapter
            // position list index plus one, and from the stored cache.
            if (resultCode == 1005 && data != null) {
                Video video = (Video) data.getSerializableExtra("deleteArticle");
                updateUserContentUI();
                // indexOf matches by Video.equals; -1 means the video is not among the loaded
                // pages, and the grid stays as it is.
                int pos = mItems.indexOf(video);
                if (pos != -1) {
                    mItems.remove(pos);
                    mAdapter.notifyItemRemoved(pos + 1);
                    // Rebinds the rows after the removed one so they show their new positions.
                    mAdapter.notifyItemRangeChanged(pos + 1, mAdapter.getItemCount());
                    tvEmpty.setVisibility(!mItems.isEmpty() ? View.GONE : View.VISIBLE);
                }

                deleteCachedArticle(video);
            }
        } else if (requestCode == REQUEST_LIVE && resultCode == Activity.RESULT_OK && data != null) {
            // 处理离开直播间的事情
            String streamId = data.getStringExtra("liveStreamId");
            // A missing status reads as -1. Only status 0 removes the stream cell; any other value
            // just updates the follow flag of the stream's author.
            long liveStatus = data.getIntExtra("liveStatus", -1);
            if (!TextUtils.isEmpty(streamId)) {
                if (liveStatus == 0) {
                    for (int index = 0; index < mItems.size(); index++) {
                        Video video = mItems.get(index);
                        if (video != null && streamId.equals(video.stream_id)) {
                            mItems.remove(index);
                            // The ended stream is forgotten, and adapter positions are one past
                            // the list index because of the header row.
                            mLivingVideo = null;
                            mAdapter.notifyItemRemoved(index + 1);
                            mAdapter.notifyItemRangeChanged(index + 1, mAdapter.getItemCount());
                            break;
                        }
                    }
                } else {
                    for (int index = 0; index < mItems.size(); index++) {
                        Video video = mItems.get(index);
                        if (video != null && streamId.equals(video.stream_id)) {
                            // When the extra is absent, the follow flag keeps its current value.
                            video.author.is_follow = data.getBooleanExtra("isFollowLiveUser", video.author.is_follow);
                            break;
                        }
                    }
                }
            }
        } else if (requestCode == HeaderHelper.REQUEST_CONTENT && resultCode == Activity.RESULT_OK) {
            // 提交头像流程
            if (data != null && data.getData() != null) {
                // The picked image goes to cropping; the upload starts only after the crop result
                // arrives.
                beginCrop(data.getData());
            } else {
                ToastUtils.Short(getString(R.string.user_image_empty));
            }
        } else if (requestCode == HeaderHelper.REQUEST_CAPTURE && resultCode == Activity.RESULT_OK) {
            // 相机拍摄头像
            beginCrop(headerHelper.getCapturedUri());
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // 获取到截取后的头像
            if (Crop.getOutput(data) != null) {
                String avatarPath = Crop.getOutput(data).getPath();
                if (!TextUtils.isEmpty(avatarPath)) {
                    // The crop output path is kept in a field because the upload step reads it
                    // after the token request returns.
                    mSettedAvatarLocalPath = avatarPath;
                    submitAvatar(mSettedAvatarLocalPath);
                }
            }
        }
    }

    /**
     * Local path of the latest cropped avatar, read by obtainUploadToken's success callback.
     */
    protected String mSettedAvatarLocalPath = null;

    // 存储截取后的图片
    private void beginCrop(Uri source) {
        // The current time in the name gives each crop a new file in the app cache directory; a
        // file with that name is deleted first.
        File image = new File(getActivity().getCacheDir(), "cropped_" + System.currentTimeMillis());
        if (image.exists()) {
            image.delete();
        }
        Uri dest = Uri.fromFile(image);
        // The crop is square and at most 640 by 640 pixels. It is started from the activity, and
        // its result comes back with Crop.REQUEST_CROP.
        Crop.of(source, dest).asSquare().withMaxSize(640, 640).start(getActivity());
    }

    public void submitAvatar(String path) {
        // Starts the upload chain: a token request, then the file upload in its callback.
        obtainUploadToken();
    }

    /**
     * Shows a saving dialog and posts for an upload token and key. A non-empty token uploads the
     * stored avatar path. On failure the dialog is hidden and the server message shown, if the
     * activity is still alive.
     */
    public void obtainUploadToken() {
        ((BaseActivity) getActivity()).showSavingDialog(getString(R.string.user_avatar_uploading));
        HttpClient.getInstance().post(ApiUrls.UPLOAD_HEAD_TOKEN, new RequestCallback() {
            @Override
            public void onFailed(int errorCode, String message) {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.hideSavingDialog();
                    activity.showSnackbar(message);
                }
            }

            @Override
            public void onSuccess(ApiResponse apiResponse) {
                String token = apiResponse.getSimpleDataStr("token");
                String key = apiResponse.getSimpleDataStr("key");
                if (!TextUtils.isEmpty(token)) {
                    // 拿到token和key去上传头像
                    uploadAvatarToQiniu(mSettedAvatarLocalPath, key, token);
                }
            }
        }, "getUploadToken", true);
    }

    /**
     * Uploads the file with the token and key, plus the user id and session token as params. On
     * success the returned server url becomes mUser.headurl and is saved to the account, and the
     * header shows the local file 500 ms later. Progress callbacks are ignored.
     */
    public void uploadAvatarToQiniu(final String path, final String key, String token) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", Long.toString(mUser.getPlatformId()));
        params.put("token", AccountManager.getInstance().getToken());
        NormalUpload normalUpload = new NormalUpload();
        normalUpload.addUploadListener(new IUploadListener() {
            @Override
            public void uploadProgress(String key, double ratio) {
            }

            @Override
            public void uploadStat(String serverUrl, boolean isOK, String info, JSONObject response) {
                // The callback can arrive after the screen has closed, so dialogs and snackbars
                // are touched only while the activity exists and is not finishing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((BaseActivity) getActivity()).hideSavingDialog();
                    if (isOK) {
                        ((BaseActivity) getActivity()).showSnackbar(getString(R.string.user_avatar_upload_success));
                        mUser.headurl = serverUrl;

                        updateCachedUser();
                        final SimpleDraweeView headerImage = (SimpleDraweeView) mAdapter.getParallaxImageView();
                        // The header shows the local cropped file rather than fetching the new
                        // server url.
                        headerImage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 更新头像，本地缓存加载头像
                                headerImage.setImageURI(Uri.parse("file://" + path));
                            }
                        }, 500);
                    } else {
                        ToastUtils.Short(info);
                    }
                }
            }
        });
        normalUpload.uploadFile(path, key, token, params);
    }

    /**
     * Items already in the list (by equals) are skipped, so count may be 0. The header sits at
     * position 0, so the inserted range starts one past the old item count.
     */
    private synchronized void addArticle(List<Video> items) {
        int curSize = mItems.size();
        int count = 0;
        for (Video item : items) {
            if (!mItems.contains(item)) {
                mItems.add(item);
                count++;
            }
        }
        mAdapter.notifyItemRangeInserted(curSize + 1, count);
    }

    /**
     * Builds the popup once and reuses it, so item visibility follows the user shown when it first
     * opens. Draft, settings and tv_fqa items appear only on the own page. The first item reads as
     * edit there and toggles the blacklist for other users.
     */
    private void showMenuView() {
        if (mPopupWindow == null) {
            View contentView = View.inflate(getContext(), R.layout.popup_window_user_page, null);
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            tvBlacklist = (TextView) contentView.findViewById(R.id.tv_blacklist);
            View tvDraft = contentView.findViewById(R.id.tv_draft);
            tvDraft.setVisibility(mUser.isMe() ? View.VISIBLE : View.GONE);
            tvDraft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                    AppUtils.toDraft(getActivity());
                }
            });
            View tvSetting = contentView.findViewById(R.id.tv_setting);
            tvSetting.setVisibility(mUser.isMe() ? View.VISIBLE : View.GONE);
            tvSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                    startActivity(new Intent(getActivity(), SettingActivity.class));
                }
            });
            View tvFqa = contentView.findViewById(R.id.tv_fqa);
            tvFqa.setVisibility(mUser.isMe() ? View.VISIBLE : View.GONE);
            tvFqa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                    FQAActivity.launch(getActivity());
                }
            });
            if (mUser.isMe()) {
                tvBlacklist.setText(getString(R.string.user_edit));
            } else {
                tvBlacklist.setText(!mUser.is_block ? R.string.blacklist_add : R.string.blacklist_delete);
            }
            tvBlacklist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                    if (mUser.isMe()) {
                        toEdit();
                    } else if (tvBlacklist.getText().toString().equals(getString(R.string.blacklist_add))) {
                        showConfirmAddToBlacklistDialog();
                    } else {
                        doBlacklist();
                    }
                }
            });

            // A focusable content view receives key events, so a second menu-key press closes the
            // popup; returning true consumes it.
            mPopupWindow.getContentView().setFocusableInTouchMode(true);
            mPopupWindow.getContentView().setFocusable(true);
            mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        showPopupWindow();
    }

    private void showPopupWindow() {
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            // A negative y offset equal to the anchor's height places the popup over the icon
            // rather than below it.
            mPopupWindow.showAsDropDown(ivSetting, 0, -ivSetting.getHeight());
        }
    }

    /**
     * A first menu-key press opens the popup and is consumed. showPopupWindow does nothing until
     * showMenuView has built the popup.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() == 0)) {
            showPopupWindow();
            return true;
        }
        return false;
    }

    /**
     * A live stream is listed only when it has an author who is not the signed-in user.
     */
    private boolean shouldAddLivingVideo(){
        return mLivingVideo != null && mLivingVideo.author != null && !mLivingVideo.author.isMe();
    }

    private void addLivingVideo(){
        if (shouldAddLivingVideo()) {
            mItems.add(mLivingVideo);
        }
    }
    /**
     * Redraws the name and the follow button, then gives mUser to the adapter for the header.
     * Before initData creates the adapter, only the title and the button change.
     */
    private void updateUserContentUI() {
        setUserName();
        setFollowButton();
        if (mAdapter != null) {
            mAdapter.setUserData(mUser);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setUserName() {
        mHeaderTitle.setText(mUser.name);
    }

    /**
     * Loads a page only when the last visible position is within two of the end; otherwise it just
     * stops the bottom spinner. Example: 6 visible children starting at position 10 with 18 items
     * give 16 >= 16, so it loads.
     */
    private void doLoadMore() {
        int visibleItemCount = mGridLayoutManager.getChildCount();
        int totalItemCount = mGridLayoutManager.getItemCount();
        int pastVisiblesItems = mGridLayoutManager.findFirstVisibleItemPosition();
        if (visibleItemCount + pastVisiblesItems >= totalItemCount - 2) {
            onLoading = true;
            mLast = getLastArticleId();
            onLoad();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Id of the last item, or 0 when the list is empty or the last id is not positive; 0 makes the
     * next response replace the list.
     */
    private long getLastArticleId() {
        if (mItems != null && mItems.size() > 0) {
            Video video = mItems.get(mItems.size() - 1);
            if (video != null && video.id > 0) {
                return video.id;
            }
        }
        return 0;
    }

    /**
     * Requests the next page with last_id and page. A response to a cursor of 0 replaces the list,
     * keeping the live cell, and on the own page also refreshes the stored cache.
     */
    private void onLoad() {
        String url = String.format(ApiUrls.USER_VIDEO, mUser.getPlatformId());
        HttpClient.getInstance().get(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("last_id", "" + mLast);
                params.put("page", "" + mPage);
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                if (mLast == 0) {
                    mItems.clear();
                    addLivingVideo();
                    mAdapter.notifyDataSetChanged();

                    if (mUser.isMe()) {
                        AppController.getInstance().saveToACache(USER_VIDEO_CACHE_KEY, response.response);
                    }
                }

                // The server's page value is trusted as the next page to ask for.
                mPage = response.parent.optInt("page");
                List<Video> videos = response.getListResponse("feeds", new TypeToken<List<Video>>() {
                });
                hasMore = videos != null && !videos.isEmpty();
                if (hasMore) {
                    addArticle(videos);
                } else {
                    // The no-more toast appears only for a pull the user made, not for loads
                    // started by scrolling.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        ToastUtils.Short(R.string.no_more_content);
                    }
                }
            }

            @Override
            public void onFinished() {
                // Clears the loading flag and the spinner whether or not the request worked.
                onLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    // 设置关注按钮
    private void setFollowButton() {
        // Callbacks may run after the screen closes, so nothing is touched without a live
        // activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The own page has no follow control.
        if (mUser.isMe()) {
            mActionLL.setVisibility(View.GONE);
        } else {
            mActionLL.setVisibility(View.VISIBLE);
            if (mUser.isFollow()) {
                mActionTV.setText(CoreManager.getInstance().getAppContext().getString(R.string.user_has_followed));
                mActionTV.setTextColor(CoreManager.getInstance().getAppContext().getResources().getColor(R.color.gray));
                mEditIcon.setImageResource(R.drawable.ic_user_followed);
            } else {
                mActionTV.setText(CoreManager.getInstance().getAppContext().getString(R.string.user_follow));
                mActionTV.setTextColor(CoreManager.getInstance().getAppContext().getResources().getColor(R.color.yellow_FCBD13));
                mEditIcon.setImageResource(R.drawable.ic_user_follow);
            }

            // A signed-out tap remembers the follow and opens login with request code 1001. A
            // signed-in tap unfollows after confirmation, or follows at once.
            mActionLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AppUtils.isLogin()) {
                        actionBeforeLogin = ACTION_FOLLOW;
                        AppUtils.toLogin(getActivity(), 1001);
                        return;
                    }

                    actionBeforeLogin = ACTION_NONE;
                    if (mUser.isFollow()) {
                        showConfirmUnfollowUserDialog();
                    } else {
                        requestFollow();
                    }
                }
            });
            // Copies the page user's follow state onto the author of every loaded item.
            for (int i = 0; i < mItems.size(); i++) {
                mItems.get(i).author.is_follow = mUser.is_follow;
            }
        }
    }

    /**
     * Replays a follow tapped while signed out; any other pending value does nothing.
     */
    public void doActionAfterLogin() {
        if (actionBeforeLogin == ACTION_FOLLOW) {
            requestFollow();
        }
    }

    /**
     * Follows or unfollows optimistically. The endpoint is chosen from the current state, then
     * is_follow is flipped and the button redrawn before any reply. On success followed_count is
     * adjusted for the new state, the activity result is set and the follow cache updated. On
     * failure the state is flipped back. onFinished redraws the button in both cases.
     */
    private void requestFollow() {
        String url = mUser.isFollow() ? ApiUrls.USER_UNFOLLOW_NEW : ApiUrls.USER_FOLLOW_NEW;
        // getParams chooses parameter names from the chosen url rather than from mUser.is_follow,
        // because is_follow is flipped right after the post call.
        final String finalUrl = url;
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                if (finalUrl.equals(ApiUrls.USER_FOLLOW_NEW)) {
                    params.put("f_source", "" + mUser.getOrigin());
                    params.put("f_uid", "" + mUser.getOriginId());
                } else {
                    params.put("unf_source", "" + mUser.getOrigin());
                    params.put("unf_uid", "" + mUser.getOriginId());
                }
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // is_follow already holds the new state here, so following adds one and
                // unfollowing takes one away.
                if (mUser.isFollow()) {
                    mUser.followed_count++;
                } else {
                    mUser.followed_count--;
                }
                updateUserContentUI();

                Intent intent = new Intent();
                intent.putExtra("is_follow", mUser.is_follow);
                // The activity result tells the caller the final follow state.
                getActivity().setResult(Activity.RESULT_OK, intent);

                // 需要同步更新本地缓存
                AppController.getInstance().updateFollowCache(mUser);
            }

            @Override
            public void onFailed(int errorCode, String message) {
                // 请求失败恢复关注状态
                mUser.is_follow = !mUser.is_follow;
            }

            @Override
            public void onFinished() {
                super.onFinished();
                setFollowButton();
            }
        });

        mUser.is_follow = !mUser.is_follow;
        setFollowButton();
    }

    /**
     * Writes mUser to the app-wide follow cache, then changes follow_count on the stored account
     * user and saves it back.
     */
    private void updateFollowCache() {
        AppController.getInstance().updateFollowCache(mUser);

        // 关注需要同步本地的数据
        User user = AccountManager.getInstance().getUser();
        if (user != null) {
            user.follow_count--;
            AccountManager.getInstance().setUser(user);
        }
    }

    /**
     * Makes the header bar transparent again. The icons go back to white only when the title was
     * visible, so repeated scroll events above the fade start do not reload the images.
     */
    private void resetHeader() {
        if (mHeaderTitle.getAlpha() != 0) {
            ivSetting.setImageResource(R.drawable.ic_more_white);
            if (getActivity() instanceof UserPageActivity) {
                ((UserPageActivity) getActivity()).setBackBtnResource(R.drawable.back_white_normal);
            }
        }
        mHeaderBackground.setAlpha(0);
        mHeaderTitle.setAlpha(0);
        divider.setAlpha(0);
    }

    private void scrollToTop() {
        resetHeader();
        // Far down the list, the grid first jumps to position 12, so the smooth scroll covers at
        // most twelve positions.
        if (mGridLayoutManager.findFirstCompletelyVisibleItemPosition() > 12) {
            mRecyclerView.scrollToPosition(12);
        }
        mRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * Gives the adapter's header image to the list for parallax once the image exists, and only
     * the first time.
     */
    public void onWindowFocused() {
        if(mAdapter.getParallaxImageView() != null && !mRecyclerView.hasSetParallaxImageView()) {
            mRecyclerView.setImageViewToParallax(mAdapter.getParallaxImageView());
            mRecyclerView.setViewsBounds(1.75);
        }
    }

    /**
     * Asks before adding to the blacklist. The positive button runs doBlacklist, which still reads
     * the add text and so adds.
     */
    private void showConfirmAddToBlacklistDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                doBlacklist();
            }
        };
        builder.message(getString(R.string.blacklist_delete_hint))
                .positiveAction(getString(R.string.blacklist_add))
                .negativeAction(getString(R.string.setting_cancel));
        CoreManager.showDialogFragment((BaseActivity) getActivity(), builder);
    }

    /**
     * Asks before unfollowing. The positive button calls requestFollow, which unfollows because
     * the user is still followed.
     */
    private void showConfirmUnfollowUserDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                requestFollow();
            }
        };
        builder.message(getString(R.string.user_unfollow_hint))
                .positiveAction(getString(R.string.setting_confirm))
                .negativeAction(getString(R.string.setting_cancel));
        CoreManager.showDialogFragment((BaseActivity) getActivity(), builder);
    }

    /**
     * Adds or removes the blacklist entry depending on the menu text, with a progress dialog while
     * the request runs. On success the text flips, so the next tap does the opposite.
     */
    private void doBlacklist() {
        final boolean addToBlacklist = tvBlacklist.getText().toString().equals(getString(R.string.blacklist_add));
        // Both endpoints are formatted with mUser.id, while the body carries origin and origin id.
        String url = addToBlacklist ? String.format(ApiUrls.BLACKLIST_ADD, mUser.id)
                : String.format(ApiUrls.BLACKLIST_DELETE, mUser.id);
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("f_source", "" + mUser.getOrigin());
                params.put("f_uid", "" + mUser.getOriginId());
                return params;
            }

            @Override
            public void onPreExecute() {
                // Dialog calls check the activity, since it can be gone by the time a callback
                // runs.
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null && !activity.isFinishing()) {
                    if (addToBlacklist) {
                        activity.showSavingDialog(R.string.blacklist_add_processing);
                    } else {
                        activity.showSavingDialog(R.string.blacklist_delete_processing);
                    }
                }
            }

            @Override
            public void onFinished() {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.hideSavingDialog();
                }
            }

            @Override
            public void onSuccess(ApiResponse response) {
                super.onSuccess(response);
                if (addToBlacklist) {
                    ToastUtils.Short(R.string.blacklist_add_success);
                    tvBlacklist.setText(R.string.blacklist_delete);
                    // Blocking also drops the follow, so the follow cache, the counts, the button
                    // and the result are updated, once and only for a user who was followed.
                    boolean wasFollowed = mUser.is_follow;
                    mUser.is_follow = false;

                    // 修改关注数据，供其它页面同步
                    if (wasFollowed) {
                        mUser.followed_count--;
                        AppController.getInstance().updateFollowCache(mUser);
                        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("is_follow", false));
                    }
                    setFollowButton();
                } else {
                    ToastUtils.Short(R.string.blacklist_delete_success);
                    // After a removal the item offers adding again; follow state is left as it is.
                    tvBlacklist.setText(R.string.blacklist_add);
                }
            }
        });
    }

    /**
     * Opens the edit screen with the current user. It is started from the activity with
     * REQUEST_EDIT.
     */
    private void toEdit() {
        Intent intent = new Intent();
        intent.setClass(getContext(), EditActivity.class);
        intent.putExtra("user", mUser);
        getActivity().startActivityForResult(intent, REQUEST_EDIT);
    }

    /**
     * Evicts each loaded video's thumbnail from the image cache at the cover size; onDestroy calls
     * it.
     */
    private void deleteThumbnailCache() {
        for (int i = 0; i < mItems.size(); i++) {
            AppUtils.releaseFrescoCache(AppUtils.getVideoThumbnail(mItems.get(i).getThumbUrl(), COVER_WIDTH, COVER_HEIGHT));
        }
    }

    /**
     * Removes the deleted video, matched by equals, from the stored cache and writes the list back
     * as json; a missing cache or video leaves the cache untouched.
     */
    private void deleteCachedArticle(Video video) {
        CachedVideoList videoList = AppController.getInstance().getCachedVideos(USER_VIDEO_CACHE_KEY);
        if (videoList != null && videoList.feeds != null && videoList.feeds.size() > 0) {
            int pos = videoList.feeds.indexOf(video);
            if (pos != -1) {
                videoList.feeds.remove(pos);
                AppController.getInstance().saveToACache(USER_VIDEO_CACHE_KEY, AppController.toJson(videoList));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Thumbnail eviction runs after the super call, while mItems still holds the shown videos.
        deleteThumbnailCache();
    }
}
