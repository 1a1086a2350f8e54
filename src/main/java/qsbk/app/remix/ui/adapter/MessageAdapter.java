/*
 * Binds Message rows in one of two modes chosen at construction. Drawer mode lists single events
 * of one kind with avatar, level and video thumbnail, and a follow button for follow events.
 * Summary mode folds like, follow, reward and family messages into grouped rows with an unread
 * badge and an arrow, while comment, reply, recommendation and system rows show one user or an
 * official icon. Every bind first resets the view state that other branches change, because
 * holders are reused between rows. Row clicks open a feed, user page, drawer, family screen or a
 * system-notice target, and followUser flips follow state at once, posts it, and reverts on
 * failure.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.TimeUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.ui.helper.LevelTextHelper;
import qsbk.app.live.ui.family.FamilyMessageActivity;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Message;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.auth.AuthFailManualActivity;
import qsbk.app.remix.ui.auth.AuthSuccessActivity;
import qsbk.app.remix.ui.message.MessageDrawerActivity;
import qsbk.app.remix.ui.message.MessageFragment;
import qsbk.app.remix.util.AppUtils;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    /**
     * Looks up every child of an item_message row once, when the row is inflated.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView ivImage;
        public ImageView ivMessageType;
        public TextView tvName;
        public TextView tvMessageType;
        public TextView tvTime;
        public SimpleDraweeView ivVideo;
        public ImageView ivFollow;
        public TextView tvFollowed;
        public TextView tvCount;
        public ImageView ivArrow;
        public View divider;
        public TextView tvAction;
        //家族标签
        public TextView tv_family_label;
        // 用户等级
        public TextView tvLevel;

        public MessageViewHolder(View itemView) {
            super(itemView);
            ivImage = (SimpleDraweeView) itemView.findViewById(R.id.iv_image);
            ivMessageType = (ImageView) itemView.findViewById(R.id.iv_message_type);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvLevel=(TextView)itemView.findViewById(R.id.tv_user_lv);
            tv_family_label= (TextView) itemView.findViewById(R.id.tv_family_label);
            tvMessageType = (TextView) itemView.findViewById(R.id.tv_message_type);
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            ivVideo = (SimpleDraweeView) itemView.findViewById(R.id.iv_video);
            ivFollow = (ImageView) itemView.findViewById(R.id.iv_follow);
            tvFollowed = (TextView) itemView.findViewById(R.id.tv_followed);
            tvAction = (TextView) itemView.findViewById(R.id.tv_action);
            tvCount = (TextView) itemView.findViewById(R.id.tv_count);
            ivArrow = (ImageView) itemView.findViewById(R.id.iv_arrow);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    private Context mContext;
    private List<Message> mItems;
    private AdapterView.OnItemClickListener mListener;
    private int mUnread;
    /**
     * True for the per-event drawer list, false for the grouped summary list; it picks the branch
     * in both binding and click handling.
     */
    private boolean mDrawer;
    /**
     * Has to be set before any follow request succeeds, because onSuccess calls it without
     * checking for null.
     */
    private MessageFragment.FollowListener mFollowListener;
    private long mAnchor;

    public MessageAdapter(Context context, List<Message> items, boolean isDrawer) {
        this.mItems = items;
        this.mContext = context;
        this.mDrawer = isDrawer;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {
        final Message message = mItems.get(position);

        // Later branches show or hide these views only in some cases, so a reused holder would
        // keep the previous row's follow button or level without this reset.
        holder.divider.setVisibility(View.VISIBLE);
        holder.ivFollow.setVisibility(View.GONE);
        holder.tvFollowed.setVisibility(View.GONE);
        holder.ivFollow.setOnClickListener(null);
        holder.tvLevel.setVisibility(View.GONE);

        String actionString = null;
        String actionName = message.getUserName();
        String badgeName = message.getUserBadge();
        // An empty or null badge hides the label. Grouped summary rows hide it again further down.
        holder.tv_family_label.setVisibility(TextUtils.isEmpty(badgeName)?View.GONE:View.VISIBLE);
        holder.tv_family_label.setText(badgeName);
        if (mDrawer) {
            holder.tvName.setText(actionName);
            holder.tvCount.setVisibility(View.GONE);
            holder.ivArrow.setVisibility(View.GONE);
            holder.ivVideo.setVisibility(View.GONE);
            holder.tvLevel.setVisibility(View.VISIBLE);
            LevelTextHelper.setLevelText(holder.tvLevel,message.getUserLevel());
            // Drawer rows always show the user's avatar, and the thumbnail appears only for like
            // and reward events.
            if (message.isLikeType()) {
                AppUtils.loadAvatar(holder.ivImage, message.getUserAvatar());
                // Resource 0 clears any comment or reply icon left on a reused holder.
                holder.ivMessageType.setImageResource(0);
                actionString = AppController.getAppContext().getResources().getString(R.string.msg_notify_like_your_works);
                AppUtils.loadVideoImage(holder.ivVideo, message.icon, message.video_id);
                holder.ivVideo.setVisibility(View.VISIBLE);
            } else if (message.isFollowType()) {
                AppUtils.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(0);
                actionString = AppController.getAppContext().getResources().getString(R.string.msg_notify_follow_you);
                // A user who is already followed gets the static label, and the click listener is
                // removed so a tap does nothing.
                if (message.isFollowUser()) {
                    holder.ivFollow.setVisibility(View.GONE);
                    holder.tvFollowed.setVisibility(View.VISIBLE);
                    holder.ivFollow.setOnClickListener(null);
                } else {
                    holder.ivFollow.setVisibility(View.VISIBLE);
                    holder.tvFollowed.setVisibility(View.GONE);
                    holder.ivFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes this holder's views so followUser can switch the button and
                            // label straight away.
                            followUser(message.getUser(), holder.ivFollow, holder.tvFollowed);
                        }
                    });
                }
            } else if (message.isRewardType()) {
                AppUtils.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(0);
                // Reward rows show the server text in cont instead of a fixed string.
                actionString = message.cont;
                AppUtils.loadVideoImage(holder.ivVideo, message.icon, message.video_id);
                holder.ivVideo.setVisibility(View.VISIBLE);
            }
        } else {
            if (message.isLikeType()) {
                // Grouped like, follow, reward and family rows show a fixed icon instead of an
                // avatar, since one row stands for many users.
                holder.ivImage.setImageURI(AppUtils.getResPath(R.drawable.ic_message_like));
                holder.ivMessageType.setImageResource(0);
                actionString = AppController.getAppContext().getResources().getString(R.string.msg_notify_like_your_works);
            } else if (message.isCommentType()) {
                AppUtils.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_comment);
                actionString = message.reply;
            } else if (message.isCommentReplyType()) {
                AppUtils.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_reply);
                actionString = message.reply;
            } else if (message.isFollowType()) {
                holder.ivImage.setImageURI(AppUtils.getResPath(R.drawable.ic_message_follow));
                holder.ivMessageType.setImageResource(0);
                actionString = AppController.getAppContext().getResources().getString(R.string.msg_notify_follow_you);
            } else if (message.isEditRecommendType()) {
                holder.ivImage.setImageURI(AppUtils.getMessageOfficalDefault());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_offical);
                actionString = AppController.getAppContext().getResources().getString(R.string.msg_notify_work_first_page);
            } else if (message.isSystemNotice()) {
                holder.ivImage.setImageURI(AppUtils.getMessageOfficalDefault());
                holder.ivMessageType.setImageResource(R.drawable.ic_message_offical);
                actionString = message.cont;
            } else if (message.isRewardType()) {
                holder.ivImage.setImageURI(AppUtils.getResPath(R.drawable.ic_message_reward));
                holder.ivMessageType.setImageResource(0);
                actionString = AppController.getAppContext().getResources().getString(R.string.msg_notify_reward_your_works);
            } else if (message.isFamilyType()) {
                holder.ivImage.setImageURI(AppUtils.getResPath(R.drawable.ic_message_family));
                holder.ivMessageType.setImageResource(0);
                actionString = message.reply;
            } else {
                AppUtils.loadAvatar(holder.ivImage, message.getUserAvatar());
                holder.ivMessageType.setImageResource(0);
            }

            if (message.isFollowType() || message.isLikeType() || message.isRewardType()) {
                // Appends the message_etc string after the name and colors only the last character
                // grey. For example, a 7-character result gets a span from 6 to 7.
                String etc = String.format("%s %s", actionName, mContext.getString(R.string.message_etc));
                SpannableString spannableString = new SpannableString(etc);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#7f7f7f"));
                spannableString.setSpan(foregroundColorSpan, etc.length() - 1, etc.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                holder.tvName.setText(spannableString);
                // Grouped rows take their badge count from the message's own unread field.
                showUnreadCount(holder.tvCount, message.unread);
                holder.ivArrow.setVisibility(View.VISIBLE);
                holder.tv_family_label.setVisibility(View.GONE);

            } else if(message.isFamilyType()){
                holder.tvName.setText(R.string.msg_drawer_message_family);
                showUnreadCount(holder.tvCount, message.unread);
                holder.ivArrow.setVisibility(View.VISIBLE);
                holder.tv_family_label.setVisibility(View.GONE);
            }else {
                holder.tvName.setText(actionName);
                holder.tvCount.setVisibility(View.GONE);
                holder.ivArrow.setVisibility(View.GONE);
                holder.tvLevel.setVisibility(View.VISIBLE);
                LevelTextHelper.setLevelText(holder.tvLevel,message.getUserLevel());
            }

            // Only rows tied to one video keep a thumbnail: comment, reply, edit recommendation
            // and unknown types.
            if (message.isFamilyType() || message.isFollowType() || message.isLikeType() || message.isSystemNotice() || message.isRewardType()) {
                holder.ivVideo.setVisibility(View.GONE);
            } else {
                AppUtils.loadVideoImage(holder.ivVideo, message.icon, message.video_id);
                holder.ivVideo.setVisibility(View.VISIBLE);
            }
        }

        holder.tvMessageType.setText(actionString);
        holder.tvTime.setText(TimeUtils.getAccuracyTimePostStr(message.time));
        // On grouped summary rows the icon is not a user, so it is made non-clickable. Elsewhere a
        // tap on the image opens the user page with request code 1007, which needs mContext to be
        // an Activity.
        if (!mDrawer && (message.isLikeType() || message.isFollowType() || message.isRewardType()||message.isFamilyType() )) {
            holder.ivImage.setClickable(false);
        } else {
            holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.toUserPage((Activity) mContext, message.getUser(), 1007);
                }
            });
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In drawer mode, like and reward rows open the video and follow rows open the
                // user; other kinds ignore the click.
                if (mDrawer) {
                    if(message.isLikeType() || message.isRewardType()){
                        AppUtils.toFeed(mContext, message.getArticle());
                    }else if(message.isFollowType()){
                        AppUtils.toUserPage((Activity) mContext, message.getUser(), 1007);
                    }
                } else {
                    if(message.isFamilyType()){
                        // Clears the unread count in the model and the badge before opening the
                        // family screen; no request is sent here.
                        message.unread=0;
                        showUnreadCount(holder.tvCount,message.unread);
                        Intent intent=new Intent(mContext, FamilyMessageActivity.class);
                        mContext.startActivity(intent);
                        return;
                    }
                    // The grouped kinds open the drawer for their type, and toDrawer clears their
                    // badge.
                    if(message.isLikeType() || message.isFollowType() || message.isRewardType()){
                        toDrawer(holder,message);
                    } else if (message.isCommentType() || message.isCommentReplyType()) {
                        Video video = message.getArticle();
                        // Tags the message's own Video object with "comment" before opening the
                        // feed, so the message keeps that tag afterwards.
                        video.localDispatch = "comment";
                        AppUtils.toFeed(mContext, video);
                    } else if (message.isEditRecommendType()) {
                        AppUtils.toFeed(mContext, message.getArticle());
                    } else if (message.isSystemNotice()) {
                        // Redirect types are matched case-sensitively; a null or unlisted type
                        // does nothing.
                        if ("web".equals(message.redirect_type)) {
                            AppUtils.toOpenLocalWeb(mContext, message.redirect_id, message.redirect_title);
                        } else if ("live".equals(message.redirect_type)) {
                            CoreManager.getInstance().getUserInfoProvider().toLive((Activity) mContext, message.redirect_id, 2L);
                        } else if ("liverule".equals(message.redirect_type)) {
                            AppUtils.toLiveSpecification(mContext);
                        } else if ("video".equals(message.redirect_type)) {
                            // redirect_id must parse as a long, or Long.valueOf throws inside the
                            // click handler.
                            Video video = Video.newInstance(Long.valueOf(message.redirect_id));
                            AppUtils.toFeed(mContext, video);
                        } else if ("feedback".equals(message.redirect_type)) {
                            AppUtils.toFeedback(mContext);
                        } else if ("charge".equals(message.redirect_type)) {
                            CoreManager.getInstance().getUserInfoProvider().toPay((Activity) mContext, 0);
                        } else if ("realname_done".equals(message.redirect_type)) {
                            // Each real-name branch writes its own pair of verify codes into the
                            // current user and stores it back with setUser before it opens its
                            // auth screen.
                            User tempUser = CoreManager.getInstance().getUserInfoProvider().getUser();
                            tempUser.setVerifyCode(2, 0);
                            CoreManager.getInstance().getUserInfoProvider().setUser(tempUser);
                            Intent intent = new Intent(mContext, AuthSuccessActivity.class);
                            mContext.startActivity(intent);
                        } else if ("realname_failed_2".equals(message.redirect_type)) {
                            User tempUser = CoreManager.getInstance().getUserInfoProvider().getUser();
                            tempUser.setVerifyCode(4, 6);
                            CoreManager.getInstance().getUserInfoProvider().setUser(tempUser);

                            Intent intent = new Intent(mContext, AuthFailManualActivity.class);
                            mContext.startActivity(intent);
                        } else if ("realname_failed_3".equals(message.redirect_type)) {
                            User tempUser = CoreManager.getInstance().getUserInfoProvider().getUser();
                            tempUser.setVerifyCode(5, 6);
                            CoreManager.getInstance().getUserInfoProvider().setUser(tempUser);
                            Intent intent = new Intent(mContext, AuthFailManualActivity.class);
                            mContext.startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    public void setFollowListener(MessageFragment.FollowListener listener) {
        this.mFollowListener = listener;
    }

    /**
     * A count of zero or less hides the badge; for example, 3 shows "3".
     */
    public void showUnreadCount(TextView view, int count) {
        if (count > 0) {
            view.setText("" + count);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void followUser(final User user, final ImageView ivFollow, final TextView tvFollowed) {
        // A missing user or a negative id gives a failure toast and leaves the row unchanged.
        if (user == null || user.id < 0) {
            ToastUtils.Short(R.string.msg_notify_follow_fail);
            return;
        }

        // The endpoint is picked before the flip below, so it reflects the state before the tap:
        // following leads to unfollow.
        String url = user.isFollow() ? ApiUrls.USER_UNFOLLOW_NEW : ApiUrls.USER_FOLLOW_NEW;
        user.is_follow = !user.is_follow;
        // The followed label is shown at once, before the server replies.
        ivFollow.setVisibility(View.GONE);
        tvFollowed.setVisibility(View.VISIBLE);
        final String finalUrl = url;
        HttpClient.getInstance().post(url, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The two endpoints take differently named parameters, f_ for follow and unf_ for
                // unfollow, both filled from the user's origin and origin id.
                if (finalUrl.equals(ApiUrls.USER_FOLLOW_NEW)) {
                    params.put("f_source", "" + user.getOrigin());
                    params.put("f_uid", "" + user.getOriginId());
                } else {
                    params.put("unf_source", "" + user.getOrigin());
                    params.put("unf_uid", "" + user.getOriginId());
                }
                return params;
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                // Undoes the optimistic flip so the model matches the server again.
                user.is_follow = !user.is_follow;
                // The row may show another message by now, so it is rebound from the data.
                notifyDataSetChanged();
            }

            @Override
            public void onSuccess(ApiResponse response) {
                super.onSuccess(response);
                // After success the button's listener is removed so the same row cannot send
                // again, then the fragment listener and the app-wide follow cache get the updated
                // user.
                ivFollow.setOnClickListener(null);
                mFollowListener.restoreFollow(user);
                AppController.getInstance().updateFollowCache(user);
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    public void setUnread(int unread) {
        mUnread = unread;
    }

    /**
     * Clears the group's unread count, then opens the drawer with the message type as the "from"
     * extra, so the drawer can show that kind.
     */
    public void toDrawer(MessageViewHolder holder,Message message) {
        message.unread = 0;
        showUnreadCount(holder.tvCount, message.unread);
        Intent intent = new Intent(mContext, MessageDrawerActivity.class);
        intent.putExtra("from", message.type);
        mContext.startActivity(intent);
    }

    public void setAnchor(long time) {
        mAnchor = time;
    }
}
