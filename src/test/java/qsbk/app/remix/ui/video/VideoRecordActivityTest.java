/*
 * Robolectric tests that drive VideoRecordActivity: recording timed segments through Robolectric's
 * camera shadow, the minimum and maximum length, deleting segments, speed, countdown,
 * tap-to-focus, and the music picker and libraries. The main test follows a recording through the
 * publish screen and drafts to the upload and the server's copy. Every preview frame handed over
 * in record() is also appended to mFrames. The uploaded video is then compared byte for byte with
 * all frames in order, so frames from every segment recorded in a test count. Each test starts
 * from two cameras and with the saved speed and beat progress removed.
 */
package qsbk.app.remix.ui.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.ui.MainActivity;
import qsbk.app.remix.ui.music.MusicLibActivity;
import qsbk.app.remix.ui.music.MusicLibPagerActivity;
import qsbk.app.remix.ui.user.DraftTestCase;
import qsbk.app.remix.ui.widget.RecordProgressView;
import qsbk.app.remix.util.DraftStorage;
import qsbk.app.remix.util.MediaPaths;

public class VideoRecordActivityTest extends DraftTestCase {
    /**
     * Holds every frame the tests hand to the camera, in order. One instance per test, since JUnit
     * creates the class anew for each.
     */
    private final ByteArrayOutputStream mFrames = new ByteArrayOutputStream();

