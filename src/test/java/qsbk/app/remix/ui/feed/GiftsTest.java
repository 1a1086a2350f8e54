package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.live.animation.BaseGiftAnimation;
import qsbk.app.live.model.GiftContent;
import qsbk.app.live.model.GiftInfo;
import qsbk.app.live.model.GiftItem;
import qsbk.app.live.model.LiveUser;
import qsbk.app.live.widget.LargeGiftLayout;
import qsbk.app.remix.AppController;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.util.AccountManager;

/**
 * Gifts on the video page: the gift box, sending, paying and the large gift animations.
 */
public class GiftsTest extends VideoTestCase {

    private FeedFragment openOn(long id) throws Exception {
        Video video = AppController.fromJson(video(id, AccountManager.getInstance().getToken()).toString(), Video.class);
        AppController.getInstance().setTempCachedFeeds(Collections.singletonList(video));
        AppController.getInstance().getParamsMap().put("newest", id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewestDetailActivity.class)
                .putExtra("url", ApiUrls.NEWEST).putExtra("position", 0).putExtra("page", 2);
        BaseVideoFragment pager = pager(open(NewestDetailActivity.class, intent));
        FeedFragment page = NewestDetailActivityTest.shownPage(pager);
        waitFor(() -> !pager.mLoading);
        return page;
    }

    private static GiftInfo gift(long id, String name) {
        GiftInfo info = new GiftInfo();
        info.m = new GiftContent();
        info.m.m = "送了一个$";
        info.m.u = new LiveUser();
        info.m.u.n = "小鹿同学";
        info.m.g = new GiftItem();
        info.m.g.i = id;
        info.m.g.n = name;
        return info;
    }

    /** The texts the stage's user info shows, when it shows. */
    private static String userInfo(LargeGiftLayout stage) {
        if (stage.mUserInfoLayout.getVisibility() != View.VISIBLE) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        collect(stage.mUserInfoLayout, sb);
        return sb.toString().trim();
    }

    private static int pictures(ViewGroup stage) {
        int count = 0;
        for (int i = 0; i < stage.getChildCount(); i++) {
            count += stage.getChildAt(i) instanceof ImageView ? 1 : 0;
        }
        return count;
    }

    /** Lets the given time pass, frame by frame. */
    private static void play(long millis) {
        for (long t = 0; t < millis; t += 16) {
            idle(16);
        }
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    @Test
    public void largeGiftsPlayInTurnSkippingOneWithoutPictureUntilReleased() throws Exception {
        // frames come with the clock only, so an animation takes its time
        ShadowChoreographer.setPaused(true);
        LargeGiftLayout stage = openOn(2002).mLargeGiftAnimLayout;
        stage.addAnimation(new BaseGiftAnimation() {
            @Override
            public long getGiftId() {
                return 99;
            }

            @Override
            protected void onLoadAnim(GiftInfo info) {
                if (termAnimIfBitmapInvalid(info, getGiftBitmap(0))) {
                    return;
                }
                fail("played without its picture");
            }

            @Override
            protected void setUserInfoPosition(View userInfoLayout) {
                userInfoLayout.setVisibility(View.VISIBLE);
            }
        });
        stage.addGift(gift(99, "坏礼物"));
        stage.addGift(gift(15, "飞机"));
        stage.addGift(gift(14, "气球"));
        stage.addGift(gift(43, "圣诞礼盒"));
        play(100);
        assertEquals("小鹿同学 送了一个飞机", userInfo(stage));
        assertEquals(1, pictures(stage));
        play(6800);
        assertEquals("小鹿同学 送了一个飞机", userInfo(stage));
        play(300);
        assertEquals("小鹿同学 送了一个气球", userInfo(stage));
        play(7000);
        // the Christmas box shows its sender only once it has burst
        assertNull(userInfo(stage));
        play(1300);
        assertEquals("小鹿同学 送了一个圣诞礼盒", userInfo(stage));
        stage.releaseResource();
        assertNull(userInfo(stage));
        assertEquals(0, pictures(stage));
        play(8000);
        assertNull(userInfo(stage));
    }
}
