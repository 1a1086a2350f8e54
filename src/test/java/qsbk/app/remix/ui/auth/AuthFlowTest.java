/*
 * Walks real-name verification under Robolectric, with native graphics so the card preview decodes
 * a real JPEG. The phone step sends a code through mServer and passes the number on to the card
 * step. The card step opens the manual form. The form's submit becomes clickable only with a valid
 * name, ID number and cropped photo. A submission ends on the audit-back screen and is recorded by
 * mServer, which refuses further submissions while one is under review and after three rejected
 * reviews. Helpers feed a crop result straight into onActivityResult and find the snackbar text by
 * walking the view tree.
 */
package qsbk.app.remix.ui.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import qsbk.app.core.model.User;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.SettingActivity;
import qsbk.app.remix.ui.message.MessageTestCase;
import qsbk.app.remix.util.AccountManager;

/**
 * Real-name verification from the phone step to the manual review, against the API stand-in.
 * Native graphics, so that the ID photo preview decodes its file as on a phone.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthFlowTest extends MessageTestCase {
    /**
     * An 18-character ID ending in X. The form test shows that the same number with a different
     * last character is refused and that a lowercase x is accepted.
     */
    private static final String ID_NUMBER = "11010519491231002X";

    /**
     * Returns only after mServer holds a code for the user and the send button has turned disabled
     * for its countdown. Callers can then read the code and type it.
     */
    private AuthMobileActivity requestCode(User user, String phone) {
        AuthMobileActivity activity = Robolectric.buildActivity(AuthMobileActivity.class).setup().get();
        type(activity, R.id.et_phone, phone);
        click(activity, R.id.tv_verify_code);
        waitFor(() -> mServer.auth.code(user.id) != null);
        waitFor(() -> !activity.findViewById(R.id.tv_verify_code).isEnabled());
        return activity;
    }

    /** The crop screen's answer: a cropped picture of the card at the given file. */
    private static File cropResult(AuthManualActivity activity) throws Exception {
        // Writes a 64x40 JPEG to a temporary file and returns it. The caller deletes it.
        File photo = File.createTempFile("card", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent data = new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        // Calls onActivityResult directly with the crop request code and the file URI in
        // EXTRA_OUTPUT, as the crop screen would. The 600 ms idle lets the preview load before the
        // caller checks it.
        activity.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, data);
        idle(600);
        return photo;
    }

    @Test
    public void phoneCodeThenIdPhotoGoesToManualReview() throws Exception {
        User user = signInAs1001();
        AuthMobileActivity mobile = requestCode(user, "13912345678");
        TextView verify = mobile.findViewById(R.id.tv_verify_code);
        idle(3000);
        // After 3 s the button shows a countdown that ends in "s" rather than its idle label.
        assertTrue(verify.getText().toString().endsWith("s"));
        type(mobile, R.id.et_code, mServer.auth.code(user.id));
        assertTrue(mobile.findViewById(R.id.tv_next).isClickable());
        click(mobile, R.id.tv_next);
        waitFor(() -> shadowOf(mobile).peekNextStartedActivity() != null);
        Intent card = shadowOf(mobile).getNextStartedActivity();
        assertEquals(AuthCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("13912345678", card.getStringExtra("mobile"));

        AuthCardActivity cardStep = Robolectric.buildActivity(AuthCardActivity.class, card).setup().get();
        // The card step masks the middle four digits of the number passed in the "mobile" extra.
        assertEquals("手机号 139****5678 已验证", ((TextView) cardStep.findViewById(R.id.tv_mobile)).getText().toString());
        click(cardStep, R.id.tv_next);
        Intent manualIntent = shadowOf(cardStep).getNextStartedActivity();
        assertEquals(AuthManualActivity.class.getName(), manualIntent.getComponent().getClassName());
        assertTrue(cardStep.isFinishing());

        AuthManualActivity manual = Robolectric.buildActivity(AuthManualActivity.class, manualIntent).setup().get();
        type(manual, R.id.et_name, "张三丰");
        type(manual, R.id.et_card, ID_NUMBER);
        // Name and number alone do not enable submit; the photo is still needed.
        assertFalse(manual.findViewById(R.id.tv_submit).isClickable());
        File photo = cropResult(manual);
        assertEquals(View.VISIBLE, manual.findViewById(R.id.iv_card).getVisibility());
        assertTrue(manual.findViewById(R.id.tv_submit).isClickable());
        click(manual, R.id.tv_submit);
        waitFor(() -> shadowOf(manual).peekNextStartedActivity() != null);
        assertEquals(AuthAuditBackActivity.class.getName(), shadowOf(manual).getNextStartedActivity().getComponent().getClassName());

        // mServer keeps the last submission per user, with the name at index 0 and the ID number
        // at index 1.
        String[] submitted = mServer.auth.submission(user.id);
        assertEquals("张三丰", submitted[0]);
        assertEquals(ID_NUMBER, submitted[1]);
        Robolectric.buildActivity(AuthAuditBackActivity.class).setup();
        // Setting up the audit-back screen leaves the stored user with manual = 3. The settings
        // screen then reads 认证中 from the server.
        assertEquals(3, AccountManager.getInstance().getUser().manual);
        photo.delete();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        waitFor(() -> "认证中".equals(text(settings, R.id.tv_auth)));

        // under review, another submission is refused by the server
        AuthManualActivity again = fillManual();
        click(again, R.id.tv_submit);
        waitFor(() -> "资料正在审核中，请耐心等待".equals(snackbar(again)));
        assertNull(shadowOf(again).peekNextStartedActivity());
    }

    @Test
    public void thirdFailedReviewEndsTheTries() throws Exception {
        User user = signInAs1001();
        // Each round submits a filled form, checks that the audit-back screen opened, and has
        // mServer reject the review. After three rejections the fourth submission is refused.
        for (int i = 1; i <= 3; i++) {
            AuthManualActivity manual = fillManual();
            click(manual, R.id.tv_submit);
            waitFor(() -> shadowOf(manual).peekNextStartedActivity() != null);
            assertEquals(AuthAuditBackActivity.class.getName(), shadowOf(manual).getNextStartedActivity().getComponent().getClassName());
            mServer.auth.review(user.id, false);
        }
        AuthManualActivity manual = fillManual();
        click(manual, R.id.tv_submit);
        waitFor(() -> "认证失败次数过多，请明天再试".equals(snackbar(manual)));
        assertNull(shadowOf(manual).peekNextStartedActivity());
    }

    private AuthManualActivity fillManual() throws Exception {
        AuthManualActivity manual = Robolectric.buildActivity(AuthManualActivity.class).setup().get();
        type(manual, R.id.et_name, "张三丰");
        type(manual, R.id.et_card, ID_NUMBER);
        // The crop photo is only needed until the test ends, so it is marked for deletion on exit.
        cropResult(manual).deleteOnExit();
        return manual;
    }

    /** The text of the newest snackbar on the screen, or null. */
    private static String snackbar(Activity activity) {
        // A one-element array serves as an out-parameter for the recursive find().
        TextView[] found = new TextView[1];
        find(activity.getWindow().getDecorView(), found);
        return found[0] == null ? null : found[0].getText().toString();
    }

    /**
     * Depth-first walk over the whole tree. A later match overwrites an earlier one, so the result
     * is the last snackbar_text view in tree order.
     */
    private static void find(View view, TextView[] found) {
        if (view.getId() == R.id.snackbar_text && view instanceof TextView) {
            found[0] = (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                find(group.getChildAt(i), found);
            }
        }
    }

    @Test
    public void wrongNumbersAndCodesAreRefused() throws Exception {
        User user = signInAs1001();
        AuthMobileActivity mobile = Robolectric.buildActivity(AuthMobileActivity.class).setup().get();
        // Ten digits, and then a number with a space, are refused on the device with a toast
        // before any request is made.
        type(mobile, R.id.et_phone, "1391234567");
        click(mobile, R.id.tv_verify_code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(mobile, R.id.et_phone, "139 1234567");
        click(mobile, R.id.tv_verify_code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // A code typed while the phone number is invalid leaves next unclickable.
        type(mobile, R.id.et_code, "123456");
        assertFalse(mobile.findViewById(R.id.tv_next).isClickable());

        // eleven characters but not a phone number: the server refuses it
        type(mobile, R.id.et_phone, "abcdefghijk");
        click(mobile, R.id.tv_verify_code);
        waitFor(() -> "手机号格式不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mobile.findViewById(R.id.tv_verify_code).isEnabled());

        AuthMobileActivity sent = requestCode(user, "13912345678");
        String code = mServer.auth.code(user.id);
        // Picks a code that is surely different from the real one: 111111 if the real code is
        // 000000, else 000000.
        type(sent, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        click(sent, R.id.tv_next);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(sent).peekNextStartedActivity());

        // a code sent to one number does not pass for another
        type(sent, R.id.et_phone, "13912345679");
        type(sent, R.id.et_code, code);
        // Clears the earlier identical toast so the wait below can only be met by this click's
        // answer.
        ShadowToast.reset();
        click(sent, R.id.tv_next);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(sent).peekNextStartedActivity());
    }

    @Test
    public void manualFormNeedsNameValidIdAndPhoto() throws Exception {
        signInAs1001();
        AuthManualActivity manual = Robolectric.buildActivity(AuthManualActivity.class).setup().get();
        View submit = manual.findViewById(R.id.tv_submit);
        File photo = cropResult(manual);
        // The name 张三 with the number that differs in its last character is refused. The lowercase
        // form of ID_NUMBER is accepted.
        type(manual, R.id.et_name, "张三");
        type(manual, R.id.et_card, "110105194912310021");
        assertFalse(submit.isClickable());
        type(manual, R.id.et_card, ID_NUMBER.toLowerCase());
        assertTrue(submit.isClickable());
        // A one-character name, and a name with a space, both disable submit.
        type(manual, R.id.et_name, "张");
        assertFalse(submit.isClickable());
        type(manual, R.id.et_name, "张 三");
        assertFalse(submit.isClickable());
        type(manual, R.id.et_name, "张三");
        assertTrue(submit.isClickable());

        click(manual, R.id.iv_card);
        Intent large = shadowOf(manual).getNextStartedActivity();
        assertEquals("qsbk.app.core.ui.BrowseLargeImageActivity", large.getComponent().getClassName());
        assertEquals("file://" + photo.getPath(), large.getStringExtra("url"));

        // Deleting the photo disables submit, shows the upload button again and hides the preview.
        click(manual, R.id.iv_delete);
        assertFalse(submit.isClickable());
        assertEquals(View.VISIBLE, manual.findViewById(R.id.iv_upload).getVisibility());
        assertEquals(View.GONE, manual.findViewById(R.id.iv_card).getVisibility());
        photo.delete();
    }
}
