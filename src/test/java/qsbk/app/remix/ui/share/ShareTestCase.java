/*
 * Shared base for share-sheet tests on Robolectric. Each test starts with a fresh host activity,
 * an emptied log and no account. The helpers then sign in against the test API server, build a
 * Video from the server's share data, and start ShareActivity from the intent the code under test
 * launched. They also tap grid items and dialog controls, register fake installed apps and read
 * back stat events. Every get and post goes through request with whatever token AccountManager
 * holds, so signIn must come first for calls that need a session. mSheet keeps only the sheet
 * built last by startSheet.
 */
package qsbk.app.remix.ui.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qiushibaike.statsdk.StatService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import qsbk.app.core.model.Share;
import qsbk.app.core.model.User;
import qsbk.app.core.utils.CryptoUtils;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppTestCase;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AccountManager;

/**
 * The share sheet as its callers open it, against the API stand-in: helpers to sign in, build the
 * seeded videos, open the sheet, tap its items and dialogs, and play the share apps.
 */
public abstract class ShareTestCase extends AppTestCase {
    /**
     * Plain activity that subclasses hand to the app's share entry point; the sheet intent is read
     * back from its started-activity queue.
     */
    protected Activity mHost;
    /** The sheet built last. */
    protected ActivityController<ShareActivity> mSheet;

