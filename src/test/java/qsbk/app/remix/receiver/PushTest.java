/*
 * Follows push messages through the app. The splash screen registers the device and stores its
 * push id and channel in SharedPrefs, and signing in binds that id to the user on mServer. push()
 * then replays mServer's bound devices as the broadcast each channel's SDK would send. The
 * receiver turns a message into a notification whose content intent opens the matching screen. The
 * "pushUserBind" preference records the last accepted bind as uid@pushId and stays empty when the
 * bind is refused.
 */
package qsbk.app.remix.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixintui.pushsdk.PushSdkApi;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;

import qsbk.app.core.model.User;
import qsbk.app.core.utils.EncryptUtils;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.R;
import qsbk.app.remix.ui.SplashActivity;
import qsbk.app.remix.ui.login.LoginTestCase;
import qsbk.app.remix.ui.login.MobileLoginActivity;
import qsbk.app.remix.ui.message.MessageActivity;
import qsbk.app.remix.ui.user.UserPageActivity;
import qsbk.app.remix.util.AccountManager;
import qsbk.app.remix.util.NotificationHelper;

/**
 * Push as the app joins it: the splash screen registers the device, signing in binds its push id to
 * the user on the API stand-in, and the push cloud (played here) delivers to the bound devices; a
 * pushed message shows as a notification that opens its screen.
 */
