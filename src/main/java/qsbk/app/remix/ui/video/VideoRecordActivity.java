/*
 * Records camera video in segments against a music timeline held in mRecordedTime, keeping
 * mSegments (one end time each) and mSegmentPaths (one file each) paired. A record tap passes
 * onRecordClick's checks and an optional count-down, then startRecord, after which mTicker polls
 * every 50 ms until a tap, the timeline cap or onPause calls stopRecord. The music list can change
 * only before the first segment, and a song that is not local is fetched on a background thread,
 * with recording held back until it is cached. Next copies the segments into a new draft for the
 * publish screen.
 */
package qsbk.app.remix.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import qsbk.app.core.net.ApiUrls;
import qsbk.app.core.net.HttpClient;
import qsbk.app.core.net.RequestCallback;
import qsbk.app.core.net.response.ApiResponse;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.Logger;
import qsbk.app.core.utils.PreferenceUtils;
import qsbk.app.core.utils.ToastUtils;
import qsbk.app.remix.R;
import qsbk.app.remix.model.Draft;
import qsbk.app.remix.model.Music;
import qsbk.app.remix.model.MusicLib;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.model.VideoFilterData;
import qsbk.app.remix.model.VideoRecordData;
import qsbk.app.remix.ui.adapter.MusicAdapter;
import qsbk.app.remix.ui.music.MusicLibActivity;
import qsbk.app.remix.ui.music.MusicLibPagerActivity;
import qsbk.app.remix.ui.widget.BeatPositionProgressView;
import qsbk.app.remix.ui.widget.RecordProgressView;
import qsbk.app.remix.ui.widget.RemixProgressView;
import qsbk.app.remix.util.CameraFocusListener;
import qsbk.app.remix.util.DraftStorage;
import qsbk.app.remix.util.MediaPaths;
import qsbk.app.ye.videotools.camera.CameraHelper;

/**
 * The camera record screen: a video is recorded in segments (tap to start, tap to stop) to the
 * chosen music, between MIN_RECORD_TIME and MAX_RECORD_TIME on the music's timeline. A segment
 * recorded at speed s (pref "record_speed", 10 = normal) takes elapsed * 10 / s of the timeline.
 * The first tap on delete selects the last segment, the second deletes it. Next copies the segments
 * into the draft folder and opens VideoPublishActivity with them.
 */
public class VideoRecordActivity extends BaseActivity {
    private static final String TAG = VideoRecordActivity.class.getSimpleName();

    public static final long MIN_RECORD_TIME = 3 * 1000;
    /**
     * Timeline cap in ms. getCurrentProgress clamps to it, and mTicker stops the segment on
     * reaching it.
     */
    public static final long MAX_RECORD_TIME = 15 * 1000;
    public static final int SPEED_NORMAL = 10;
    /**
     * Speeds in tenths, where 5 is slow, 10 normal and 20 fast. nextSpeed cycles through them in
     * this order.
     */
    public static final int[] SPEEDS = {5, SPEED_NORMAL, 20};
    private static final int COUNTDOWN_SECONDS = 3;
    /**
     * Interval in ms between progress polls while recording.
     */
    private static final long TICK = 50;

    public static final int REQUEST_PUBLISH = 102;
    public static final int REQUEST_MUSIC_DETAIL = 10001;

    private SurfaceView mSurfaceView;
    private FrameLayout mFocusLayout;
    private RecordProgressView mRecordProgress;
    private BeatPositionProgressView mBeatProgress;
    private RemixProgressView mRemixProgress;
    private RecyclerView mMusicList;
    private TextView mSpeedText;
    private TextView mFilterText;
    private TextView mCountdownText;
    private TextView mCountdownSwitch;
    private View mDeleteView;
    private View mNextView;

    private CameraHelper mCamera;
    private GestureDetector mGestureDetector;

    private Music mMusic;
    private final List<Music> mMusics = new ArrayList<>();
    private MusicAdapter mMusicAdapter;

