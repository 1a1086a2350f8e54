/*
 * Lets the user edit their nickname, description and avatar, starting from the User passed in the
 * launching intent under "user". Each text field is posted to USER_EDIT when it loses focus, and
 * the nickname also on an editor action. After a successful save, mUser is updated and pushed to
 * AccountManager and LoginData. A picked or captured image is cropped square, then an upload token
 * is fetched and the cropped file is uploaded, and the returned head URL is stored. Back, the up
 * arrow and a slide gesture all check for unsaved edits and offer save or discard dialogs, and the
 * final user is returned as the activity result.
 */
package qsbk.app.remix.ui.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.r0adkll.slidr.Slidr;
import com.r0adkll.slidr.model.SlidrListener;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.model.LoginData;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.upload.IUploadListener;
import qsbk.app.core.net.upload.NormalUpload;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.utils.HeaderHelper;
import qsbk.app.core.utils.StringUtils;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.AvatarEditDialog;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

/**
 * Registered as the focus listener of both EditTexts, so losing focus on either field triggers its
 * save in onFocusChange.
 */
public class EditActivity extends BaseActivity implements View.OnFocusChangeListener {
    /**
     * Working copy of the user; its fields change only after a server save or upload succeeds, so
     * it is the baseline for every unsaved-change check.
     */
    protected User mUser;
    protected TextView mNickNameTipsTV;
    protected SimpleDraweeView mAvatar;
    /**
     * Set from the crop result and read later by the token callback when the upload starts.
     */
    protected String mSettedAvatarLocalPath = null;
    private EditText mNickNameET;
    private EditText mDescriptionET;
    protected HeaderHelper headerHelper;
    private AvatarEditDialog mUserPicSelectDialog;
    /**
     * Set by "save" in either leave dialog and never cleared, so after that every later successful
     * text save calls onBackPressed.
     */
    private boolean userLeavePage = false;

    private void beginCrop(Uri source) {
        // The timestamp gives each crop a new cache file, and any file already at that name is
        // deleted before Crop writes to it.
        File output = new File(getCacheDir(), "cropped_" + System.currentTimeMillis());
        if (output.exists()) {
            output.delete();
        }
        // The crop runs in its own activity; its result comes back to onActivityResult as
        // Crop.REQUEST_CROP, square and at most 640 by 640.
        Crop.of(source, Uri.fromFile(output)).asSquare().withMaxSize(640, 640).start(this);
    }

