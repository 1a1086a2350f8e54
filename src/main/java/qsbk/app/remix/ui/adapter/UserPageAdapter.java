/*
 * Feeds a RecyclerView on a user's page: adapter position 0 is always the profile header, and
 * positions 1 and up map to mItems at position - 1, each drawn as a live tile or a plain video
 * tile. The header is rebuilt from mUser and mShowingProgressBar each time it binds, so a change
 * only shows once position 0 is rebound. Taps on video tiles go to the listener with the adapter
 * position. Header taps start other screens from mActivity directly: the avatar picker, family
 * detail, the follow and fan lists, and the edit screen, whose result returns under REQUEST_EDIT.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.model.FamilyInfo;
import qsbk.app.core.model.User;
import qsbk.app.core.utils.DisplayUtils;
import qsbk.app.core.utils.HeaderHelper;
import qsbk.app.core.widget.AvatarEditDialog;
import qsbk.app.live.ui.family.FamilyDetailActivity;
import qsbk.app.live.ui.helper.LevelTextHelper;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.user.EditActivity;
import qsbk.app.remix.ui.user.UserListActivity;
import qsbk.app.remix.ui.user.UserPageFragment;
import qsbk.app.remix.util.AppUtils;

/**
 * The user page list: a header with the profile (position 0), then one tile per video; a live
 * stream among the items shows as a live tile. On one's own page the avatar opens the picker and
 * the header has an edit button.
 */
