/*
 * Lists family members in a RecyclerView and lets a viewer whose identity is 1 expel other
 * members. Row 0 uses a header layout and every other row a member layout, but both go through the
 * same holder and binding code. Each row shows avatar, level, name and fame, plus a trailing icon:
 * a badge on the viewer's own row, a menu on other rows when identity is 1, and hidden otherwise.
 * The menu opens a popup whose quit entry leads to a confirmation dialog and then the expel
 * request, which drops the member from the list when the server answers err 0. The context must be
 * a FragmentActivity for the dialog and an Activity for opening profiles.
 */
package qsbk.app.live.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.live.R;
import qsbk.app.live.model.FamilyMemberData;
import qsbk.app.live.ui.helper.LevelTextHelper;

/**
 * 家族详情里面成员信息Adapter类
 *
 */
public class FamilyMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced by the constructor's list; that same list object is edited when a member is
     * expelled.
     */
    protected List<FamilyMemberData> mItems = new ArrayList<>();
    protected Context mContext;
    /**
     * Sent as family_id in the expel request.
     */
    protected long familyId;
    private AdapterView.OnItemClickListener mListener;
    /**
     * Read on every bind. Set it before rows are bound, or refresh after changing it, since rows
     * already bound keep their icon.
     */
    protected int identity;

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public FamilyMemberAdapter(Context context, List<FamilyMemberData> items, long family_id) {
        this.mContext = context;
        this.mItems = items;
        familyId = family_id;
    }

    @Override
    public int getItemCount() {
        // There is no null check, so the list passed to the constructor must not be null.
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: position 0 returns type 0 and gets item_family_head; positions 1, 2 and onward
        // return 1 and get item_family_member.
        return position == 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FamilyMemberViewHolder vh = (FamilyMemberViewHolder) holder;
        // A position outside the list returns without binding, so the holder keeps whatever it
        // showed before.
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        final FamilyMemberData user = mItems.get(position);
        if (user != null) {
            CoreManager.getInstance().getImageProvider().loadAvatar(vh.ivAvatar, user.a);
            LevelTextHelper.setLevelText(vh.tvLevel,user.l);
            vh.tvUserName.setText(user.n);
            // f is appended to an empty string so the format argument is a String; for example,
            // 120 fills family_fame with "120".
            vh.tvContribute.setText(mContext.getResources().getString(R.string.family_fame, user.f + ""));
            // A row counts as the viewer's own only when u matches the user id and s matches the
            // user origin.
            if (user.u == CoreManager.getInstance().getUserInfoProvider().getUserId() &&
                    user.s == CoreManager.getInstance().getUserInfoProvider().getUserOrigin()) {
                vh.ivMore.setVisibility(View.VISIBLE);
                vh.ivMore.setImageResource(R.drawable.live_gift_rank_me);
                // Holders are recycled, so a menu listener left from an earlier binding is cleared
                // here.
                vh.ivMore.setOnClickListener(null);
            } else if (identity == 1){// 家族长，并且被点成员不是家族长 可踢人
                vh.ivMore.setVisibility(View.VISIBLE);
                vh.ivMore.setImageResource(R.drawable.ic_family_member_more);
                vh.ivMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMenuView(vh.ivMore, user);
                    }
                });
            } else {
                // Once hidden, the icon cannot be tapped, even if a listener from an earlier
                // binding is still attached.
                vh.ivMore.setVisibility(View.GONE);
            }

            // Builds a User from s, u, p and n as origin, origin_id, id and name, then opens that
            // member's page; the cast needs an Activity context.
            vh.ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    User u = new User();
                    u.origin = user.s;
                    u.origin_id = user.u;
                    u.id = user.p;
                    u.name = user.n;
                    CoreManager.getInstance().getUserInfoProvider().toUserPage((Activity) mContext, u);
                }
            });
        }
        vh.tvUserName.requestLayout();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_family_head, parent, false);
            holder = new FamilyMemberViewHolder(v);
        } else {
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_family_member, parent, false);
            holder = new FamilyMemberViewHolder(v);

        }
        return holder;
    }

    private void expelMember(final FamilyMemberData user) {
        // Sends both the target member (s, u) and the acting user (origin and id from the user
        // info provider), together with the family id.
        HttpClient.getInstance().post(ApiUrls.FAMILY_EXPEL, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("user_source", user.s + "");
                map.put("user_id", user.u + "");
                map.put("family_id", familyId + "");
                map.put("source", CoreManager.getInstance().getUserInfoProvider().getUserOrigin() + "");
                map.put("source_id", CoreManager.getInstance().getUserInfoProvider().getUserId() + "");
                return map;
            }

            @Override
            public void onSuccess(JSONObject json) {
                // A delivered response can still carry a nonzero err; that case is reported as a
                // failure and leaves the list untouched.
                if (json.optInt("err") == 0) {
                    ToastUtils.Long(R.string.family_expel_success);
                    // Removal uses the captured entry, so it works even if positions shifted after
                    // the menu opened; notifyDataSetChanged then redraws every row, including the
                    // header.
                    mItems.remove(user);
                    notifyDataSetChanged();
                } else {
                    ToastUtils.Long(R.string.family_expel_fail);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                // Request failures show the same message as a nonzero err.
                ToastUtils.Long(R.string.family_expel_fail);
            }
        });
    }

    private void showMenuView(final View anchorView, final FamilyMemberData user) {
        final View menuView = View.inflate(mContext, R.layout.popup_window_family_detail, null);
        // A new window is built on each menu tap; passing focusable as true lets it take the key
        // events handled below.
        final PopupWindow mPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // A non-null background lets outside touches dismiss the window on older platform
        // versions; color 0 keeps it fully transparent.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // The content view must be focusable to receive the key events handled below.
        mPopupWindow.getContentView().setFocusableInTouchMode(true);
        mPopupWindow.getContentView().setFocusable(true);
        mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consume = false;
                // Only the first down event of the menu key dismisses the popup and is consumed;
                // repeats, up events and other keys return false and pass on.
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    consume = true;
                }
                return consume;
            }
        });
        TextView tv_quit = (TextView) menuView.findViewById(R.id.tv_quit);
        tv_quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed first, then the confirmation dialog opens for the same
                // captured member.
                mPopupWindow.dismiss();
                showExpelConfirmDialog(user);
            }
        });
        showPopupWindow(mPopupWindow, anchorView);
    }

    private void showPopupWindow(PopupWindow popupWindow, View anchorView) {
        // Skips a window that is already showing; otherwise the window drops down below the anchor
        // with no offset.
        if (popupWindow != null && !popupWindow.isShowing()) {
            popupWindow.showAsDropDown(anchorView, 0, 0);
        }
    }

    private void showExpelConfirmDialog(final FamilyMemberData user) {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // The request starts before the base handler runs; the negative action adds
                // nothing to the base handler.
                expelMember(user);
                super.onPositiveActionClicked(fragment);
            }
        };
        builder.message(mContext.getString(R.string.family_expel_confirm))
                .positiveAction(mContext.getString(R.string.setting_confirm))
                .negativeAction(mContext.getString(R.string.setting_cancel));
        // The context must be a FragmentActivity here, or the cast throws.
        CoreManager.showDialogFragment((FragmentActivity) mContext, builder);
    }

    /**
     * Used for both view types, so each of these ids must exist in both item_family_head and
     * item_family_member; a missing one yields null and binding fails on it.
     */
    public static class FamilyMemberViewHolder extends RecyclerView.ViewHolder {

        public SimpleDraweeView ivAvatar;
        public TextView tvUserName;
        public TextView tvContribute;
        public TextView tvLevel;
        public ImageView ivMore;

        public FamilyMemberViewHolder(View itemView) {
            super(itemView);
            ivAvatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            tvUserName = (TextView) itemView.findViewById(R.id.tv_username);
            tvContribute = (TextView) itemView.findViewById(R.id.tv_contribute);
            tvLevel = (TextView) itemView.findViewById(R.id.tv_user_lv);
            ivMore = (ImageView) itemView.findViewById(R.id.iv_more);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.mListener = listener;
    }

}
