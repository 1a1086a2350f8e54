/*
 * Drives QiushiAuth through a platform app registered in Robolectric's package manager, feeds the
 * app's result back by hand, then calls QiushiApi with the returned token. Results and errors land
 * in two one-element arrays through a shared listener, so each test reads the last callback that
 * fired.
 */
package lib.open.qiushibaike.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import qsbk.app.remix.AppTestCase;

/**
 * The open-platform SDK as a third-party app uses it: authorize through the platform app, then
 * read the account from the open platform (the API stand-in, through QiushiApi's setting).
 */
public class QiushiSdkTest extends AppTestCase {

    /**
     * One-element arrays let the anonymous listener store what it receives. A cancel is recorded
     * as the text "cancel".
     */
    private final Bundle[] mResult = new Bundle[1];
    private final String[] mError = new String[1];

    private final AuthListener mListener = new AuthListener() {
        @Override
        public void onComplete(Bundle values) {
            mResult[0] = values;
        }

        @Override
        public void onError(String message) {
            mError[0] = message;
        }

        @Override
        public void onCancel() {
            mError[0] = "cancel";
        }
    };

    /**
     * Registers an activity that answers the authorize action, which makes isSupportSSO() true and
     * gives authorize() an activity to start.
     */
    private static void installPlatformApp() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName("qsbk.app", "qsbk.app.AuthActivity");
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, new IntentFilter("qsbk.app.open.action.AUTHORIZE"));
    }

    @Test
    public void authorizesThenReadsTheAccount() throws Exception {
        installPlatformApp();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        QiushiAuth auth = new QiushiAuth("client_42", QiushiAuth.DEFAULT_REDIRECTURL, app);
        assertTrue(auth.isSupportSSO());
        auth.authorize(mListener);
        // authorize() starts that activity for a result, passing the client id and the user_info
        // scope.
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("client_42", request.intent.getStringExtra("client_id"));
        assertEquals("user_info", request.intent.getStringExtra("scope"));

        String token = mServer.sns.authorize("qb", "qb_openid_1003");
        Intent answer = new Intent().putExtra("access_token", token).putExtra("openid", "qb_openid_1003").putExtra("expires_in", "7200");
        // A result under another request code is not QiushiAuth's, so it is left unhandled and no
        // listener fires.
        assertFalse(auth.onActivityResult(1, Activity.RESULT_OK, answer));
        assertTrue(auth.onActivityResult(request.requestCode, Activity.RESULT_OK, answer));
        assertEquals(token, mResult[0].getString("access_token"));

        QiushiApi api = new QiushiApi();
        JSONObject user = new JSONObject(api.getUserInfo(token, "qb_openid_1003"));
        assertEquals("段子老司机", user.getString("name"));
        // The pay account is derived from the openid as ly_ followed by the id, and starts at a
        // balance of 0.
        JSONObject pay = new JSONObject(api.getLYAccount(token, "qb_openid_1003"));
        assertEquals("ly_qb_openid_1003", pay.getString("account"));
        assertEquals(0, pay.getInt("balance"));

        // a token is good for its own account only
        JSONObject refused = new JSONObject(api.getUserInfo(token, "qb_openid_9999"));
        // A refusal comes back as a JSON body with a nonzero err, not as an exception.
        assertNotEquals(0, refused.getInt("err"));
    }

    @Test
    public void withoutTheAppOrWhenRefusedTheListenerHears() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        QiushiAuth auth = new QiushiAuth("client_42", QiushiAuth.DEFAULT_REDIRECTURL, app);
        // Without the platform app, authorize() reports an error message instead of starting
        // anything.
        assertFalse(auth.isSupportSSO());
        auth.authorize(mListener);
        assertEquals("请先安装开放平台客户端", mError[0]);

        installPlatformApp();
        auth.authorize(mListener, null);
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        // A cancelled result is still handled and goes to onCancel.
        assertTrue(auth.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null));
        assertEquals("cancel", mError[0]);
        auth.authorize(mListener);
        // The answer reuses the earlier request code. An OK result carrying an error extra goes to
        // onError with that text.
        auth.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().putExtra("error", "用户拒绝授权"));
        assertEquals("用户拒绝授权", mError[0]);
        // No path in this test reaches onComplete.
        assertNull(mResult[0]);
    }
}
