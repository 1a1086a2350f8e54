/*
 * Runs SplashActivity under Robolectric and checks which screen it opens after its delay. The
 * start page index decides this: 1 opens login for result and then main, 2 opens main directly.
 * The first run also picks and keeps a start page, shows the first-run guide once, and merges an
 * old draft file into the draft cache before the config loads. start() stores a page index when
 * one is given and marks the guide as shown, so only the test that skips it sees the guide.
 */
package qsbk.app.remix.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import qsbk.app.core.utils.ConfigManager;
import qsbk.app.core.utils.SharedPrefs;
import qsbk.app.remix.AppController;
import qsbk.app.remix.AppTestCase;
import qsbk.app.remix.R;
import qsbk.app.remix.net.response.CachedVideoList;
import qsbk.app.remix.ui.education.InitEducationActivity;
import qsbk.app.remix.ui.login.LoginActivity;
import qsbk.app.remix.util.DraftStorage;

public class SplashActivityTest extends AppTestCase {

    /**
     * With startPage = 0 the stored index is left as it is, so the activity picks one itself.
     * Setting "init_education_shown" keeps the first-run guide out of the way.
     */
    private SplashActivity start(int startPage) {
        if (startPage > 0) {
            SharedPrefs.instance().putInt("start_page_index", startPage);
        }
        SharedPrefs.instance().putBoolean("init_education_shown", true);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        return controller.get();
    }

    @Test
    public void showsATipThenOpensLoginOnStartPageOne() {
        SplashActivity splash = start(1);
        String tip = ((TextView) splash.findViewById(R.id.tv_little_tips)).getText().toString();
        assertTrue(Arrays.asList(splash.getResources().getStringArray(R.array.little_tips)).contains(tip));
        assertEquals(View.GONE, splash.findViewById(R.id.iv_screen).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.tv_oppo_spec).getVisibility());

        // Nothing is started at 2.9 s but login is by 3.1 s, which pins the splash delay between
        // those two times.
        idle(2900);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idle(200);
        ShadowActivity.IntentForResult login = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(SplashActivity.REQUEST_CODE_LOGIN, login.requestCode);

        // A successful login result starts MainActivity and finishes the splash.
        shadowOf(splash).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void opensMainOnStartPageTwoAndEatsBack() {
        SplashActivity splash = start(2);
        // onKeyDown returns true, so Back is consumed and the timed jump to main still happens.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle(3000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theFirstLaunchOpensTheFirstRunGuideAndLaterOnesTheMainScreen() {
        SharedPrefs.instance().putInt("start_page_index", 2);
        // Here "init_education_shown" is not set. The first launch opens the guide with no "from"
        // extra, and that launch records it, so the second launch goes to main.
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(3000);
        Intent guide = shadowOf(first).getNextStartedActivity();
        assertEquals(InitEducationActivity.class.getName(), guide.getComponent().getClassName());
        assertNull(guide.getStringExtra("from"));
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(3000);
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstLaunchKeepsOneStartPage() {
        start(0);
        int index = SharedPrefs.instance().getInt("start_page_index", 0);
        // The first launch stores either 1 or 2 and sets "start_page_stat". The second start(0)
        // must find the same index.
        assertTrue(index == 1 || index == 2);
        assertTrue(SharedPrefs.instance().getBoolean("start_page_stat", false));
        start(0);
        assertEquals(index, SharedPrefs.instance().getInt("start_page_index", 0));
    }

    @Test
    public void mergesOldDraftsAndLoadsTheConfig() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The old draft file sits under Draft/Cache/ and is named by the decimal hashCode of
        // "draft". It holds ids 1 and 2, while the current cache already holds id 2.
        File old = new File(DraftStorage.getRoot() + "/Draft/Cache/", "" + "draft".hashCode());
        old.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(old)) {
            writer.write("{\"feeds\":[{\"id\":1,\"draft\":{\"path\":\"/a.mp4\"}},{\"id\":2,\"draft\":{\"path\":\"/b.mp4\"}}]}");
        }
        CachedVideoList existing = AppController.fromJson("{\"feeds\":[{\"id\":2,\"draft\":{\"path\":\"/b.mp4\"}}]}", CachedVideoList.class);
        AppController.getInstance().saveVideosToDraftCache(existing);

        start(2);
        idle(10);
        CachedVideoList merged = AppController.getInstance().getCachedDraftVideos();
        // After merging, the cache keeps its own entry first (id 2), adds only the new id 1
        // without a second copy of 2, and deletes the old file.
        assertEquals(2, merged.feeds.size());
        assertEquals(2, merged.feeds.get(0).id);
        assertEquals(1, merged.feeds.get(1).id);
        assertFalse(old.exists());
        assertEquals(2, AppController.getInstance().getCachedDraftVideoCount());

        // Waits until the config manager returns the server's value for key "1", which shows the
        // config was fetched at start.
        waitFor(() -> "2.6~3.0".equals(ConfigManager.instance().getGameExplainText("1")));
    }
}
