/*
 * Shows a prompt to follow an anchor, with avatar, name, level and family badge. initData first
 * renders whatever the passed User already holds, then asks the server for full user info keyed by
 * the anchor's origin and origin id. On success the same User's fields are overwritten and the
 * views are rendered again. The follow button asks the hosting LiveBaseActivity to follow and
 * closes the dialog, and the avatar opens the anchor's user page.
 */
package qsbk.app.live.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestListener;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.widget.BaseBottomDialog;
import qsbk.app.live.R;
import qsbk.app.live.ui.LiveBaseActivity;
import qsbk.app.live.ui.helper.LevelTextHelper;

public class FollowTipsDialog extends BaseBottomDialog {
    /**
     * The caller's User object itself, so the fields written in onSuccess are also seen by anyone
     * else holding that reference.
     */
    private User mAnchor;
    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvLv;
    private TextView tv_family_label;
    private TextView btnFollow;
    private ProgressBar progressBar;

    public FollowTipsDialog(Context context, User anchor) {
        super(context);
        mAnchor = anchor;
    }

    private void requestUserInfo() {
        HttpClient.getInstance().get(ApiUrls.LIVE_USER_INFO, new RequestListener() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("query_source", Long.toString(mAnchor.getOrigin()));
                params.put("query_source_id", Long.toString(mAnchor.getOriginId()));
                return params;
            }

            @Override
            public void onFinished() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(JSONObject response) {
                mAnchor.origin_id = mAnchor.getOriginId();
                // optLong, optString and optInt fall back to 0 or an empty string when a key is
                // missing, so an incomplete response blanks those fields instead of throwing.
                mAnchor.id = response.optLong("uid");
                mAnchor.name = response.optString("name");
                mAnchor.headurl = response.optString("avatar");
                mAnchor.level = response.optInt("level");
                JSONObject familyInfo = response.optJSONObject("family_info");
                // Without family_info the badge keeps its earlier value instead of being cleared.
                if (familyInfo != null) {
                    mAnchor.badge = familyInfo.optString("b");//徽章
                }
                updateUserInfo();
            }
        });
    }

    private void updateUserInfo() {
        CoreManager.getInstance().getImageProvider().loadAvatar(ivAvatar, mAnchor.headurl);
        tvName.setText(mAnchor.name);
        LevelTextHelper.setLevelText(tvLv, mAnchor.level);
        tv_family_label.setText(mAnchor.badge);
        // The label is shown only for a non-empty badge, so a null or empty badge hides it.
        tv_family_label.setVisibility(TextUtils.isEmpty(mAnchor.badge) ? View.GONE : View.VISIBLE);
        // Listeners are set again on every render and replace the previous ones, so each view
        // keeps a single listener.
        btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows only when hosted by a LiveBaseActivity, but the dialog is dismissed in
                // either case.
                if (context instanceof LiveBaseActivity) {
                    ((LiveBaseActivity)context).doFollowAnchor(false);
                }
                dismiss();
            }
        });
        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof LiveBaseActivity) {
                    CoreManager.getInstance().getUserInfoProvider().toUserPage((LiveBaseActivity) context, mAnchor);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_follow_tips_view;
    }

    @Override
    protected void initData() {
        // Renders the data already on the User first so the dialog is not blank while the request
        // is in flight; the request then refreshes it.
        updateUserInfo();
        requestUserInfo();
    }

    @Override
    protected void initView() {
        ivAvatar = $(R.id.avatar);
        tvName = $(R.id.tv_name);
        tvLv = $(R.id.tv_user_lv);
        tv_family_label = $(R.id.tv_family_label);
        btnFollow = $(R.id.btn_follow);
        progressBar = $(R.id.progress_bar);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
