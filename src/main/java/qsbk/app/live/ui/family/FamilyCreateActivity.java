/*
 * A form for a family's name, badge and notice that posts a create or a modify request, depending
 * on whether a nonzero familyId extra arrived. In edit mode initData fills the form from the
 * extras. save() trims the input and validates it with check(), and isSaving blocks resubmits
 * until the request finishes. On success a new family opens FamilyDetailActivity with the returned
 * id; both create and edit then set RESULT_OK and close.
 */
package qsbk.app.live.ui.family;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.r0adkll.slidr.Slidr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.live.R;

/**
 * Creates a family, or edits one: extras familyId (0 or none: a new family), familyAvatar,
 * familyName, familyBadge, familyNotice. An edit saved on the server ends with RESULT_OK; a new
 * family opens its detail screen.
 */
public class FamilyCreateActivity extends BaseActivity {
    /**
     * Limits count UTF-16 chars of the trimmed text, as String.length() does.
     */
    public static final int MAX_NAME_LENGTH = 10;
    public static final int MAX_BADGE_LENGTH = 3;
    public static final int MAX_NOTICE_LENGTH = 200;

    private SimpleDraweeView ivAvatar;
    private EditText etName;
    private EditText etBadge;
    private EditText etNotice;
    private TextView tvSave;

    private long familyId;
    private String familyAvatar;
    private boolean isSaving;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_create;
    }

    @Override
    protected void initView() {
        ivAvatar = $(R.id.iv_family_avatar);
        etName = $(R.id.et_family_name);
        etBadge = $(R.id.et_family_badge);
        etNotice = $(R.id.et_family_notice);
        tvSave = $(R.id.tv_action);
        setUp();
        Slidr.attach(this, CoreManager.getEdgeSlidrConfig());
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        familyId = intent.getLongExtra("familyId", 0);
        familyAvatar = intent.getStringExtra("familyAvatar");
        setTitle(getString(familyId != 0 ? R.string.family_edit : R.string.family_create));
        if (familyId != 0) {
            etName.setText(intent.getStringExtra("familyName"));
            etBadge.setText(intent.getStringExtra("familyBadge"));
            String notice = intent.getStringExtra("familyNotice");
            // A notice equal to the empty-notice placeholder is kept out of the field, so the
            // placeholder is not saved back as real text.
            if (!TextUtils.equals(notice, getString(R.string.family_notice_empty))) {
                etNotice.setText(notice);
            }
        }
        CoreManager.getInstance().getImageProvider().loadAvatar(ivAvatar, familyAvatar, 5);
        tvSave.setVisibility(View.VISIBLE);
        tvSave.setText(R.string.family_save);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * The reason the form can not be sent, or 0 when it can.
     */
    static int check(String name, String badge, String notice) {
        // Checks run in order and stop at the first failure, so an empty name is reported even
        // when the badge is also wrong.
        if (TextUtils.isEmpty(name)) {
            return R.string.family_name_empty;
        }
        if (name.length() > MAX_NAME_LENGTH) {
            return R.string.family_name_too_long;
        }
        if (TextUtils.isEmpty(badge)) {
            return R.string.family_badge_empty;
        }
        if (badge.length() > MAX_BADGE_LENGTH) {
            return R.string.family_badge_too_long;
        }
        // The notice may be empty; only its length is limited. Example: 201 characters returns
        // family_notice_too_long.
        if (notice.length() > MAX_NOTICE_LENGTH) {
            return R.string.family_notice_too_long;
        }
        return 0;
    }

    private void save() {
        // Blocks double submits; onFinished clears the flag.
        if (isSaving) {
            return;
        }
        final String name = etName.getText().toString().trim();
        final String badge = etBadge.getText().toString().trim();
        final String notice = etNotice.getText().toString().trim();
        // The trimmed values are both validated and sent, so surrounding spaces never reach the
        // server.
        int error = check(name, badge, notice);
        if (error != 0) {
            ToastUtils.Short(error);
            return;
        }
        isSaving = true;
        showSavingDialog(R.string.family_saving);
        HttpClient.getInstance().post(familyId != 0 ? ApiUrls.FAMILY_MODIFY : ApiUrls.FAMILY_CREATE, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                if (familyId != 0) {
                    // family_id is sent only when editing; the URL already tells create from
                    // modify.
                    params.put("family_id", familyId + "");
                }
                params.put("source", CoreManager.getInstance().getUserInfoProvider().getUserOrigin() + "");
                params.put("source_id", CoreManager.getInstance().getUserInfoProvider().getUserId() + "");
                params.put("family_name", name);
                params.put("family_badge", badge);
                params.put("family_notice", notice);
                return params;
            }

            @Override
            public void onSuccess(JSONObject object) {
                // A delivered response can still carry a nonzero err; its err_msg, or a default
                // text, is shown and the form stays open.
                if (object.optInt("err") != 0) {
                    ToastUtils.Short(object.optString("err_msg", getString(R.string.family_save_fail)));
                    return;
                }
                ToastUtils.Short(R.string.family_save_success);
                if (familyId == 0) {
                    Intent intent = new Intent(FamilyCreateActivity.this, FamilyDetailActivity.class);
                    // The new family's id comes from the response; optLong gives 0 when the field
                    // is absent.
                    intent.putExtra("familyId", object.optLong("family_id"));
                    intent.putExtra("familyName", name);
                    intent.putExtra("familyBadge", badge);
                    intent.putExtra("familyNotice", notice);
                    startActivity(intent);
                }
                // Set for both create and edit before closing.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailed(int code, String msg) {
                // An empty server message falls back to the generic failure text.
                ToastUtils.Short(TextUtils.isEmpty(msg) ? getString(R.string.family_save_fail) : msg);
            }

            @Override
            public void onFinished() {
                isSaving = false;
                hideSavingDialog();
            }
        });
    }
}