    /**
     * Returns true only for chars in the listed values and ranges; surrogate units 0xD800 to
     * 0xDFFF fall outside them, so any character stored as a surrogate pair is rejected.
     */
    private static boolean isNotEmojiCharacter(char codePoint) {
        return (codePoint == 0x0) ||
                (codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }

    private void showWarnDescDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                // Restoring the stored intro makes the description check in onBackPressed pass, so
                // that call finishes the activity.
                mDescriptionET.setText(mUser.intro);
                onBackPressed();
                super.onNegativeActionClicked(fragment);
            }


            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // The post is asynchronous; because userLeavePage is set, its success callback
                // reruns onBackPressed instead of this dialog closing the page.
                toSaveDescription(getDescription());
                userLeavePage = true;
                super.onPositiveActionClicked(fragment);
            }
        };
        builder.message(getString(R.string.user_intro_quit_hint)).positiveAction(getString(R.string.user_save)).negativeAction(getString(R.string.user_not_save));

        CoreManager.showDialogFragment(this, builder);
    }

    private void showWarnNickDialog() {
        DialogBuilder.Builder builder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                // Restoring the stored name lets onBackPressed move on to the description check.
                mNickNameET.setText(mUser.name);
                onBackPressed();
                super.onNegativeActionClicked(fragment);
            }

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                // If toSaveName rejects an empty or short name it only shows a tip and posts
                // nothing, so no callback reruns the back check and the user stays on the page.
                toSaveName(getNickName());
                userLeavePage = true;
                super.onPositiveActionClicked(fragment);
            }
        };
        builder.message(getString(R.string.user_nickname_quit_hint)).positiveAction(getString(R.string.user_save)).negativeAction(getString(R.string.user_not_save));

        CoreManager.showDialogFragment(this, builder);
    }

    private void toSelectPic() {
        // Skips showing the dialog when there is no activity or it is finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // onActivityResult handles the picker and camera results using HeaderHelper's request
        // codes and this same headerHelper's captured URI.
        mUserPicSelectDialog = new AvatarEditDialog(this, headerHelper);
        mUserPicSelectDialog.show();
    }

    /**
     * Called after each successful save or upload so the account singleton and stored login data
     * match mUser.
     */
    private void updateCachedUser() {
        AccountManager.getInstance().setUser(mUser);
        LoginData.updateLoginData(mUser);
    }

    /**
     * Trimmed, so leading or trailing spaces alone never count as a change against the stored
     * intro.
     */
    protected String getDescription() {
        return mDescriptionET.getText().toString().trim();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit;
    }

    /**
     * Trimmed for the same reason, both in the save validation and in the leave checks.
     */
    protected String getNickName() {
        return mNickNameET.getText().toString().trim();
    }

    @Override
    protected void initData() {
        // initExtra must run first so mUser is set before the fields are filled; the EditTexts
        // used below are bound in initView, which must already have run.
        initExtra();

        if (mUser != null) {
            setNickName(mUser.name);
            setAvatar(mUser.headurl);
            mDescriptionET.setText(mUser.intro);
            if (mUser.getOrigin() == 1L) {
                findViewById(R.id.tips_qb_user).setVisibility(View.VISIBLE);
            }
        }

        mNickNameET.setOnFocusChangeListener(this);
        mNickNameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                toSaveName(getNickName());
                // Returning false lets the editor's default action go ahead after the save
                // attempt.
                return false;
            }
        });
        // Limits the nickname by StringUtils' own length rule at 24, with the too-long message
        // resource.
        InputFilter[] filters = {new StringUtils(24, R.string.user_edit_nick_is_too_long)};
        mNickNameET.setFilters(filters);
        mNickNameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the previous validation tip.
                mNickNameTipsTV.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mDescriptionET.setOnFocusChangeListener(this);
        // The description gets the same kind of filter with a limit of 132.
        InputFilter[] descFilters = {new StringUtils(132, R.string.user_edit_desc_is_too_long)};
        mDescriptionET.setFilters(descFilters);
    }

    protected void initExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            // mUser stays null without an intent or extra; initData and onBackPressed guard
            // against that, but toSaveName and toSaveDescription require it to be set.
            mUser = (User) intent.getSerializableExtra("user");
        }
    }

    @Override
    protected void initView() {
        findViewById(R.id.iv_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setTitle(getResources().getString(R.string.user_edit));
        mAvatar = (SimpleDraweeView) findViewById(R.id.iv_avatar);
        mNickNameTipsTV = (TextView) findViewById(R.id.nick_name_tips);
        mNickNameET = (EditText) findViewById(R.id.et_nick_name);
        mDescriptionET = (EditText) findViewById(R.id.et_description);

        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toSelectPic();
            }
        });
    }

    /**
     * Stops at the first char isNotEmojiCharacter rejects; an empty string returns false.
     */
    protected boolean isEmoji(String source) {
        int len = source.length();
        boolean isEmoji = false;
        for (int i = 0; i < len; i++) {
            char hs = source.charAt(i);
            if (!isNotEmojiCharacter(hs)) {
                isEmoji = true;
                break;
            }
        }
        return isEmoji;
    }

    public void obtainUploadToken() {
        // onFinished hides this dialog when the token request ends, so it can close before the
        // upload finishes; uploadStat hides it again.
        showSavingDialog(getString(R.string.user_avatar_uploading));
        HttpClient.getInstance().post(ApiUrls.UPLOAD_HEAD_TOKEN,
                new RequestCallback() {
                    @Override
                    public void onFailed(int errCode, String errMsg) {
                        showSnackbar(errMsg);
                    }

                    @Override
                    public void onSuccess(ApiResponse response) {
                        String token = response.getSimpleDataStr("token");
                        String key = response.getSimpleDataStr("key");
                        // The upload starts only with a non-empty token, and key is passed on as
                        // returned; without a token nothing happens beyond hiding the dialog.
                        if (!TextUtils.isEmpty(token)) {
                            uploadAvatarToQiniu(mSettedAvatarLocalPath, key, token);
                        }
                    }

                    @Override
                    public void onFinished() {
                        hideSavingDialog();
                    }
                }, "getUploadToken", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled pick, are ignored and not passed to
        // super.
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case HeaderHelper.REQUEST_CONTENT:
                    if (data != null && data.getData() != null) {
                        beginCrop(data.getData());
                    } else {
                        ToastUtils.Short(getString(R.string.user_image_empty));
                    }
                    break;
                case HeaderHelper.REQUEST_CAPTURE:
                    // A camera result carries no data URI; the file location comes from
                    // headerHelper.
                    beginCrop(headerHelper.getCapturedUri());
                    break;
                case Crop.REQUEST_CROP:
                    // Crop.getOutput reads back the output URI set in beginCrop, so the path is
                    // the cropped cache file.
                    Uri resultUri = Crop.getOutput(data);
                    String path = resultUri.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        mSettedAvatarLocalPath = path;
                        submitAvatar(mSettedAvatarLocalPath);
                    }
                    break;
            }
        }
    }

    /**
     * Nickname is checked before description, and each check returns after its dialog. "Not save"
     * resets that field to the stored value and calls this again, so the next check runs. "Save"
     * sets userLeavePage, and the save's success callback calls this again. The activity finishes
     * only when both trimmed fields equal the stored values, a missing intro counting as empty.
     */
    @Override
    public void onBackPressed() {
        if (mUser != null) {
            if (!getNickName().equals(mUser.name)) {
                showWarnNickDialog();
                return;
            }
            if (!getDescription().equals(mUser.intro == null ? "" : mUser.intro)) {
                showWarnDescDialog();
                return;
            }

        }
        // The possibly updated user goes back to the caller under the same "user" key.
        Intent intent = new Intent();
        intent.putExtra("user", mUser);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background lets the screen underneath show while the page slides.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        Slidr.attach(this, AppUtils.getSlidrConfigBuilder().listener(new SlidrListener() {
            @Override
            public void onSlideStateChanged(int state) {
            }

            @Override
            public void onSlideChange(float percent) {
            }

            @Override
            public void onSlideOpened() {
                // Unlike onBackPressed, a null stored name or intro skips its comparison here, and
                // at most one dialog is shown.
                if (mUser != null) {
                    if (mUser.name != null && !mUser.name.equals(getNickName())) {
                        showWarnNickDialog();
                    } else if (mUser.intro != null && !mUser.intro.equals(getDescription())) {
                        showWarnDescDialog();
                    }
                }
            }

            @Override
            public void onSlideClosed() {
                // Closing by slide goes through the same back logic, so unsaved edits still
                // prompt.
                onBackPressed();
            }

        }).build());
        headerHelper = new HeaderHelper(this, savedInstanceState);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mNickNameET) {
            if (hasFocus) {
                // Focus puts the cursor at the end of the text.
                Selection.setSelection(mNickNameET.getEditableText(), mNickNameET.getText().length());

                mNickNameTipsTV.setText("");

            } else {
                // Losing focus is the nickname's save trigger; a rejected name shows a tip instead
                // of sending a request.
                toSaveName(getNickName());
            }
        } else if (v == mDescriptionET) {
            if (hasFocus) {
                Selection.setSelection(mDescriptionET.getEditableText(), mDescriptionET.getText().length());
            } else {
                // Losing focus likewise saves the description.
                toSaveDescription(getDescription());
            }
        }
    }

    protected void setAvatar(String url) {
        AppUtils.loadAvatar(mAvatar, url);
    }

    protected void setNickName(String name) {
        mNickNameET.setText(name);
        Selection.setSelection(mNickNameET.getText(), mNickNameET.getText().length());
    }

    public void submitAvatar(String path) {
        obtainUploadToken();
    }

    protected void toSaveDescription(final String desc) {
        // No request is sent when unchanged; the comparison is with the raw stored intro, so when
        // it is null even empty text is posted.
        if (!desc.equals(mUser.intro)) {
            HttpClient.getInstance().post(ApiUrls.USER_EDIT,
                    new RequestCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            ToastUtils.Short(R.string.user_edit_desc_success);
                            // mUser changes only here, after success, so a failed save leaves the
                            // field differing and the leave check prompts again.
                            mUser.intro = desc;

                            updateCachedUser();
                            if (userLeavePage) {
                                onBackPressed();
                            }
                        }

                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("intro", desc);
                            return params;
                        }

                    });
            // The saving toast shows right after the post starts; the success toast follows from
            // the callback.
            ToastUtils.Short(R.string.user_edit_saving_desc);
        }
    }

    protected void toSaveName(final String name) {
        // Clears any old tip before validating.
        mNickNameTipsTV.setText("");
        if (TextUtils.isEmpty(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_not_allow_empty);
        } else if (name.length() + StringUtils.getChineseCount(name) < 4) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_too_short);
        } else if (!name.equals(mUser.name)) {
            HttpClient.getInstance().post(ApiUrls.USER_EDIT,
                    new RequestCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            ToastUtils.Short(R.string.user_edit_nick_name_success);
                            mUser.name = name;

                            updateCachedUser();
                            if (userLeavePage) {
                                onBackPressed();
                            }
                        }

                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("name", name);
                            return params;
                        }

                    });
            ToastUtils.Short(R.string.user_edit_saving_nick_name);
        }
    }

    public void uploadAvatarToQiniu(final String path, String key, String token) {
        Map<String, String> params = new HashMap<>();
        // The user is identified by platform id and the account token alongside the upload token
        // and key.
        params.put("user_id", Long.toString(mUser.getPlatformId()));
        params.put("token", AccountManager.getInstance().getToken());
        NormalUpload upload = new NormalUpload();
        upload.addUploadListener(new IUploadListener() {

            @Override
            public void uploadStat(String headurl, boolean success, String errorInfo,
                                   JSONObject response) {
                hideSavingDialog();
                if (success) {
                    showSnackbar(getString(R.string.user_avatar_upload_success));

                    // The stored URL is the one reported by the upload callback.
                    mUser.headurl = headurl;

                    updateCachedUser();
                    // After 500 ms the view shows the local cropped file rather than loading the
                    // remote URL.
                    mAvatar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAvatar.setImageURI(Uri.parse("file://" + path));
                        }
                    }, 500);
                } else {
                    // On failure only the error is shown; mUser.headurl keeps its old value.
                    ToastUtils.Short(errorInfo);
                }

            }

            @Override
            public void uploadProgress(String taskId, double percent) {
                // Do nothing.
            }
        });

        upload.uploadFile(path, key, token, params);
    }

}
