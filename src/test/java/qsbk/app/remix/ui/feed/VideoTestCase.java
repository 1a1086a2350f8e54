package qsbk.app.remix.ui.feed;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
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
    public void registerVideos() {
        ShadowMediaPlayer.resetStaticState();
        for (long id = 2001; id <= 2008; id++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl(id)),
                    new ShadowMediaPlayer.MediaInfo(VIDEO_DURATION, 100));
        }
    }

    String videoUrl(long id) {
        return mServer.getUrl() + "/files/video/" + id + ".mp4";
    }

    /** Calls the API stand-in directly, as a second client would. */
    JsonObject call(String method, String path, String form, String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(mServer.getUrl() + path
                + ("GET".equals(method) && form != null ? "?" + form : "")).openConnection();
        conn.setRequestMethod(method);
        if (token != null) {
            conn.setRequestProperty("qbtoken", token);
        }
        if ("POST".equals(method)) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write((form == null ? "" : form).getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
    }

    /** Signs a seeded user in through the API and stores the session as the login screen does. */
    String login(String phone, String password) throws Exception {
        JsonObject session = call("POST", "/v1/user/mobile/signin", "phone_number=" + phone + "&password=" + password, null);
        String token = session.get("token").getAsString();
        AccountManager.getInstance().setToken(token);
        AccountManager.getInstance().setUser(AppController.fromJson(session.get("user").toString(), User.class));
        return token;
    }

    List<Video> feeds(String path, String query) throws Exception {
        JsonObject out = call("GET", path, query, AccountManager.getInstance().getToken());
        return AppController.fromJson(out.get("feeds").toString(), new TypeToken<List<Video>>() {
        });
    }

    JsonObject video(long id, String token) throws Exception {
        return call("GET", "/v1/video/" + id, null, token).getAsJsonObject("feed");
    }

    static <T extends BaseVideoDetailActivity> T open(Class<T> activity, Intent intent) {
        T screen = Robolectric.buildActivity(activity, intent).setup().get();
        idle(10);
        return screen;
    }

    static BaseVideoFragment pager(BaseVideoDetailActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNotNull(fragment);
        return (BaseVideoFragment) fragment;
    }
}