    @Before
    public void addCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back camera at index 0 and a front one at 1, so the activity finds both when
        // it opens a camera.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // The chosen speed is kept in preferences across openings, as the speed test shows.
        // Without this removal, one test's speed would scale another test's recorded time.
        PreferenceUtils.instance().remove("record_speed");
        PreferenceUtils.instance().remove("beat_progress");
    }

    private Music music(String id) {
        Music music = new Music();
        music.id = id;
        music.name = "song " + id;
        // The song URL points at the test server's port. The id picks the file, and an id with no
        // file there leaves the song unloadable.
        music.song_url = "http://127.0.0.1:" + mServer.getPort() + "/files/music/" + id + ".wav";
        return music;
    }

    private VideoRecordActivity open(Music music) {
        Intent intent = new Intent();
        intent.setClassName("qsbk.app.remix", VideoRecordActivity.class.getName());
        if (music != null) {
            intent.putExtra("music", music);
        }
        VideoRecordActivity record = Robolectric.buildActivity(VideoRecordActivity.class, intent).setup().get();
        // the picker's song list has come (its request would otherwise end in the middle of a test)
        waitFor(() -> ((RecyclerView) record.findViewById(R.id.music_list)).getAdapter().getItemCount() > 2);
        return record;
    }

    /** Records one segment of the given real time, the camera handing over one preview frame. */
    private void record(Activity activity, long millis) {
        activity.findViewById(R.id.btn_record).performClick();
        byte[] frame = ("frame " + mFrames.size()).getBytes();
        mFrames.write(frame, 0, frame.length);
        // Reaches the Camera through the activity's mCamera field and that object's own mCamera
        // field. A rename of either field breaks this reflection.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCamera");
        shadowOf(camera).invokePreviewCallback(frame);
        idle(millis);
        activity.findViewById(R.id.btn_record).performClick();
    }

    /** Recorded time, give or take the frame time (15 ms) the host's looper adds on a tap. */
    private static void assertRecorded(long expected, Activity activity) {
        long actual = progress(activity).getProgress();
        // Each of the two taps may add up to one 15 ms frame, so up to 30 ms either way is
        // allowed. For example, 2000 expected accepts 1970 to 2030.
        assertTrue("recorded " + actual + ", expected " + expected, Math.abs(actual - expected) <= 30);
    }

    private static RecordProgressView progress(Activity activity) {
        return activity.findViewById(R.id.record_progress);
    }

    private static RecyclerView musicList(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.music_list);
        // Measures and lays out the list at a fixed 1080 by 300 so it creates its child views.
        // getChildAt(0) would be null without a layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        return list;
    }

    @Test
    public void recordingToAChosenSongAndPublishingIt() throws Exception {
        login();
        Music song = music("3002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_record).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoRecordActivity.class.getName(), started.getComponent().getClassName());

        VideoRecordActivity record = open(song);
        // the picker: "no music", the song it was opened with, then the other songs of the first page
        // (10 songs, this one among them) of the first library
        assertEquals(11, musicList(record).getAdapter().getItemCount());
        File local = MediaPaths.getLocalMusicFile(song.song_url);
        waitFor(() -> record.getMusic().isCacheCompleted());
        assertTrue(local.length() > 0);
        assertEquals(song.id, record.getMusic().id);

        // 2000 ms is below the 3000 ms minimum, so the next tap only shows the too-short toast and
        // starts nothing. After 1500 more the total of 3500 passes.
        record(record, 2000);
        assertRecorded(2000, record);
        record.findViewById(R.id.tv_next).performClick();
        assertEquals(record.getString(R.string.record_too_short), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(record).getNextStartedActivity());

        record(record, 1500);
        assertRecorded(3500, record);
        record.findViewById(R.id.tv_next).performClick();
        ShadowActivity.IntentForResult publish = shadowOf(record).getNextStartedActivityForResult();
        assertEquals(VideoPublishActivity.class.getName(), publish.intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<Video> clips = (ArrayList<Video>) publish.intent.getSerializableExtra(VideoPublishActivity.EXTRA_VIDEOS);
        // Two segments give two clips that share one draft id. Each clip file lies under the draft
        // root and carries the chosen song.
        assertEquals(2, clips.size());
        assertEquals(clips.get(0).id, clips.get(1).id);
        for (Video clip : clips) {
            assertTrue(clip.draft.path.startsWith(DraftStorage.getDraftVideoRoot()));
            assertTrue(new File(clip.draft.path).exists());
            assertEquals(song.id, clip.song_data.id);
        }

        VideoPublishActivity screen = Robolectric.buildActivity(VideoPublishActivity.class, publish.intent).setup().get();
        ((TextView) screen.findViewById(R.id.et_content)).setText("第一次拍");
        screen.findViewById(R.id.btn_publish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<Video> drafts = cachedDrafts();
        assertEquals(2, drafts.size());
        assertEquals("第一次拍", drafts.get(0).content);

        // Returning RESULT_OK from the publish screen finishes the recorder and clears the piece
        // directory. The clip files kept under the draft root must survive that.
        shadowOf(record).receiveResult(publish.intent, Activity.RESULT_OK, null);
        assertTrue(record.isFinishing());
        // Passes when the piece directory is gone or empty.
        assertFalse("the pieces are cleared", new File(DraftStorage.getPieceWiseRecordOutPathRoot()).exists()
                && new File(DraftStorage.getPieceWiseRecordOutPathRoot()).list().length > 0);
        assertTrue("the draft keeps its clips", new File(clips.get(1).draft.path).exists());

        // The upload must empty the draft cache. The newest server video then holds the typed
        // content and the bytes of every frame recorded in this test.
        runUploadService();
        waitFor(() -> queueIdle() && cachedDrafts().isEmpty());
        assertEquals("第一次拍", first(myVideos()).getString("content"));
        assertArrayEquals(mFrames.toByteArray(), fetch(first(myVideos()).getString("video_url")));
    }

    @Test
    public void aSongFoundInTheMusicLibrariesIsRecordedTo() {
        VideoRecordActivity record = open(null);
        record.findViewById(R.id.tv_music_lib).performClick();
        ShadowActivity.IntentForResult lib = shadowOf(record).getNextStartedActivityForResult();
        assertEquals(MusicLibActivity.class.getName(), lib.intent.getComponent().getClassName());
        assertEquals(MusicLibActivity.REQUEST_CODE_CHOOSE_MUSIC, lib.requestCode);

        record.findViewById(R.id.tv_music_lib_pager).performClick();
        ShadowActivity.IntentForResult tabs = shadowOf(record).getNextStartedActivityForResult();
        MusicLibPagerActivity pager = Robolectric.buildActivity(MusicLibPagerActivity.class, tabs.intent).setup().get();
        pager.findViewById(R.id.iv_search).performClick();
        ShadowActivity.IntentForResult search = shadowOf(pager).getNextStartedActivityForResult();
        // The search result flows back in two hops: search to the library pager, then the pager's
        // result intent to the recorder, which takes song 3005 and caches it.
        shadowOf(pager).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("music", music("3005")));
        shadowOf(record).receiveResult(tabs.intent, Activity.RESULT_OK, shadowOf(pager).getResultIntent());
        assertEquals("3005", record.getMusic().id);
        waitFor(() -> record.getMusic().isCacheCompleted());
    }

    @Test
    public void recordingStopsAtTheLongestLength() {
        VideoRecordActivity record = open(null);
        record.findViewById(R.id.btn_record).performClick();
        // Idles 2000 ms past the maximum, yet the progress stops at MAX_RECORD_TIME with the
        // max-reached toast. A further record tap adds no time and repeats the toast.
        idle(VideoRecordActivity.MAX_RECORD_TIME + 2000);
        assertRecorded(VideoRecordActivity.MAX_RECORD_TIME, record);
        assertEquals(record.getString(R.string.record_max_reached), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, record.findViewById(R.id.tv_next).getVisibility());
        record.findViewById(R.id.btn_record).performClick();
        assertRecorded(VideoRecordActivity.MAX_RECORD_TIME, record);
        assertEquals(record.getString(R.string.record_max_reached), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteSelectsTheLastSegmentThenRemovesIt() {
        VideoRecordActivity record = open(null);
        record(record, 2000);
        record(record, 1000);
        File[] pieces = new File(DraftStorage.getPieceWiseRecordOutPathRoot()).listFiles();
        assertEquals(2, pieces.length);

        // The first delete tap only selects the last segment and keeps 3000. The second removes
        // it, leaving 2000 and one piece file. Two more taps select and remove the first segment,
        // bringing back 0, a hidden next button and the music list.
        record.findViewById(R.id.tv_delete).performClick();
        assertTrue(progress(record).isLastSegmentSelected());
        assertRecorded(3000, record);
        record.findViewById(R.id.tv_delete).performClick();
        assertFalse(progress(record).isLastSegmentSelected());
        assertRecorded(2000, record);
        assertEquals(1, new File(DraftStorage.getPieceWiseRecordOutPathRoot()).listFiles().length);

        record.findViewById(R.id.tv_delete).performClick();
        record.findViewById(R.id.tv_delete).performClick();
        assertRecorded(0, record);
        assertEquals(View.INVISIBLE, record.findViewById(R.id.tv_next).getVisibility());
        assertEquals(View.VISIBLE, record.findViewById(R.id.music_list).getVisibility());
    }

    @Test
    public void theSpeedScalesTheRecordedTimeAndIsKept() {
        VideoRecordActivity record = open(null);
        TextView speed = record.findViewById(R.id.tv_speed);
        assertEquals(record.getString(R.string.record_speed_normal), speed.getText().toString());
        // One tap switches to fast and stores 20 under "record_speed". 4000 ms of real time then
        // counts as 2000. Slow works the other way: 1000 ms counts as 2000, making 4000 in total.
        speed.performClick();
        assertEquals(record.getString(R.string.record_speed_fast), speed.getText().toString());
        assertEquals(20, PreferenceUtils.instance().getInt("record_speed", 0));
        record(record, 4000);
        assertRecorded(2000, record);

        speed.performClick();
        assertEquals(record.getString(R.string.record_speed_slow), speed.getText().toString());
        record(record, 1000);
        assertRecorded(4000, record);

        // A fresh activity shows slow, because the speed is read back from preferences.
        VideoRecordActivity again = open(null);
        assertEquals(record.getString(R.string.record_speed_slow),
                ((TextView) again.findViewById(R.id.tv_speed)).getText().toString());
    }

    @Test
    public void theCountDownRunsBeforeRecording() {
        VideoRecordActivity record = open(null);
        record.findViewById(R.id.tv_countdown_switch).performClick();
        // With the countdown on, the record tap shows 3, 2, 1 a second apart and records nothing
        // meanwhile. After "1", 1050 ms more hides the countdown and recording has begun. Another
        // 1000 ms and the stop tap give about 1050 recorded.
        record.findViewById(R.id.btn_record).performClick();
        idle(0);
        TextView countdown = record.findViewById(R.id.tv_countdown);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("3", countdown.getText().toString());
        idle(1000);
        assertEquals("2", countdown.getText().toString());
        idle(1000);
        assertEquals("1", countdown.getText().toString());
        assertRecorded(0, record);
        idle(1050);
        assertEquals(View.GONE, countdown.getVisibility());
        idle(1000);
        record.findViewById(R.id.btn_record).performClick();
        assertRecorded(1050, record);
    }

    @Test
    public void tappingThePreviewFocusesThereWithARing() {
        VideoRecordActivity record = open(null);
        FrameLayout focus = record.findViewById(R.id.focus_layout);
        final int[] added = new int[1];
        focus.setOnHierarchyChangeListener(new android.view.ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                added[0]++;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        long now = SystemClock.uptimeMillis();
        // A tap at (100, 200) must add two views, an inner and an outer ring, which are removed
        // within 3000 ms.
        focus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        focus.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        idle(400);
        assertEquals("inner and outer ring", 2, added[0]);
        idle(3000);
        assertEquals("the rings go when their animation ends", 0, focus.getChildCount());
    }

    @Test
    public void aSongStillDownloadingCantBeRecordedTo() {
        // Song 3999 cannot be loaded, so a record tap only shows the loading toast and records
        // nothing.
        Music missing = music("3999");
        VideoRecordActivity record = open(missing);
        waitFor(() -> record.getString(R.string.record_music_failed).equals(ShadowToast.getTextOfLatestToast()));
        record.findViewById(R.id.btn_record).performClick();
        assertEquals(record.getString(R.string.record_music_loading), ShadowToast.getTextOfLatestToast());
        assertRecorded(0, record);

        // choosing "no music" in the picker records at once
        RecyclerView list = musicList(record);
        // 12 = "no music" + the unloadable song + all 10 songs of the library page, since 3999 is
        // not among them. Child 0 is "no music", and choosing it makes recording work at once.
        assertEquals(12, list.getAdapter().getItemCount());
        musicList(record).getChildAt(0).performClick();
        assertTrue(record.getMusic().isEmptyMusic());
        record(record, 1000);
        assertRecorded(1000, record);
    }

    @Test
    public void theMinimumLengthIsMetByWhatIsRecorded() {
        VideoRecordActivity record = open(null);
        RecordProgressView view = progress(record);
        // The minimum is 3000 ms, inclusive: 2999 fails and 3000 passes.
        assertFalse(view.isMeetMinLength());
        view.setProgress(2999);
        assertFalse(view.isMeetMinLength());
        view.setProgress(3000);
        assertTrue(view.isMeetMinLength());
    }
}
