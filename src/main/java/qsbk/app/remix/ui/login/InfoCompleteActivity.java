/*
 * Completes sign-up for an account that still lacks a nickname, and keeps the user on the screen
 * until a valid one is sent: the back button and the back key only show a dialog asking for a
 * nickname. State lives in fields inherited from SnsSignupActivity. initData seeds avatar and
 * gender from mUser. submitSignup checks the nickname, then posts it with the token and an
 * optional Base64 JPEG of the picked avatar. onSuccess stores the returned user and credentials in
 * AccountManager, finishes with RESULT_OK and opens the follow-recommendation screen.
 */
package qsbk.app.remix.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.LoginData;
import qsbk.app.core.model.User;
import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.core.utils.StringUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.core.widget.DialogBuilder;
import qsbk.app.core.widget.DialogFragment;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;

public class InfoCompleteActivity extends SnsSignupActivity {

    /**
     * Shows a one-button dialog asking for a nickname; it leaves this activity open, and both back
     * paths below call it.
     */
    private void showWarnDialog() {
        DialogBuilder.Builder dialogBuilder = new DialogBuilder.Builder(R.style.SimpleDialog) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                super.onPositiveActionClicked(fragment);
            }
        };
        dialogBuilder.message(getResources().getString(R.string.register_input_nickname))
                .positiveAction(getResources().getString(R.string.item_header_confirm));
        CoreManager.showDialogFragment(this, dialogBuilder);
    }

    @Override
    protected void initData() {
        super.initData();
        // When mUser is null, avatar and gender keep whatever the superclass set, and submitSignup
        // later sends nothing.
        if (mUser != null) {
            avatar = mUser.headurl;
            gender = mUser.gender;
        }
    }

    @Override
    public void onBackPressed() {
        showWarnDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isNeedBack = true;
        // The back key is not passed to super; it only shows the dialog, so the default back
        // handling never runs from this method.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showWarnDialog();
            isNeedBack = false;
        } else {
            isNeedBack = super.onKeyDown(keyCode, event);
        }

        return isNeedBack;
    }

    @Override
    protected void submitSignup() {
        final String name = getNickName();
        if (TextUtils.isEmpty(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_not_allow_empty);
        } else if (name.length() + StringUtils.getChineseCount(name) < 4) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_too_short);
        } else if (isEmoji(name)) {
            mNickNameTipsTV.setText(R.string.user_edit_nick_is_emoji);
        } else {
            // Without mUser no request is made and no saving dialog appears, so the tap has no
            // visible effect.
            if (mUser != null) {
                HttpClient.getInstance().post(ApiUrls.MOBILE_INFO_COMPLETE, new RequestCallback() {

                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();

                        // make params
                        params.put("token", AccountManager.getInstance().getToken());
                        params.put("login", name);
                        String imgBase64 = null;
                        // Only a path the user picked is uploaded; the avatar taken from mUser is
                        // never sent and serves only as a fallback in onSuccess.
                        if (!TextUtils.isEmpty(mSettedAvatarLocalPath)) {
                            imgBase64 = mSettedAvatarLocalPath;
                        }

                        //base64 head image
                        if (!TextUtils.isEmpty(imgBase64)) {
                            Bitmap bitmap = BitmapFactory.decodeFile(imgBase64);
                            // Only the encoded picture is sent, never the local path.
                            imgBase64 = null;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            try {
                                // The image is compressed as JPEG at quality 95 and Base64-encoded
                                // with NO_WRAP so the value holds no line breaks; if compress
                                // returns false or throws, imgBase64 stays null and the avatar
                                // parameter is left out.
                                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos)) {
                                    byte[] bytes = Base64.encode(baos.toByteArray(), Base64.NO_WRAP);
                                    imgBase64 = new String(bytes);
                                    baos.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (!TextUtils.isEmpty(imgBase64)) {
                            params.put("avatar", imgBase64);
                        }

                        return params;
                    }

                    @Override
                    public void onFinished() {
                        hideSavingDialog();
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        showSnackbar(message);
                    }

                    @Override
                    public void onSuccess(ApiResponse data) {
                        ToastUtils.Short(R.string.register_success);
                        User user = data.getResponse("user", new TypeToken<User>() {
                        });
                        if (TextUtils.isEmpty(user.headurl)) {
                            if (!TextUtils.isEmpty(mSettedAvatarLocalPath)) {
                                user.headurl = "file://" + mSettedAvatarLocalPath;
                            } else if (!TextUtils.isEmpty(avatar)) {
                                user.headurl = avatar;
                            }
                        }

                        AccountManager.getInstance().setUser(user);
                        AccountManager.getInstance().setToken(data.getSimpleDataStr("token"));
                        AccountManager.getInstance().setUserSig(data.getSimpleDataStr("usersig"));
                        LoginData.updateLoginData(user);
                        toPushUserBind();
                        // The caller receives RESULT_OK before the follow-recommendation screen is
                        // started below.
                        setResult(Activity.RESULT_OK);
                        finish();

                        // The flag is keyed by the new user id plus "recommend_follow" and is
                        // written before RecommendFollowActivity is opened.
                        SharedPrefs.instance().putBoolean(AccountManager.getInstance().getUserId() + "recommend_follow", true);
                        Intent intent = new Intent(InfoCompleteActivity.this, RecommendFollowActivity.class);
                        startActivity(intent);
                    }
                }, "infoComplete", true);
                // The dialog is shown after the request is handed to HttpClient and is hidden in
                // onFinished, whether the request succeeded or failed.
                showSavingDialog(getString(R.string.register_processing), false);
            }
        }
    }

}
