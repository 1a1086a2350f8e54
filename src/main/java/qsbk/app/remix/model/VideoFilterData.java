/*
 * Keeps a fixed list of recording filters, each an id, a display name and a 20-value color matrix,
 * built once in the static block and handed out read-only. getFilter turns the id a draft keeps
 * into a new FrameRenderer, or into null when the clip is shown unfiltered.
 */
package qsbk.app.remix.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qsbk.app.ye.videotools.filter.FrameRenderer;

/**
 * The filters a clip can be recorded with, by the id a draft keeps in Draft.filter.
 */
public class VideoFilterData {
    /**
     * The only entry without a matrix, so it never yields a renderer.
     */
    public static final String FILTER_NONE = "none";

    public final String id;
    public final String name;
    private final float[] mColorMatrix;

    private static final List<VideoFilterData> FILTERS;

    static {
        List<VideoFilterData> filters = new ArrayList<>();
        // The ids are what Draft.filter stores, so renaming an id leaves older drafts unfiltered;
        // the names are only for display.
        filters.add(new VideoFilterData(FILTER_NONE, "原图", null));
        // Each matrix holds 20 values, written as four rows of five.
        filters.add(new VideoFilterData("mono", "黑白", new float[]{
                0.299f, 0.587f, 0.114f, 0, 0,
                0.299f, 0.587f, 0.114f, 0, 0,
                0.299f, 0.587f, 0.114f, 0, 0,
                0, 0, 0, 1, 0}));
        filters.add(new VideoFilterData("warm", "暖阳", new float[]{
                1.1f, 0, 0, 0, 12,
                0, 1.0f, 0, 0, 4,
                0, 0, 0.85f, 0, 0,
                0, 0, 0, 1, 0}));
        filters.add(new VideoFilterData("cool", "清凉", new float[]{
                0.85f, 0, 0, 0, 0,
                0, 1.0f, 0, 0, 4,
                0, 0, 1.1f, 0, 12,
                0, 0, 0, 1, 0}));
        filters.add(new VideoFilterData("fade", "褪色", new float[]{
                0.8f, 0, 0, 0, 32,
                0, 0.8f, 0, 0, 32,
                0, 0, 0.8f, 0, 32,
                0, 0, 0, 1, 0}));
        // Wrapped read-only, so callers of getFilters cannot add or remove filters.
        FILTERS = Collections.unmodifiableList(filters);
    }

    private VideoFilterData(String id, String name, float[] colorMatrix) {
        this.id = id;
        this.name = name;
        mColorMatrix = colorMatrix;
    }

    public static List<VideoFilterData> getFilters() {
        return FILTERS;
    }

    /**
     * The renderer of a filter id; null for no filter, "none" or an id this version does not know.
     */
    public static FrameRenderer getFilter(Context context, String filterId) {
        // Null and empty ids both mean no filter.
        if (TextUtils.isEmpty(filterId)) {
            return null;
        }
        for (VideoFilterData filter : FILTERS) {
            if (filter.id.equals(filterId)) {
                // Each call makes a new renderer, passing the entry's own matrix array.
                return filter.mColorMatrix == null ? null : new FrameRenderer(filter.id, filter.mColorMatrix);
            }
        }
        return null;
    }
}