public class PushTest extends LoginTestCase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private void signIn(String phone, String password) {
        // Fills in and submits MobileLoginActivity's form as a user would, then waits until the
        // screen finishes after the sign-in.
        MobileLoginActivity login = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_pwd, password);
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
    }

    /** The push cloud: a message for a user goes to each device bound to that user. */
    private int push(long uid, JSONObject message) {
        // Each device is a {channel, push id} pair. An ixintui device gets that SDK's message
        // broadcast, and any other device gets the MiPush receive-message broadcast. Both
        // broadcasts are limited to the app's package.
        List<String[]> devices = mServer.push.devicesOf(uid);
        for (String[] device : devices) {
            if ("ixintui".equals(device[0])) {
                app().sendBroadcast(new Intent(PushSdkApi.ACTION_BROADCAST).setPackage(app().getPackageName())
                        .putExtra(PushSdkApi.EXTRA_CMD, PushSdkApi.CMD_MESSAGE).putExtra(PushSdkApi.EXTRA_MSG, message.toString()));
            } else {
                app().sendBroadcast(new Intent(MiPushClient.ACTION_RECEIVE_MESSAGE).setPackage(app().getPackageName())
                        .putExtra(MiPushClient.EXTRA_COMMAND, MiPushClient.COMMAND_MESSAGE).putExtra(MiPushClient.EXTRA_CONTENT, message.toString()));
            }
        }
        // Runs the queued receivers on the main looper before the caller inspects notifications.
        // The returned device count lets a test see that one message reached exactly one device.
        idle(100);
        return devices.size();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Intent open(Notification notification) {
        // The notification must carry an activity PendingIntent; the intent it saved is what a tap
        // would start.
        ShadowPendingIntent pending = shadowOf(notification.contentIntent);
        assertTrue(pending.isActivityIntent());
        return pending.getSavedIntent();
    }

    /** Lets requests on worker threads answer for a while. */
    private static void settle(long millis) {
        // Alternates 30 ms of main-looper time with 20 ms of real sleep so answers from worker
        // threads can post back. For example, settle(1500) runs 30 rounds.
        for (long waited = 0; waited < millis; waited += 50) {
            idle(30);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String pushId() {
        // Empty until some channel has reported an id.
        return SharedPrefs.instance().getString(PushBindHelper.PREF_PUSH_ID, "");
    }

    @Test
    public void aPushToTheSignedInUserOpensItsScreen() throws Exception {
        SharedPrefs.instance().putInt("start_page_index", 2);
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle(100);
        String token = pushId();
        // Before any sign-in the device already has a push id on the ixintui channel, yet mServer
        // lists no device for user 1001: registering alone binds nothing.
        assertFalse(token.isEmpty());
        assertEquals("ixintui", SharedPrefs.instance().getString(PushBindHelper.PREF_PUSH_CHANNEL, ""));
        assertTrue(mServer.push.devicesOf(1001).isEmpty());

        signIn("13800000001", "123456");
        waitFor(() -> !mServer.push.devicesOf(1001).isEmpty());
        // The bound device is stored as {channel, push id}, using the id the splash screen saved.
        assertArrayEquals(new String[]{"ixintui", token}, mServer.push.devicesOf(1001).get(0));

        JSONObject follow = new JSONObject().put("type", "user").put("uid", 1002).put("name", "阿卷")
                .put("title", "新粉丝").put("content", "阿卷关注了你");
        assertEquals(1, push(1001, follow));
        // The follow notification is keyed by tag "user" and by the follower's uid from the
        // message, 1002.
        Notification shown = notifications().getNotification("user", 1002);
        assertEquals("阿卷关注了你", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = open(shown);
        assertEquals(UserPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1002, ((User) intent.getSerializableExtra("user")).getPlatformId());
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class, intent).setup().get();
        assertFalse(page.isFinishing());

        // another user comments on 1001's video: the server pushes him the message
        String other = new JSONObject(request("POST", "/v1/user/mobile/signin", "phone_number=13800000006&password=" + EncryptUtils.encryptMD5("abc123"), null)).getString("token");
        request("POST", "/v1/video/2001/comment", "content=好看", other);
        List<String> sent = mServer.push.takeSent(1001);
        assertEquals(1, sent.size());
        assertEquals(1, push(1001, new JSONObject(sent.get(0))));
        // The comment message raises the unread count to 1 and shows under the common notification
        // id, opening MessageActivity.
        assertEquals(1, SharedPrefs.instance().getInt(NotificationHelper.PREF_MESSAGE_UNREAD, 0));
        Notification message = notifications().getNotification(NotificationHelper.ID_COMMON);
        assertEquals("好看", message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MessageActivity.class.getName(), open(message).getComponent().getClassName());
    }

    @Test
    public void aRegistrationAfterSignInIsBoundThenAndMovesToTheNextUser() {
        signIn("13800000001", "123456");
        // Signed in before any push id exists, so no bind has been recorded yet.
        assertEquals("", SharedPrefs.instance().getString("pushUserBind", ""));
        // the MIUI push reports its regId later
        MiPushClient.registerPush(app(), "app", "key");
        idle(100);
        waitFor(() -> !mServer.push.devicesOf(1001).isEmpty());
        assertEquals("mipush", mServer.push.devicesOf(1001).get(0)[0]);
        // Once MiPush reports its regId, the bind runs and pushUserBind becomes "1001@" followed
        // by that id.
        waitFor(() -> SharedPrefs.instance().getString("pushUserBind", "").equals("1001@" + pushId()));

        AccountManager.getInstance().clearAccount();
        signIn("13800000006", "abc123");
        waitFor(() -> !mServer.push.devicesOf(1006).isEmpty());
        // After switching to user 1006, the device is bound to 1006 and no longer listed for 1001.
        assertTrue(mServer.push.devicesOf(1001).isEmpty());
    }

    @Test
    public void aRefusedBindIsNotKeptSoItIsSentAgain() {
        signIn("13800000001", "123456");
        // Channel "other" with id "abc" is sent to mServer, which the test expects to refuse: no
        // bind record is kept and no device is added.
        SharedPrefs.instance().putString(PushBindHelper.PREF_PUSH_CHANNEL, "other");
        SharedPrefs.instance().putString(PushBindHelper.PREF_PUSH_ID, "abc");
        PushBindHelper.toBindPush(false);
        // settle rather than waitFor, because the expected outcome is that nothing changes; the
        // bind request gets 1.5 s to answer.
        settle(1500);
        assertEquals("", SharedPrefs.instance().getString("pushUserBind", ""));
        assertTrue(mServer.push.devicesOf(1001).isEmpty());

        // Registering "abc" again on the ixintui channel sends the bind anew, since no record of
        // it was kept, and this time it is accepted and stored.
        PushBindHelper.onPushRegistered(PushBindHelper.CHANNEL_IXINTUI, "abc");
        waitFor(() -> "1001@abc".equals(SharedPrefs.instance().getString("pushUserBind", "")));
        assertArrayEquals(new String[]{"ixintui", "abc"}, mServer.push.devicesOf(1001).get(0));
    }

    @Test
    public void signedOutNothingIsBoundAndBadMessagesShowNothing() {
        // Registering while signed out stores a push id but records no bind.
        PushSdkApi.register(app(), 1, "dev", "1.0");
        idle(100);
        assertFalse(pushId().isEmpty());
        assertEquals("", SharedPrefs.instance().getString("pushUserBind", ""));
        app().sendBroadcast(new Intent(PushSdkApi.ACTION_BROADCAST).setPackage(app().getPackageName())
                .putExtra(PushSdkApi.EXTRA_CMD, PushSdkApi.CMD_MESSAGE).putExtra(PushSdkApi.EXTRA_MSG, "not json"));
        idle(100);
        // A message body that is not JSON reaches the receiver and posts no notification.
        assertEquals(0, notifications().size());
    }
}