public class UserPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types: the header uses 0, a video uses 2 when it is a live stream and 1 otherwise;
     * getItemViewType and onCreateViewHolder must agree on these.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_VIDEO = 1;
    private static final int TYPE_LIVE = 2;
    /** The size covers are asked for; the page drops them from the cache at the same size. */
    public static final int COVER_WIDTH = 180;
    public static final int COVER_HEIGHT = 320;
    /**
     * Matches the three coupon avatar views the header holder finds; bindCoupons walks ivCoupons
     * up to this count.
     */
    private static final int MAX_COUPON_AVATARS = 3;

    /**
     * The caller's list, kept by reference; item i is shown at adapter position i + 1, and a null
     * list counts as zero videos.
     */
    private final List<Video> mItems;
    /**
     * Read on each header bind; while null, the header shows only the progress bar state and keeps
     * whatever else it showed.
     */
    private User mUser;
    private final Activity mActivity;
    private final HeaderHelper mHeaderHelper;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * Whether the header's spinner is shown; changed only through showProgressBar and
     * hideProgressBar, which both rebind position 0.
     */
    private boolean mShowingProgressBar;
    /**
     * Null until a header holder is created, and replaced if RecyclerView creates a new one.
     */
    private SimpleDraweeView mParallaxImageView;

    public UserPageAdapter(List<Video> items, User user, Activity activity, HeaderHelper headerHelper) {
        mItems = items;
        mUser = user;
        mActivity = activity;
        mHeaderHelper = headerHelper;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setUserData(User user) {
        // Does not notify; the new user appears only after the header is rebound, for example by
        // notifyItemChanged(0) or a progress bar change.
        mUser = user;
    }

    public boolean isShowingProgressBar() {
        return mShowingProgressBar;
    }

    public void showProgressBar() {
        mShowingProgressBar = true;
        // Only the header row is rebound; the video tiles stay as they are.
        notifyItemChanged(0);
    }

    public void hideProgressBar() {
        mShowingProgressBar = false;
        notifyItemChanged(0);
    }

    /**
     * The header's big picture, once the header has been created.
     */
    public ImageView getParallaxImageView() {
        return mParallaxImageView;
    }

    @Override
    public int getItemCount() {
        // One header plus the videos: with 4 videos this is 5, and with a null list it is 1, the
        // header alone.
        return 1 + (mItems != null ? mItems.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        // Shifted by one for the header: position 3 reads mItems.get(2). A null entry falls
        // through to the plain video type.
        Video video = mItems.get(position - 1);
        return video != null && video.isLiveVideo() ? TYPE_LIVE : TYPE_VIDEO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        if (viewType == TYPE_HEADER) {
            HeaderViewHolder holder = new HeaderViewHolder(inflater.inflate(R.layout.item_user_page_header, parent, false));
            // As tall as the part of the header the page fades its title over.
            holder.ivHeaderImage.getLayoutParams().height = (int) (DisplayUtils.getScreenWidth() / 1.1392405f);
            mParallaxImageView = holder.ivHeaderImage;
            return holder;
        }
        final VideoViewHolder holder = new VideoViewHolder(inflater.inflate(R.layout.item_user_page_video, parent, false));
        // Two tiles per row, each half the screen wide; the cover keeps the 180:320 shape in
        // integer math, so on a 1080 px screen it is 540 * 320 / 180 = 960 px tall.
        int tileWidth = DisplayUtils.getScreenWidth() / 2;
        holder.ivCover.getLayoutParams().height = tileWidth * COVER_HEIGHT / COVER_WIDTH;
        // The listener is set once per holder, so the position is read when tapped rather than
        // captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the holder is being removed or the data changed before a new
                // layout; such taps are dropped.
                if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    // The position passed still counts the header, so the listener finds the video
                    // at mItems.get(position - 1); getItemId is not overridden here, so
                    // RecyclerView's default NO_ID goes as the id.
                    mOnItemClickListener.onItemClick(null, v, position, getItemId(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder);
            return;
        }
        VideoViewHolder videoHolder = (VideoViewHolder) holder;
        Video video = mItems.get(position - 1);
        // Live tiles show a visitor line and load the full thumbnail URL; other tiles show the
        // vote count and ask for a thumbnail sized to COVER_WIDTH x COVER_HEIGHT.
        if (getItemViewType(position) == TYPE_LIVE) {
            // The live label is set in both branches, so the layout's default visibility never
            // decides it.
            videoHolder.tvLive.setVisibility(View.VISIBLE);
            videoHolder.tvCount.setText(mActivity.getString(R.string.user_visitors, video.visitors_count));
            AppUtils.loadVideoImage(videoHolder.ivCover, video.getThumbUrl());
        } else {
            videoHolder.tvLive.setVisibility(View.GONE);
            videoHolder.tvCount.setText(String.valueOf(video.vote_count));
            AppUtils.loadVideoImage(videoHolder.ivCover, AppUtils.getVideoThumbnail(video.getThumbUrl(), COVER_WIDTH, COVER_HEIGHT));
        }
    }

    private void bindHeader(HeaderViewHolder holder) {
        // Set before the null check, so the spinner can show while the user is still loading.
        holder.progressBar.setVisibility(mShowingProgressBar ? View.VISIBLE : View.GONE);
        if (mUser == null) {
            return;
        }
        final boolean isMe = mUser.isMe();
        // An empty head URL leaves the big picture untouched, while the avatar below is loaded
        // even then.
        if (!TextUtils.isEmpty(mUser.headurl)) {
            AppUtils.loadVideoImage(holder.ivHeaderImage, mUser.headurl);
        }
        AppUtils.loadAvatar(holder.ivAvatar, mUser.headurl);
        // Only one's own avatar opens the picker; any other user gets a null listener, which also
        // clears a picker left from when this holder last showed one's own page.
        holder.ivAvatar.setOnClickListener(isMe ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dialog is shown while the activity is finishing.
                if (!mActivity.isFinishing()) {
                    new AvatarEditDialog(mActivity, mHeaderHelper).show();
                }
            }
        } : null);
        holder.tvName.setText(mUser.name);
        LevelTextHelper.setLevelText(holder.tvLevel, mUser.level);
        // A nick id of zero or less hides the line.
        if (mUser.nick_id > 0) {
            holder.tvNickId.setVisibility(View.VISIBLE);
            holder.tvNickId.setText(mActivity.getString(R.string.user_nick_id, mUser.nick_id));
        } else {
            holder.tvNickId.setVisibility(View.GONE);
        }
        holder.tvIntro.setText(TextUtils.isEmpty(mUser.intro) ? mActivity.getString(R.string.user_intro_empty) : mUser.intro);
        // The family line needs both family_info and a non-empty name; a tap sends that family's
        // id, name and badge as extras to the detail screen.
        if (mUser.family_info != null && !TextUtils.isEmpty(mUser.family_info.n)) {
            holder.tvFamily.setVisibility(View.VISIBLE);
            holder.tvFamily.setText(mActivity.getString(R.string.user_family, mUser.family_info.n));
            // Captured at bind time, so the tap opens the family that was bound even if
            // setUserData runs before the next rebind.
            final FamilyInfo family = mUser.family_info;
            holder.tvFamily.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, FamilyDetailActivity.class);
                    intent.putExtra("familyId", family.fid);
                    intent.putExtra("familyName", family.n);
                    intent.putExtra("familyBadge", family.b);
                    mActivity.startActivity(intent);
                }
            });
        } else {
            holder.tvFamily.setVisibility(View.GONE);
        }
        bindCoupons(holder);

        holder.tvFollowCount.setText(String.valueOf(mUser.follow_count));
        holder.tvFansCount.setText(String.valueOf(mUser.followed_count));
        holder.tvLikeCount.setText(String.valueOf(mUser.like_count));
        holder.tvVideoCount.setText(String.valueOf(mUser.pic_count));
        // Both counts open UserListActivity with the same user; only the "from" extra, "follow" or
        // "fans", tells them apart.
        holder.llFollowCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toUserList("follow");
            }
        });
        holder.llFansCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toUserList("fans");
            }
        });

        // The edit listener is attached for every user, but the button is visible only on one's
        // own page.
        holder.tvEdit.setVisibility(isMe ? View.VISIBLE : View.GONE);
        holder.tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, EditActivity.class);
                // mUser is read at tap time, so the edit screen gets the latest user set through
                // setUserData.
                intent.putExtra("user", mUser);
                // Started for a result so the user page can react under REQUEST_EDIT; the result
                // goes to mActivity, not to this adapter.
                mActivity.startActivityForResult(intent, UserPageFragment.REQUEST_EDIT);
            }
        });
    }

    /**
     * Coupons received, with the avatars of the top givers.
     */
    private void bindCoupons(HeaderViewHolder holder) {
        // Zero or negative received coupons hide the whole coupon row, avatars included.
        if (mUser.coupon_receive <= 0) {
            holder.llCoupon.setVisibility(View.GONE);
            return;
        }
        holder.llCoupon.setVisibility(View.VISIBLE);
        holder.tvCoupon.setText(mActivity.getString(R.string.user_coupon_receive, mUser.coupon_receive));
        // A null record list counts as none: the count text still shows, but every avatar is
        // hidden.
        int records = mUser.coupon_record != null ? mUser.coupon_record.size() : 0;
        for (int i = 0; i < MAX_COUPON_AVATARS; i++) {
            SimpleDraweeView avatar = holder.ivCoupons[i];
            // Shows avatars for the first min(records, 3) givers: with 2 records slots 0 and 1 are
            // shown and slot 2 is hidden; with 5 records only the first 3 appear.
            if (i < records) {
                avatar.setVisibility(View.VISIBLE);
                AppUtils.loadAvatar(avatar, mUser.coupon_record.get(i).avatar);
            } else {
                avatar.setVisibility(View.GONE);
            }
        }
    }

    private void toUserList(String from) {
        Intent intent = new Intent(mActivity, UserListActivity.class);
        intent.putExtra("user", mUser);
        intent.putExtra("from", from);
        mActivity.startActivity(intent);
    }

    /**
     * Finds every header view once, at creation, so each bind only sets values.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView ivHeaderImage;
        SimpleDraweeView ivAvatar;
        TextView tvName;
        TextView tvLevel;
        TextView tvNickId;
        TextView tvIntro;
        TextView tvFamily;
        View llCoupon;
        TextView tvCoupon;
        SimpleDraweeView[] ivCoupons;
        View llFollowCount;
        View llFansCount;
        TextView tvFollowCount;
        TextView tvFansCount;
        TextView tvLikeCount;
        TextView tvVideoCount;
        TextView tvEdit;
        View progressBar;

        HeaderViewHolder(View itemView) {
            super(itemView);
            ivHeaderImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_header_image);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvLevel = (TextView) itemView.findViewById(R.id.tv_level);
            tvNickId = (TextView) itemView.findViewById(R.id.tv_nick_id);
            tvIntro = (TextView) itemView.findViewById(R.id.tv_intro);
            tvFamily = (TextView) itemView.findViewById(R.id.tv_family);
            llCoupon = itemView.findViewById(R.id.ll_coupon);
            tvCoupon = (TextView) itemView.findViewById(R.id.tv_coupon);
            // Three slots in order; their count must match MAX_COUPON_AVATARS, since bindCoupons
            // indexes this array up to that constant.
            ivCoupons = new SimpleDraweeView[]{
                    (SimpleDraweeView) itemView.findViewById(R.id.iv_coupon_1),
                    (SimpleDraweeView) itemView.findViewById(R.id.iv_coupon_2),
                    (SimpleDraweeView) itemView.findViewById(R.id.iv_coupon_3)};
            llFollowCount = itemView.findViewById(R.id.ll_follow_count);
            llFansCount = itemView.findViewById(R.id.ll_fans_count);
            tvFollowCount = (TextView) itemView.findViewById(R.id.tv_follow_count);
            tvFansCount = (TextView) itemView.findViewById(R.id.tv_fans_count);
            tvLikeCount = (TextView) itemView.findViewById(R.id.tv_like_count);
            tvVideoCount = (TextView) itemView.findViewById(R.id.tv_video_count);
            tvEdit = (TextView) itemView.findViewById(R.id.tv_edit);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Serves both live and plain tiles; onBindViewHolder decides what each one shows.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView ivCover;
        TextView tvLive;
        TextView tvCount;

        VideoViewHolder(View itemView) {
            super(itemView);
            ivCover = (SimpleDraweeView) itemView.findViewById(R.id.iv_cover);
            tvLive = (TextView) itemView.findViewById(R.id.tv_live);
            tvCount = (TextView) itemView.findViewById(R.id.tv_count);
        }
    }
}
