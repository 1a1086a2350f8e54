/*
 * Collects a real name, an ID card number and a cropped photo of the card, then uploads all three
 * for manual review. Typing in either field, removing the photo, or a finished crop reruns
 * validate, which turns the submit button on or off. The photo comes from the camera or gallery
 * through AvatarEditDialog and HeaderHelper, passes through the Crop library, and its file path is
 * kept in mCardPhotoPath. Submitting first posts for an upload token and key, then
 * uploadAvatarToQiniu sends the file with the encrypted name and card number through NormalUpload,
 * and opens AuthAuditBackActivity when the server reports success.
 */
package qsbk.app.remix.ui.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.r0adkll.slidr.Slidr;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.net.upload.IUploadListener;
import qsbk.app.core.net.upload.NormalUpload;
import qsbk.app.core.ui.BrowseLargeImageActivity;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.AesUtils;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.HeaderHelper;
import qsbk.app.core.utils.IdCardValidator;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.AvatarEditDialog;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.AppUtils;

public class AuthManualActivity extends BaseActivity {

    private EditText etName;
    private EditText etCard;
    private ImageView ivCard;
    private ImageView ivUpload;
    private ImageView ivDelete;
    private TextView tvSubmit;
    /**
     * Path of the cropped card photo. It is null until a crop returns and is set back to null by
     * the delete button. A submit click does nothing while it is null.
     */
    protected String mCardPhotoPath = null;
    private User mUser;

    /**
     * Key passed to AesUtils when encrypting the name and card number before upload.
     */
    private String aesKey = "YOUR_AES_KEY_16B";

    /**
     * Built in onCreate and shared with the picture dialog. On REQUEST_CAPTURE it supplies the URI
     * of the photo the camera took.
     */
    protected HeaderHelper headerHelper;
    /**
     * Created on first use and reused for later picks.
     */
    private AvatarEditDialog mUserPicSelectDialog;

