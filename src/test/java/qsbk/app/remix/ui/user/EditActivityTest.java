/*
 * Drives the profile edit screen under Robolectric. Each test signs in, opens EditActivity with a
 * copy of the signed-in user as its "user" extra, and then edits the nickname, the intro or the
 * avatar. It then checks toasts, tip text, the activity result, AccountManager's user and what
 * profile(ME) returns. Saves finish later than the action that starts them, so the tests wait on a
 * visible outcome such as the saved toast, the activity finishing or the new avatar URL rather
 * than on a fixed delay.
 */
package qsbk.app.remix.ui.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import qsbk.app.core.model.User;
import qsbk.app.remix.R;
import qsbk.app.remix.util.AccountManager;

public class EditActivityTest extends UserPagesTestCase {

    /**
     * The user goes through JSON and back, so the extra is a separate object from AccountManager's
     * user. Assertions on AccountManager therefore see a change only when the activity's save path
     * writes one back.
     */
    private EditActivity open() {
        User me = qsbk.app.remix.AppController.fromJson(qsbk.app.remix.AppController.toJson(AccountManager.getInstance().getUser()), User.class);
        return Robolectric.buildActivity(EditActivity.class, new Intent().putExtra("user", me)).setup().get();
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * The DONE action starts the save. The "saving" toast is already the latest one right after
     * the action, but the "saved" toast only follows the request, hence the waitFor. Back then
     * finishes with RESULT_OK and the renamed user in the "user" extra.
     */
    @Test
    public void savesANewNameAndHandsTheUserBack() throws Exception {
        login();
        EditActivity activity = open();
        assertEquals("小鹿同学", field(activity, R.id.et_nick_name).getText().toString());
        field(activity, R.id.et_nick_name).setText("小鹿新名字");
        field(activity, R.id.et_nick_name).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("正在保存昵称…", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "昵称已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("小鹿新名字", profile(ME).getString("name"));
        assertEquals("小鹿新名字", AccountManager.getInstance().getUser().name);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("小鹿新名字", ((User) shadowOf(activity).getResultIntent().getSerializableExtra("user")).name);
    }

    /**
     * Order matters here. The test expects whitespace-only input to get the empty message and
     * three characters to get the too-short message. idle(500) followed by the unchanged name in
     * profile(ME) shows that neither attempt sent a save. The fourteen-character name is already
     * cut to twelve during setText, before any DONE, and comes with a too-long toast.
     */
    @Test
    public void refusesAnEmptyOrShortNameAndCutsALongOne() throws Exception {
        login();
        EditActivity activity = open();
        TextView tips = activity.findViewById(R.id.nick_name_tips);
        field(activity, R.id.et_nick_name).setText("  ");
        field(activity, R.id.et_nick_name).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.user_edit_nick_is_not_allow_empty), tips.getText().toString());
        field(activity, R.id.et_nick_name).setText("abc");
        field(activity, R.id.et_nick_name).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(activity.getString(R.string.user_edit_nick_is_too_short), tips.getText().toString());
        idle(500);
        assertEquals("小鹿同学", profile(ME).getString("name"));

        field(activity, R.id.et_nick_name).setText("一二三四五六七八九十一二三四");
        assertEquals("一二三四五六七八九十一二", field(activity, R.id.et_nick_name).getText().toString());
        assertEquals(activity.getString(R.string.user_edit_nick_is_too_long), ShadowToast.getTextOfLatestToast());
    }

    /**
     * An unsaved intro makes back open a dialog instead of finishing. Choosing not to save
     * finishes with the old intro in the result and leaves the profile alone. The second activity
     * chooses save and must be awaited, since it only finishes once the save has gone through.
     */
    @Test
    public void backWithAnUnsavedIntroAsksFirst() throws Exception {
        login();
        EditActivity activity = open();
        field(activity, R.id.et_description).setText("新的简介");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        clickInLatestDialog(activity.getString(R.string.user_not_save));
        assertTrue(activity.isFinishing());
        assertEquals("每天拍一点快乐", ((User) shadowOf(activity).getResultIntent().getSerializableExtra("user")).intro);
        assertEquals("每天拍一点快乐", profile(ME).getString("intro"));

        EditActivity again = open();
        field(again, R.id.et_description).setText("新的简介");
        again.onBackPressed();
        clickInLatestDialog(again.getString(R.string.user_save));
        waitFor(again::isFinishing);
        assertEquals("新的简介", profile(ME).getString("intro"));
        assertEquals("新的简介", ((User) shadowOf(again).getResultIntent().getSerializableExtra("user")).intro);
    }

    /**
     * open() copies the user after the intro is cleared, so the activity also starts with a null
     * intro. With no edits, back then finishes at once without a dialog.
     */
    @Test
    public void backWithNoStoredIntroLeaves() throws Exception {
        login();
        AccountManager.getInstance().getUser().intro = null;
        EditActivity activity = open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The avatar tap shows a chooser window, and "take photo" starts the camera with request code
     * 0. An OK camera result starts the crop with request code 6709, reading the camera's output
     * URI as its data. The crop's OK result then leads to an upload, after which the user's
     * headurl contains "/files/avatar/1001_" and matches the profile's avatar.
     */
    @Test
    public void aPhotoFromTheCameraIsCroppedAndBecomesTheAvatar() throws Exception {
        login();
        EditActivity activity = open();
        activity.findViewById(R.id.iv_avatar).performClick();
        idle(100);
        findInWindows(R.id.takephoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(0, camera.requestCode);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6709, crop.requestCode);
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Nothing performs the crop under Robolectric, so the test writes a few bytes to the crop
        // output path itself. The bytes only give the upload some content.
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        waitFor(() -> AccountManager.getInstance().getUser().headurl.contains("/files/avatar/1001_"));
        assertEquals(AccountManager.getInstance().getUser().headurl, profile(ME).getString("avatar"));
        idle(600);
    }
}