    @Before
    public void setUpHost() {
        // External storage reads as mounted, so the app's storage-state checks pass when the save
        // and download paths write files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StatService.setDebug(true);
        // statEvents reads entries tagged StatSDK from this log, so clearing it keeps events from
        // earlier tests out of the current one.
        ShadowLog.clear();
        // Each test starts signed out; signIn is the only helper here that sets a user and a
        // token.
        AccountManager.getInstance().clearAccount();
        // setup() drives the activity through create, start and resume, so it can start other
        // activities for result.
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Signs in through the API stand-in as a phone user and keeps the session as the app does. */
    protected User signIn(String phone, String password) throws Exception {
        // The password is sent as CryptoUtils.encryptMD5 of the plain text. A non-zero err fails
        // the test, with the whole reply as the message.
        JsonObject out = post("/v1/user/mobile/signin", "phone_number=" + phone + "&password=" + CryptoUtils.encryptMD5(password));
        assertEquals(out.toString(), 0, out.get("err").getAsInt());
        User user = AppController.fromJson(out.get("user").toString(), User.class);
        // User and then token are stored on AccountManager, so every later get or post carries
        // this session's token.
        AccountManager.getInstance().setUser(user);
        AccountManager.getInstance().setToken(out.get("token").getAsString());
        return user;
    }

    /** A seeded video as the feed has it, with the share info the API stand-in gives it. */
    protected Video video(long id) throws Exception {
        // Querying the share endpoint first makes an id unknown to the server fail here, with its
        // err in the message, instead of later inside the sheet.
        JsonObject share = get("/v1/share?rv_id=" + id);
        assertEquals(share.toString(), 0, share.get("err").getAsInt());
        Video video = Video.newInstance(id);
        video.share = AppController.fromJson(share.get("share").toString(), Share.class);
        // The author is rebuilt from the share's nick_id, which is used for id, platform_id and
        // origin_id alike, with origin fixed at 2.
        video.author = new User();
        video.author.id = video.share.nick_id;
        video.author.platform_id = video.share.nick_id;
        video.author.origin = 2;
        video.author.origin_id = video.share.nick_id;
        video.content = video.share.caption;
        video.pic_url = video.share.imageUrl;
        // The URL points at the test server's files path, e.g. id 2003 gives
        // <server>/files/video/2003.mp4. Tests may overwrite it with a file the server lacks.
        video.video_url = mServer.getUrl() + "/files/video/" + id + ".mp4";
        return video;
    }

    /** Builds the sheet that the caller's last started intent asks for. */
    protected ShareActivity startSheet(Intent intent) {
        // Fails unless the intent targets ShareActivity. It then clears the application's
        // started-activity queue, so activities started before this point don't show up in later
        // checks.
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The new controller replaces any earlier mSheet, and idle(10) runs before the activity is
        // returned.
        mSheet = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        idle(10);
        return mSheet.get();
    }

    /**
     * Binds every adapter position to a fresh view (null convertView) and reads its title
     * TextView. The result follows the adapter's order, not what the grid has laid out on screen.
     */
    protected List<String> itemTitles(ShareActivity sheet) {
        ListAdapter adapter = ((GridView) sheet.findViewById(R.id.live_grid)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, (ViewGroup) sheet.findViewById(R.id.live_grid));
            titles.add(((TextView) view.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Taps a share item the way the grid does: through the view its adapter binds. */
    protected void tapItem(ShareActivity sheet, int titleRes) {
        // Resolves the resource with the sheet's own resources, so it matches the titles in the
        // same locale.
        tapItem(sheet, sheet.getString(titleRes));
    }

    /**
     * Fails with the full title list when the title is missing. The click goes to a freshly bound
     * view for that index, so it reaches the item's handler only if getView attaches it.
     */
    protected void tapItem(ShareActivity sheet, String title) {
        GridView grid = sheet.findViewById(R.id.live_grid);
        int index = itemTitles(sheet).indexOf(title);
        assertTrue(title + " not in " + itemTitles(sheet), index >= 0);
        grid.getAdapter().getView(index, null, grid).performClick();
        idle(10);
    }

    /**
     * Idles first so a dialog shown by posted work exists, then fails unless the latest dialog is
     * non-null and showing.
     */
    protected Dialog latestDialog() {
        idle(10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Finds the first matching clickable text anywhere in the latest dialog's view tree, clicks
     * it, then idles so the click's effects run.
     */
    protected void clickInDialog(String text) {
        View view = find(latestDialog().getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in the dialog", view);
        view.performClick();
        idle(10);
    }

    /**
     * setChecked only checks the button without a click, so only check-change listeners react;
     * confirming still needs clickInDialog.
     */
    protected void chooseInDialog(String text) {
        View view = find(latestDialog().getWindow().getDecorView(), text);
        assertTrue(view instanceof RadioButton);
        ((RadioButton) view).setChecked(true);
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly and that is a
     * Button, a RadioButton, clickable, or a direct child of a ListView. Plain labels with the
     * same text are passed over, and null means no match.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && (view instanceof Button || view instanceof RadioButton || view.isClickable() || view.getParent() instanceof android.widget.ListView)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Makes an app with one activity answering the action in that package. */
    protected void installApp(String packageName, String action) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        try {
            // The package is installed only when the package manager doesn't already know it, so
            // repeat calls for one package add it once.
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            pm.installPackage(info);
        }
        // A null action installs only the package. Otherwise the activity name comes from the
        // action's hash, packageName + ".Entry" + abs(hash), so each action gets its own activity
        // in that package.
        if (action != null) {
            ComponentName component = new ComponentName(packageName, packageName + ".Entry" + Math.abs(action.hashCode()));
            pm.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(action);
            // CATEGORY_DEFAULT is needed because startActivity adds that category to implicit
            // intents, and only filters declaring it match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    /** Share stats recorded so far, as "event|label|...". */
    protected List<String> statEvents() {
        List<String> events = new ArrayList<>();
        // Keeps only StatSDK messages that start with "event ", with that prefix cut off, in log
        // order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatSDK")) {
            if (item.msg.startsWith("event ")) {
                events.add(item.msg.substring("event ".length()));
            }
        }
        return events;
    }

    protected JsonObject get(String path) throws Exception {
        return request("GET", path, null);
    }

    protected JsonObject post(String path, String form) throws Exception {
        return request("POST", path, form);
    }

    private JsonObject request(String method, String path, String form) throws Exception {
        // Each request carries the token AccountManager holds at call time, and the reply must
        // parse as a JSON object.
        return JsonParser.parseString(request(method, path, form, AccountManager.getInstance().getToken())).getAsJsonObject();
    }
}
