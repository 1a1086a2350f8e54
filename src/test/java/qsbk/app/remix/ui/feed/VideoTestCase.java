/*
 * Base for the video screen tests. Before each test it clears the account and registers eight
 * video URLs on mServer, ids 2001 to 2008, with ShadowMediaPlayer so players can prepare them. It
 * offers calls made straight to the API server (call, login, feeds, video), which bypass the app,
 * along with touch helpers. open and leaveAndComeBack share the last ActivityController in
 * mController, so leaveAndComeBack needs an earlier open.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import qsbk.app.core.model.User;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppTestCase;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AccountManager;

/**
 * The video pages against the API stand-in: the host plays the seeded videos (each 3 s long,
 * ready 100 ms after being opened), and tests can log a seeded user in.
 */
public abstract class VideoTestCase extends AppTestCase {
    static final int VIDEO_DURATION = 3000;

    @Before
    public void registerVideos() throws Exception {
        // Every test starts signed out, so a token from an earlier test cannot reach feeds() or
        // the screens.
        AccountManager.getInstance().clearAccount();
        // The media infos are static, so those from earlier tests are cleared before they are
        // added again.
        ShadowMediaPlayer.resetStaticState();
        for (long id = 2001; id <= 2008; id++) {
            // ShadowMediaPlayer looks media up by data source, so the URL has to be built as
            // videoUrl builds it. MediaInfo(3000, 100) gives a 3 s duration and a 100 ms
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl(id)),
                    new ShadowMediaPlayer.MediaInfo(VIDEO_DURATION, 100));
        }
    }

    String videoUrl(long id) {
        return mServer.getUrl() + "/files/video/" + id + ".mp4";
    }

    /** Calls the API stand-in directly, as a second client would. */
    JsonObject call(String method, String path, String form, String token) throws Exception {
        // A POST with no form sends an empty string instead of null. Any other call passes form on
        // to request unchanged.
        return JsonParser.parseString(request(method, path, "POST".equals(method) && form == null ? "" : form, token)).getAsJsonObject();
    }

    /** Signs a seeded user in through the API and stores the session as the login screen does. */
    String login(String phone, String password) throws Exception {
        // The password is sent as the lowercase hex MD5 of its UTF-8 bytes.
        JsonObject session = call("POST", "/v1/user/mobile/signin", "phone_number=" + phone + "&password=" + md5(password), null);
        String token = session.get("token").getAsString();
        // The token and the parsed user are both stored, so AccountManager holds a full session.
        AccountManager.getInstance().setToken(token);
        AccountManager.getInstance().setUser(AppController.fromJson(session.get("user").toString(), User.class));
        return token;
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps leading zeros, so each byte gives two hex digits and the digest 32
            // characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    List<Video> feeds(String path, String query) throws Exception {
        // Sends the current token if there is one, so after login the same call returns the
        // signed-in user's feed.
        JsonObject out = call("GET", path, query, AccountManager.getInstance().getToken());
        return AppController.fromJson(out.get("feeds").toString(), new TypeToken<List<Video>>() {
        });
    }

    JsonObject video(long id, String token) throws Exception {
        // Only the "feed" object of the reply is returned.
        return call("GET", "/v1/video/" + id, null, token).getAsJsonObject("feed");
    }

    /** A finger tapping the middle of the view at the given time. */
    static void tap(View view, long at) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, at the same point. The at parameter lets a test
        // choose when each tap happens.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void tap(View view) {
        tap(view, SystemClock.uptimeMillis());
    }

    ActivityController<? extends BaseVideoDetailActivity> mController;

    <T extends BaseVideoDetailActivity> T open(Class<T> activity, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible. idle(10) then lets posted
        // work and early requests run.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        // Kept so that leaveAndComeBack drives the activity opened last.
        mController = controller;
        idle(10);
        return controller.get();
    }

    /** The user leaves the screen for another one and comes back. */
    void leaveAndComeBack() {
        // Runs the lifecycle of a return from another screen, then idles so resumed work can run.
        mController.pause().stop().restart().start().resume();
        idle(10);
    }

    static BaseVideoFragment pager(BaseVideoDetailActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // When the container holds no fragment, the test fails on this assertion instead of a cast
        // error.
        assertNotNull(fragment);
        return (BaseVideoFragment) fragment;
    }
}
