/*
 * Builds a cover bitmap for a draft made of one or more videos. It renders a frame at the first
 * video's coverTime through ThumbNail, with the video's filter applied. processBitmap receives the
 * draft's video list and passes it to getDraftCover. That method uses a multi-clip thumbnail when
 * the first video carries beat data, and otherwise the first video's file alone. Any exception or
 * out-of-memory error yields null, and the ThumbNail is released in every case.
 */
package qsbk.app.remix.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

import qsbk.app.core.utils.Logger;
import qsbk.app.remix.model.Video;
import qsbk.app.remix.model.VideoFilterData;
import qsbk.app.ye.videotools.filter.FrameRenderer;
import qsbk.app.ye.videotools.utils.ThumbNail;

/**
 * 草稿封面加载器
 *
 */

public class DraftCoverWorker extends BitmapImageWorker {

    private static final String TAG = DraftCoverWorker.class.getSimpleName();

    private Context mContext;
    /**
     * Thumbnails are requested at half this width on both sides; for example, 360 gives 180 by
     * 180.
     */
    private int mItemWidth;

    public DraftCoverWorker(Context context, int imageCacheSize, int itemWidth) {
        super(context, imageCacheSize);
        mContext = context;
        mItemWidth = itemWidth;
    }

    private Bitmap getDraftCover(ArrayList<Video> videos) {
        Bitmap result = null;
        ThumbNail thumbNail = null;
        try {
            if (videos != null) {
                FrameRenderer frameRenderer = null;
                Video firstVideo = null;
                if (videos.size() > 0) {
                    firstVideo = videos.get(0);
                }
                if (firstVideo != null) {
                    int[] beats;
                    // Multi-clip mode needs more than one video, a positive coverTime and a
                    // non-empty beats array in the first video's song data. Otherwise the first
                    // video is used alone.
                    boolean isClipVideo = videos.size() > 1
                            && firstVideo.coverTime > 0 && firstVideo.song_data != null
                            && firstVideo.song_data.beats != null
                            && firstVideo.song_data.beats.length > 0;
                    if (isClipVideo) {
                        String[] paths = new String[videos.size()];
                        for (int i = 0; i < paths.length; i++) {
                            paths[i] = videos.get(i).draft.path;
                        }
                        // Stays 0 when no pair ends after coverTime, so the first clip's filter is
                        // used.
                        int curIndex = 0;
                        beats = firstVideo.song_data.beats;
                        // beats is read as pairs of [clip index, end time]. The first pair ending
                        // after coverTime is the clip at the cover. For example, beats {0,1000,
                        // 1,2500, 2,4000} with coverTime 1500 gives curIndex 1. An odd length throws
                        // here and ends in the catch, giving a null result.
                        for (int i = 0; i < beats.length; i += 2) {
                            if (beats[i + 1] > firstVideo.coverTime) {
                                curIndex = beats[i];
                                break;
                            }
                        }
                        Video selectedVideo = videos.get(curIndex);
                        // The filter comes from the clip under the cover time, while the ThumbNail
                        // is built from all the clip paths together with the beats.
                        frameRenderer = VideoFilterData.getFilter(mContext, selectedVideo.getFilter());
                        thumbNail = ThumbNail.create(paths, firstVideo.song_data.beats, mItemWidth / 2, mItemWidth / 2);
                    } else {
                        thumbNail = null;
                        frameRenderer = null;
                    }
                    // Fall back to the first video alone when no multi-clip thumbnail was created
                    if (thumbNail == null) {
                        frameRenderer = VideoFilterData.getFilter(mContext, firstVideo.getFilter());
                        thumbNail = ThumbNail.create(firstVideo.getPath(), mItemWidth / 2, mItemWidth / 2);
                    }
                    thumbNail.setFilter(frameRenderer);
                    // In both modes the frame is taken at the first video's coverTime.
                    result = thumbNail.getFrameAt(firstVideo.coverTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Requests a garbage collection after running out of memory; the result stays null.
            System.gc();
        } finally {
            if (thumbNail != null) {
                // Released whether the frame was read or an error was caught.
                thumbNail.release();
            }
        }
        return result;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Logger.d(TAG, "process draft cover bitmap");
        // The data is cast without a check, so callers must pass an ArrayList of Video. Any other
        // type throws ClassCastException here.
        return getDraftCover((ArrayList<Video>) data);
    }
}