    /**
     * The end time of each kept segment, ascending. mRecordProgress receives this same list.
     */
    private final ArrayList<VideoRecordData> mSegments = new ArrayList<>();
    /**
     * A path is added when a segment starts, before it is known to be kept, and stopRecord removes
     * it again for a segment that added no time. So outside a recording it pairs one to one with
     * mSegments.
     */
    private final List<String> mSegmentPaths = new ArrayList<>();
    /**
     * Timeline position at the end of the last kept segment, in ms.
     */
    private long mRecordedTime;
    /**
     * uptimeMillis when the current segment started.
     */
    private long mSegmentStart;
    private boolean mRecording;
    private boolean mCountdownEnabled;
    /**
     * Seconds left in a pending count-down. While it is above zero, onRecordClick ignores further
     * taps.
     */
    private int mCountdown;
    private int mSpeed;
    private int mFilterIndex;
    private Thread mDownloadThread;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // A stop can land between posts, so a tick that was already queued ends the loop here.
            if (!mRecording) {
                return;
            }
            long progress = getCurrentProgress();
            setProgress(progress);
            // Reaching the cap ends the segment from here, so a recording nobody stops can't run
            // past 15 s of timeline.
            if (progress >= MAX_RECORD_TIME) {
                stopRecord();
                ToastUtils.Short(R.string.record_max_reached);
            } else {
                mHandler.postDelayed(this, TICK);
            }
        }
    };

    private final Runnable mCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows 3, 2 and 1 a second apart with a beep each, then starts recording on the
            // fourth run, about 3 s after the tap.
            if (mCountdown <= 0) {
                mCountdownText.setVisibility(View.GONE);
                startRecord();
                return;
            }
            mCountdownText.setVisibility(View.VISIBLE);
            mCountdownText.setText(String.valueOf(mCountdown));
            beep();
            mCountdown--;
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_record;
    }

    @Override
    protected boolean isNeedHideStatusBar() {
        return true;
    }

    @Override
    protected void initView() {
        mSurfaceView = $(R.id.surface_view);
        mFocusLayout = $(R.id.focus_layout);
        mRecordProgress = $(R.id.record_progress);
        mBeatProgress = $(R.id.beat_progress);
        mRemixProgress = $(R.id.remix_progress);
        mMusicList = $(R.id.music_list);
        mSpeedText = $(R.id.tv_speed);
        mFilterText = $(R.id.tv_filter);
        mCountdownText = $(R.id.tv_countdown);
        mCountdownSwitch = $(R.id.tv_countdown_switch);
        mDeleteView = $(R.id.tv_delete);
        mNextView = $(R.id.tv_next);

        mRecordProgress.setMaxRecordTime(MAX_RECORD_TIME);
        mRecordProgress.setVideoRecordDatas(mSegments);
        mBeatProgress.setMaxRecordTime(MAX_RECORD_TIME);
        mRemixProgress.setMaxVideoDuration(MAX_RECORD_TIME);

        mCamera = new CameraHelper();
        // Touches on the focus overlay go to the gesture detector, which passes them to
        // CameraFocusListener along with the camera and the overlay.
        mGestureDetector = new GestureDetector(this, new CameraFocusListener(this, mCamera, mFocusLayout));
        mFocusLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The preview starts once the surface has a size and stops when the surface is
                // destroyed.
                mCamera.startPreview(holder, width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mCamera.stopPreview();
            }
        });

        $(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        $(R.id.tv_switch_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera can't be switched while a segment records.
                if (!mRecording) {
                    mCamera.switchCamera();
                }
            }
        });
        mSpeedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing mSpeed during a segment would rescale that segment's whole elapsed time
                // in getCurrentProgress, so speed is locked while recording.
                if (!mRecording) {
                    nextSpeed();
                }
            }
        });
        mFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<VideoFilterData> filters = VideoFilterData.getFilters();
                // Cycles through the filters and wraps to 0. Only the name is shown here;
                // toPublish stores the chosen filter's id on each clip.
                mFilterIndex = (mFilterIndex + 1) % filters.size();
                mFilterText.setText(filters.get(mFilterIndex).name);
            }
        });
        mCountdownSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCountdownEnabled = !mCountdownEnabled;
                mCountdownSwitch.setSelected(mCountdownEnabled);
            }
        });
        $(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClick();
            }
        });
        mDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLastSegment();
            }
        });
        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toPublish();
            }
        });
        $(R.id.tv_music_lib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both library screens use REQUEST_CODE_CHOOSE_MUSIC, so onActivityResult treats
                // their picks the same way.
                startActivityForResult(new Intent(getActivity(), MusicLibActivity.class), MusicLibActivity.REQUEST_CODE_CHOOSE_MUSIC);
            }
        });
        $(R.id.tv_music_lib_pager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), MusicLibPagerActivity.class), MusicLibActivity.REQUEST_CODE_CHOOSE_MUSIC);
            }
        });
    }

    @Override
    protected void initData() {
        // The speed persists between sessions. showSpeed resets a stored value of 0 or below to
        // normal.
        mSpeed = PreferenceUtils.instance().getInt("record_speed", SPEED_NORMAL);
        showSpeed();
        mFilterText.setText(VideoFilterData.getFilters().get(0).name);

        // If the back camera doesn't open, onRecordClick's isOpened check refuses to record.
        if (!mCamera.open(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            ToastUtils.Short(R.string.record_no_camera);
        }

        // Item 0 is the "no music" entry. A music passed in becomes item 1 and is selected.
        Music empty = new Music();
        empty.name = getString(R.string.record_no_music);
        mMusics.add(empty);
        Music music = (Music) getIntent().getSerializableExtra("music");
        if (music != null) {
            mMusics.add(music);
        }
        mMusicAdapter = new MusicAdapter(this, mMusics);
        mMusicAdapter.setSelectedItem(music != null ? 1 : 0);
        mMusicList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mMusicList.setAdapter(mMusicAdapter);
        chooseMusic(music != null ? music : empty);
        // Songs are appended once the requests return.
        loadMusics();
    }

    /**
     * The songs of the picker after "no music" and the music the screen was opened with: those of the
     * first music library.
     */
    private void loadMusics() {
        HttpClient.getInstance().get(ApiUrls.MUSIC_LIB, new RequestCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                List<MusicLib> libs = response.getListResponse("lib_list", new TypeToken<List<MusicLib>>() {
                });
                if (libs != null && !libs.isEmpty() && !isFinishing()) {
                    // Only the first library's songs are used, and the follow-up request is
                    // skipped once the screen is finishing.
                    loadSongs(libs.get(0).id);
                }
            }
        }, "record_music_lib", true);
    }

    private void loadSongs(final String libId) {
        HttpClient.getInstance().get(ApiUrls.SONG_LIST, new RequestCallback() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("lib_id", libId);
                // Only the first page of songs is asked for.
                params.put("page", "1");
                return params;
            }

            @Override
            public void onSuccess(ApiResponse response) {
                List<Music> songs = response.getListResponse("songs", new TypeToken<List<Music>>() {
                });
                if (songs == null || isFinishing()) {
                    return;
                }
                for (Music song : songs) {
                    // Skips the song already chosen so it isn't listed twice. For example, opened
                    // with song X, a response [X, Y] adds only Y.
                    if (mMusic == null || !TextUtils.equals(song.id, mMusic.id)) {
                        mMusics.add(song);
                    }
                }
                mMusicAdapter.notifyDataSetChanged();
            }
        }, "record_music_list", true);
    }

    public Music getMusic() {
        return mMusic;
    }

    /**
     * Records to the given music from now on. Its song is fetched into the local music folder
     * unless it is already there. The music can't change once a segment is recorded.
     */
    public void chooseMusic(final Music music) {
        if (music == null) {
            return;
        }
        // Once a segment exists, only a music with the same id is accepted. Any other choice is
        // ignored, so a video keeps one soundtrack.
        if (!mSegments.isEmpty() && (mMusic == null || !TextUtils.equals(music.id, mMusic.id))) {
            return;
        }
        mMusic = music;
        showBeats();
        // No download is needed for "no music", a draft's music, or a song already in the local
        // music folder. These are marked cached at once.
        if (music.isEmptyMusic() || music.hasDraft() || MediaPaths.isLocalMusicExist(music.song_url)) {
            music.setCacheCompleted(true);
            mMusicAdapter.notifyMusicCacheCompleted();
            return;
        }
        downloadMusic(music);
    }

    private void showBeats() {
        // The beat bar replaces the record bar only when the "beat_progress" pref is on and the
        // music has beat positions.
        boolean beat = PreferenceUtils.instance().getBoolean("beat_progress", false)
                && mMusic != null && mMusic.beats != null && mMusic.beats.length > 0;
        if (beat) {
            mBeatProgress.setBeatPositions(mMusic.beats);
        }
        mBeatProgress.setVisibility(beat ? View.VISIBLE : View.GONE);
        mRecordProgress.setVisibility(beat ? View.GONE : View.VISIBLE);
    }

    private void downloadMusic(final Music music) {
        final String url = music.song_url;
        final File target = MediaPaths.getLocalMusicFile(url);
        // The download runs off the main thread, and every UI change goes back through mHandler.
        mDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = download(url, target, music);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cache flag is set on the music even when the screen is finishing.
                        // Only the UI work is skipped then.
                        music.setCacheCompleted(ok);
                        if (isFinishing()) {
                            return;
                        }
                        if (ok) {
                            mMusicAdapter.setProgress(100);
                            mMusicAdapter.notifyMusicCacheCompleted();
                        } else {
                            ToastUtils.Short(R.string.record_music_failed);
                        }
                    }
                });
            }
        }, "record-music");
        mDownloadThread.start();
    }

    private boolean download(String url, File target, final Music music) {
        // Bytes go to a ".tmp" file beside the target, and the target name appears only after a
        // complete download has been renamed into place.
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            target.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength returns -1 when the length is unknown, and then no progress is
            // posted.
            long total = conn.getContentLength();
            long read = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    read += n;
                    if (total > 0) {
                        // Percent from the bytes read. For example, 300000 of 1200000 gives 25.
                        // The long arithmetic keeps read * 100 from overflowing.
                        final int progress = (int) (read * 100 / total);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Progress for a music the user has since moved away from is
                                // dropped.
                                if (music == mMusic) {
                                    mMusicAdapter.setProgress(progress);
                                }
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A failed rename returns false, so the music isn't marked cached.
            return temp.renameTo(target);
        } catch (IOException e) {
            Logger.e(TAG, "music download failed: " + e.getMessage());
            // On an I/O error the partial temp file is removed.
            temp.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private boolean isMusicReady() {
        return mMusic != null && (mMusic.isEmptyMusic() || mMusic.isCacheCompleted());
    }

    private void onRecordClick() {
        if (mRecording) {
            stopRecord();
            return;
        }
        // A count-down in progress swallows further taps. A tap during recording stops it instead,
        // which is handled above.
        if (mCountdown > 0) {
            return;
        }
        // Refuses when the timeline is full, the song isn't cached yet, or the camera isn't open,
        // in that order, each with its own toast.
        if (mRecordedTime >= MAX_RECORD_TIME) {
            ToastUtils.Short(R.string.record_max_reached);
            return;
        }
        if (!isMusicReady()) {
            ToastUtils.Short(R.string.record_music_loading);
            return;
        }
        if (!mCamera.isOpened()) {
            ToastUtils.Short(R.string.record_no_camera);
            return;
        }
        if (mCountdownEnabled) {
            mCountdown = COUNTDOWN_SECONDS;
            mHandler.post(mCountdownRunnable);
        } else {
            startRecord();
        }
    }

    private void beep() {
        try {
            // Volume 80 on ToneGenerator's 0–100 scale, for a 150 ms beep.
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (RuntimeException e) {
            // no tone on this device: the count-down still shows
        }
    }

    private void startRecord() {
        // The name carries the segment index and the start time, so a segment recorded again after
        // a delete gets a new file.
        String path = DraftStorage.getPieceWiseRecordOutPathRoot() + File.separator
                + "piece_" + mSegments.size() + "_" + System.currentTimeMillis() + ".mp4";
        if (!mCamera.startRecording(path)) {
            ToastUtils.Short(R.string.record_no_camera);
            return;
        }
        // The path is kept only after the camera has started, so a failed start leaves the lists
        // still paired.
        mSegmentPaths.add(path);
        // uptimeMillis doesn't jump when the wall clock is changed, so elapsed time stays
        // monotonic.
        mSegmentStart = SystemClock.uptimeMillis();
        mRecording = true;
        mRecordProgress.setLastSegmentSelected(false);
        updateActions();
        mHandler.postDelayed(mTicker, TICK);
    }

    private long getCurrentProgress() {
        long elapsed = SystemClock.uptimeMillis() - mSegmentStart;
        // Elapsed time is scaled by 10 / speed and clamped to 15000. At speed 20, 2000 ms recorded
        // adds 1000 ms to the timeline; at speed 5 it adds 4000.
        return Math.min(MAX_RECORD_TIME, mRecordedTime + elapsed * SPEED_NORMAL / mSpeed);
    }

    private void stopRecord() {
        if (!mRecording) {
            return;
        }
        long progress = getCurrentProgress();
        mRecording = false;
        mHandler.removeCallbacks(mTicker);
        mCamera.stopRecording();
        // A segment that added no time is thrown away with its file. For example, at speed 20 an
        // elapsed time of 1 ms gives 1 * 10 / 20 = 0.
        if (progress <= mRecordedTime) {
            new File(mSegmentPaths.remove(mSegmentPaths.size() - 1)).delete();
        } else {
            VideoRecordData data = new VideoRecordData();
            data.endTime = progress;
            mSegments.add(data);
            mRecordedTime = progress;
        }
        mRecordProgress.setVideoRecordDatas(mSegments);
        // The bars return to mRecordedTime, the clamped end just stored, or the previous end when
        // the segment was discarded.
        setProgress(mRecordedTime);
        updateSegmentInfos();
        updateActions();
    }

    private void setProgress(long progress) {
        mRecordProgress.setProgress(progress);
        mBeatProgress.setProgress(progress);
        mRemixProgress.setProgress(progress);
    }

    private void updateSegmentInfos() {
        // Two entries per segment: a colour index cycling through
        // RemixProgressView.mSegmentColors, then the end time in ms. For example, ends at 4000 and
        // 9000 with three colours give [0, 4000, 1, 9000].
        int[] infos = new int[mSegments.size() * 2];
        for (int i = 0; i < mSegments.size(); i++) {
            infos[i * 2] = i % RemixProgressView.mSegmentColors.length;
            infos[i * 2 + 1] = (int) mSegments.get(i).endTime;
        }
        mRemixProgress.setSegmentInfos(infos);
    }

    /**
     * First tap selects the last segment, the second deletes it.
     */
    private void deleteLastSegment() {
        if (mRecording || mSegments.isEmpty()) {
            return;
        }
        // The first tap only marks the last segment. startRecord clears the mark, so a new segment
        // resets this two-step delete.
        if (!mRecordProgress.isLastSegmentSelected()) {
            mRecordProgress.setLastSegmentSelected(true);
            mRecordProgress.invalidate();
            return;
        }
        mSegments.remove(mSegments.size() - 1);
        new File(mSegmentPaths.remove(mSegmentPaths.size() - 1)).delete();
        // The timeline falls back to the previous segment's end, or to 0 when no segments remain.
        mRecordedTime = mSegments.isEmpty() ? 0 : mSegments.get(mSegments.size() - 1).endTime;
        mRecordProgress.setLastSegmentSelected(false);
        mRecordProgress.setVideoRecordDatas(mSegments);
        setProgress(mRecordedTime);
        updateSegmentInfos();
        updateActions();
    }

    private void updateActions() {
        boolean has = !mSegments.isEmpty() && !mRecording;
        mDeleteView.setVisibility(has ? View.VISIBLE : View.INVISIBLE);
        mNextView.setVisibility(has ? View.VISIBLE : View.INVISIBLE);
        // The music list and library entries show only before the first segment, matching
        // chooseMusic's refusal to change music afterwards.
        mMusicList.setVisibility(mSegments.isEmpty() && !mRecording ? View.VISIBLE : View.GONE);
        $(R.id.ll_music_lib).setVisibility(mMusicList.getVisibility());
    }

    private void nextSpeed() {
        int index = 0;
        // Takes the speed after the current one, wrapping: 5 → 10 → 20 → 5. A stored value not in
        // SPEEDS leaves index 0, so the next speed is 5.
        for (int i = 0; i < SPEEDS.length; i++) {
            if (SPEEDS[i] == mSpeed) {
                index = i + 1;
            }
        }
        mSpeed = SPEEDS[index % SPEEDS.length];
        PreferenceUtils.instance().putInt("record_speed", mSpeed);
        showSpeed();
    }

    private void showSpeed() {
        if (mSpeed <= 0) {
            mSpeed = SPEED_NORMAL;
        }
        mSpeedText.setText(mSpeed < SPEED_NORMAL ? R.string.record_speed_slow
                : mSpeed > SPEED_NORMAL ? R.string.record_speed_fast : R.string.record_speed_normal);
    }

    /**
     * The segments become the clips of a new draft (copied into the draft folder, so the recording
     * can go on if the user comes back) and go to the publish screen.
     */
    private void toPublish() {
        if (mRecording || mSegments.isEmpty()) {
            return;
        }
        // The minimum length is judged by the record progress view.
        if (!mRecordProgress.isMeetMinLength()) {
            ToastUtils.Short(R.string.record_too_short);
            return;
        }
        // The current time in ms becomes the draft id. Every clip carries it, and DraftActivity
        // groups clips by this id.
        long draftId = System.currentTimeMillis();
        String filter = VideoFilterData.getFilters().get(mFilterIndex).id;
        ArrayList<Video> clips = new ArrayList<>();
        for (int i = 0; i < mSegmentPaths.size(); i++) {
            // Copies are named <draftId>_<index>.mp4 so the clips keep recording order. The
            // original segments stay, so recording can go on after coming back.
            String path = DraftStorage.getDraftVideoRoot() + File.separator + draftId + "_" + i + ".mp4";
            if (!copy(new File(mSegmentPaths.get(i)), new File(path))) {
                ToastUtils.Short(R.string.record_save_failed);
                // A failed copy stops the hand-off before the publish screen opens.
                return;
            }
            Video clip = Video.newInstance(draftId);
            clip.draft = new Draft();
            clip.draft.path = path;
            clip.draft.filter = filter;
            // The "no music" choice leaves song_data unset.
            if (mMusic != null && !mMusic.isEmptyMusic()) {
                clip.song_data = mMusic;
            }
            clips.add(clip);
        }
        Intent intent = new Intent(this, VideoPublishActivity.class);
        intent.putExtra(VideoPublishActivity.EXTRA_VIDEOS, clips);
        startActivityForResult(intent, REQUEST_PUBLISH);
    }

    private static boolean copy(File from, File to) {
        to.getParentFile().mkdirs();
        try {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e) {
            Logger.e(TAG, "copy failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are acted on.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PUBLISH) {
            // The publish screen returns RESULT_OK both on publish and on save, and either way the
            // record files are removed and this screen closes.
            DraftStorage.deleteRecordFiles();
            finish();
        } else if ((requestCode == REQUEST_MUSIC_DETAIL || requestCode == MusicLibActivity.REQUEST_CODE_CHOOSE_MUSIC) && data != null) {
            Music music = (Music) data.getSerializableExtra("music");
            // A picked music is inserted after "no music" and selected, but only before any
            // segment exists.
            if (music != null && mSegments.isEmpty()) {
                mMusics.add(1, music);
                mMusicAdapter.setSelectedItem(1);
                mMusicAdapter.notifyDataSetChanged();
                chooseMusic(music);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the running segment and cancels a pending count-down, so nothing
        // starts recording while the screen is away.
        if (mRecording) {
            stopRecord();
        }
        if (mCountdown > 0) {
            mHandler.removeCallbacks(mCountdownRunnable);
            mCountdown = 0;
            mCountdownText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Pending posts are removed before the camera is released, so neither runnable can touch
        // it afterwards.
        mHandler.removeCallbacks(mTicker);
        mHandler.removeCallbacks(mCountdownRunnable);
        mCamera.release();
        super.onDestroy();
    }
}
