/*
 * Shows a live room's admins as RecyclerView rows and lets the user revoke one. Each row's cancel
 * button opens a confirmation dialog. Confirming posts the room id and the row's s_id and s values
 * to the admin-cancel endpoint. On success the row leaves the shared list, the owning
 * AdminListDialog refreshes its title and empty view, and a LiveBaseActivity host is told that
 * user is no longer admin. The context must be a BaseActivity, because the dialogs and the saving
 * indicator are shown through it.
 */
package qsbk.app.live.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestListener;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.live.R;
import qsbk.app.live.model.LiveAdminInfo;
import qsbk.app.live.ui.LiveBaseActivity;
import qsbk.app.live.ui.helper.LevelTextHelper;
import qsbk.app.live.widget.AdminListDialog;

public class AdminListAdapter extends RecyclerView.Adapter<AdminListAdapter.AdminViewHolder> {

    /**
     * The caller's list object itself is kept, so removals made here also change the list the
     * caller holds.
     */
    private List<LiveAdminInfo> mItems;
    private Context mContext;
    /**
     * Told to refresh its title and empty view after a successful removal.
     */
    private AdminListDialog mAdminListDialog;
    /**
     * Sent as the rid parameter when revoking an admin.
     */
    private long mLiveChatRoomId;

    public AdminListAdapter(AdminListDialog adminListDialog, Activity context, List<LiveAdminInfo> items, long livechatroomId) {
        this.mAdminListDialog = adminListDialog;
        this.mContext = context;
        this.mItems = items;
        this.mLiveChatRoomId = livechatroomId;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are ever bound from it.
        return mItems!=null?mItems.size():0;
    }

    @Override
    public void onBindViewHolder(AdminViewHolder holder, int position) {
        // Captured as final so the click handler and the later request act on this row's entry
        // even after the holder is rebound to another position.
        final LiveAdminInfo info = mItems.get(position);
        CoreManager.getInstance().getImageProvider().loadAvatar(holder.ivAvatar, info.a);
        holder.tvName.setText(info.n);
        LevelTextHelper.setLevelText(holder.tvLv,info.l);
        // A new listener is set on every bind, replacing the one left from the holder's previous
        // row.
        holder.tvCancelAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        // Only the positive action starts the request; the negative action adds
                        // nothing to the base handler.
                        super.onPositiveActionClicked(fragment);
                        requestCancelAdmin(info);
                    }
                };
                builder.message(mContext.getString(R.string.admin_cancel_hint))
                        .positiveAction(mContext.getString(R.string.setting_confirm))
                        .negativeAction(mContext.getString(R.string.setting_cancel));
                // The cast requires the Activity passed to the constructor to be a BaseActivity;
                // any other Activity throws ClassCastException here.
                CoreManager.showDialogFragment((BaseActivity) mContext, builder);
            }
        });
    }

    private void requestCancelAdmin(final LiveAdminInfo info) {
        // The saving dialog shown in onPreExecute is hidden in onFinished, so these two callbacks
        // must stay paired.
        HttpClient.getInstance().post(ApiUrls.LIVE_ADMIN_CANCEL, new RequestListener() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("rid",Long.toString(mLiveChatRoomId));
                params.put("cm_uid",Long.toString(info.s_id));
                params.put("cm_source",Long.toString(info.s));
                return params;
            }

            @Override
            public void onPreExecute() {
                ((BaseActivity)mContext).showSavingDialog(R.string.admin_canceling);
            }

            @Override
            public void onSuccess(JSONObject result) {
                ToastUtils.Short(mContext.getString(R.string.admin_cancel_tips,info.n));
                // remove(Object) finds the entry by equals; if no entry matches, the list is left
                // unchanged and the refresh below redraws the same rows.
                mItems.remove(info);
                // A full refresh is used because the removed index is not tracked.
                notifyDataSetChanged();
                // Called after the removal, so the dialog is refreshed once the entry is gone.
                mAdminListDialog.refreshTitle();
                mAdminListDialog.refreshEmptyView();
                // Only a LiveBaseActivity host is notified. It receives a User carrying the same s
                // and s_id pair that identified the admin, with is_admin set to 0.
                if(mContext instanceof LiveBaseActivity){
                    User user = new User();
                    user.origin = info.s;
                    user.origin_id = info.s_id;
                    user.is_admin = 0;
                    ((LiveBaseActivity)mContext).onAddOrCancelAdminSuccess(user);
                }
            }

            @Override
            public void onFailed(int statusCode, String error) {
                // The error text from the request is shown as is, and the list stays unchanged.
                ToastUtils.Short(error);
            }

            @Override
            public void onFinished() {
                ((BaseActivity)mContext).hideSavingDialog();
            }
        });
    }

    @Override
    public AdminViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View v = LayoutInflater.from(mContext).inflate(R.layout.live_admin_list_item, parent, false);
        AdminViewHolder viewHolder = new AdminViewHolder(v);
        return viewHolder;
    }

    /**
     * Looks up the four row views once, so each bind reuses them instead of calling findViewById
     * again.
     */
    public static class AdminViewHolder extends RecyclerView.ViewHolder{
        public ImageView ivAvatar;
        public TextView tvName;
        public TextView tvLv;
        public TextView tvCancelAdmin;

        public AdminViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (ImageView) itemView.findViewById(R.id.avatar);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvLv = (TextView) itemView.findViewById(R.id.tv_lv);
            tvCancelAdmin = (TextView) itemView.findViewById(R.id.tv_cancel_admin);
        }
    }
}
