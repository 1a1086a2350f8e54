/*
 * Binds users to rows and handles following from the list. The follow button checks login first,
 * asks for confirmation before an unfollow, and otherwise calls requestFollow, which flips the
 * user's is_follow, repaints the row, and posts to the follow or unfollow endpoint. On success the
 * user's followed_count moves by one and the user goes to AppController's follow cache; on failure
 * the server's message is shown as a toast.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AppUtils;

/**
 * Rows of followings or fans: avatar, name, intro and a follow button (not on one's own row).
 * A follow change goes to the app's follow cache, which other screens read back.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {
    /**
     * Request code used when a row opens the user's page; public so the hosting screen can match
     * it.
     */
    public static final int REQUEST_USER_PAGE = 1007;

    /**
     * Cast to Activity and FragmentActivity in the click paths, so it has to be a
     * FragmentActivity.
     */
    private final Context mContext;
    private final List<User> mItems;

    public UserListAdapter(Context context, List<User> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UserViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_user_list, parent, false));
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        final User user = mItems.get(position);
        AppUtils.loadAvatar(holder.ivAvatar, user.headurl);
        holder.tvName.setText(user.name);
        holder.tvIntro.setText(TextUtils.isEmpty(user.intro) ? mContext.getString(R.string.user_intro_empty) : user.intro);
        // A user cannot follow themselves, so their own row hides the button.
        if (user.isMe()) {
            holder.tvFollow.setVisibility(View.GONE);
        } else {
            holder.tvFollow.setVisibility(View.VISIBLE);
            if (user.isFollow()) {
                holder.tvFollow.setText(R.string.user_has_followed);
                holder.tvFollow.setTextColor(mContext.getResources().getColor(R.color.gray));
            } else {
                holder.tvFollow.setText(R.string.user_follow);
                holder.tvFollow.setTextColor(mContext.getResources().getColor(R.color.yellow_FCBD13));
            }
            holder.tvFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login comes first; a logged-out tap neither confirms nor sends anything.
                    if (!AppUtils.isLogin()) {
                        AppUtils.toLogin((Activity) mContext);
                    } else if (user.isFollow()) {
                        confirmUnfollow(user);
                    } else {
                        requestFollow(user);
                    }
                }
            });
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.toUserPage((Activity) mContext, user, REQUEST_USER_PAGE);
            }
        });
    }

    private void confirmUnfollow(final User user) {
        // The confirm button runs the dialog's own positive handling, then requestFollow; the user
        // is still followed at that point, so it sends an unfollow.
        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
                requestFollow(user);
            }
        };
        builder.message(mContext.getString(R.string.user_unfollow_hint))
                .positiveAction(mContext.getString(R.string.setting_confirm))
                .negativeAction(mContext.getString(R.string.setting_cancel));
        // Needs mContext to be a FragmentActivity to show the dialog.
        CoreManager.showDialogFragment((FragmentActivity) mContext, builder);
    }

    /**
     * Shows the new state at once and turns it back if the server refuses.
     */
    private void requestFollow(final User user) {
        // The direction is fixed here, before is_follow changes below, so the params and both
        // callbacks know which request was sent.
        final boolean follow = !user.isFollow();
        HttpClient.getInstance().post(follow ? ApiUrls.USER_FOLLOW_NEW : ApiUrls.USER_UNFOLLOW_NEW, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Keys depend on the direction: f_source and f_uid to follow, unf_source and
                // unf_uid to unfollow, with the user's origin and origin id as strings.
                params.put(follow ? "f_source" : "unf_source", "" + user.getOrigin());
                params.put(follow ? "f_uid" : "unf_uid", "" + user.getOriginId());
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                // Moves the count by one, e.g. 10 becomes 11 after a follow or 9 after an
                // unfollow.
                user.followed_count += follow ? 1 : -1;
                AppController.getInstance().updateFollowCache(user);
            }

            @Override
            public void onFailed(int code, String message) {
                // !follow is the state before the tap, so the row goes back to how it looked.
                user.is_follow = !follow;
                ToastUtils.Short(message);
                notifyItemChanged(mItems.indexOf(user));
            }
        });
        user.is_follow = follow;
        // Repaints just this user's row with the new state.
        notifyItemChanged(mItems.indexOf(user));
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView ivAvatar;
        TextView tvName;
        TextView tvIntro;
        TextView tvFollow;

        UserViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvIntro = (TextView) itemView.findViewById(R.id.tv_intro);
            tvFollow = (TextView) itemView.findViewById(R.id.tv_follow);
        }
    }
}
