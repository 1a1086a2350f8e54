/*
 * Drives the real-name notice screen under Robolectric. It starts the activity with a link extra
 * and a title extra, and checks that the web view loaded exactly that link. It then taps the agree
 * button and checks that the next started activity is the phone step.
 */
package qsbk.app.remix.ui.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.remix.AppTestCase;
import qsbk.app.remix.R;

public class AuthNoticeActivityTest extends AppTestCase {

    @Test
    public void noticePageLoadsAndAgreeingOpensThePhoneStep() {
        Intent intent = new Intent().putExtra("link", ApiUrls.AUTH_NOTICE).putExtra("title", "实名认证须知");
        AuthNoticeActivity activity = Robolectric.buildActivity(AuthNoticeActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        // The WebView shadow records the last URL passed to the view, so the check needs no page
        // to render.
        assertEquals(ApiUrls.AUTH_NOTICE, shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.tv_agree).performClick();
        assertEquals(AuthMobileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
