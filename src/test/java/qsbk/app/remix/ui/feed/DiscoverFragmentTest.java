/*
 * Drives the discover tab of the main screen: lives ordered by location and a row of featured
 * videos. locationService and deviceAt set what the shadow LocationManager reports, and
 * openDiscover switches the home pager to tab 2. Each test then waits until the fragment has its
 * lives in mItems and its videos in mFeeds, with loading done. The tests cover the prompt shown
 * when location is off and its two buttons, ordering from a current reading or a saved place, a
 * live room's result removing an ended live, and where each featured cell leads.
 */
package qsbk.app.remix.ui.feed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import qsbk.app.core.location.LocationCenter;
import qsbk.app.core.location.LocationInfo;
import qsbk.app.core.location.LocationUtils;
import qsbk.app.core.provider.UserInfoProvider;
import qsbk.app.remix.AppController;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;

public class DiscoverFragmentTest extends HomeTestCase {

    private static void locationService(boolean on) {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Switches the overall setting and both the GPS and network providers together, so the app
        // sees one consistent state.
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** The device's last fix, as its provider reports it, with the place names in the extras. */
    private static void deviceAt(String provider, double lat, double lon, String province, String city) {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Stamped with the current time; the district is left empty.
        location.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putString("province", province);
        extras.putString("city", city);
        extras.putString("district", "");
        location.setExtras(extras);
        shadowOf(lm).setLastKnownLocation(provider, location);
    }

    private DiscoverFragment openDiscover(MainActivity main) {
        // Tapping the tab moves the home pager to the discover page, which is then fetched from
        // the same pager.
        tapPagerTab(home(main), 2);
        return homePage(main, 2);
    }

    /**
     * Lists stream ids in order so a whole live ordering is checked as one array.
     */
    private static String[] streams(java.util.List<Video> lives) {
        String[] ids = new String[lives.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = lives.get(i).stream_id;
        }
        return ids;
    }

    @Test
    public void withLocationOffItAsksAndWithoutItShowsFeaturedVideosAndTheMostWatchedLives() {
        locationService(false);
        MainActivity main = startMain();
        DiscoverFragment discover = openDiscover(main);
        // The prompt appears after the tab opens, so the test waits until it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findByText(dialog.getWindow().getDecorView(), main.getString(R.string.recommend_location_hint)));

        // Cancel closes the prompt, and loading goes on without a location.
        clickText(dialog.getWindow().getDecorView(), main.getString(R.string.setting_cancel));
        assertFalse(dialog.isShowing());
        waitFor(() -> discover.mItems.size() == 4 && discover.mFeeds.size() == 9 && !discover.isLoading);
        // Without a location the order differs from the ordering with the Hangzhou reading (s1006
        // first) and after settings (s1002 first).
        assertArrayEquals(new String[]{"s1003", "s1002", "s1006", "live_1004"}, streams(discover.mItems));
        // Five featured videos, then the covers of the four that come next.
        assertEquals(2005, discover.mFeeds.get(0).id);
        assertEquals(2113, discover.mFeeds.get(4).id);
        assertEquals(5, countReal(discover.mFeeds));
        // The filler cells are covers served from the test server's files path, and their ids are
        // not above zero.
        assertTrue(discover.mFeeds.get(8).thumbnail_url.startsWith(mServer.getUrl() + "/files/cover/"));

        RecyclerView list = list(discover);
        // Seven rows: featured title, featured videos, live title and the four lives.
        assertEquals(7, list.getAdapter().getItemCount());
        RecyclerView featured = (RecyclerView) row(list, 1).findViewById(R.id.recyclerview);
        assertEquals(9, featured.getAdapter().getItemCount());
        // rows made anew, the featured row too, still show the videos
        list.setAdapter(list.getAdapter());
        layout(main.getWindow().getDecorView());
        featured = (RecyclerView) row(list, 1).findViewById(R.id.recyclerview);
        assertEquals(9, featured.getAdapter().getItemCount());
    }

    @Test
    public void aLiveWithoutItsAuthorIsShown() {
        Activity activity = org.robolectric.Robolectric.setupActivity(Activity.class);
        qsbk.app.remix.ui.adapter.DiscoverAdapter adapter = new qsbk.app.remix.ui.adapter.DiscoverAdapter(activity,
                java.util.Collections.singletonList(Video.newInstance(1)), new java.util.ArrayList<>(), new LocationInfo());
        // Position 3 is the first live row, here a live built from an id alone with no author; the
        // test passes if binding does not throw.
        adapter.onBindViewHolder(adapter.onCreateViewHolder(new android.widget.FrameLayout(activity), adapter.getItemViewType(3)), 3);
    }

    private static int countReal(java.util.List<Video> videos) {
        int count = 0;
        for (Video video : videos) {
            // Only positive ids count, which separates the five real featured videos from the
            // covers.
            if (video.id > 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theSettingsButtonOpensTheLocationSettingsAndComingBackReloads() {
        locationService(false);
        MainActivity main = startMain();
        DiscoverFragment discover = openDiscover(main);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.setting_confirm));
        // Confirm starts the system location settings for a result, so the return can be
        // simulated.
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // Location was switched on there, and the device has a network fix.
        locationService(true);
        deviceAt(LocationManager.NETWORK_PROVIDER, 39.91, 116.40, "北京市", "北京市");
        // Coming back with RESULT_OK reloads, and with the Beijing reading s1002 now leads.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        waitFor(() -> discover.mItems.size() == 4 && !discover.isLoading);
        assertEquals("s1002", discover.mItems.get(0).stream_id);
    }

    @Test
    public void withAFixTheNearestLivesComeFirstAndTheFixIsKept() {
        locationService(true);
        deviceAt(LocationManager.NETWORK_PROVIDER, 30.27, 120.15, "浙江省", "杭州市");
        MainActivity main = startMain();
        DiscoverFragment discover = openDiscover(main);
        waitFor(() -> discover.mItems.size() == 4 && discover.mFeeds.size() == 9 && !discover.isLoading);
        // With the Hangzhou reading s1006 comes first, and no prompt is shown.
        assertArrayEquals(new String[]{"s1006", "s1003", "s1002", "live_1004"}, streams(discover.mItems));
        assertNull(ShadowDialog.getLatestDialog());

        LocationInfo center = LocationCenter.getInstance().getLocation();
        // The location center keeps code 161 and the city name taken from the extras.
        assertEquals(161, center.code);
        assertEquals("杭州市", center.city);
        LocationInfo saved = LocationUtils.getLastSavedLocation(true);
        // The reading is also saved locally, which is the saved place the next test builds by
        // hand.
        assertEquals(30.27, saved.latitude, 1e-6);
        assertEquals(120.15, saved.longitude, 1e-6);
    }

    @Test
    public void withoutAFixTheLastSavedPlaceIsUsed() {
        locationService(true);
        LocationInfo hangzhou = new LocationInfo();
        hangzhou.latitude = 30.27;
        hangzhou.longitude = 120.15;
        hangzhou.code = 161;
        // No provider has a last known location here, so only the saved place with the same
        // coordinates and code can put s1006 first.
        LocationUtils.saveLastLocationToLocal(hangzhou);
        MainActivity main = startMain();
        DiscoverFragment discover = openDiscover(main);
        waitFor(() -> discover.mItems.size() == 4 && !discover.isLoading);
        assertEquals("s1006", discover.mItems.get(0).stream_id);
    }

    @Test
    public void aLiveOpensItsRoomAndAnEndedOneLeavesTheList() {
        locationService(true);
        MainActivity main = startMain();
        DiscoverFragment discover = openDiscover(main);
        waitFor(() -> discover.mItems.size() == 4 && !discover.isLoading);
        layout(main.getWindow().getDecorView());
        // Rows: featured title, featured videos, live title, then the lives.
        row(list(discover), 4).performClick();
        ShadowActivity.IntentForResult room = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UserInfoProvider.LIVE_ROOM_ACTIVITY, room.intent.getComponent().getClassName());
        // The room is started for a result with request code 1009, the from tag and the clicked
        // live.
        assertEquals(1009, room.requestCode);
        assertEquals("discoverlist", room.intent.getStringExtra(UserInfoProvider.EXTRA_FROM));
        assertEquals("s1002", ((Video) room.intent.getSerializableExtra(UserInfoProvider.EXTRA_VIDEO)).stream_id);

        // A result with liveStatus 0 for s1002 removes that stream and leaves the other three in
        // order.
        shadowOf(main).receiveResult(room.intent, Activity.RESULT_OK,
                new Intent().putExtra("liveStreamId", "s1002").putExtra("liveStatus", 0));
        assertArrayEquals(new String[]{"s1003", "s1006", "live_1004"}, streams(discover.mItems));
    }

    @Test
    public void aFeaturedVideoOpensTheRecommendPagerAndACoverOpensAllVideos() {
        locationService(true);
        deviceAt(LocationManager.GPS_PROVIDER, 31.23, 121.47, "上海市", "上海市");
        MainActivity main = startMain();
        DiscoverFragment discover = openDiscover(main);
        waitFor(() -> discover.mFeeds.size() == 9 && !discover.isLoading);
        layout(main.getWindow().getDecorView());
        RecyclerView featured = (RecyclerView) row(list(discover), 1).findViewById(R.id.recyclerview);

        // Featured cell 1 opens the recommend pager at position 1 with the latitude as a string,
        // and only the five real videos are cached for it, not the covers.
        row(featured, 1).performClick();
        ShadowActivity.IntentForResult pager = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecommendDetailActivity.class.getName(), pager.intent.getComponent().getClassName());
        assertEquals(1, pager.intent.getIntExtra("position", -1));
        assertEquals("31.23", pager.intent.getStringExtra("lat"));
        assertEquals(5, AppController.getInstance().getTempCachedFeeds().size());

        idle(600);
        // Cell 6 is one of the covers after the five videos, and it opens the all-videos screen.
        row(featured, 6).performClick();
        assertEquals(AllVideoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
