/*
 * Checks the user-level screen end to end. open() resolves the level action through the package
 * manager, confirms that it lands on LiveUserLevelActivity, and builds that activity from the same
 * intent. When signed in, the test waits for the server's numbers to fill the progress text. It
 * then compares the level labels, the experience text, the progress bar's range and the fonts set
 * on two labels, and checks that the up arrow finishes the screen. When signed out, the screen
 * keeps its level-one defaults and leaves the progress text empty.
 */
package qsbk.app.live.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import qsbk.app.live.R;
import qsbk.app.live.message.FontManager;
import qsbk.app.live.widget.ExpPrgressView;
import qsbk.app.remix.ui.user.UserPagesTestCase;

public class LiveUserLevelActivityTest extends UserPagesTestCase {

    /** The level screen as the system opens it from its manifest entry. */
    private LiveUserLevelActivity open() {
        // The intent names only the action and the app's package, so resolving it exercises the
        // manifest's intent filter rather than an explicit component.
        Intent intent = new Intent("qsbk.app.live.action.USER_LEVEL").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no screen answers the level intent", info);
        // Makes sure no other screen answers the same action; if nothing resolved, the assertion
        // above has already stopped the test with its message.
        assertEquals(LiveUserLevelActivity.class.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(LiveUserLevelActivity.class, intent).setup().get();
    }

    private static String text(LiveUserLevelActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsMyLevelAndExperienceFromTheServer() throws Exception {
        login();
        LiveUserLevelActivity activity = open();
        assertEquals("我的等级", text(activity, R.id.tv_title));
        // The progress text stays empty until the server's reply is shown, so a non-empty value
        // marks the load; the idle that follows lets the other views settle.
        waitFor(() -> text(activity, R.id.tv_progress).length() > 0);
        idle(50);
        assertEquals("Lv.12", text(activity, R.id.tv_user_lv));
        assertEquals("12", text(activity, R.id.tv_mark_lv));
        // The text reads current over required experience, 3400 of 14400, and must agree with the
        // bar's max and progress checked next.
        assertEquals("3400/14400", text(activity, R.id.tv_progress));
        ExpPrgressView progress = activity.findViewById(R.id.expv_user_exp);
        assertEquals(14400, progress.getMax());
        assertEquals(3400, progress.getProgress());
        assertSame(FontManager.getBloggerSansFontLight(), ((TextView) activity.findViewById(R.id.tv_mark_lv)).getTypeface());
        assertSame(FontManager.getBloggerSansFont(), ((TextView) activity.findViewById(R.id.tv_progress)).getTypeface());
        // Neither font may be the platform default, so the assertSame checks above cannot pass
        // just because both sides are the default typeface.
        assertNotSame(Typeface.DEFAULT, FontManager.getBloggerSansFont());
        assertNotSame(Typeface.DEFAULT, FontManager.getBloggerSansFontLight());

        activity.findViewById(R.id.iv_up).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedOutItStaysAtLevelOneWithoutAsking() {
        LiveUserLevelActivity activity = open();
        // No login precedes this, so after idling every value is still the default: Lv.1, an empty
        // progress text and zero progress.
        idle(500);
        assertEquals("Lv.1", text(activity, R.id.tv_user_lv));
        assertEquals("", text(activity, R.id.tv_progress));
        assertEquals(0, ((ExpPrgressView) activity.findViewById(R.id.expv_user_exp)).getProgress());
    }
}