    /**
     * Each crop writes to a new cache file named with the current time in milliseconds, so one
     * pick does not overwrite another. The delete clears any file already at that name. The output
     * is capped at 640x640, and the result returns to onActivityResult under Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis());
        if (file.exists()) {
            file.delete();
        }

        Uri destination = Uri.fromFile(file);

        Crop.of(source, destination).withMaxSize(640, 640).start(this);
    }

    private void toSelectPic(){
        // Skips showing the dialog when the activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mUserPicSelectDialog == null) {
            mUserPicSelectDialog = new AvatarEditDialog(this, headerHelper);
        }

        mUserPicSelectDialog.show();
    }


    /**
     * Both fields share this watcher. Only onTextChanged acts, rerunning validate on every edit.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            validate();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Submit is enabled only when all of these hold: the name has at least 2 chars and no space,
     * the card number has at least 15 chars, the photo preview is visible, and IdCardValidator
     * returns an empty string. The checks short-circuit, so the validator runs only after the
     * earlier checks pass. For example, "张 三" fails on the space, and a 14-char number fails
     * before the validator is called.
     */
    private void validate() {
        try {
            if (etName.getText().toString().length()<2 || etName.getText().toString().contains(" ")
                    || etCard.getText().toString().length()<15
                    || ivCard.getVisibility() != View.VISIBLE
                    || !"".equals(IdCardValidator.validate(etCard.getText().toString()))){
                // 非法
                tvSubmit.setClickable(false);
                tvSubmit.setBackgroundResource(R.drawable.bg_auth_next);
            } else {
                tvSubmit.setClickable(true);
                tvSubmit.setBackgroundResource(R.drawable.btn_yellow_selector);
                // A new listener is attached each time validation passes. A click uploads only if
                // a photo path exists.
                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCardPhotoPath != null) {
                            submitAvatar(mCardPhotoPath);
                        }

                    }
                });
            }
        } catch (ParseException e) {
            // A ParseException from the validator is treated the same as invalid input.
            e.printStackTrace();
            tvSubmit.setClickable(false);
            tvSubmit.setBackgroundResource(R.drawable.bg_auth_next);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        headerHelper = new HeaderHelper(this, savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_auth_manual;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("实名认证");
        Slidr.attach(this, AppUtils.getSlidrConfig());
        etName = $(R.id.et_name);
        etCard = $(R.id.et_card);
        ivUpload = $(R.id.iv_upload);
        ivCard = $(R.id.iv_card);
        ivDelete = $(R.id.iv_delete);
        tvSubmit = $(R.id.tv_submit);
    }

    @Override
    protected void initData() {
        // Read once here. Its platform id is later sent as user_id.
        mUser = CoreManager.getInstance().getUserInfoProvider().getUser();
        etName.addTextChangedListener(mTextWatcher);
        etCard.addTextChangedListener(mTextWatcher);

        ivUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toSelectPic();
            }
        });

        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the preview back to the upload button. Because ivCard is no longer
                // visible, the validate call leaves submit disabled.
                ivDelete.setVisibility(View.GONE);
                ivCard.setVisibility(View.GONE);
                ivUpload.setVisibility(View.VISIBLE);
                mCardPhotoPath = null;
                validate();
            }
        });

        ivCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full-size viewer on the local cropped file.
                Intent intent = new Intent(AuthManualActivity.this, BrowseLargeImageActivity.class);
                intent.putExtra("url", "file://"+ mCardPhotoPath);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. Canceled or failed results do nothing here.
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                // photo taken with the camera
                case HeaderHelper.REQUEST_CAPTURE:
                    beginCrop(headerHelper.getCapturedUri());
                    break;

                // picture picked from the gallery
                case HeaderHelper.REQUEST_CONTENT:
                    // A gallery result with no data or no URI shows a toast instead of starting a
                    // crop.
                    final Uri uri = data != null ? data.getData() : null;
                    if (uri != null) {
                        beginCrop(uri);
                    } else {
                        ToastUtils.Short(getString(R.string.user_image_empty));
                    }
                    break;

                case Crop.REQUEST_CROP:
                    final String path = Crop.getOutput(data).getPath();
                    if (!TextUtils.isEmpty(path)) {
                        mCardPhotoPath = path;
                        // After a 500 ms delay, swaps the upload button for the preview and the
                        // delete button. Validate runs only if the name and card length rules
                        // already hold, and it rechecks everything, including the now-visible
                        // preview.
                        ivCard.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ivCard.setImageURI(Uri.parse("file://"+path));
                                ivCard.setVisibility(View.VISIBLE);
                                ivDelete.setVisibility(View.VISIBLE);
                                ivUpload.setVisibility(View.GONE);
                                if (etName.getText().toString().length()>=2 && !etName.getText().toString().contains(" ")
                                        && etCard.getText().toString().length()>=15) {
                                    validate();
                                }
                            }
                        }, 500);

                    }

                    break;
            }
        }
    }

    /**
     * Starts the upload chain. The file sent is whatever mCardPhotoPath holds when the token
     * arrives.
     */
    public void submitAvatar(String avatar) {
        obtainUploadToken();
    }

    /**
     * The saving dialog is hidden in onFailed, on an empty token or in the upload status callback. The token and key
     * from the response drive the upload.
     */
    public void obtainUploadToken(){
        // This dialog stays up until the token request fails, the token comes back empty, or the
        // upload reports a status.
        showSavingDialog("正在上传您的信息");
        HttpClient.getInstance().post(ApiUrls.AUTH_MANUAL_PHOTO, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                String token = response.getSimpleDataStr("token");
                String key = response.getSimpleDataStr("key");
                // Only the token decides whether to upload. The key is passed on as received.
                if (!TextUtils.isEmpty(token)) {
                    uploadAvatarToQiniu(mCardPhotoPath, key, token);
                } else {
                    hideSavingDialog();
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                showSnackbar(msg);
                hideSavingDialog();
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Both requests identify the user by origin and user id from the user info
                // provider.
                params.put("source", "" + CoreManager.getInstance().getUserInfoProvider().getUserOrigin());
                params.put("source_id", "" + CoreManager.getInstance().getUserInfoProvider().getUserId());
                return params;
            }
        }, "getUploadToken", true);
    }

    public void uploadAvatarToQiniu(String path, String key, String token){
        Map<String, String> params = new HashMap<String, String>();
        // Relies on initData having set mUser.
        params.put("user_id", Long.toString(mUser.getPlatformId()));
        params.put("token", AccountManager.getInstance().getToken());
        params.put("source", ""+CoreManager.getInstance().getUserInfoProvider().getUserOrigin());
        params.put("source_id", ""+CoreManager.getInstance().getUserInfoProvider().getUserId());
        // If encryption throws, name and idcard are left out of params and the upload still
        // proceeds.
        try {
            params.put("name", AesUtils.encrypt(aesKey, etName.getText().toString()));
            params.put("idcard", AesUtils.encrypt(aesKey, etCard.getText().toString()));
        } catch (Exception e){
            e.printStackTrace();
        }

        NormalUpload upload = new NormalUpload();
        upload.addUploadListener(new IUploadListener() {
            @Override
            public void uploadProgress(String key, double ratio) {

            }

            @Override
            public void uploadStat(String filekey, boolean success, String status, JSONObject jsonObject) {
                // Any status callback hides the dialog. Success needs err to be 0 and success to
                // be true. optInt yields 0 when err is absent. A non-zero err shows err_msg,
                // success false shows status, and a null JSON body shows nothing.
                hideSavingDialog();
                if (jsonObject != null) {
                    if (jsonObject.optInt("err") == 0) {
                        if (success) {
                            showSnackbar("上传成功");
                            Intent intent = new Intent(AuthManualActivity.this, AuthAuditBackActivity.class);
                            startActivity(intent);

                        } else {
                            ToastUtils.Short(status);
                        }
                    } else {
                        ToastUtils.Short(jsonObject.optString("err_msg"));
                    }
                }
            }
        });
        upload.uploadFile(path, key, token, params);
    }

}
