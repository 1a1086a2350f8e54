/*
 * Shows the saved login accounts as a list where the signed-in account is marked and tapping any
 * other row asks the hosting AccountManageActivity to switch to it. Rows have two modes, chosen by
 * mIsEditing when they bind: in edit mode each row shows an edit button that deletes that account,
 * and otherwise a slide gesture reveals a delete button. Deleting goes through deleteLoginData,
 * which updates both the stored logins and the shown list. The context must be an
 * AccountManageActivity, because every switch and the login redirect cast it.
 */
package qsbk.app.remix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.core.model.LoginData;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.login.AccountManageActivity;
import qsbk.app.remix.ui.widget.SlideItemLayout;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

public class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<LoginData> mLoginDataList;
    private Context mContext;
    /**
     * Read only while a row binds, so changing it affects rows only once they are bound again.
     */
    private boolean mIsEditing = false;

    public AccountAdapter(Context context, List<LoginData> loginDataList) {
        mContext = context;
        this.mLoginDataList = loginDataList;
    }

    public static class AccountViewHolder extends RecyclerView.ViewHolder
    {
        public SimpleDraweeView mAvatar;
        public TextView tvName;
        public SlideItemLayout mSlideItemLayout;
        public TextView tvDelete;
        public FrameLayout viewEdit;
        public ImageView ivCur;

        public AccountViewHolder(View itemView)
        {
            super(itemView);
            mAvatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            tvName = (TextView) itemView.findViewById(R.id.name);
            mSlideItemLayout = (SlideItemLayout)itemView.findViewById(R.id.slide_item_layout);
            tvDelete = (TextView)itemView.findViewById(R.id.tv_delete);
            viewEdit = (FrameLayout)itemView.findViewById(R.id.view_edit);
            ivCur = (ImageView)itemView.findViewById(R.id.iv_cur);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as zero rows rather than failing.
        return mLoginDataList != null ? mLoginDataList.size() : 0;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        AccountViewHolder holder = (AccountViewHolder) viewHolder;
        // Positions outside the list leave the holder exactly as it was last bound.
        if(position >= 0 && position < mLoginDataList.size()) {
            final LoginData loginData = mLoginDataList.get(position);
            holder.tvName.setText(loginData.user.name);
            CoreManager.getInstance().getImageProvider().loadAvatar(holder.mAvatar, loginData.user.headurl, true);
            // The signed-in row is matched on both origin and origin id. It shows the marker and
            // drops any listener from an earlier bind; every other row switches account when
            // tapped.
            if (AccountManager.getInstance().getUser() != null && loginData.user.getOrigin() == AccountManager.getInstance().getUser().getOrigin() && loginData.user.getOriginId() == AccountManager.getInstance().getUserId()) {
                holder.itemView.setOnClickListener(null);
                holder.ivCur.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((AccountManageActivity)mContext).switchAccount(mLoginDataList.get(position));
                    }
                });
                holder.ivCur.setVisibility(View.GONE);
            }
            // In edit mode the edit button deletes the row's account, and the slide listener is
            // cleared so the gesture cannot reveal a second delete button.
            if (mIsEditing) {
                holder.viewEdit.setVisibility(View.VISIBLE);
                holder.tvDelete.setVisibility(View.GONE);
                holder.viewEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteLoginData(mLoginDataList.get(position));
                    }
                });
                holder.mSlideItemLayout.setOnSlideItemListener(null);
            }else{
                holder.viewEdit.setVisibility(View.GONE);
                holder.tvDelete.setVisibility(View.GONE);
                // Outside edit mode the delete button starts hidden and appears only once the row
                // is slid open.
                holder.mSlideItemLayout.setOnSlideItemListener(new SlideItemLayout.OnSlideItemListener() {
                    @Override
                    public void onClick() {
                        // A tap on the signed-in account's own row does nothing; any other row
                        // hides its delete button and switches to that account.
                        if (AccountManager.getInstance().getUser() != null && AccountManager.getInstance().getUser().getOriginId() == loginData.user.getOriginId() && AccountManager.getInstance().getUser().getOrigin() == loginData.user.getOrigin()) {
                        }else{
                            holder.tvDelete.setVisibility(View.GONE);
                            ((AccountManageActivity)mContext).switchAccount(loginData);
                        }
                    }

                    @Override
                    public void onSlide() {
                        // Once slid open, the current-account marker is hidden so the delete
                        // button takes its place.
                        holder.tvDelete.setVisibility(View.VISIBLE);
                        holder.ivCur.setVisibility(View.GONE);
                        holder.tvDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteLoginData(mLoginDataList.get(position));
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_account_manage, viewGroup, false);
        return new AccountViewHolder(view);
    }
    /**
     * Removes the account from saved logins and from the list, then redraws all rows. If the
     * removed account was the signed-in one, the app switches to whichever account is now first,
     * or logs out and opens the login screen when none remain. Example: accounts A, B, C with B
     * signed in; deleting B leaves A, C and switches to A.
     */
    private void deleteLoginData(LoginData data){
        LoginData.deleteLoginData(data);
        mLoginDataList.remove(data);
        notifyDataSetChanged();
        // This runs after removal but reads the deleted entry's own user fields, so it still
        // recognises the signed-in account.
        if (AccountManager.getInstance().getUser() != null && data.user.getOrigin() == AccountManager.getInstance().getUser().getOrigin() && data.user.getOriginId() == AccountManager.getInstance().getUserId()) {
            if (mLoginDataList.size() > 0) {
                ((AccountManageActivity) mContext).switchAccount(mLoginDataList.get(0), true);
            } else {
                AccountManager.getInstance().logout();
                AppUtils.toLogin((Activity) mContext, AccountManageActivity.REQUEST_CODE_ADD_ACCOUNT);
            }
        }
        ToastUtils.Long(R.string.comment_delete_success);
    }
    /**
     * Does not redraw rows itself, so a caller changing the mode needs to refresh the adapter for
     * it to show.
     */
    public void setEditing(boolean editing){
        mIsEditing = editing;
    }
    public boolean getEditing(){
        return mIsEditing;
    }

}
