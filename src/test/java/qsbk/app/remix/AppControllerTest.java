/*
 * Checks how the application and AppController are set up under Robolectric, and the state they
 * keep between screens: that the user provider writes through to AccountManager, that the
 * deleted-video list survives being handed back, and that the draft cache's count skips adjacent
 * duplicate ids while keeping every saved video.
 */
package qsbk.app.remix;

import static org.junit.Assert.*;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.core.model.User;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.core.utils.CoreManager;
import qsbk.app.core.utils.Logger;
import qsbk.app.remix.util.AccountManager;

public class AppControllerTest extends AppTestCase {

    @Test
    public void startsThroughTinkerAndInitsTheMainProcess() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RemixApplication);
        assertSame(RuntimeEnvironment.getApplication(), AppController.getInstance().getApplication());
        assertTrue(Fresco.hasBeenInitialized());
        // Logging is off in this build.
        assertFalse(Logger.LOGGABLE);
    }

    @Test
    public void userProviderKeepsTheAccountInAccountManager() {
        UserInfoProvider provider = CoreManager.getInstance().getUserInfoProvider();
        // AppTestCase clears the account before each test, so the provider starts signed out.
        assertFalse(provider.isLogin());
        User user = new User();
        user.origin_id = 42;
        provider.setUser(user);
        provider.setToken("t0k");
        provider.setBalance(7);
        assertTrue(provider.isLogin());
        assertTrue(AccountManager.getInstance().isLogin());
        assertEquals(42, AccountManager.getInstance().getUserId());
        assertEquals(7, AccountManager.getInstance().getBalance());
    }

    @Test
    public void deletedVideosPassedBackAreKept() {
        AppController app = AppController.getInstance();
        app.setDeleteVideos(java.util.Arrays.asList(qsbk.app.remix.model.Video.newInstance(1)));
        // Handing the controller its own list back must keep the entry: the size stays 1.
        app.setDeleteVideos(app.getDeleteVideos());
        assertEquals(1, app.getDeleteVideos().size());
    }

    @Test
    public void draftCountSkipsAdjacentDuplicates() {
        qsbk.app.remix.net.response.CachedVideoList list = new qsbk.app.remix.net.response.CachedVideoList();
        list.feeds = new java.util.ArrayList<>();
        // Ids 1, 1, 2, 1: only the second 1 is adjacent to the same id, so the count is 3 while
        // all 4 videos stay in the cache.
        for (long id : new long[]{1, 1, 2, 1}) {
            qsbk.app.remix.model.Video video = qsbk.app.remix.model.Video.newInstance(id);
            video.draft = new qsbk.app.remix.model.Draft();
            video.draft.path = "/d/" + id;
            list.feeds.add(video);
        }
        AppController.getInstance().saveVideosToDraftCache(list);
        assertEquals(3, AppController.getInstance().getCachedDraftVideoCount());
        assertEquals(4, AppController.getInstance().getCachedDraftVideos().feeds.size());
    }
}
